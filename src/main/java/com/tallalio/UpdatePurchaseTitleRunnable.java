/*
 * Sets the purchase preference's title and summary from AppUtils.purchaseState. A value of 10 gets
 * one title, values of 40 and up get another title plus a summary chosen by the exact value, and
 * anything else gets a third title.
 */
package com.tallalio;

final class UpdatePurchaseTitleRunnable
    implements Runnable {

    final HotspotSettings owner;

    UpdatePurchaseTitleRunnable(HotspotSettings hotspotsettings) {
        super();
        owner = hotspotsettings;
    }

    public final void run() {
        android.preference.Preference preference = owner.findPreference("pref_purchase");
        // State 10 and states below 40 return without touching the summary, so any earlier summary
        // stays in place.
        if (AppUtils.purchaseState == 10) {
            preference.setTitle("\u89E3\u9501\u5B8C\u6574\u7248");
            return;
        }
        if (AppUtils.purchaseState >= 40) {
            preference.setTitle("\u5B8C\u6574\u7248\u5DF2\u89E3\u9501");
            if (AppUtils.purchaseState == 40) {
                // At 40, the summary also depends on checkedFlag.
                if (AppUtils.checkedFlag) {
                    preference.setSummary("TallaLio Key\u5DF2\u5B89\u88C5");
                } else {
                    preference.setSummary("Key\u5E94\u7528\u5DF2\u5B89\u88C5");
                }
            } else
            if (AppUtils.purchaseState == 50) {
                preference.setSummary("\u670D\u52A1\u5668\u89E3\u9501");
            } else
            if (AppUtils.purchaseState == 60) {
                preference.setSummary("\u5E8F\u5217\u53F7\u5DF2\u5B89\u88C5");
            } else {
                preference.setSummary("");
            }
        } else {
            preference.setTitle("\u6B63\u5728\u68C0\u6D4B\u5B8C\u6574\u7248...");
            return;
        }
    }
}
