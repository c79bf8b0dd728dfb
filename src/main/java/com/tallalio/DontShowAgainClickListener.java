/*
 * Dialog button handler that stores true under the given preference key when the dialog view's
 * "not show again" checkbox is ticked, then dismisses the dialog.
 */
package com.tallalio;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

final class DontShowAgainClickListener
    implements android.content.DialogInterface.OnClickListener {

    final ShowAlertTask owner;
    private final String prefKey;
    private final View dialogView;

    DontShowAgainClickListener(ShowAlertTask showalerttask, View view, String s) {
        super();
        owner = showalerttask;
        dialogView = view;
        prefKey = s;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        CheckBox checkbox = (CheckBox)dialogView.findViewById(AppUtils.getResourceId("R.id.chkNotShowAgain"));
        // An unticked box leaves the preference as it was; false is never written.
        if (checkbox.isChecked()) {
            AppUtils.setBoolPref(prefKey, true);
        }
        dialoginterface.dismiss();
    }
}
