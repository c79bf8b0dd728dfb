/*
 * Go to Settings button of the manual-hotspot prompt: opens the wireless settings, falling back to
 * the Settings app's WirelessSettingsActivity by class name, and then asks the controller to
 * schedule a retry.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsClickListener
    implements android.content.DialogInterface.OnClickListener {

    final VpnEventRunnable owner;

    OpenSettingsClickListener(VpnEventRunnable vpneventrunnable) {
        super();
        owner = vpneventrunnable;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        try {
            AppUtils.settingsActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        }
        catch (Exception exception) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.android.settings", (new StringBuilder()).append("com.android.settings").append(".WirelessSettingsActivity").toString());
                AppUtils.settingsActivity.startActivity(intent);
            }
            catch (Exception exception1) {
                // If both launches fail, it returns without scheduling the retry.
                return;
            }
        }
        owner.service.scheduleRetry();
    }
}
