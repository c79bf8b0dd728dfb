/*
 * Runnable posted by AppUtils.showMessage that shows a plain message with an OK button, then
 * clears dialogShowing to allow the next request.
 */
package com.tallalio;

import android.app.AlertDialog;

final class ShowMessageTask implements Runnable {
	private final String message;

	ShowMessageTask(String aMessage)
	{	
		message = aMessage;
	}
	
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.settingsActivity).setMessage(message);
		builder.setPositiveButton("OK", null);
		builder.show();
		
		AppUtils.dialogShowing = false;
		
	}
}
