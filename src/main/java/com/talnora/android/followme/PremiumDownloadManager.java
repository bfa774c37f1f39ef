package com.talnora.android.followme;

import android.content.Context;

/**
 * Downloads the premium documents the user has bought or got free.
 */
public class PremiumDownloadManager {

	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
