package com.talnora.android.followme;

public class SpeakerCategories extends TimedDualPaneActivity {

}
