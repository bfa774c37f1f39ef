package com.talnora.android.followme;

public class TracksListActivity extends TimedDualPaneActivity {

}
