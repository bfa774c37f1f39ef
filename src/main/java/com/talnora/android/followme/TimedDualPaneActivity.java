package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

/**
 * Base of the app's screens: the support action bar, timing of the shown item for the statistics,
 * a progress dialog, ListActivity-style list calls, and a left/right pane layout for fragments.
 *
 * Timing: while the screen is resumed, the item named by setTimedAction/setTimedId is timed through
 * UserDatabase.timeAction, and onPause ends it with stopTimingAction. Either may be set later, even
 * from a background task; an item whose id only arrives after the timer started is re-keyed without
 * logging the id-less entry.
 */
public class TimedDualPaneActivity extends ActionBarActivity {

	protected ActionBar actionBar;
	protected Bundle extras;
	protected volatile boolean activityDestroyed = false;
	protected String leftFragmentTag;
	protected View rightFragment;

	private ProgressDialog progressDialog;
	private volatile boolean firstLaunch = true;
	private ListView listView;
	private boolean splashScreenDisabled = false;

	private volatile String timedAction, timedId;
	private String timingAction, timingId;
	private boolean resumed = false;

	private static TextToSpeech textToSpeech;
	private static boolean textToSpeechReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = getSupportActionBar();
		extras = getIntent().getExtras();
		initFragments();
		initTextToSpeech(this);
	}

	/**
	 * Sets the two-pane layout. Screens with their own layout replace it with setContentView;
	 * fragment screens override this, call super, and fill R.id.leftFragment.
	 */
	public void initFragments() {
		setContentView(R.layout.dual_pane);
		rightFragment = findViewById(R.id.rightFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		synchronized (this) {
			resumed = true;
			startTiming();
		}
		FMApplication.activityResumed(this, true);
		// The sponsor interstitial belongs to a chosen show. A screen that handed the user to
		// another app does not greet the return with it.
		if (!FMApplication.isShowChosen(this)) {
			splashScreenDisabled = false;
		} else if (splashScreenDisabled) {
			splashScreenDisabled = false;
			SplashScreen.Queue.clear(this);
		} else {
			SplashScreen.handleResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		synchronized (this) {
			resumed = false;
			stopTiming();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FMApplication.activityStopped(this);
	}

	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		dismissProgressDialog();
		super.onDestroy();
	}

	public void setTimedAction(String action) {
		timedAction = action;
		startTiming();
	}

	public String getTimedAction() {
		return timedAction;
	}

	public void setTimedId(String id) {
		timedId = id;
		startTiming();
	}

	/**
	 * The sub item (e.g. the exhibitor an alert came from) is logged once with the timed item.
	 */
	public void setTimedSubId(String subId) {
		if (timedAction != null && subId != null) {
			UserDatabase.logAction(this, timedAction, timedId, subId);
		}
	}

	private synchronized void startTiming() {
		if (!resumed || timedAction == null) {
			return;
		}
		if (timingAction != null) {
			boolean sameAction = timingAction.equals(timedAction);
			if (sameAction && (timingId == null ? timedId == null : timingId.equals(timedId))) {
				return;
			}
			if (!sameAction || timingId != null) {
				UserDatabase.stopTimingAction(this, timingAction, timingId);
			}
		}
		timingAction = timedAction;
		timingId = timedId;
		UserDatabase.timeAction(this, timingAction, timingId);
	}

	private synchronized void stopTiming() {
		if (timingAction != null) {
			UserDatabase.stopTimingAction(this, timingAction, timingId);
			timingAction = null;
			timingId = null;
		}
	}

	/**
	 * The context the screen was opened from (extra "secondaryId"); FMUriLauncher passes it on to
	 * the screens its links open.
	 */
	public String getSecondaryId() {
		return extras != null ? extras.getString("secondaryId") : null;
	}

	/**
	 * True until the screen's first load calls firstLaunchComplete; a re-created screen starts over.
	 */
	public boolean isFirstLaunch() {
		return firstLaunch;
	}

	public void firstLaunchComplete() {
		firstLaunch = false;
	}

	protected void showProgressDialog() {
		showProgressDialog(null);
	}

	/**
	 * A dialog already showing is kept (with the new listener), so repeated calls do not stack.
	 */
	public void showProgressDialog(DialogInterface.OnCancelListener cancelListener) {
		if (isFinishing() || activityDestroyed) {
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setOnCancelListener(cancelListener);
			return;
		}
		try {
			progressDialog = ProgressDialog.show(this,
					SyncEngine.localizeString(this, "Loading..."),
					SyncEngine.localizeString(this, "Please Wait"), true, true, cancelListener);
		} catch (WindowManager.BadTokenException bte) {
			bte.printStackTrace();
		}
	}

	public void dismissProgressDialog() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		progressDialog = null;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		listView = null;
	}

	/**
	 * The layout's android:id/list, looked up when first asked for; like ListActivity it shows
	 * android:id/empty while the list is empty.
	 */
	public ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(android.R.id.list);
			View empty = findViewById(android.R.id.empty);
			if (listView != null && empty != null) {
				listView.setEmptyView(empty);
			}
		}
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}

	protected void setEmptyText(String text) {
		TextView empty = (TextView) findViewById(android.R.id.empty);
		if (empty != null) {
			empty.setText(text);
			getListView();
		}
	}

	public void setActionBarTitleOnUiThread(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				actionBar.setTitle(title);
			}
		});
	}

	public Drawable getActionBarDrawable(int resId) {
		return Utils.getActionBarDrawable(this, resId);
	}

	/**
	 * Called before handing the user to another app: the sponsor screen is not shown on return.
	 */
	public void disableSplashScreen() {
		splashScreenDisabled = true;
	}

	public void setConnectivityIndicatiorGreen(String message) {
		setConnectivityIndicatior(0xFF2E7D32, message);
	}

	public void setConnectivityIndicatiorYellow(String message) {
		setConnectivityIndicatior(0xFFF9A825, message);
	}

	public void setConnectivityIndicatiorRed(String message) {
		setConnectivityIndicatior(0xFFC62828, message);
	}

	/**
	 * The action bar's subtitle: a dot in the state's colour, then the localized message.
	 */
	private void setConnectivityIndicatior(final int color, String message) {
		final String text = "\u25CF " + SyncEngine.localizeString(this, message);
		runOnUiThread(new Runnable() {
			public void run() {
				SpannableString subtitle = new SpannableString(text);
				subtitle.setSpan(new ForegroundColorSpan(color), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				actionBar.setSubtitle(subtitle);
			}
		});
	}

	/**
	 * Tells the user the feature needs a filled-out profile and offers MyProfile.
	 */
	public void displayMyProfileRequiredDialog() {
		new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "Your Profile"))
				.setMessage(SyncEngine.localizeString(this, "profileRequiredText",
						"You must fill out your profile before you can use this feature."))
				.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), null)
				.setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(TimedDualPaneActivity.this, MyProfile.class));
					}
				})
				.show();
	}

	/**
	 * Spoken feedback exists only for users of a screen reader.
	 */
	private static void initTextToSpeech(Context ctx) {
		if (textToSpeech != null) {
			return;
		}
		AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am == null || !am.isEnabled()) {
			return;
		}
		textToSpeech = new TextToSpeech(ctx.getApplicationContext(), new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				textToSpeechReady = status == TextToSpeech.SUCCESS;
			}
		});
	}

	public static void speakText(String text) {
		if (textToSpeech != null && textToSpeechReady) {
			textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
}
