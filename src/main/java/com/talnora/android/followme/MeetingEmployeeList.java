package com.talnora.android.followme;

public class MeetingEmployeeList extends TimedDualPaneActivity {

}
