// Stand-in for the in-app billing helper (Android Market In-app Billing), which can't be had: the store is
// never reachable, so billing is "not supported" and nothing is ever bought. Only a test may record a purchase
// (completePurchaseForTest); no other path passes the purchase check.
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

	/** Unpaid until a purchase completes; the stand-in store never completes one. */
	public static Purchase latestPurchase = new Purchase();

	private static Handler completedHandler;

	public static void setCompletedHandler(Handler handler) {
		completedHandler = handler;
	}

	/** The store can't be reached. */
	public static boolean isBillingSupported() {
		return false;
	}

	/**
	 * The store can't be reached, so the request ends cancelled (unpaid) and the handler is told.
	 */
	public static void requestPurchase(Context ctx, String sku) {
		complete(null, sku, Purchase.PurchaseState.CANCELED);
	}

	/**
	 * For tests only: reports a completed purchase of sku, as the store would after charging.
	 */
	public static void completePurchaseForTest(String orderId, String sku) {
		complete(orderId, sku, Purchase.PurchaseState.PURCHASED);
	}

	private static void complete(String orderId, String sku, Purchase.PurchaseState state) {
		Purchase p = new Purchase();
		p.orderId = orderId;
		p.productId = sku;
		p.purchaseState = state;
		p.purchaseTime = System.currentTimeMillis();
		latestPurchase = p;
		if (completedHandler != null) {
			completedHandler.sendEmptyMessage(0);
		}
	}
}
