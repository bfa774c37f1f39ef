// Stand-in for the in-app billing service (Android Market In-app Billing), which can't be had.
package com.talnora.android.followme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The billing service the purchase screens start; it connects to the store.
 */
public class BillingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
