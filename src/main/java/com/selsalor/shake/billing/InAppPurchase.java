package com.selsalor.shake.billing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.vending.billing.PlayStore;
import com.selsalor.shake.common.Build;

/**
 * Base of the app's screens for the premium upgrade: premium is on while the store reports the
 * upgrade owned, or once a purchase of it completes.
 */
public class InAppPurchase extends Activity {
	private static final String TAG = "InAppPurchase";

	public static final String SKU_PREMIUM = "premium_upgrade";

	private boolean mIsPremium = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsPremium = PlayStore.isOwned(SKU_PREMIUM);
	}

	public boolean isPremium() {
		return mIsPremium;
	}

	public void onUpgradeAppButtonClicked(View v) {
		PlayStore.purchase(this, SKU_PREMIUM, new PlayStore.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(boolean purchased) {
				Build.Log.i(TAG, "onPurchaseFinished " + purchased);
				if (purchased)
					mIsPremium = true;
			}
		});
	}
}
