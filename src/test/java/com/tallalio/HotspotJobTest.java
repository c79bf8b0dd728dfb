/*
 * Drives hotspot start and stop through the settings screen against the test server and the
 * stubbed DeviceServices, whose apState and apConfig record what the app asked of the device. Each
 * server answer is a config holding errCode and a steps string. The tests check four cases: a good
 * script turns the AP on and off, and a failed step, a steps string without an "_S" part, or a
 * long error text each end the start with its dialog. A wifi-disconnect step must also pass when
 * no wifi is associated.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.DeviceServices;

public class HotspotJobTest extends AppTestCase {
	@Test
	public void toggleTurnsHotspotOnAndOff() throws Exception {
		HotspotSettings screen = openScreen();
		CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_hotspot_on");

		// onPreferenceChange returns false, so the checkbox is not flipped by the click itself; it
		// becomes checked only after the job reports the hotspot on.
		assertFalse(screen.onPreferenceChange(toggle, true));
		// The change only requests MyService; startRequestedService runs it, and the controller is
		// then polled until hotspotOn is set and finishing is cleared.
		MyService service = startRequestedService().get();
		waitFor("hotspot on", () -> HotspotController.hotspotOn && !HotspotController.finishing);
		idle();
		assertEquals(DeviceServices.AP_ENABLED, device.apState);
		// Only the SSID's length is checked: 10 characters.
		assertEquals("TallaLio90".length(), device.apConfig.SSID.length());
		assertTrue(toggle.isChecked());
		assertEquals("WiFi Hotspot is on", toggle.getSummary());
		assertTrue(server.pageRequests.get(server.pageRequests.size() - 1).startsWith("/tallalio/pdanet/wifi1.php?p="));
		// the title's long click shows the interfaces (up ones starred), the upstream and the hotspot's address
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		screen.m_imgTitle.performLongClick();
		waitFor("status dump", () -> ShadowDialog.getLatestDialog() != before);
		assertEquals("wl0.1*,ppp0**\n192.168.43.1:16", lastDialogMessage());

		assertFalse(screen.onPreferenceChange(toggle, false));
		// The stop is complete once ApiClientThread.instance is cleared; after that the AP is
		// disabled and the service has stopped itself.
		waitFor("hotspot off", () -> ApiClientThread.instance == null);
		idle();
		assertEquals(DeviceServices.AP_DISABLED, device.apState);
		assertFalse(toggle.isChecked());
		assertTrue(org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void serverErrorShowsItsMessage() throws Exception {
		// an answer longer than one read of the socket
		String message = "Phone model not supported." + " See the list of supported phones.".repeat(150);
		// The message is 26 + 34 × 150 = 5126 characters, so the answer spans several socket reads
		// and must arrive whole.
		server.setDataFile(configWith("errCode=3\nerrMsg=" + message + "\n"));
		HotspotSettings screen = openScreen();
		screen.onPreferenceChange(screen.findPreference("pref_hotspot_on"), true);
		// On a server error the toggle's summary switches to this fixed text, the full errMsg
		// shows as the dialog, and no service is started.
		waitFor("server answer", () -> "\u6fc0\u6d3b\u5931\u8d25.".equals(String.valueOf(screen.findPreference("pref_hotspot_on").getSummary())));
		assertEquals(message, lastDialogMessage());
		assertNull(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void failedStepShowsItsError() throws Exception {
		// The step in "D01_S01" fails, and the dialog text begins with the fixed prefix followed
		// by the step's error.
		startHotspot(configWith("errCode=0\nsteps=D01_S01\n"));
		waitForFailedStart();
		assertTrue(lastDialogMessage().startsWith("Fail to activate hotspot: "));
		assertFalse(HotspotController.hotspotOn);
	}

	@Test
	public void scriptWithoutStopStepsIsRefused() throws Exception {
		// The same first steps as the passing H01 case, but without its "_S01" part.
		startHotspot(configWith("errCode=0\nsteps=E01G01C01\n"));
		waitForFailedStart();
		assertEquals("Reponse Parts error", lastDialogMessage());
		assertFalse(HotspotController.hotspotOn);
	}

	@Test
	public void disconnectWifiStepPassesWhenWifiIsNotAssociated() throws Exception {
		// H01 runs first while the stub device has no associated wifi, and the start still ends
		// with the AP enabled.
		startHotspot(configWith("errCode=0\nsteps=H01E01G01C01_S01\n"));
		waitFor("hotspot on", () -> HotspotController.hotspotOn && !HotspotController.finishing);
		assertEquals(DeviceServices.AP_ENABLED, device.apState);
	}
}
