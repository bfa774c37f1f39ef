package com.talnora.android.followme;

public class ProductPicture extends TimedDualPaneActivity {

}
