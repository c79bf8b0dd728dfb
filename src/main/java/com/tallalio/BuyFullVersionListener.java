/*
 * Positive-button handler of the usage-limit dialog: opens the purchase URL through the owning
 * settings screen, then cancels notification 18345.
 */
package com.tallalio;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class BuyFullVersionListener
    implements android.content.DialogInterface.OnClickListener {

    final UsageLimitDialogRunnable owner;

    BuyFullVersionListener(UsageLimitDialogRunnable usagelimitdialogrunnable) {
        super();
        owner = usagelimitdialogrunnable;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        Uri uri = Uri.parse(ApiClientThread.getPurchaseUrl());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(0x80000);
        // owner.owner is the HotspotSettings screen that built the dialog, and it is used both to
        // start the activity and to get the NotificationManager.
        owner.owner.startActivity(intent);
        ((NotificationManager)owner.owner.getSystemService("notification")).cancel(18345);
    }
}
