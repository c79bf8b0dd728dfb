/*
 * Shows the free-mode usage-limit dialog titled with the app label. Its positive button opens the
 * purchase page via BuyFullVersionListener, Cancel goes to DismissNotificationListener, and both
 * cancel notification 18345.
 */
package com.tallalio;

final class UsageLimitDialogRunnable implements Runnable {
    final HotspotSettings owner;


    UsageLimitDialogRunnable(HotspotSettings settings) {
        owner = settings;
    }

    public final void run() {
        android.app.AlertDialog.Builder builder = (new android.app.AlertDialog.Builder(AppUtils.settingsActivity)).setMessage("Usage limit reached in free mode. Please unlock the full version or restart free mode.").setTitle((new StringBuilder()).append(AppUtils.appLabel).append(" has turned off").toString());
        builder.setPositiveButton("\u8D2D\u4E70\u5B8C\u6574\u7248", new BuyFullVersionListener(this));
        builder.setNegativeButton("Cancel", new DismissNotificationListener(this));
        builder.show();
    }
}
