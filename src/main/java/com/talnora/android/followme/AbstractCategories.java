package com.talnora.android.followme;

public class AbstractCategories extends TimedDualPaneActivity {

}
