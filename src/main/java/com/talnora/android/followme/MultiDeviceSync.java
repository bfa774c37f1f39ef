package com.talnora.android.followme;

public class MultiDeviceSync extends TimedDualPaneActivity {

}
