package com.talnora.android.followme;

public class Notes extends TimedDualPaneActivity {

}
