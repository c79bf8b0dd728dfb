/*
 * Sets the mode's checkbox preference to the given state and its summary to the matching text,
 * such as "USB Mode is off" for mode 1 and false. A screen without that key is left as is.
 */
package com.tallalio;

import android.preference.CheckBoxPreference;

final class ToggleUpdater implements Runnable {
	final HotspotSettings owner;
	private final int mode;
	private final boolean state;

	ToggleUpdater(HotspotSettings settings, int aMode, boolean aState) {
		owner = settings;
		mode = aMode;
		state = aState;
	}

	public final void run() {
		CheckBoxPreference pref = (CheckBoxPreference) owner.findPreference(MyService.getModeString(mode, "pref"));
		if (pref != null) {
			pref.setChecked(state);
			pref.setSummary(MyService.getModeString(mode, state ? "on" : "off"));
		}
	}
}
