/*
 * Asks the system for VPN consent: when prepare returns an intent, it is started for request 888.
 * When consent already exists, the result handler is called directly with 888 and RESULT_OK (-1).
 */
package com.tallalio;

import android.content.Intent;
import android.net.VpnService;

final class PrepareVpnRunnable
    implements Runnable {

    final HotspotSettings owner;

    PrepareVpnRunnable(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final void run() {
        Intent intent = VpnService.prepare(AppUtils.settingsActivity);
        if (intent != null) {
            owner.startActivityForResult(intent, 888);
            return;
        } else {
            owner.onActivityResult(888, -1, null);
            return;
        }
    }
}
