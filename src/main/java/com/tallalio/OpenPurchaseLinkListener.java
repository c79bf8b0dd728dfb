/*
 * Button handler on the registration screen that opens the URL from ApiClientThread.getPurchaseUrl
 * in whatever activity handles ACTION_VIEW for it.
 */
package com.tallalio;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenPurchaseLinkListener
    implements android.view.View.OnClickListener {

    final RegisterActivity activity;

    OpenPurchaseLinkListener(RegisterActivity registeractivity) {
        super();
        activity = registeractivity;
    }

    public final void onClick(View view) {
        Uri localUri = Uri.parse(ApiClientThread.getPurchaseUrl());
        activity.startActivity(new Intent("android.intent.action.VIEW", localUri));
    }
}
