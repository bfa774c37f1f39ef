package com.talnora.android.followme;

public class Downloads extends TimedDualPaneActivity {

}
