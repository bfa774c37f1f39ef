// Stand-in for the in-app billing helper (Android Market In-app Billing), which can't be had; it answers unpaid.
package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;

/**
 * Requests purchases from the store and reports the latest one to the completion handler.
 */
public class BillingHelper {

	public static class Purchase {
		public enum PurchaseState { PURCHASED, CANCELED, REFUNDED }

		public String orderId;
		public String productId;
		public PurchaseState purchaseState;
		public long purchaseTime;

		public boolean isPurchased() {
			return purchaseState == PurchaseState.PURCHASED;
		}
	}

	public static Purchase latestPurchase;

	public static void setCompletedHandler(Handler handler) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static boolean isBillingSupported() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void requestPurchase(Context ctx, String sku) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
