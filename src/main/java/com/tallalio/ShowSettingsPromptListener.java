/*
 * Click handler for the replacement SSID and password entries: shows a prompt to set them in the
 * phone's hotspot settings, with Go to Settings handing off to OpenWirelessSettingsListener.
 */
package com.tallalio;

import android.preference.Preference;

final class ShowSettingsPromptListener
    implements android.preference.Preference.OnPreferenceClickListener {

    final HotspotPrefsRunnable owner;

    ShowSettingsPromptListener(HotspotPrefsRunnable hotspotprefsrunnable) {
        super();
        owner = hotspotprefsrunnable;
    }

    public final boolean onPreferenceClick(Preference preference) {
        (new android.app.AlertDialog.Builder(AppUtils.settingsActivity)).setMessage("Please select \"Go to Settings\" to configure the name and password using your phone's \"Mobile Hotspot\" settings.").setPositiveButton("Go to Settings", new OpenWirelessSettingsListener(this)).setNegativeButton("Cancel", null).show();
        return true;
    }
}
