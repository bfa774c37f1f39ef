package com.talnora.android.followme;

/**
 * A screen that translates a field of its item into the user's language.
 */
public interface TranslationInterface {
	String getTranslation(String fieldName, String defaultValue);
}
