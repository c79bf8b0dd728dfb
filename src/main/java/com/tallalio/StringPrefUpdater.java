/*
 * Sets the text of the edit-text preference under key on the settings screen. A missing key does
 * nothing, and a preference of another type fails the cast.
 */
package com.tallalio;

import android.preference.EditTextPreference;

final class StringPrefUpdater implements Runnable {
	final HotspotSettings owner;
	private final String key;
	private final String value;

	StringPrefUpdater(HotspotSettings settings, String aKey, String aValue) {
		owner = settings;
		key = aKey;
		value = aValue;
	}

	public final void run() {
		EditTextPreference pref = (EditTextPreference) owner.findPreference(key);
		if (pref != null) {
			pref.setText(value);
		}
	}
}
