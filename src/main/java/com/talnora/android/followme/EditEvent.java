package com.talnora.android.followme;

public class EditEvent extends TimedDualPaneActivity {

}
