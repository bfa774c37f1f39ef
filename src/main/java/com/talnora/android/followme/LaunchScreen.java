package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import com.talnora.android.followme.npe.R;

import org.json.JSONObject;

/**
 * The launcher. A deep link <scheme>://<abbr> to a show of the group goes to ShellUtils.launchUri.
 * In a group build with no show chosen (or with extra shellRefresh, after leaving a show) it opens
 * the show list. With a show chosen it shows the show's sponsor graphic (else the launch image),
 * syncs the show (extra force_sync forces it) and opens the dashboard, the sponsor staying at least
 * its sponsor_resume_duration unless extra no_delay is set.
 */
public class LaunchScreen extends TimedDualPaneActivity implements SyncEngine.Delegate {

	private long shownAt;
	private boolean sponsorShown;

	/**
	 * Whether the show has the single sponsor graphic of the launch (show record graphics.sponsor);
	 * with cacheMissing the graphic is queued for caching when it is not cached yet.
	 */
	public static boolean hasLegacySponsorLaunch(Context ctx, boolean cacheMissing) {
		JSONObject graphics = SyncEngine.getShowRecord(ctx).optJSONObject("graphics");
		String url = graphics != null ? graphics.optString("sponsor", "") : "";
		if (url.length() > 0 && cacheMissing && !ImageCaching.imageDownloaded(ctx, url)) {
			ImageCaching.cacheURL(ctx, url, null);
		}
		return url.length() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_screen);
		actionBar.hide();

		final Uri uri = getIntent().getData();
		if (uri != null && ShellUtils.getShellData(this) == null) {
			// the group's shows are not known yet: they are fetched before the link is followed
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						ShellUtils.updateShellData(LaunchScreen.this);
					} catch (Exception e) {
						FMApplication.handleSilentException(e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					open(uri);
				}
			}.execute();
		} else {
			open(uri);
		}
	}

	private void open(Uri uri) {
		if (uri != null && ShellUtils.canShellHandleUri(this, uri)) {
			ShellUtils.launchUri(this, uri);
			finish();
			return;
		}
		String abbreviation = SyncEngine.abbreviation(this);
		boolean chosen = abbreviation != null && abbreviation.length() > 0;
		if (SyncEngine.slug(this).length() > 0 && (!chosen || getIntent().getBooleanExtra("shellRefresh", false))) {
			startActivity(new Intent(this, Shell.class));
			finish();
			return;
		}

		ImageView image = (ImageView) findViewById(R.id.image);
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Bitmap sponsor = hasLegacySponsorLaunch(this, true) ? SyncEngine.fullScreenImage(this, "sponsor", SyncEngine.getShowRecord(this).optJSONObject("graphics"), false) : null;
		sponsorShown = sponsor != null;
		if (sponsorShown) {
			image.setImageBitmap(sponsor);
		} else {
			image.setImageResource(R.drawable.launch_screen);
		}
		shownAt = SystemClock.uptimeMillis();
		SyncEngine.sync(this, this, getIntent().getBooleanExtra("force_sync", false));
	}

	public void syncDone() {
		if (isFinishing()) {
			return;
		}
		if (!FMDatabase.isValidDatabase(this)) {
			new AlertDialog.Builder(this)
					.setTitle(SyncEngine.localizeString(this, "Error"))
					.setMessage(SyncEngine.localizeString(this, "showDownloadFailed", "The show could not be downloaded. Check your connection and try again."))
					.setCancelable(false)
					.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (SyncEngine.slug(LaunchScreen.this).length() > 0) {
								Settings.deactivateShowAndLaunchShell(LaunchScreen.this);
							}
							finish();
						}
					})
					.show();
			return;
		}
		long wait = 0;
		if (sponsorShown && !getIntent().getBooleanExtra("no_delay", false)) {
			wait = SplashScreen.getSponsorResumeDuration(this) - (SystemClock.uptimeMillis() - shownAt);
		}
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					Intent dashboard = new Intent(LaunchScreen.this, ScreenRenderer.class);
					dashboard.putExtra("name", "dashboard");
					startActivity(dashboard);
					finish();
				}
			}
		}, Math.max(wait, 0));
	}
}
