/*
 * Stand-in for Fortumo's in-app payment SDK (package mp): reads the result MpActivity returns.
 */
package mp;

import android.content.Intent;

public class PaymentResponse {

	static final String EXTRA_BILLING_STATUS = "mp.billing_status";

	private final int mBillingStatus;

	public PaymentResponse(Intent data) {
		mBillingStatus = data.getIntExtra(EXTRA_BILLING_STATUS, MpUtils.STATUS_UNPAID);
	}

	public int getBillingStatus() {
		return mBillingStatus;
	}
}
