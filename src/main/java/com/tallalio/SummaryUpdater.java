/*
 * Sets the summary of the preference under key to value on the settings screen, and does nothing
 * when there is no such preference.
 */
package com.tallalio;

import android.preference.Preference;

final class SummaryUpdater implements Runnable {
	final HotspotSettings owner;
	private final String key;
	private final String value;

	SummaryUpdater(HotspotSettings settings, String aKey, String aValue) {
		owner = settings;
		key = aKey;
		value = aValue;
	}

	public final void run() {
		Preference pref = owner.findPreference(key);
		if (pref != null) {
			pref.setSummary(value);
		}
	}
}
