/*
 * Adds nothing to HTMLView and behaves as HTMLView under its own class name.
 */
package com.talnora.android.followme;

public class SimpleWebView extends HTMLView {

}
