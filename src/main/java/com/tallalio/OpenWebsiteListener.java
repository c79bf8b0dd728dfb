/*
 * Dialog button handler that opens a fixed web address with ACTION_VIEW, started from the owning
 * settings screen.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenWebsiteListener
    implements android.content.DialogInterface.OnClickListener {

    final HotspotSettings owner;

    OpenWebsiteListener(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        Uri uri = Uri.parse("http://vendor.example/a");
        owner.startActivity(new Intent("android.intent.action.VIEW", uri));
    }
}
