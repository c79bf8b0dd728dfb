package com.bluetooth.tether;

// ends a restart that has not reconnected in time
final class StopTask extends Thread {
	public void run() {
		try {
			Thread.sleep(1250L);
		} catch (Exception e) {
		}

		if (TetherServer.instance != null && TetherServer.restarting)
			TetherServer.stopAll();
	}
}
