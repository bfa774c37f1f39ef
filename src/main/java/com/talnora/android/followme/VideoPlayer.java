package com.talnora.android.followme;

public class VideoPlayer extends TimedDualPaneActivity {

}
