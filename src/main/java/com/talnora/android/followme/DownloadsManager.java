package com.talnora.android.followme;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Downloads handouts and videos in the background, keeps them in userDownloads and tells the
 * listeners when the list changes.
 */
public class DownloadsManager extends Service {

	public interface DownloadListener {
		void downloadsChanged();
	}

	public static void addListener(DownloadListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void removeListener(DownloadListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void addDownload(Context ctx, String type, String owningServerId, String owningName,
			String itemId, String itemName, String url) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public static void stopService(Context ctx) {
		ctx.stopService(new Intent(ctx, DownloadsManager.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
