/*
 * Preference click handler that launches a fixed package through AppUtils.launchApp and returns
 * true so the click counts as handled.
 */
package com.tallalio;

import android.preference.Preference;

final class PdaNetClickListener
    implements android.preference.Preference.OnPreferenceClickListener {

    final HotspotSettings owner;

    PdaNetClickListener(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final boolean onPreferenceClick(Preference preference) {
        AppUtils.launchApp("com.pdanet");
        return true;
    }
}
