package com.talnora.android.followme;

public class FriendSchedule extends TimedDualPaneActivity {

}
