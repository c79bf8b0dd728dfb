/*
 * Cancel button of the manual-hotspot prompt: posts an AbortRunnable to the controller's handler,
 * so the abort is reported on that handler's thread.
 */
package com.tallalio;

import android.content.DialogInterface;

final class CancelClickListener
    implements android.content.DialogInterface.OnClickListener {

    final VpnEventRunnable owner;

    CancelClickListener(VpnEventRunnable vpneventrunnable) {
        super();
        owner = vpneventrunnable;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        owner.service.handler.post(new AbortRunnable(this));
    }
}
