/*
 * Opens com.tallalio when getInstalledVersionCode reports more than 0 for it, and com.tallalio2
 * otherwise. Returning true marks the click handled.
 */
package com.tallalio;

import android.preference.Preference;

final class TallaLioLinkClickListener implements android.preference.Preference.OnPreferenceClickListener {
	final HotspotSettings owner;

	TallaLioLinkClickListener(HotspotSettings settings) {
		owner = settings;
	}

	public final boolean onPreferenceClick(Preference preference) {
		AppUtils.launchApp(AppUtils.getInstalledVersionCode("com.tallalio", 0) > 0 ? "com.tallalio" : "com.tallalio2");
		return true;
	}
}
