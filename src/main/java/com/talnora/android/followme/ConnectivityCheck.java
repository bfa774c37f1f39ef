package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Finds out whether the network can be used: a connected network that is not held by a captive
 * (sign-in) portal.
 */
public class ConnectivityCheck {

	public interface ConnectivityDeterminedListener {
		/** Called on the main thread, only when the network can be used. */
		void onConnectionEstablished();
	}

	public interface ConnectivityDeterminedListener2 {
		/** captured: the network is held by a captive portal, so it cannot reach the servers. */
		void onConnectionDetermined(boolean connected, boolean captured);
	}

	/**
	 * Runs the listener at once on the calling thread when the network can be used (AbstractDetail
	 * fetches its body with it while building the page in the background); otherwise tells the
	 * user, on the main thread, that a connection is needed.
	 */
	public static void isConnected(final Context ctx, final ConnectivityDeterminedListener listener) {
		final boolean usable = isNetworkConnected(ctx) && !isCaptured(ctx);
		Runnable answer = new Runnable() {
			public void run() {
				if (usable) {
					listener.onConnectionEstablished();
				} else {
					showNoConnection(ctx);
				}
			}
		};
		if (usable || Looper.myLooper() == Looper.getMainLooper()) {
			answer.run();
		} else {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}

	/**
	 * Answers at once on the calling thread, so a page being built in the background can use the
	 * answer before it goes on.
	 */
	public static void isConnected(Context ctx, ConnectivityDeterminedListener2 listener) {
		boolean connected = isNetworkConnected(ctx);
		listener.onConnectionDetermined(connected, connected && isCaptured(ctx));
	}

	private static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	private static boolean isCaptured(Context ctx) {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
		return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
	}

	private static void showNoConnection(Context ctx) {
		String message = SyncEngine.localizeString(ctx, "noConnectionMessage",
				"An internet connection is required. Please try again when you are connected.");
		if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
			new AlertDialog.Builder(ctx)
					.setTitle(SyncEngine.localizeString(ctx, "No Connection"))
					.setMessage(message)
					.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null)
					.show();
		} else {
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
		}
	}
}
