/*
 * Dialog button handler that only cancels the dialog it is attached to, which also fires any
 * cancel listener set on that dialog.
 */
package com.tallalio;

import android.content.DialogInterface;

final class CancelDialogListener
    implements android.content.DialogInterface.OnClickListener {

    final HotspotSettings owner;

    CancelDialogListener(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
