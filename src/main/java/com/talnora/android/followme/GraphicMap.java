package com.talnora.android.followme;

public class GraphicMap extends TimedDualPaneActivity {

}
