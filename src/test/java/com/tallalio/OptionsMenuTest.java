/*
 * Exercises the screen's options menu with Robolectric's fake menu. The web-proxy items need the
 * add-on package installed and the hotspot on. The hash-code dialog saves an uppercased code and,
 * on a later open with "LOG" saved, reports the route status to the test server. Broadcasts to the
 * add-on and dialog contents are read back through shadows.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class OptionsMenuTest extends AppTestCase {
	/**
	 * Builds a new menu on each call and lets the screen fill it, so the items match the screen's
	 * state at that moment.
	 */
	private static RoboMenu menuOf(HotspotSettings screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The newest broadcast is the last in the shadow's list; this throws if none has been sent.
	 */
	private static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	/**
	 * Depth-first search of the view tree for the first EditText, returning null if there is none;
	 * the dialog's input is found by type because the test holds no reference to it.
	 */
	private static EditText inputOf(android.view.View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = inputOf(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void proxyIsRefusedWithoutHotspotAndEnabledWithIt() throws Exception {
		PackageInfo addon = new PackageInfo();
		addon.packageName = "com.tallalio.addon";
		addon.versionCode = 2000;
		// A fake add-on package with versionCode 2000 is installed; with it the menu holds 2 items
		// and includes the proxy item.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addon);
		HotspotSettings screen = openScreen();
		assertEquals(2, menuOf(screen).size());
		AppUtils.productName = "TallaLio";
		assertNotNull(menuOf(screen).findItem(HotspotSettings.MNU_PROXY_ENABLE));

		// A bare RoboMenuItem carrying only the id is passed; without the hotspot the screen
		// refuses and leaves "proxy" false.
		screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_PROXY_ENABLE));
		assertEquals("Please activate WiFi Hotspot first before enabling Web Proxy", lastDialogMessage());
		assertFalse(AppUtils.getBoolPref("proxy"));

		startHotspot(CONFIG);
		waitFor("hotspot on", () -> HotspotController.hotspotOn && !HotspotController.finishing);
		screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_PROXY_ENABLE));
		// With the hotspot on, the dialog names the hotspot address and port 8000, both
		// preferences are set, and the "start2" broadcast carries hideTether and the proxy IP to
		// the add-on.
		assertTrue(lastDialogMessage().contains("\n192.168.43.1 port 8000"));
		assertTrue(AppUtils.getBoolPref("proxy") && AppUtils.getBoolPref("hideTether"));
		assertEquals("com.tallalio.addon.start2", lastBroadcast().getAction());
		assertTrue(lastBroadcast().getBooleanExtra("hideTether", false));
		assertEquals("192.168.43.1", lastBroadcast().getStringExtra("proxyIp"));

		// The disable item is taken from a new menu, which lists it once the proxy is on.
		screen.onOptionsItemSelected(menuOf(screen).findItem(HotspotSettings.MNU_PROXY_DISABLE));
		assertFalse(AppUtils.getBoolPref("proxy"));
		assertEquals("com.tallalio.addon.end2", lastBroadcast().getAction());
	}

	@Test
	public void hashCodeIsSavedAndLogIsReported() throws Exception {
		HotspotSettings screen = openScreen();
		screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_HASH_CODE));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = inputOf(dialog.getWindow().getDecorView());
		// Lowercase input is stored uppercased, "log" becoming "LOG".
		input.setText("log");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("LOG", AppUtils.getPref("pref_user_hash_code", false));

		// Set before the dialog reopens; the report awaited below is "routeLog:" followed by this
		// text.
		HotspotController.statusMessage = "default via 10.0.0.1 dev rmnet0";
		screen.onOptionsItemSelected(new RoboMenuItem(HotspotSettings.MNU_HASH_CODE));
		waitFor("route log report", () -> server.reports.contains("routeLog:default via 10.0.0.1 dev rmnet0"));
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		// The reopened dialog is prefilled with the saved code, and its negative button closes it.
		assertEquals("LOG", inputOf(second.getWindow().getDecorView()).getText().toString());
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(second.isShowing());
	}
}
