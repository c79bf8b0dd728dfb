/*
 * Runnable posted by AppUtils.showChoiceDialog that shows a message on the settings activity. The
 * positive button, labelled "OK" when no text was given, opens the URL through
 * OpenUrlClickListener. A negative button that only closes appears only for non-empty text.
 */
package com.tallalio;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable {
	private final String message;
	private final String positiveText;
	private final String negativeText;
	private final String url;
	
	ShowDialogTask(String aMessage, String aPositiveButton, String aNegativeButton, String aUrl)
	{	
		message = aMessage;
		positiveText = aPositiveButton;
		negativeText = aNegativeButton;
		url = aUrl;
	}
	
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.settingsActivity).setMessage(message);
		builder.setPositiveButton(positiveText == null ? "OK" : positiveText, new OpenUrlClickListener(this, url));
		if (negativeText != null && negativeText.length() > 0) {
			builder.setNegativeButton(negativeText, null);
		}
		builder.show();
		
		// Cleared right after show, so a new request can be posted while this dialog is still on
		// screen.
		AppUtils.dialogShowing = false;
		
	}
}
