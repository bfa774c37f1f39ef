package com.talnora.android.followme;

public class ExhibitorSearchList extends TimedDualPaneActivity {

}
