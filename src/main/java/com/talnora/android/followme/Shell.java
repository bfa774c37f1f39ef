/*
 * Hosts the group's show list. onCreate shows the cached data at once when present, then always
 * starts a refresh; ShellUtils calls syncComplete after a refresh and adapterUpdateComplete after
 * each re-filter. The filter box re-filters on every edit, and onResume re-filters so that changes
 * in install state show up. activityRunning is set in onResume and cleared in onPause. The static
 * updateOffered is never reset here, so an optional update is offered at most once per process.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.talnora.android.followme.npe.R;

import java.util.HashMap;

/**
 * The show list of a group build (sections Featured/Current/Installed/Upcoming/Past, built by
 * ShellUtils): a filter box, Refresh in the menu, and a show opens ShowDetail. The list comes from
 * the cached group JSON at once and again after each refresh from the server; the first refresh
 * (nothing cached yet) runs behind the launch splash. A newer app version is offered once; a
 * required one must be installed.
 */
public class Shell extends TimedDualPaneActivity implements ShellUtils.ShellRefreshDelegate, ShellUtils.UpdateAdapterDelegate, AdapterView.OnItemClickListener {

	public static HashMap<String, String> listColors;

	private static boolean activityRunning;
	/**
	 * Static, so it outlives recreation of this activity.
	 */
	private static boolean updateOffered;
	private EditText filter;

	public static boolean isActivityRunning() {
		return activityRunning;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shell);
		setTimedAction("Shell");
		filter = (EditText) findViewById(R.id.searchText);
		filter.setHint(ShellUtils.localizeString(this, "Search"));
		filter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				ShellUtils.updateAdapter(Shell.this, false, s.toString(), Shell.this);
			}
		});
		setOnItemClickListener(this);
		// No cached group JSON means a first sync; this flag goes to refreshShell and comes back
		// in syncComplete.
		boolean firstSync = ShellUtils.getShellData(this) == null;
		if (!firstSync) {
			ShellUtils.updateAdapter(this, false, filterText(), this);
		}
		ShellUtils.refreshShell(this, this, firstSync, filterText());
	}

	private String filterText() {
		return filter.getText().toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityRunning = true;
		// a show may have been installed or uninstalled meanwhile
		if (!isFirstLaunch()) {
			ShellUtils.updateAdapter(this, false, filterText(), this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityRunning = false;
	}

	public void syncComplete(boolean firstSync, boolean success, SimpleSectionAdapter<FMShow> collectionAdapter) {
		// Runs before any other check, so it happens whether the refresh worked or not.
		firstLaunchComplete();
		// A null adapter keeps the list already shown.
		if (collectionAdapter != null) {
			setListAdapter(collectionAdapter);
		}
		if (!success) {
			setEmptyText(ShellUtils.localizeString(this, "shellRefreshFailed", "The shows could not be loaded. Check your connection and refresh."));
		}
		// Without cached group data no update dialog is shown, for example after a failed first
		// sync.
		if (ShellUtils.getShellData(this) != null) {
			offerUpdate();
		}
	}

	public void adapterUpdateComplete(SimpleSectionAdapter<FMShow> collectionAdapter) {
		setListAdapter(collectionAdapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		// Header rows yield their title String rather than an FMShow, so a tap on a header does
		// nothing.
		if (item instanceof FMShow) {
			startActivity(new Intent(this, ShowDetail.class).putExtra("abbreviation", ((FMShow) item).abbreviation));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(ShellUtils.localizeString(this, "Refresh"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item refreshes, since the menu holds only Refresh; false marks it as not a
		// first sync.
		ShellUtils.refreshShell(this, this, false, filterText());
		return true;
	}

	private void offerUpdate() {
		final boolean required = ShellUtils.isUpdateRequired(this);
		// A required update is offered after every sync; an optional one only when available and
		// not yet offered in this process.
		if (!required && (updateOffered || !ShellUtils.isUpdateAvailable(this))) {
			return;
		}
		updateOffered = true;
		// A required update cannot be dismissed with back and has no Later button; its Update
		// button opens the store page and then closes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(ShellUtils.localizeString(this, required ? "Update Required" : "Update Available"))
				.setMessage(ShellUtils.localizeString(this, required ? "updateRequiredMessage" : "updateAvailableMessage", required
						? "This version of the app is no longer supported. Please update it." : "A new version of the app is available."))
				.setCancelable(!required)
				.setPositiveButton(ShellUtils.localizeString(this, "Update"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
						} catch (ActivityNotFoundException e) {
							// When no app handles the market link the failure is reported
							// silently; for a required update the screen still closes.
							FMApplication.handleSilentException(e);
						}
						if (required) {
							finish();
						}
					}
				});
		if (!required) {
			builder.setNegativeButton(ShellUtils.localizeString(this, "Later"), null);
		}
		builder.show();
	}
}
