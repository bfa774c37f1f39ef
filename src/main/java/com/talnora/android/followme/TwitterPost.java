package com.talnora.android.followme;

public class TwitterPost extends TimedDualPaneActivity {

}
