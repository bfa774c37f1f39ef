package com.talnora.android.followme;

public class Exhibitors extends TimedDualPaneActivity {

}
