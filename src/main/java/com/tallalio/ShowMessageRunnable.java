/*
 * Shows the given message in an alert on the registration screen, with a single OK button that
 * just closes it.
 */
package com.tallalio;

final class ShowMessageRunnable
    implements Runnable {

    final RegisterActivity activity;
    private final String message;

    ShowMessageRunnable(RegisterActivity registeractivity, String s) {
        super();
        activity = registeractivity;
        message = s;
    }

    public final void run() {
        (new android.app.AlertDialog.Builder(activity)).setMessage(message).setPositiveButton("OK", null).show();
    }
}
