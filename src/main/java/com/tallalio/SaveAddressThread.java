/*
 * Background thread that passes the controller's status dump to AppUtils.showMessage.
 */
package com.tallalio;

final class SaveAddressThread extends Thread
{

    final HotspotSettings owner;

    SaveAddressThread(HotspotSettings hotspotsettings)
    {
        super();
        owner = hotspotsettings;
    }

    public final void run()
    {
        AppUtils.showMessage(HotspotController.getStatusDump());
    }
}
