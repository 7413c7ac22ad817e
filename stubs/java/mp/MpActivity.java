/*
 * Stand-in for Fortumo's in-app payment SDK (package mp): the payment screen. It charges nothing: it answers
 * UNPAID (status not 2) and finishes, unless a test has called MpUtils.setBilledForTest(true).
 */
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows no payment screen, unlike the SDK's: the result comes at once from MpUtils.
		int status = MpUtils.currentStatus();
		Intent result = new Intent();
		result.putExtra(PaymentResponse.EXTRA_BILLING_STATUS, status);
		result.putExtra(PaymentRequest.EXTRA_PRODUCT_NAME,
				getIntent().getStringExtra(PaymentRequest.EXTRA_PRODUCT_NAME));
		System.out.println("billing stand-in: service " + getIntent().getStringExtra(PaymentRequest.EXTRA_SERVICE_ID)
				+ " with secret " + getIntent().getStringExtra(PaymentRequest.EXTRA_APP_SECRET) + " answered status " + status);
		setResult(RESULT_OK, result);
		finish();
	}
}
