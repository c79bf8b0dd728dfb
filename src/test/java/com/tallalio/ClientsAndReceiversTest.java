/*
 * Tests how the app reacts to broadcasts from the add-on and the desktop client. DHCP lines update
 * the connected-client count on screen and in the notification. A dialog message shows only when
 * its hash code is current. A version check decides whether MyService starts in mode 1. Each test
 * sends through Application.sendBroadcast, then waits or idles before it reads static state,
 * views, notifications or preferences.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClientsAndReceiversTest extends AppTestCase {
	private static void sendDhcp(String line) {
		Context app = RuntimeEnvironment.getApplication();
		// The DHCP line is not sent as plain text: it is first passed through
		// AppUtils.shiftString(line, true), and every line carries the extra "new" set to "1".
		app.sendBroadcast(new Intent("com.tallalio.addon.action3").putExtra("param1", AppUtils.shiftString(line, true)).putExtra("new", "1"));
	}

	private static String notificationText() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the content text of the notification MyService posts under its NOTIFICATION_ID,
		// through Robolectric's shadow of the NotificationManager.
		return shadowOf(shadowOf(manager).getNotification(MyService.NOTIFICATION_ID)).getContentText().toString();
	}

	@Test
	public void dhcpMessagesFromTheAddOnCountClients() throws Exception {
		HotspotSettings screen = startHotspot(CONFIG);
		waitFor("hotspot on", () -> HotspotController.hotspotOn && !HotspotController.finishing);
		AppUtils.productName = "TallaLio";

		sendDhcp("DHCPACK(wl0.1) 192.168.43.100 aa:bb:cc:dd:ee:01 phone-one");
		sendDhcp("DHCPACK(wl0.1) 192.168.43.101 aa:bb:cc:dd:ee:02 phone-two");
		// The broadcasts are handled asynchronously, so the view is polled; two DHCPACK lines with
		// different MAC addresses give "Connected: 2".
		waitFor("two clients", () -> screen.m_txtConnected.getText().toString().startsWith("Connected: 2"));
		assertEquals("WiFi Hotspot is on, 2 connected", notificationText());

		// A DHCPRELEASE line carries the MAC and name but no IP; removing phone-one leaves the
		// .101 entry, listed as IP then hostname under the count.
		sendDhcp("DHCPRELEASE(wl0.1) aa:bb:cc:dd:ee:01 phone-one");
		waitFor("one client", () -> screen.m_txtConnected.getText().toString().startsWith("Connected: 1"));
		assertEquals("Connected: 1\n192.168.43.101 phone-two", screen.m_txtConnected.getText().toString());
		assertEquals("WiFi Hotspot is on, 1 connected", notificationText());
	}

	@Test
	public void addOnMessageShowsOnlyWithAFreshHashCode() throws Exception {
		openScreen();
		AppUtils.productName = "TallaLio";
		Context app = RuntimeEnvironment.getApplication();
		// Builds a code the way an old one would be: the time one minute ago, rotated right by 7
		// bits and written in base 29. The receiver ignores the message, so no dialog appears.
		String stale = Long.toString(Long.rotateRight(System.currentTimeMillis() - 60000, 7), 29);
		app.sendBroadcast(new Intent("com.tallalio.addon.action20").putExtra("param1", "old news").putExtra("hashCode", stale));
		assertNull(lastDialogMessage());

		// generateHashCode gives a code for the current time, so this message is shown.
		app.sendBroadcast(new Intent("com.tallalio.addon.action20").putExtra("param1", "Add-on updated").putExtra("hashCode", AppUtils.generateHashCode()));
		assertEquals("Add-on updated", lastDialogMessage());
	}

	@Test
	public void desktopClientStartsUsbModeWithItsVersion() throws Exception {
		openScreen();
		Context app = RuntimeEnvironment.getApplication();
		// A verCode of "1" does not match AppUtils.versionCode, so no service is started; idle()
		// lets the broadcast be delivered before the check.
		app.sendBroadcast(new Intent("com.tallalio.action1").putExtra("verCode", "1"));
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		app.sendBroadcast(new Intent("com.tallalio.action1").putExtra("verCode", String.valueOf(AppUtils.versionCode)));
		idle();
		// With the matching version the receiver starts MyService, sets its mode to 1 and stores
		// "clientInstalled5" as true.
		assertEquals(MyService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(1, MyService.mode);
		assertEquals(true, AppUtils.getBoolPref("clientInstalled5"));
	}
}
