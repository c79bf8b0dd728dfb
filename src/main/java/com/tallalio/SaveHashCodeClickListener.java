/*
 * OK handler that saves the text field as pref_user_hash_code after trimming, upper-casing and
 * replacing every '&' with '_', e.g. " ab&c " becomes "AB_C".
 */
package com.tallalio;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveHashCodeClickListener
    implements android.content.DialogInterface.OnClickListener {

    final HotspotSettings owner;
    private final EditText input;

    SaveHashCodeClickListener(HotspotSettings hotspotsettings, EditText edittext) {
        super();
        owner = hotspotsettings;
        input = edittext;
    }

    public final void onClick(DialogInterface dialoginterface, int i) {
        String s = input.getText().toString().trim().toUpperCase().replace('&', '_');
        AppUtils.setStringPref("pref_user_hash_code", s);
    }
}
