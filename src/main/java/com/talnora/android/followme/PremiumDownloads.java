package com.talnora.android.followme;

public class PremiumDownloads extends TimedDualPaneActivity {

}
