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
            WifiConfiguration wificonfiguration = HotspotController.getApConfig();
            if (wificonfiguration != null) {
                Preference preference = owner.findPreference("pref_hotspot_ssid");
                Preference preference1 = owner.findPreference("pref_hotspot_password");
                if (preference != null) {
                    Preference preference2 = new Preference(AppUtils.settingsActivity);
                    preference2.setKey("new_pref_hotspot_ssid");
                    preference2.setTitle(preference.getTitle());
                    Preference preference3 = new Preference(AppUtils.settingsActivity);
                    preference3.setKey("new_pref_hotspot_password");
                    preference3.setTitle(preference1.getTitle());
                    owner.m_prefCatTallaLio.removePreference(preference);
                    owner.m_prefCatTallaLio.removePreference(preference1);
                    owner.m_prefCatTallaLio.addPreference(preference2);
                    owner.m_prefCatTallaLio.addPreference(preference3);
                    ShowSettingsPromptListener promptlistener = new ShowSettingsPromptListener(this);
                    preference2.setOnPreferenceClickListener(promptlistener);
                    preference3.setOnPreferenceClickListener(promptlistener);
                }
                owner.findPreference("new_pref_hotspot_ssid").setSummary(wificonfiguration.SSID);
                owner.findPreference("new_pref_hotspot_password").setSummary(owner.getPasswordText(wificonfiguration.preSharedKey));
            }
        }
    }
}
