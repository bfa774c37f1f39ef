package com.talnora.android.followme;

public class TracksFilterActivity extends TimedDualPaneActivity {

}
