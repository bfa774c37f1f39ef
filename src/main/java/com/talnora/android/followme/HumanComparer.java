package com.talnora.android.followme;

import java.text.Collator;

/**
 * Compares strings in natural ("human") order: runs of digits by their value ("2" before "10"),
 * the text between them by the app's collator (case ignored). Null sorts first.
 */
public class HumanComparer {

	public static int compareStringTo(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Collator collator = ListUtils.getCollator();
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			int ei = chunkEnd(a, i), ej = chunkEnd(b, j);
			String ca = a.substring(i, ei), cb = b.substring(j, ej);
			int result;
			if (Character.isDigit(ca.charAt(0)) && Character.isDigit(cb.charAt(0))) {
				String na = stripZeros(ca), nb = stripZeros(cb);
				result = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
			} else {
				result = collator.compare(ca, cb);
			}
			if (result != 0) {
				return result;
			}
			i = ei;
			j = ej;
		}
		return (a.length() - i) - (b.length() - j);
	}

	/** End of the run of digits, or of non-digits, starting at start. */
	private static int chunkEnd(String s, int start) {
		boolean digits = Character.isDigit(s.charAt(start));
		int end = start + 1;
		while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
			end++;
		}
		return end;
	}

	private static String stripZeros(String digits) {
		int k = 0;
		while (k < digits.length() - 1 && digits.charAt(k) == '0') {
			k++;
		}
		return digits.substring(k);
	}
}
