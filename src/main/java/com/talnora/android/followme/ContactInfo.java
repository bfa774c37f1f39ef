/*
 * Carries the display name, phone and email that ContactAbstractor.saveContact reads; each starts
 * null, and a null one adds no row to the saved contact.
 */
package com.talnora.android.followme;

/**
 * A contact to write into the device address book.
 */
public class ContactInfo {
	private String displayName;
	private String emailAddress;
	private String phoneNumber;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
