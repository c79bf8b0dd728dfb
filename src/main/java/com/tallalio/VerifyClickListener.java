/*
 * Verify button of the registration screen: reads the email and serial fields and rejects bad
 * input with a message. Otherwise it shows a progress dialog and starts SerialVerifyThread, which
 * later dismisses that dialog.
 */
package com.tallalio;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

final class VerifyClickListener
    implements android.view.View.OnClickListener {

    final RegisterActivity activity;

    VerifyClickListener(RegisterActivity registeractivity) {
        super();
        activity = registeractivity;
    }

    public final void onClick(View view) {
        EditText edittext = (EditText)activity.findViewById(AppUtils.getResourceId("R.id.txtEmail"));
        EditText edittext1 = (EditText)activity.findViewById(AppUtils.getResourceId("R.id.txtSerial"));
        // Both inputs are trimmed and upper-cased, so the email is sent in capitals.
        String s = edittext.getText().toString().trim().toUpperCase();
        String s1 = edittext1.getText().toString().trim().toUpperCase();
        if (s.length() == 0)
        {
            activity.showMessage("Please enter your email address used for the purchase.");
            return;
        }
        // Only quote characters are rejected; no other email format is checked.
        if (s.contains("'") || s.contains("\""))
        {
            activity.showMessage("Invalid email address.");
            return;
        }
        // Exactly four characters are required, e.g. " ab12 " passes as "AB12".
        if (s1.length() != 4)
        {
            activity.showMessage("Please enter the last 4 characters of your PdaNet serial code.");
            return;
        } else
        {
            // progressDialog is stored before the thread starts because the thread dismisses it.
            activity.progressDialog = ProgressDialog.show(activity, "", "Verifying serial code...");
            (new SerialVerifyThread(this, s, s1)).start();
            return;
        }
    }
}
