/*
 * Stand-in for Fortumo's in-app payment SDK (package mp): a payment request and its builder, as the app calls them.
 */
package mp;

import android.content.Context;
import android.content.Intent;

public class PaymentRequest {

	static final String EXTRA_SERVICE_ID = "mp.service_id";
	static final String EXTRA_APP_SECRET = "mp.app_secret";
	static final String EXTRA_DISPLAY_STRING = "mp.display_string";
	static final String EXTRA_PRODUCT_NAME = "mp.product_name";
	static final String EXTRA_CONSUMABLE = "mp.consumable";
	static final String EXTRA_ICON = "mp.icon";

	private final String mServiceId;
	private final String mAppSecret;
	private final String mDisplayString;
	private final String mProductName;
	private final boolean mConsumable;
	private final int mIcon;

	private PaymentRequest(PaymentRequestBuilder b) {
		mServiceId = b.mServiceId;
		mAppSecret = b.mAppSecret;
		mDisplayString = b.mDisplayString;
		mProductName = b.mProductName;
		mConsumable = b.mConsumable;
		mIcon = b.mIcon;
	}

	/** The intent that opens the (stand-in) payment screen; start it for a result. */
	public Intent toIntent(Context context) {
		Intent intent = new Intent(context, MpActivity.class);
		intent.putExtra(EXTRA_SERVICE_ID, mServiceId);
		intent.putExtra(EXTRA_APP_SECRET, mAppSecret);
		intent.putExtra(EXTRA_DISPLAY_STRING, mDisplayString);
		intent.putExtra(EXTRA_PRODUCT_NAME, mProductName);
		intent.putExtra(EXTRA_CONSUMABLE, mConsumable);
		intent.putExtra(EXTRA_ICON, mIcon);
		return intent;
	}

	public static class PaymentRequestBuilder {
		private String mServiceId;
		private String mAppSecret;
		private String mDisplayString;
		private String mProductName;
		private boolean mConsumable;
		private int mIcon;

		public PaymentRequestBuilder setService(String serviceId, String appSecret) {
			mServiceId = serviceId;
			mAppSecret = appSecret;
			return this;
		}

		public PaymentRequestBuilder setDisplayString(String displayString) {
			mDisplayString = displayString;
			return this;
		}

		public PaymentRequestBuilder setProductName(String productName) {
			mProductName = productName;
			return this;
		}

		public PaymentRequestBuilder setConsumable(boolean consumable) {
			mConsumable = consumable;
			return this;
		}

		public PaymentRequestBuilder setIcon(int icon) {
			mIcon = icon;
			return this;
		}

		public PaymentRequest build() {
			return new PaymentRequest(this);
		}
	}
}
