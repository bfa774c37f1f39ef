package com.talnora.android.followme;

import android.content.Context;

/**
 * Writes contacts into the device address book (one instance).
 */
public class ContactAbstractor {

	public static ContactAbstractor getInstance() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void saveContact(Context ctx, ContactInfo info) {
		throw new UnsupportedOperationException("SKELETON");
	}
}
