/*
 * Install button of the certificate prompt: starts the KeyChain install intent for result 509 on
 * the settings screen, or does nothing if the certificate could not be loaded.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.content.Intent;

final class InstallCertListener implements android.content.DialogInterface.OnClickListener {
    final InstallCertRunnable owner;

    InstallCertListener(InstallCertRunnable runnable) {
        owner = runnable;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        Intent intent = VpnSetupUtils.createCertInstallIntent();
        if (intent != null) {
            owner.owner.startActivityForResult(intent, 509);
        }
    }
}
