/*
 * Shows a full-screen sponsor graphic for a short time, then closes itself. A fragment shows the
 * bitmap through a static field, and a delayed task pops the fragment, recycles the bitmap and
 * finishes. The nested Queue records when the app went to the background in shared preferences,
 * and handleResume reopens this screen on return once more than one second has passed, or when the
 * rotation logic allows it where several sponsor graphics exist.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnora.android.followme.npe.R;

import org.json.JSONObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SplashScreen extends ActionBarActivity {

	SplashScreenFragment splashScreenFragment;
	/**
	 * Static so the fragment can read it; it is set in initialize after the fragment transaction
	 * is committed.
	 */
	private static Bitmap scaledSponsor; 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_pane_generic);
		initialize();

	}

	private void initialize() {
		splashScreenFragment = new SplashScreenFragment();
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		// commit only schedules the transaction, so the fragment's view is built after initialize
		// has set scaledSponsor.
		ft.replace(R.id.frameLayout, splashScreenFragment, SplashScreenFragment.TAG);
		ft.addToBackStack(null);
		ft.commit();
		getSupportActionBar().hide();

		try {
			if (SponsorGraphics.hasMultipleSponsorLaunchGraphics(this, true)) {
				// the loaded graphic can be null; that case is handled below
				scaledSponsor = SponsorGraphics.loadNextSponsorBitmap(this);

			} else {
				JSONObject graphics = SyncEngine.getShowRecord(this, false, false).optJSONObject("graphics");
				scaledSponsor = SyncEngine.fullScreenImage(this, "sponsor", graphics, false); 
			}

			// If there is no usable bitmap, the screen closes at once instead of showing an empty
			// image.
			if (scaledSponsor == null || scaledSponsor.isRecycled() ) {
				finish();
			}else {
				new Handler().postDelayed(new Runnable(){

					public void run() {					
						try {
							fm.popBackStack();
							if (!scaledSponsor.isRecycled()) {
								scaledSponsor.recycle();
							}
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							FMApplication.handleSilentException(e);
						}
					}					
				}, getSponsorResumeDuration(this));
			}
		} catch (Exception e) {
			FMApplication.handleSilentException(e);			
			finish();
		} catch (OutOfMemoryError e) {
			FMApplication.handleSilentException(e);
			finish();
		}
	}


	/**
	 * Shows the sponsor splash screen when the app returns from the background and a display is queued.
	 * @param ctx The context used to start the splash screen.
	 */
	public static void handleResume(Context ctx) {		
		if(SplashScreen.Queue.hasQueue(ctx)) { 
			ctx.startActivity(new Intent(ctx, SplashScreen.class));
		}
	}

	public static long getSponsorResumeDuration(Context ctx) {
		// The setting is in seconds and falls back to 1.5, so the default delay is 1500 ms.
		return (long) (SyncEngine.positiveFloatNamed(ctx, "sponsor_resume_duration", 1.5f) * 1000);
	}

	public static class SplashScreenFragment extends Fragment {
		public final static String TAG = "SplashScreenFragment";
		View mainLayout;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mainLayout = inflater.inflate(R.layout.launch_screen, container, false);
			return mainLayout;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			ImageView imageView = (ImageView) mainLayout.findViewById(R.id.image);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageBitmap(scaledSponsor);	

		}		
	}

	public static class Queue {
		private final static int BACKGROUND_ALLOWANCE_SECONDS = 1; 

		/**
		 * Only records a time when an event is loaded, a legacy sponsor launch exists and the
		 * duration is at least one second: a setting of 0.8 gives 800 ms, and nothing is queued.
		 */
		public static void enqueue(Context ctx) {
			// only queue if there's a sponsor
			if (SyncEngine.abbreviation(ctx) != null && LaunchScreen.hasLegacySponsorLaunch(ctx, false)
					&& getSponsorResumeDuration(ctx) >= 1000) { // when the delay is less than 1 sec, we won't display the interstitial page

				SharedPreferences globalSettings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = globalSettings.edit();
				editor.putLong("backgroundTime", new Date().getTime());
				editor.commit();
			}
		}

		public static void clear(Context ctx) {
			if (SyncEngine.abbreviation(ctx) != null) {
				SharedPreferences globalSettings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = globalSettings.edit();
				editor.remove("backgroundTime");
				editor.commit();
			}
		}

		/**
		 * With several sponsor graphics the rotation logic decides alone. Otherwise the stored
		 * time is removed on every check, so one background period triggers at most once.
		 */
		public static boolean hasQueue(Context ctx) {
			if (SyncEngine.abbreviation(ctx) != null) {				
				if(SponsorGraphics.hasMultipleSponsorLaunchGraphics(ctx, false)) {
					return SponsorGraphics.shouldShowGraphic(ctx);
				} else {
					SharedPreferences globalSettings = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);

					if (globalSettings.contains("backgroundTime")) {
						Date now = new Date();
						Date then = new Date();
						then.setTime(globalSettings.getLong("backgroundTime", 0));						
						long diffInMs = now.getTime() - then.getTime();
						long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

						SharedPreferences.Editor editor = globalSettings.edit();
						editor.remove("backgroundTime");
						editor.commit();	

						// The seconds are truncated: a return after 1.9 s counts as 1 and shows
						// nothing, while 2.0 s counts as 2 and shows the screen.
						if(diffInSec > BACKGROUND_ALLOWANCE_SECONDS) {
							return true;
						}
					}
					return false;	
				}
			}else
				return false;
		}
	}

	/**
	 * Finishes directly; the default back handling would pop the back-stack fragment and leave a
	 * blank activity.
	 */
	@Override
	public void onBackPressed() {		
		finish();
	}
}
