package com.talnora.android.followme;

public class MeetingRequestDetail extends TimedDualPaneActivity {

}
