package com.talnora.android.followme;

public class ExhibitorLogin extends TimedDualPaneActivity {

}
