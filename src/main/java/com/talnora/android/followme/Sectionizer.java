package com.talnora.android.followme;

/**
 * Gives the section title of a list item.
 */
public interface Sectionizer<T> {
	String getSectionTitleForItem(T item);
}
