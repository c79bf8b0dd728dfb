/*
 * Listens on local TCP port 8738, and for each connection it accepts it shows a dialog asking the
 * user to upgrade the computer side. It then waits 3 seconds, closes both sockets and listens
 * again. The loop ends when the server clears its upgradeChecker field or when a bind or accept
 * fails.
 */
package com.bluetooth.tether;

import com.tallalio.AppUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class UpgradeNotifier extends Thread {
	final TetherServer server;
	private ServerSocket serverSocket = null;
	private Socket socket = null;

	UpgradeNotifier(TetherServer server) {
		this.server = server;
	}
	
	public void closeSockets() {
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e1) {
			}
			socket = null;
		}
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
	}
	
	public void run() {
		// TetherServer.run clears this field and closes the sockets when it finishes, which ends
		// the loop.
		while(server.upgradeChecker != null) {
			try {
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress(8738));
			} catch (Exception e1) {
				break;
			}
				
			try {
				socket = serverSocket.accept();
				
				String error_msg = "It seems your computer side still has an old version of PdaNet installed. You need to upgrade it to PdaNet+ to match the phone side.";
				
				AppUtils.showChoiceDialog(error_msg, "http://upgrade.example/a", "Download Upgrade", "Cancel");
			} catch(Exception e1) {
				break;
			}
			
			try {
				Thread.sleep(3000);
			} catch (Exception e2) {
			}
			
			closeSockets();
		}
		
		closeSockets();
		server.upgradeChecker = null;
	}
}
