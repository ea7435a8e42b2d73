package com.android.vending.billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing, which can't be had here. It answers unpaid: nothing
 * is owned and a purchase never completes. Only a test's own call to setOwned marks a product.
 */
public final class PlayStore {

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(boolean purchased);
	}

	private static final Set<String> sOwned = new HashSet<String>();

	public static boolean isOwned(String sku) {
		return sOwned.contains(sku);
	}

	public static void purchase(Activity activity, String sku, OnPurchaseFinishedListener listener) {
		listener.onPurchaseFinished(false);
	}

	public static void setOwned(String sku, boolean owned) {
		if (owned)
			sOwned.add(sku);
		else
			sOwned.remove(sku);
	}
}
