/*
 * Negative-button handler of the usage-limit dialog: cancels notification 18345 through the owning
 * settings screen's NotificationManager, the same id the buy button cancels.
 */
package com.tallalio;

import android.app.NotificationManager;
import android.content.DialogInterface;

final class DismissNotificationListener
    implements android.content.DialogInterface.OnClickListener {

    final UsageLimitDialogRunnable owner;

    DismissNotificationListener(UsageLimitDialogRunnable usagelimitdialogrunnable) {
        super();
        owner = usagelimitdialogrunnable;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        ((NotificationManager)owner.owner.getSystemService("notification")).cancel(18345);
    }
}
