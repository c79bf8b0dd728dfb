/*
 * Checks the screen's input rules and summaries. The SSID needs at least 6 characters, and the
 * password needs at least 8 or may be empty. Each saved string shows as its preference's summary,
 * and a fresh install shows purchase state 10 with the unpaid title.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import org.junit.Test;

public class HotspotSettingsTest extends AppTestCase {
	@Test
	public void ssidAndPasswordRules() {
		HotspotSettings screen = openScreen();
		Preference ssid = screen.findPreference("pref_hotspot_ssid");
		Preference password = screen.findPreference("pref_hotspot_password");

		// "short" has 5 characters, one under the minimum; a refusal returns false and shows a
		// dialog.
		assertFalse(screen.onPreferenceChange(ssid, "short"));
		assertEquals("Please enter at least 6 characters for network name", lastDialogMessage());
		assertTrue(screen.onPreferenceChange(ssid, "MyHotspot"));

		assertFalse(screen.onPreferenceChange(password, "1234567"));
		assertEquals("Please enter at least 8 characters", lastDialogMessage());
		assertTrue(screen.onPreferenceChange(password, "12345678"));
		// An empty password is accepted, unlike the 7-character one.
		assertTrue(screen.onPreferenceChange(password, ""));
	}

	@Test
	public void summariesFollowSavedValues() {
		HotspotSettings screen = openScreen();
		// commit writes at once, and the summaries follow the shared-preferences change without
		// the screen being reopened.
		screen.getPreferenceScreen().getSharedPreferences().edit().putString("pref_hotspot_password", "secret99").commit();
		screen.getPreferenceScreen().getSharedPreferences().edit().putString("pref_hotspot_ssid", "MyHotspot").commit();
		assertEquals("secret99", screen.findPreference("pref_hotspot_password").getSummary());
		assertEquals("MyHotspot", screen.findPreference("pref_hotspot_ssid").getSummary());
	}

	@Test
	public void purchaseItemShowsUnpaidOnFreshInstall() {
		HotspotSettings screen = openScreen();
		// 10 is the purchase state a fresh install starts with.
		assertEquals(10, AppUtils.purchaseState);
		assertEquals("\u89E3\u9501\u5B8C\u6574\u7248", screen.findPreference("pref_purchase").getTitle());
	}
}
