/*
 * Stand-in for Fortumo's in-app payment SDK (package mp): the members the app calls, written from its callers.
 * No payment is ever made: the stand-in's MpActivity answers UNPAID unless a test has called setBilledForTest(true).
 */
package mp;

import android.content.Context;

public class MpUtils {

	/** Billing status the app treats as "the purchase was successful". */
	static final int STATUS_BILLED = 2;
	/** Billing status the stand-in answers by default: nothing was paid. */
	static final int STATUS_UNPAID = 3;

	private static boolean sBilledForTest = false;

	/** The app has no receiver for payment broadcasts (it reads results in onActivityResult): nothing to do. */
	public static void enablePaymentBroadcast(Context context, String permission) {
	}

	/** TEST ONLY: makes the stand-in's MpActivity answer billed (true) or unpaid (false, the default). */
	public static void setBilledForTest(boolean billed) {
		sBilledForTest = billed;
	}

	static int currentStatus() {
		return sBilledForTest ? STATUS_BILLED : STATUS_UNPAID;
	}
}
