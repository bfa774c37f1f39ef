/*
 * Lists tweets for the event and lets the user post one. On create and on the Sync item,
 * InitializeListTask downloads the event's Twitter JSON in the background, saves it to
 * twitter.json in the files dir, and reads that file instead when the download fails. The "rows"
 * array of the result feeds a TwitterAdapter, and tapping a row opens that tweet in SimpleWebView.
 * Posting goes through static postUpdate, which signs a form POST to the Twitter API with an OAuth
 * consumer and the decrypted stored tokens. The static ctx, consumer and textEntryView are shared
 * by every instance and by the static helpers.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Twitter extends TimedDualPaneActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate, DialogInterface.OnCancelListener {
	/**
	 * Set by postUpdate(Activity, ...) or lazily by the list task; the Tweet menu item sets its
	 * token directly, so one of those must have run first.
	 */
	private static CommonsHttpOAuthConsumer consumer;
	/**
	 * Keys in the "FM_Profile" preferences holding the encrypted token values; an empty string
	 * means the user is not authorized.
	 */
	public static String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static String SECRET = "TOKEN_SECRET";
    /**
     * The latest activity, assigned in onCreate and postUpdate; static code and the localize
     * runnable read it.
     */
    public static Activity ctx;
    static View textEntryView;

    // localizes the PIN entry view
    static final Runnable localize = new Runnable() {
    	@Override
    	public void run() {
    		TextView pinText = (TextView)textEntryView.findViewById(R.id.pin_text);
    		pinText.setText(SyncEngine.localizeString(ctx.getBaseContext(), "pinRequest",
    				"Please enter the PIN code that was given to you after authenticating this application on Twitter."));
    		EditText pin = (EditText)textEntryView.findViewById(R.id.pin);
    		pin.setHint(SyncEngine.localizeString(ctx.getBaseContext(), "TwitterPin"));
    	}
    };

	private JSONObject tweets;
	private String viewTitle;
	
	boolean postTweets = true;

	/**
	 * Replaced on each refresh, since an AsyncTask can be executed only once.
	 */
	private InitializeListTask initListTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.twitter_list);
		setTimedAction("Twitter");
		
		getListView().setOnItemClickListener(this);
		setupList();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		cancelListInitialization();
	}
	
	private void cancelListInitialization() {
		this.dismissProgressDialog();
		if(initListTask != null) initListTask.cancel(true);
		// On the first launch there is no list yet, so cancelling the load closes the screen.
		if(isFirstLaunch()) finish();
	}
	
	private void preInitialization() {
		viewTitle = SyncEngine.localizeString(this, "Twitter");
		actionBar.setTitle(viewTitle);
	}
	
	private void setupList() {
		if(isFirstLaunch()) {
			preInitialization();
		}
		
		if( initListTask == null ) {
			initListTask = new InitializeListTask();
		} else {
			// The old task is cancelled, so its onPostExecute does not run and cannot overwrite
			// the newer list.
			initListTask.cancel(true);
			initListTask = new InitializeListTask();
		}
		
		// Any dialog that is still open is closed first, because onPreExecute shows a new one.
		dismissProgressDialog();
		initListTask.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each item is a JSONObject whose "value" holds from_user and tweet_id; optString gives ""
		// for a missing key.
		JSONObject data = (JSONObject)parent.getItemAtPosition(position);
		data =  data.optJSONObject("value");
		String username = data.optString("from_user");
		String tweetId = data.optString("tweet_id");

		Intent intent = new Intent(this, SimpleWebView.class);
		intent.putExtra("title",  SyncEngine.localizeString(ctx, "Twitter") + " - " + username);
		intent.putExtra("url", "http://twitter.com/" + username + "/status/" + tweetId);
		startActivity(intent);
	}

	/*
	 * Twitter Image Loading
	 */
	@Override
	public void imageCached(final String url) {
		// ImageCaching calls back on its download thread; the row is a view of the UI thread
		runOnUiThread(new Runnable() { public void run() {
		ListView list = Twitter.this.getListView();
		// The adapter's rows are found by their image URL tag; a row scrolled out of view is not
		// found, so the image is skipped.
		View row = list.findViewWithTag(url);
		if (row == null) {
			return;
		}
		ImageView iv = (ImageView)row.findViewById(R.id.user_picture);
		iv.setImageBitmap(ImageCaching.imageForURL(ctx, url, false));
		}});
	}

	/**
	 * Stores the activity and a fresh consumer in the statics that the private overload reads.
	 */
	public static void postUpdate(Activity activity, String status) throws IOException {
		ctx = activity;
		consumer = TwitterAuthorization.getConsumer(ctx);
		postUpdate(status);
	}

	/**
	 * Performs a blocking HTTP request on the caller's thread, then shows a toast with the
	 * outcome.
	 */
	private static void postUpdate(String status) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost("https://api.twitter.com/1.1/statuses/update.json");
		
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("status", status));
		try {
			 httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Turns off the Expect: 100-continue handshake so the body is sent together with the
		// headers.
		httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Activity.MODE_PRIVATE);
		consumer.setTokenWithSecret(TwitterAuthorization.decryptTwitter(prefs.getString(ACCESS_TOKEN, "")), TwitterAuthorization.decryptTwitter(prefs.getString(SECRET, "")));

		// Signing failures are only logged, so the request is still sent; a rejected request then
		// takes the non-200 branch.
		try {
			consumer.sign(httppost);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
		
		HttpResponse httpResponse = httpclient.execute(httppost);
		// Any status other than 200 clears both tokens, so the next Tweet goes through
		// authorization again.
		if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(ACCESS_TOKEN, "");
			prefsEditor.putString(SECRET, "");
			prefsEditor.commit();
			
			CharSequence text = SyncEngine.localizeString(ctx, "Invalid Authentication. Please authorize this app.");
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
		} else {
			CharSequence text = SyncEngine.localizeString(ctx, "Post successful.");
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
		}
		
		
	}
	
	//called after the authorization screen finishes
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	  {
	      // Request 0 comes from the Tweet item's authorization screen; only result code 1 opens
	      // the post screen.
	      if ( requestCode == 0  )
	      {
	    	  if (resultCode == 1) {
		      		Intent intent = new Intent(this, TwitterPost.class);
		    		startActivity(intent);
	    	  }
	      }
	  }	
	
	/**
	 * Returns null when the file is missing or its contents do not parse; lines are joined with
	 * newlines.
	 */
	private JSONObject loadTweetsFromCachedFile() {
		JSONObject cachedTweets = null;
		
		try {
			File file = new File(ShellUtils.getFilesDir(ctx), "twitter.json");
			BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), "UTF-8")
			);
		    StringBuilder jsonBuilder = new StringBuilder();
		    String line = null;
		    while((line = in.readLine()) != null) {
		      jsonBuilder.append(line).append('\n');
		    }
		    in.close();
		    
		    cachedTweets = new JSONObject(jsonBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cachedTweets;
	}
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// The menu is rebuilt on each prepare; Tweet appears only while the androidPostTweet
    	// feature, on by default, is enabled.
    	menu.clear();
    	if(SyncEngine.isFeatureEnabled(this, "androidPostTweet", true)) {
	    	MenuItem tweet = menu.add("Tweet");
	    	tweet.setIcon(getActionBarDrawable(R.drawable.comment));
	    	MenuItemCompat.setShowAsAction(tweet, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    	}
    	MenuItem refresh = menu.add("Sync");
    	refresh.setIcon(getActionBarDrawable(R.drawable.sync_ab));
    	MenuItemCompat.setShowAsAction(refresh, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean value = true;
    	    	
        // Items are matched by the title strings set in onPrepareOptionsMenu, so the two places
        // must stay in step.
        if(item.getTitle().equals("Tweet")) {

			SharedPreferences myPrefs = ShellUtils.getSharedPreferences(this, "FM_Profile", Activity.MODE_PRIVATE);
			// A non-empty stored token goes straight to posting; otherwise authorization starts
			// with request code 0.
			if(myPrefs.getString(ACCESS_TOKEN, "").length() > 0) { 
  				consumer.setTokenWithSecret(TwitterAuthorization.decryptTwitter(myPrefs.getString(ACCESS_TOKEN, "")), TwitterAuthorization.decryptTwitter(myPrefs.getString(SECRET, "")));
  	    		Intent intent = new Intent(this, TwitterPost.class);
  	    		startActivity(intent);
			} else {
				Intent intent = new Intent(this, TwitterAuthorization.class);
				startActivityForResult(intent, 0);
			}
    	} else if(item.getTitle().equals("Sync")) {
    		setupList();
    	} else {
    		value = super.onOptionsItemSelected(item);
    	}
    	
    	
		return value;
    }
    
    private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {
    	@Override
    	public void onPreExecute() {
    		showProgressDialog(Twitter.this);
    	}
    	
		@Override
		protected ListAdapter doInBackground(Void... params) {
			// Only on the first launch: the flag is set and the profile images are pre-cached
			// newest first, and each one finished calls imageCached.
			if(isFirstLaunch()) {
				postTweets = !SyncEngine.isFeatureEnabled(Twitter.this, "androidPostTweet", true);
				
				Cursor twitterCursor = FMDatabase.getDatabase(ctx).rawQuery("SELECT fromUserProfileImageUrl FROM twitterPosts order by date desc", null);
				while (twitterCursor.moveToNext()) {
					ImageCaching.cacheURL(ctx, twitterCursor.getString(0), Twitter.this);
				}
			}
			
			if(consumer == null) consumer = TwitterAuthorization.getConsumer(Twitter.this);
			
			try {
				URL url = new URL("http://api.eventdata.example/" + SyncEngine.abbreviation(ctx) + "/data/twitter.json");
				
				HttpURLConnection urlC = (HttpURLConnection) url.openConnection();
				// Times out after 10 s when connecting and 60 s when reading; either timeout falls
				// back to the cache.
				urlC.setConnectTimeout(10000);
				urlC.setReadTimeout(60000);
				urlC.setRequestMethod("GET");
				urlC.connect();
	    	    
	    	    StringBuilder jsonSB = new StringBuilder();
	      	
	    	    BufferedReader reader = new BufferedReader(new InputStreamReader(urlC.getInputStream(), "utf-8"));
	    	    String line = null;
	    	    while((line = reader.readLine()) != null) {
	    	      jsonSB.append(line);
	    	    }
	    	    
	    	    String data = jsonSB.toString();
	    	    tweets =  new JSONObject(data);
	    		
	            // The body is written only after it parses, so a bad download leaves the previous
	            // cache in place.
	            FileOutputStream out = new FileOutputStream(new File(ShellUtils.getFilesDir(ctx), "twitter.json"));
	    	  	out.write(data.getBytes("UTF-8"));
	    	  	out.close();
			} catch (Exception exception) {
				exception.printStackTrace();
				tweets = loadTweetsFromCachedFile();
			}
	    	
	    	// Null tweets or a missing "rows" key hand the adapter a null array.
	    	JSONArray array = tweets != null ? tweets.optJSONArray("rows") : null;
	    	return new TwitterAdapter(ctx, array);
		}
 
		@Override
		public void onPostExecute(ListAdapter adapter) {
			dismissProgressDialog();
			setListAdapter(adapter);
			setOnItemClickListener(Twitter.this);
			
			// After the first list is shown, later refreshes skip the title setup and image
			// pre-caching, and cancelling no longer closes the screen.
			firstLaunchComplete();
		}
    }
}
