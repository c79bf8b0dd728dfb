/*
 * Runs VPN setup off the UI thread and shows the returned error through AppUtils.showMessage when
 * it is not empty.
 */
package com.tallalio;

final class StartupCheckThread extends Thread
{

    final HotspotSettings owner;

    StartupCheckThread(HotspotSettings hotspotsettings)
    {
        super();
        owner = hotspotsettings;
    }

    public final void run()
    {
        String error = VpnSetupUtils.startVpnSetup();
        if (error.length() > 0)
            AppUtils.showMessage(error);
    }
}
