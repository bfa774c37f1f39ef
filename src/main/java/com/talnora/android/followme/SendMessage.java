package com.talnora.android.followme;

public class SendMessage extends TimedDualPaneActivity {

}
