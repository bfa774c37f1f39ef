// Stand-in for the in-app billing service (Android Market In-app Billing), which can't be had: there is no
// store to connect to, so the started service stops at once (BillingHelper answers "not supported").
package com.talnora.android.followme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The billing service the purchase screens start; it connects to the store.
 */
public class BillingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
