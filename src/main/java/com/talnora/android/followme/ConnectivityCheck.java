package com.talnora.android.followme;

import android.content.Context;

/**
 * Finds out in the background whether the network can be used and tells the listener.
 */
public class ConnectivityCheck {

	public interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	public interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean connected, boolean captured);
	}

	public static void isConnected(Context ctx, ConnectivityDeterminedListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
