/*
 * Dialog button handler that marks the client as installed by setting the boolean preference
 * clientInstalled5 to true.
 */
package com.tallalio;

import android.content.DialogInterface;

final class MarkInstalledListener
    implements android.content.DialogInterface.OnClickListener {

    final HotspotSettings owner;

    MarkInstalledListener(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        AppUtils.setBoolPref("clientInstalled5", true);
    }
}
