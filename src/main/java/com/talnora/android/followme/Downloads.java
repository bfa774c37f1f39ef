/*
 * Lists every userDownloads row, newest first, in a two-line list whose rows are rebuilt on each
 * DownloadsManager change while the activity is started. Tapping a finished row offers a chooser
 * for ACTION_VIEW on its file, typed by the MIME type of the file's lowercase extension. Rows
 * still downloading carry no path and ignore taps. When no app can view the file, a long toast
 * asks for one.
 */
package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user's downloads (userDownloads): name, what it belongs to and whether it is done; a finished
 * one opens in the app that views its kind of file. The list follows DownloadsManager.
 */
public class Downloads extends TimedDualPaneActivity implements DownloadsManager.DownloadListener {

	private static final String CAPTION_CONTEXT = "Downloads";
	private final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_buttons);
		setTimedAction(CAPTION_CONTEXT);
		actionBar.setTitle(SyncEngine.localizeString(this, CAPTION_CONTEXT, CAPTION_CONTEXT, CAPTION_CONTEXT));
		setEmptyText(SyncEngine.localizeString(this, "noDownloads", "You have no downloads.", CAPTION_CONTEXT));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> row = rows.get(position);
				// Only completed downloads get a path, so a tap on a running one does nothing.
				if (row.get("path") == null) {
					return;
				}
				File file = new File(row.get("path"));
				String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
				Intent i = new Intent(Intent.ACTION_VIEW);
				// An unknown extension gives a null MIME type here.
				i.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()));
				try {
					disableSplashScreen();
					startActivity(Intent.createChooser(i, row.get("name")));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(Downloads.this, SyncEngine.localizeString(Downloads.this, "installPdfViewer",
							"Please make sure you have installed an application to view files of this type.", CAPTION_CONTEXT), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		DownloadsManager.addListener(this);
		// Reload on start, as changes made while stopped were not heard.
		downloadsChanged();
	}

	@Override
	protected void onStop() {
		// Unregister, so the static listener list stops holding this stopped activity.
		DownloadsManager.removeListener(this);
		super.onStop();
	}

	public void downloadsChanged() {
		// The click listener indexes rows by list position, so rows must be rebuilt together with
		// the adapter.
		rows.clear();
		String done = SyncEngine.localizeString(this, "Downloaded", "Downloaded", CAPTION_CONTEXT);
		String busy = SyncEngine.localizeString(this, "Downloading...", "Downloading...", CAPTION_CONTEXT);
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name, owningName, completed, localPath FROM userDownloads ORDER BY rowid DESC", null);
		while (c.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", c.getString(0));
			boolean completed = c.getInt(2) == 1;
			// E.g. owningName "Keynote" and completed gives "Keynote - Downloaded"; a NULL
			// owningName gives just "Downloading..." while running.
			row.put("caption", (c.isNull(1) ? "" : c.getString(1) + " - ") + (completed ? done : busy));
			// completed is NULL while running, which getInt reads as 0, so the path is null.
			row.put("path", completed ? c.getString(3) : null);
			rows.add(row);
		}
		c.close();
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2, new String[] { "name", "caption" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
