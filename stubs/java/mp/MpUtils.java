/*
 * Stand-in for Fortumo's in-app payment SDK (package mp): the members the app calls, written from its callers.
 * No payment is ever made: the stand-in's MpActivity answers UNPAID unless a test has called setBilledForTest(true).
 */
package mp;

import android.content.Context;

public class MpUtils {

	/** Billing status the app treats as "the purchase was successful". */
	public static final int MESSAGE_STATUS_BILLED = 2;
	/** Billing status the stand-in answers by default: nothing was paid. */
	public static final int MESSAGE_STATUS_FAILED = 3;

	static String sBroadcastPermission;
	private static boolean sBilledForTest = false;

	/** Remembers the permission under which MpActivity broadcasts each payment's status. */
	public static void enablePaymentBroadcast(Context context, String permission) {
		sBroadcastPermission = permission;
	}

	/** TEST ONLY: makes the stand-in's MpActivity answer billed (true) or unpaid (false, the default). */
	public static void setBilledForTest(boolean billed) {
		sBilledForTest = billed;
	}

	static int currentStatus() {
		return sBilledForTest ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_FAILED;
	}
}
