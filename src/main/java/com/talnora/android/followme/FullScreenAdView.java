package com.talnora.android.followme;

public class FullScreenAdView extends TimedDualPaneActivity {

}
