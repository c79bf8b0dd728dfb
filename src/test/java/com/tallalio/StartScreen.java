/*
 * Asserts the version line, then walks the preference tree depth-first and prints each title and
 * summary, two more spaces of indent per level.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;

import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import org.junit.Test;

/** The start command: opens the main screen as the launcher does and prints what it shows. */
public class StartScreen extends AppTestCase {
	@Test
	public void mainScreenShows() {
		HotspotSettings screen = openScreen();
		// The trailing space is part of the expected version text.
		assertEquals("Version 4.5 ", screen.m_txtVersion.getText().toString());
		System.out.println(screen.m_txtVersion.getText());
		print(screen.getPreferenceScreen(), "");
	}

	private static void print(Preference pref, String indent) {
		// The screen itself prints no line; its children print one level in.
		if (!(pref instanceof PreferenceScreen)) {
			System.out.println(indent + pref.getTitle() + (pref.getSummary() == null ? "" : ": " + pref.getSummary()));
		}
		// Only categories and screens are descended into; any other preference prints just its own
		// line.
		if (pref instanceof PreferenceCategory || pref instanceof PreferenceScreen) {
			android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) pref;
			for (int i = 0; i < group.getPreferenceCount(); i++) {
				print(group.getPreference(i), indent + "  ");
			}
		}
	}
}
