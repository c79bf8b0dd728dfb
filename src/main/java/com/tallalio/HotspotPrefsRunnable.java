/*
 * Refreshes the hotspot SSID and password entries in manual-config mode. The first time, it swaps
 * the editable preferences for plain ones that open a prompt pointing to the system hotspot
 * settings. On every run it shows the current access-point SSID and password text as summaries.
 */
package com.tallalio;

import android.net.wifi.WifiConfiguration;
import android.preference.Preference;

final class HotspotPrefsRunnable implements Runnable {
    final HotspotSettings owner;

    HotspotPrefsRunnable(HotspotSettings settings) {
        owner = settings;
    }

    public final void run() {
        if (HotspotController.useManualConfig) {
            WifiConfiguration apConfig = HotspotController.getApConfig();
            if (apConfig != null) {
                Preference ssidPref = owner.findPreference("pref_hotspot_ssid");
                Preference passwordPref = owner.findPreference("pref_hotspot_password");
                // The original SSID preference is found only on the first run, because it is
                // removed below; later runs skip the swap and only refresh the replacements.
                if (ssidPref != null) {
                    Preference newSsidPref = new Preference(AppUtils.settingsActivity);
                    newSsidPref.setKey("new_pref_hotspot_ssid");
                    newSsidPref.setTitle(ssidPref.getTitle());
                    Preference newPasswordPref = new Preference(AppUtils.settingsActivity);
                    newPasswordPref.setKey("new_pref_hotspot_password");
                    newPasswordPref.setTitle(passwordPref.getTitle());
                    owner.m_prefCatTallaLio.removePreference(ssidPref);
                    owner.m_prefCatTallaLio.removePreference(passwordPref);
                    owner.m_prefCatTallaLio.addPreference(newSsidPref);
                    owner.m_prefCatTallaLio.addPreference(newPasswordPref);
                    ShowSettingsPromptListener promptListener = new ShowSettingsPromptListener(this);
                    // A single prompt listener serves both replacements, so clicking either one
                    // opens the same dialog.
                    newSsidPref.setOnPreferenceClickListener(promptListener);
                    newPasswordPref.setOnPreferenceClickListener(promptListener);
                }
                // These lookups by the new keys depend on the swap having happened on this run or
                // an earlier one.
                owner.findPreference("new_pref_hotspot_ssid").setSummary(apConfig.SSID);
                // The password summary goes through getPasswordText instead of showing
                // preSharedKey directly.
                owner.findPreference("new_pref_hotspot_password").setSummary(owner.getPasswordText(apConfig.preSharedKey));
            }
        }
    }
}
