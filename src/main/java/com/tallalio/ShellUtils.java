package com.tallalio;

import java.io.BufferedReader;
import java.io.InputStreamReader;

final class ShellUtils {
	// Runs the command and returns its output, or the error text when it cannot run.
	static String execCommand(String command) {
		String result = "";
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				result += line + "\n";
			}
			process.waitFor();
		} catch (Exception e) {
			result = e.toString();
		}
		return result;
	}
}
