package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads the premium documents the user has bought or got free into the show's files folder.
 * Each is a userPremiumDownloads row (by url): completed stays NULL while it downloads and becomes
 * 1 with localPath once the file is there; a failed download removes the row so it can be tried
 * again.
 */
public class PremiumDownloadManager {

	public static void addDownload(Context ctx, String type, String serverId, String url, String name) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		ContentValues values = new ContentValues();
		values.put("productId", serverId);
		values.put("name", name);
		values.putNull("completed");
		values.putNull("localPath");
		if (db.update("userPremiumDownloads", values, "url = ?", new String[] { url }) == 0) {
			values.put("url", url);
			db.insert("userPremiumDownloads", null, values);
		}
		new DownloadTask(ctx.getApplicationContext(), url).execute();
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Void> {
		private final Context ctx;
		private final String url;

		DownloadTask(Context ctx, String url) {
			this.ctx = ctx;
			this.url = url;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			SQLiteDatabase db = UserDatabase.getDatabase(ctx);
			File dir = new File(ShellUtils.getFilesDir(ctx), "premiumdocs");
			File file = new File(dir, Uri.parse(url).getLastPathSegment());
			if (SyncEngine.download(url, file)) {
				ContentValues values = new ContentValues();
				values.put("completed", 1);
				values.put("localPath", file.getAbsolutePath());
				db.update("userPremiumDownloads", values, "url = ?", new String[] { url });
			} else {
				db.delete("userPremiumDownloads", "url = ?", new String[] { url });
			}
			return null;
		}
	}
}
