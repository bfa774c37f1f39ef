package com.talnora.android.followme;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.npe.R;

import java.io.IOException;

/**
 * Writes a tweet, started with the show's hashtag, and posts it through Twitter.postUpdate (which
 * tells the user how it went). A post the network did not carry leaves the text to try again.
 */
public class TwitterPost extends TimedDualPaneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_post);
		setTimedAction("Twitter Post");
		actionBar.setTitle(SyncEngine.localizeString(this, "Tweet"));

		final EditText text = (EditText) findViewById(R.id.tweet_text);
		String hashtag = SyncEngine.getShowRecord(this).optString("twitter_hashtag");
		if (hashtag.length() > 0) {
			text.setText(hashtag + " ");
		}
		Button button = (Button) findViewById(R.id.button);
		button.setText(SyncEngine.localizeString(this, "Tweet"));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// postUpdate shows its toasts, so it runs here on the UI thread
				FMApplication.disableStrictMode();
				try {
					Twitter.postUpdate(TwitterPost.this, text.getText().toString().trim());
					finish();
				} catch (IOException e) {
					Toast.makeText(TwitterPost.this, SyncEngine.localizeString(TwitterPost.this, "An internet connection is required."), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
