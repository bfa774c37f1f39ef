/*
 * Saves one contact as a single batch of inserts applied through the contacts authority: a raw
 * contact with no account, then one data row per non-null field. Each data row gets its
 * RAW_CONTACT_ID by back-reference to result 0 of the batch. The phone row is typed mobile, the
 * email row work, and the name row has no type. A failing batch is only printed, so the caller
 * never learns of it.
 */
package com.talnora.android.followme;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

/**
 * Writes contacts into the device address book (one instance): a raw contact with the name, a
 * mobile phone and a work email, the same rows PersonDetail.addToContacts writes for a person.
 */
public class ContactAbstractor {

	private static final ContactAbstractor instance = new ContactAbstractor();

	public static ContactAbstractor getInstance() {
		return instance;
	}

	public void saveContact(Context ctx, ContactInfo info) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay first, because every data row takes its raw contact id from result
		// 0.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// The 0 is never written, since a null typeColumn skips the type value.
		add(ops, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, info.getDisplayName(), null, 0);
		add(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, info.getPhoneNumber(), Phone.TYPE, Phone.TYPE_MOBILE);
		add(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, info.getEmailAddress(), Email.TYPE, Email.TYPE_WORK);
		try {
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void add(ArrayList<ContentProviderOperation> ops, String mimeType, String column, String value, String typeColumn, int type) {
		// A null field adds no row; with only a display name the batch holds two inserts.
		if (value == null)
			return;
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, mimeType)
				.withValue(column, value);
		if (typeColumn != null)
			b.withValue(typeColumn, type);
		ops.add(b.build());
	}
}
