package com.talnora.android.followme;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads handouts and videos in the background, keeps them in userDownloads and tells the
 * listeners when the list changes.
 *
 * A download is a userDownloads row (type, owningServerId, owningName, id, name, url, localPath)
 * with completed NULL while it runs and 1 once the file is in the show's files; a failed one is
 * removed, so it can be asked for again. The service runs while downloads do, so the app is kept
 * alive for them.
 */
public class DownloadsManager extends Service {

	public interface DownloadListener {
		void downloadsChanged();
	}

	private static final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	private static int running;

	public static void addListener(DownloadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	private static void notifyListeners() {
		for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
			listener.downloadsChanged();
		}
	}

	/**
	 * Starts downloading url as the item itemId ("type" e.g. sessionHandout, of owningServerId)
	 * unless it is already downloaded or downloading.
	 */
	public static void addDownload(Context ctx, String type, String owningServerId, String owningName,
			String itemId, String itemName, String url) {
		if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userDownloads WHERE url = ?", new String[] { url })) {
			return;
		}
		File file = new File(new File(ShellUtils.getFilesDir(ctx), "downloads"),
				(type + "_" + itemId + "_" + url.substring(url.lastIndexOf('/') + 1)).replaceAll("[^\\w.-]", "_"));
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("owningServerId", owningServerId);
		values.put("owningName", owningName);
		values.put("id", itemId);
		values.put("name", itemName);
		values.put("url", url);
		values.put("localPath", file.getPath());
		values.putNull("completed");
		long rowid = UserDatabase.getDatabase(ctx).insert("userDownloads", null, values);
		final Context app = ctx.getApplicationContext();
		if (running++ == 0) {
			app.startService(new Intent(app, DownloadsManager.class));
		}
		notifyListeners();
		new DownloadTask(app, rowid, url, file).execute();
	}

	public static void stopService(Context ctx) {
		ctx.stopService(new Intent(ctx, DownloadsManager.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		private final Context ctx;
		private final long rowid;
		private final String url;
		private final File file;

		DownloadTask(Context ctx, long rowid, String url, File file) {
			this.ctx = ctx;
			this.rowid = rowid;
			this.url = url;
			this.file = file;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return SyncEngine.download(url, file);
		}

		@Override
		protected void onPostExecute(Boolean done) {
			String[] row = new String[] { Long.toString(rowid) };
			if (done) {
				ContentValues values = new ContentValues();
				values.put("completed", 1);
				UserDatabase.getDatabase(ctx).update("userDownloads", values, "rowid = ?", row);
			} else {
				UserDatabase.getDatabase(ctx).delete("userDownloads", "rowid = ?", row);
			}
			if (--running == 0) {
				ctx.stopService(new Intent(ctx, DownloadsManager.class));
			}
			notifyListeners();
		}
	}
}
