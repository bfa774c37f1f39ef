package com.talnora.android.followme;

public class TileMap extends TimedDualPaneActivity {

}
