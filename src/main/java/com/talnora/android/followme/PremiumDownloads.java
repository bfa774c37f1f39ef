/*
 * Lists the premium documents recorded in userPremiumDownloads and opens a finished one in an
 * external PDF app. onResume builds a new cursor on each return. onItemClick reads the tapped row
 * and either reports that the document is still downloading or sends a view intent through a
 * chooser.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.io.File;

/**
 * The premium documents the user downloaded (PremiumDownloadManager); a finished one opens in a
 * PDF viewer.
 */
public class PremiumDownloads extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Premium Downloads");
		setContentView(R.layout.exhibitors_list);
		findViewById(R.id.searchText).setVisibility(View.GONE);
		actionBar.setTitle(SyncEngine.localizeString(this, "Downloads"));
		setEmptyText(SyncEngine.localizeString(this, "emptyPremiumDownloads", "There are no downloaded documents"));
		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on each return: downloads finish in the background.
		Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name || CASE WHEN completed = 1 THEN '' ELSE ' (' || ? || ')' END AS title, localPath, productId "
				+ "FROM userPremiumDownloads ORDER BY upper(name)", new String[] { SyncEngine.localizeString(this, "Downloading") });
		// The title column is the name followed by the localized "Downloading" in parentheses
		// until completed is 1, as in "Guide (Downloading)". Rows are sorted by name, ignoring
		// case.
		setListAdapter(new FormattedListCursorAdapter(this, R.layout.generic_list_row, c, new String[] { "title" }, new int[] { R.id.list_complex_title }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		// Column 2 is localPath, which stays NULL until the download finishes; a tap on such a row
		// only shows a toast.
		if (c.isNull(2)) {
			Toast.makeText(this, SyncEngine.localizeString(this, "Downloading"), Toast.LENGTH_SHORT).show();
			return;
		}
		// Column 3 holds the productId, which is logged with the open.
		UserDatabase.logAction(this, "Opening Premium Document", c.getString(3));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(c.getString(2))), "application/pdf");
		try {
			// If starting the chooser throws, an alert asks the user to install a PDF viewer.
			startActivity(Intent.createChooser(intent, "Open PDF:"));
		} catch (Exception e) {
			Utils.showSimpleAlertDialog(this, SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"),
					SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."),
					SyncEngine.localizeString(this, "OK", "OK"));
		}
	}
}
