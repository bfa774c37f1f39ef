package com.talnora.android.followme;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of the Intent's data Uri, a downloaded file or a stream, with the media
 * controls.
 */
public class VideoPlayer extends TimedDualPaneActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
