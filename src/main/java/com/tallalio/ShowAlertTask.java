/*
 * Runnable that inflates the "alert" layout, found by name through AppUtils.getResourceId, and
 * puts the message into its txtMessage view. It then shows the layout in a dialog whose Ok
 * listener receives the layout and URL. It builds views, so it must run on the UI thread.
 */
package com.tallalio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

final class ShowAlertTask implements Runnable {
	final HotspotSettings activity;
	private final String message;
	private final String url;
	
	ShowAlertTask(HotspotSettings aActivity, String aMessage, String aUrl) {
		activity = aActivity;
		message = aMessage;
		url = aUrl;
	}
	
	public final void run() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(AppUtils.getResourceId("R.layout.alert"), null);
		
		TextView txtMessage = (TextView) layout.findViewById(AppUtils.getResourceId("R.id.txtMessage"));
		txtMessage.setText(message);
		
		new AlertDialog.Builder(activity).setView(layout).setPositiveButton("Ok", new DontShowAgainClickListener(this,layout, url)).show();
		
	}
}
