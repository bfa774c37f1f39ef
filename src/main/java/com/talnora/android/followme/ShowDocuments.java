package com.talnora.android.followme;

public class ShowDocuments extends TimedDualPaneActivity {

}
