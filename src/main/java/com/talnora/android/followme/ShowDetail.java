/*
 * Shows one show from the group data and drives its state through one main button. The button's
 * label and its click action follow the same checks in the same order: installed means Open,
 * needing a code means Unlock or Enter Preview Code, and otherwise Install. Code checks and the
 * download run in AsyncTasks whose onPostExecute calls updateButtons, so the labels follow the new
 * state. installDatabase is static and needs only a Context and an abbreviation.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * One show of the group (extra "abbreviation", as in the group JSON): its details, and one button
 * that asks for the code of a locked show (checked by the server) or of a show in preview, installs
 * the show (downloads its database) or opens an installed one; an installed show can be
 * uninstalled. With "forcedToShow" (the group's forced show) the code is asked for at once, the
 * first time only (SlugPrefs forcedDialogDisplayed).
 */
public class ShowDetail extends TimedDualPaneActivity implements View.OnClickListener, ShellUtils.UninstallShowCompleteListener {

	private FMShow show;
	private Button button;
	private Button uninstallButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_detail);
		show = ShellUtils.getShow(this, extras.getString("abbreviation"));
		setTimedAction("Show Detail");
		setTimedId(show.abbreviation);
		actionBar.setTitle(show.name);

		// A missing icon URL or a null decode leaves the image view as laid out; 150 by 150 is the
		// size passed for sampling.
		Bitmap icon = show.icon != null ? Utils.decodeSampledBitmapFromURL(show.icon, 150, 150) : null;
		if (icon != null) {
			((ImageView) findViewById(R.id.show_icon)).setImageBitmap(ShellUtils.getRoundedCornerBitmap(icon));
		}
		((TextView) findViewById(R.id.show_name)).setText(show.name);
		// MMM gives the abbreviated month name in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
		((TextView) findViewById(R.id.show_dates)).setText(sdf.format(show.startDate.getTime()) + " - " + sdf.format(show.endDate.getTime()));
		((TextView) findViewById(R.id.show_location)).setText(show.location);
		((TextView) findViewById(R.id.show_description)).setText(show.description);
		// Size is in bytes, and 1048576 bytes make 1 MB, so 5242880 shows as "5.0 MB". A size of 0
		// or less leaves the size line empty.
		if (show.size > 0) {
			((TextView) findViewById(R.id.show_size)).setText(ShellUtils.localizeString(this, "Download size") + ": " + String.format("%.1f MB", show.size / 1048576.0));
		}
		button = (Button) findViewById(R.id.show_button);
		button.setOnClickListener(this);
		uninstallButton = (Button) findViewById(R.id.uninstall_button);
		uninstallButton.setText(ShellUtils.localizeString(this, "Uninstall"));
		uninstallButton.setOnClickListener(this);
		updateButtons();

		// The flag is committed before asking, so the code dialog for a forced show appears only
		// once, even if the user cancels it.
		SharedPreferences slugPrefs = getSharedPreferences("SlugPrefs", MODE_PRIVATE);
		if (extras.getBoolean("forcedToShow", false) && !slugPrefs.getBoolean("forcedDialogDisplayed", false)) {
			slugPrefs.edit().putBoolean("forcedDialogDisplayed", true).commit();
			// An installed or fully unlocked show needs no prompt, but the flag is still set.
			if (needsCode()) {
				askForCode();
			}
		}
	}

	private boolean installed() {
		return ShellUtils.isShowInstalled(this, show);
	}

	private boolean needsCode() {
		// True when not installed and either still locked, or unlocked but not out of preview; in
		// the second case the button reads Enter Preview Code.
		return !installed() && !(show.isUnlocked(this) && show.isOutOfPreview(this));
	}

	private void updateButtons() {
		if (installed()) {
			button.setText(ShellUtils.localizeString(this, "Open"));
		} else if (needsCode()) {
			button.setText(ShellUtils.localizeString(this, show.isUnlocked(this) ? "Enter Preview Code" : "Unlock"));
		} else {
			button.setText(ShellUtils.localizeString(this, "Install"));
		}
		// Called after every state change, uninstall included, so the Uninstall button is visible
		// exactly while the show is installed.
		uninstallButton.setVisibility(installed() ? View.VISIBLE : View.GONE);
	}

	public void onClick(View v) {
		// The branches below follow the same order as updateButtons, so a click does what the
		// label says.
		if (v == uninstallButton) {
			new AlertDialog.Builder(this)
					.setTitle(show.name)
					.setMessage(ShellUtils.localizeString(this, "uninstallShowMessage", "Remove this show and its data from this device?"))
					.setPositiveButton(ShellUtils.localizeString(this, "Uninstall"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// ShowDetail.this is the listener; onShowUninstalled refreshes the
							// buttons and shows a toast.
							ShellUtils.uninstallShowSync(ShowDetail.this, show.abbreviation, ShowDetail.this);
						}
					})
					.setNegativeButton(ShellUtils.localizeString(this, "Cancel"), null)
					.show();
		} else if (installed()) {
			// the show becomes the current one and LaunchScreen syncs and opens it
			ShellUtils.launchUri(this, Uri.parse(getString(R.string.fm_urlscheme) + "://" + show.abbreviation));
		} else if (needsCode()) {
			askForCode();
		} else {
			// Reached only when the show is neither installed nor in need of a code.
			new InstallTask().execute();
		}
	}

	public void onShowUninstalled(String abbreviation, boolean success) {
		updateButtons();
		Toast.makeText(this, ShellUtils.localizeString(this, success ? "Show uninstalled" : "The show could not be uninstalled"), Toast.LENGTH_SHORT).show();
	}

	/**
	 * A locked show's unlock code goes to the server with the user's name; a preview code must
	 * equal the show's in_preview code.
	 */
	private void askForCode() {
		// isUnlocked at the time of asking picks the mode. An unlocked show that still needs a
		// code is in preview, so only the preview code is asked for and the name field is hidden.
		final boolean preview = show.isUnlocked(this);
		View entry = LayoutInflater.from(this).inflate(R.layout.unlock_dialog, null);
		((TextView) entry.findViewById(android.R.id.text1)).setText(ShellUtils.localizeString(this, preview ? "showPreviewCodeMessage" : "showUnlockMessage",
				preview ? "This show is in preview. Enter the preview code to install it." : "This show is locked. Enter your name and unlock code to install it."));
		final EditText username = (EditText) entry.findViewById(R.id.username);
		username.setHint(ShellUtils.localizeString(this, "Name"));
		username.setVisibility(preview ? View.GONE : View.VISIBLE);
		final EditText code = (EditText) entry.findViewById(R.id.unlock_code);
		code.setHint(ShellUtils.localizeString(this, "Code"));
		new AlertDialog.Builder(this)
				.setTitle(show.name)
				.setView(entry)
				.setPositiveButton(ShellUtils.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both fields are trimmed; in preview mode the hidden name's text is
						// passed but not used.
						new UnlockTask(preview).execute(username.getText().toString().trim(), code.getText().toString().trim());
					}
				})
				.setNegativeButton(ShellUtils.localizeString(this, "Cancel"), null)
				.show();
	}

	private void showError(String key, String text) {
		new AlertDialog.Builder(this)
				.setTitle(ShellUtils.localizeString(this, "Error"))
				.setMessage(ShellUtils.localizeString(this, key, text))
				.setPositiveButton(ShellUtils.localizeString(this, "OK"), null)
				.show();
	}

	private class UnlockTask extends AsyncTask<String, Void, Boolean> {
		private final boolean preview;

		UnlockTask(boolean preview) {
			this.preview = preview;
		}

		@Override
		protected Boolean doInBackground(String... entered) {
			// entered[0] is the name and entered[1] the code; an empty code fails without
			// contacting the server.
			String code = entered[1];
			if (code.length() == 0) {
				return false;
			}
			if (preview) {
				// Preview codes are compared locally, ignoring case, so "abc" matches "ABC".
				if (!code.equalsIgnoreCase(show.previewCode)) {
					return false;
				}
				// The accepted code is stored in the show's own preferences, and success is
				// returned without reading isOutOfPreview again.
				FMShow.showPrefs(ShowDetail.this, show.abbreviation).edit().putString("previewCode", code).commit();
				return true;
			}
			// a refused code or no connection: the show stays locked
			SyncEngine.unlock(ShowDetail.this, show.abbreviation, code, entered[0], FMShow.showPrefs(ShowDetail.this, show.abbreviation));
			// The return value of unlock is not used; success is judged by reading isUnlocked
			// again afterwards.
			return show.isUnlocked(ShowDetail.this);
		}

		@Override
		protected void onPostExecute(Boolean unlocked) {
			// Refreshed before the error check, so a successful code turns the button into
			// Install.
			updateButtons();
			if (!unlocked) {
				showError("invalidUnlockCode", "That code is not valid for this show.");
			}
		}
	}

	private class InstallTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ShowDetail.this, ShellUtils.localizeString(ShowDetail.this, "Installing"), ShellUtils.localizeString(ShowDetail.this, "Please Wait"));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return installDatabase(ShowDetail.this, show.abbreviation);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Dismissed only while it is still showing.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			// After a successful download installed() is true, so the button reads Open and
			// Uninstall appears.
			updateButtons();
			if (!success) {
				showError("showDownloadFailed", "The show could not be downloaded. Check your connection and try again.");
			}
		}
	}

	/**
	 * Downloads the show's database to <abbr>_db.sqlite3 (ShellUtils.getDatabasePath), where
	 * ShellUtils.isShowInstalled finds it, and notes the show as installed (SlugPrefs <abbr>).
	 */
	static boolean installDatabase(Context ctx, String abbreviation) {
		// Underscores become hyphens, so "my_show" is stored and flagged as "my-show"; the file
		// name, the SlugPrefs key and the stats entry all use this form.
		String abbr = abbreviation.replace("_", "-");
		File path = ShellUtils.getDatabasePath(ctx, abbr + "_db.sqlite3", abbr);
		// After a failed download nothing is flagged or logged.
		if (!SyncEngine.download(SyncEngine.showUrl(ctx, abbr, "database"), path)) {
			return false;
		}
		// The installed flag is written only after the file is in place.
		ShellUtils.getShellSharedPreferences(ctx, "SlugPrefs", Context.MODE_PRIVATE).edit().putBoolean(abbr, true).commit();
		// Queued in the ShellStats table along with the current time.
		ShellStats.logAction(ctx, "Show Installed", abbr);
		return true;
	}
}
