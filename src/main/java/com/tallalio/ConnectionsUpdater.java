/*
 * Shows the hotspot's connected clients in the screen's text view: the count first, then one line
 * of value and extra per client. With no worker or no hotspot the list counts as empty and the
 * view is hidden.
 */
package com.tallalio;

import android.view.View;
import java.util.ArrayList;

final class ConnectionsUpdater implements Runnable {
	final HotspotSettings owner;

	ConnectionsUpdater(HotspotSettings settings) {
		owner = settings;
	}

	public final void run() {
		ApiClientThread worker = ApiClientThread.instance;
		ArrayList clients = (worker == null || worker.hotspot == null) ? new ArrayList() : worker.hotspot.connectedClients;
		if (clients.size() == 0) {
			owner.m_txtConnected.setVisibility(View.GONE);
			return;
		}
		String text = "Connected: " + clients.size();
		for (int i = 0; i < clients.size(); i++) {
			ServerInfo client = (ServerInfo) clients.get(i);
			text += "\n" + client.value + " " + client.extra;
		}
		owner.m_txtConnected.setText(text);
		owner.m_txtConnected.setVisibility(View.VISIBLE);
	}
}
