package com.talnora.android.followme;

/**
 * The messages received (user table userMessages, filled by the friends sync), newest first; a
 * message opens MessageDetail.
 */
public class Messages extends Friends {

	public Messages() {
		title = "Messages";
		emptyKey = "noMessages";
		emptyText = "You have no messages.";
		query = "SELECT rowId AS _id, coalesce(nullif(subject, ''), message) AS title FROM userMessages ORDER BY date DESC";
		detail = MessageDetail.class;
	}
}
