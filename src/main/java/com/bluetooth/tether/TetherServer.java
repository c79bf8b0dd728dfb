/*
 * Runs the phone side of a tether link, accepting one PC connection at a time over Bluetooth or a
 * local TCP server socket, and reading it in one of three modes chosen by PacketRouter.state. Data
 * bound for the PC goes through sendToPc into the queue of a UsbWriteThread. The static running,
 * instance and restarting flags are shared with that writer, StopTask, ConnectionChecker and the
 * packet code. On a restart the writer is kept and gets the new output stream, while StopTask ends
 * the session if no new connection arrives in time.
 */
package com.bluetooth.tether;

import android.os.Looper;

import com.tallalio.MyService;
import com.tallalio.AppUtils;
import com.net.codec.ByteCursor;
import com.net.codec.LinkHeader;
import com.valnevo.proto.ConMap;
import com.valnevo.proto.DnsSender;
import com.valnevo.proto.PacketRouter;
import com.valnevo.proto.TcpConnection;
import com.valnevo.proto.TunnelProcessor;
import com.valnevo.proto.UdpConMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TetherServer extends Thread {
	/**
	 * Set once a connection is accepted; the read loops and the writer loop continue only while it
	 * is true, and stopAll clears it.
	 */
	public static boolean running = false;
	/**
	 * The accept loop in run continues only while this is non-null; a forced disconnect clears it.
	 */
	public static TetherServer instance = null;
	/**
	 * Taken from bit 1 of the first type-15 header; when set, a TCP link that ends marks a restart
	 * instead of a disconnect.
	 */
	public static boolean reconnectable = false;
	/**
	 * While set, closeStreams keeps the writer and starts StopTask, and the next accepted
	 * connection reuses the writer; the reconnect path in run and stopAll clear it.
	 */
	public static boolean restarting = false;

	public UsbWriteThread writer = null;
	private BluetoothTetherServer bluetooth = null;
	private ServerSocket serverSocket = null;
	private Socket socket = null;
	private InputStream input = null;
	UpgradeNotifier upgradeChecker = null;

	private int sessionId = 0;
	/**
	 * Taken from bit 2 of the handshake flags; ConnectionChecker skips its checks and reports when
	 * it is true.
	 */
	boolean noNetwork = false;

	/**
	 * If Bluetooth fails to open, bluetooth stays null and the foreground call is skipped; run
	 * then reports the failure and disconnects.
	 */
	public TetherServer() {
		if (MyService.isBluetoothActive()) {
			bluetooth = new BluetoothTetherServer();
			if (!bluetooth.open()) {
				bluetooth = null;
				TetherUtils.showMessage("Fail to initiate Bluetooth");
				if (MyService.instance != null) {
					MyService.instance.postUpdate();
				}
				return;
			}
		}
		if (MyService.instance != null) {
			MyService.instance.setForeground(true);
		}
	}

	/**
	 * Only the first call made while running resets the router and turns the mode off, so later
	 * calls just clear restarting, and a pending StopTask then finds nothing to stop.
	 */
	public static void stopAll() {
		if (running) {
			running = false;
			PacketRouter.reset();
			if (MyService.instance != null) {
				MyService.instance.toggleMode(false);
			}
		}

		restarting = false;
	}
	
	/**
	 * Answers AT modem commands so the PC sees a modem. It returns true only for a dial (for
	 * example "ATD*99#" gets CONNECT), which makes readFramed start a tunnel; every other command
	 * gets a canned reply and false. Input shorter than 3 bytes or not starting with "AT" gets no
	 * reply.
	 */
	private static boolean handleModemCommand(ByteCursor cmd) {
		String output;
		boolean handled = true;
		
		if (cmd.length < 3 || cmd.data[0] != 'A' || cmd.data[1] != 'T')
			return false;

		String cmdStr = new String(cmd.data, 0, cmd.length);
		
		if (cmd.data[2] == 'D') {
			// ATD: Dial
			output = "\r\nCONNECT\r\n";
		}
		else if (cmd.data[2] == 'I') {
			// ATI: get phone info
			String info = "";
			info += "\r\nManufacturer: GOOGLE";
			info += "\r\nModel: Android";
			info += "\r\nRevision: 111  1  [06/17/2008 16:35:57]";
			info += "\r\nESN: 0x806E6F6F";

			info += "\r\n+GCAP: +CIS707-A, CIS-856, +MS, +ES, +DS, +FCLASS";
			info += "\r\nOK\r\n";

			output = info;
			handled = false;
		}
		else if (cmd.data[2] == '+') {
			// The three bytes after "AT+" select the GMI/GMM answers; the COPS and CGDCONT cases
			// search the whole command, testing the "=?" query form before the "=" set form.
			String atPlus = new String(cmd.data, 3, 3);

			if (atPlus.equalsIgnoreCase("GMT")
					|| atPlus.equalsIgnoreCase("GMI")) {
				// AT+GMI: get phone manufacturer
				output = "\r\nGOOGLE\r\nOK\r\n";
				handled = false;
			} else if (atPlus.equalsIgnoreCase("GMM")) {
				// AT+GMM: get phone model
				output = "\r\nAndroid\r\nOK\r\n";
				handled = false;
			} else if (cmdStr.indexOf("COPS=?") >= 0) {
				output = "\r\n+COPS:0\r\nOK\r\n";// AT+COPS=? == +COPS:0
				handled = false;
			} else if (cmdStr.indexOf("COPS=") >= 0) {
				output = "\r\nOK\r\n";
				handled = false;
			} else if (cmdStr.indexOf("CGDCONT=?") >= 0) {
				output = "\r\n+CGDCONT: (1-16),\"IP\",,,(0-2),(0-3)";
				output += "\r\n+CGDCONT: (1-16),\"PPP\",,,(0-2),(0-3)";
				output += "\r\n+CGDCONT: (1-16),\"IPV6\",,,(0-2),(0-3)";
				output += "\r\nOK\r\n";
				handled = false;
			} else if (cmdStr.indexOf("CGDCONT=") >= 0) {
				output = "\r\nOK\r\n";
				handled = false;
			} else {
				output = "\r\nERROR\r\n";
				handled = false;
			}
		} else {
			output = "\r\nOK\r\n";
			handled = false;
		}

		// The reply goes out through the same writer queue as tunnel data, so it keeps its place
		// among queued packets.
		ByteCursor tmp = new ByteCursor();
		tmp.data = output.getBytes();
		tmp.length = tmp.data.length;
		sendToPc(tmp);
		
		return handled; // let's do the tunneling thing
	}
	
	/**
	 * During a restart the writer is left open so that its queue and the packet it last took
	 * survive until the next link. Which sockets are closed depends on the active transport. A
	 * restart ends by starting StopTask, which gives the PC 1.25 s to reconnect.
	 */
	private void closeStreams() {
		if (!restarting) {
			if (writer != null) {
				writer.close();
				writer = null;
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e1) {
			}
			input = null;
		}

		if (MyService.isBluetoothActive()) {
			if (bluetooth != null)
				bluetooth.closeSocket();
		} else {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
				}
				socket = null;
			}
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
				}
				serverSocket = null;
			}
		}

		if (restarting)
			(new StopTask()).start();
	}

	/**
	 * Hands each chunk of up to 4096 bytes, unparsed, to PacketRouter, reusing one buffer; it ends
	 * on a read error, end of stream or a cleared running flag.
	 */
	private void readRaw() {
		int nbytes;
		ByteCursor cmd = new ByteCursor(4096);

		while (running) {
			try {
				nbytes = this.input.read(cmd.data, 0, 4096);
			} catch (IOException e1) {
				break;
			}

			if (nbytes <= 0 || !running)
				break;
			cmd.length = nbytes;
			PacketRouter.handleIncoming(cmd);
		}
	}

	/**
	 * Before a tunnel exists, the first byte chooses the path: 0x11 switches to readProtocol for
	 * the rest of the session, 0x7E starts a tunnel with this chunk, and anything else is tried as
	 * an AT command, a dial starting the tunnel. Once tunneling, chunks of 6 bytes or fewer are
	 * still treated as AT commands and larger ones go to the tunnel.
	 */
	private void readFramed() throws UnsupportedEncodingException {
		int nbytes;
		TunnelProcessor tunnel = null;
		ByteCursor cmd = new ByteCursor(4096);

		while (running) {
			try {
				nbytes = this.input.read(cmd.data, 0, 4096);
			} catch (IOException e1) {
				break;
			}

			if (nbytes <= 0 || !running)
				break;
			cmd.length = nbytes;

			if (tunnel != null) {
				if (nbytes <= 6)
					handleModemCommand(cmd);
				else
					tunnel.processInput(cmd);
			} else if (cmd.data[0] == 0x11) {
				// Setting state 3 makes run go straight to readProtocol on a later connection.
				PacketRouter.state = 3;
				readProtocol();
				break;
			} else if (cmd.data[0] == 0x7E) {
				tunnel = new TunnelProcessor();
				tunnel.setState(1);
				tunnel.processInput(cmd);
			} else if (handleModemCommand(cmd)) {
				tunnel = new TunnelProcessor();
				tunnel.setState(1);
			}
		}
	}

	/**
	 * Reads exactly size bytes in reads of at most 4096; for size 10000 with full reads that is
	 * 4096, 4096 and then 1808 bytes. It returns null for a size of zero or less, at end of stream
	 * or on an IOException, and callers then stop reading.
	 */
	private ByteCursor readPayload(int size) {
		if (size <= 0)
			return null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] chunk = new byte[4096];
		int remaining = size;
		try {
			while (remaining > 0) {
				int n = this.input.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n <= 0)
					return null;
				buffer.write(chunk, 0, n);
				remaining -= n;
			}
		} catch (IOException e) {
			return null;
		}
		ByteCursor payload = new ByteCursor();
		payload.data = buffer.toByteArray();
		payload.length = payload.data.length;
		return payload;
	}

	/**
	 * Each message starts with a header read by readFully into a 32-byte buffer and parsed by
	 * LinkHeader; types 11, 13, 14 and 302 are followed by config.size payload bytes. The session
	 * flags are reset first so that a reconnect starts from a clean handshake.
	 */
	private void readProtocol() throws UnsupportedEncodingException {
		int nbytes;
		ByteCursor msg;
		boolean isFirstMessage = true;
		LinkHeader config;
		ByteCursor cmd = new ByteCursor(32);

		sessionId = 0;
		noNetwork = false;
		reconnectable = false;

		while (running) {
			nbytes = TetherUtils.readFully(this.input, cmd);
			if (!running)
				break;

			// When a TCP peer asked for reconnects, a closed stream marks a restart; closeStreams
			// then starts StopTask, and run's loop accepts again with the same writer.
			if (nbytes <= 0) {
				if (nbytes == 0 || nbytes == -1) {
					if (!MyService.isBluetoothActive() && reconnectable) {
						restarting = true;
						closeStreams();
					}
				}
				break;
			}

			config = LinkHeader.parse(cmd.data);
			// The first header that is not a writer signal is the handshake, and its flags apply
			// only if its type is 15. Bit 0 sets waitMode, bit 1 reconnectable and bit 2
			// noNetwork, so flags 5 give waitMode and noNetwork without reconnects.
			if (isFirstMessage && config.type != 0xeeeeeeee) {
				isFirstMessage = false;

				if (config.type == 15) {
					sessionId = config.id;
					// run creates or reuses the writer before calling readProtocol, so writer is
					// set here.
					writer.waitMode = (config.flags & 1) > 0;
					reconnectable = (config.flags & 2) > 0;
					noNetwork = (config.flags & 4) > 0;

					int checksum = config.checksum;
					// A nonzero checksum is turned to a string through intToBytes and stored. With
					// zero and network use allowed, a stored 4-character "pnhash" value is shifted
					// and sent to the PC as message 6.
					if (checksum != 0) {
						AppUtils.setPurchaseHash(new String(TetherUtils
								.intToBytes(checksum)));
					} else if (!noNetwork) {
						String tempHash = AppUtils.getPref("pnhash", false);
						if (tempHash.length() == 4) {
							tempHash = AppUtils.shiftString(tempHash, false);
							TetherUtils.sendAsciiToPc(6, tempHash);
						}
					}
				
					(new ConnectionChecker(this)).start();
				}
			}

			// Clearing reconnectable makes the end of this loop an ordinary disconnect in run.
			if (config.type == 16) {
				reconnectable = false;
				break;
			}
			if (config.type == 0xEEEEEEEE) {
				// releases the writer when it waits for a signal
				this.writer.signal();
			} else if (config.type == 0xEFEFEFEF) {
				// Forces a restart whatever the reconnectable flag says.
				restarting = true;
				closeStreams();
				break;
			} else if (config.type == 10) {
				// The new connection is registered under the header id before start, so type 11
				// and 12 headers with that id can find it.
				TcpConnection tcon = new TcpConnection(config);
				ConMap items = PacketRouter.getTcpStream();

				int conId = config.id;
				items.type = "ReTcpConItem";
				items.connections.put(new Integer(conId), tcon);

				tcon.start();
			} else if (config.type == 13) {
				// Reads the UDP payload and hands it with its header to UdpConMap; a failed read
				// ends the session, because the stream position would be lost.
				int len = config.size;
				msg = readPayload(len);
				if (msg != null) {
					UdpConMap.dispatchUdp(config, msg);
				} else
					break;
			} else if (config.type == 12) {
				// Looks up the connection by id, sets its state to 5 and sends it an empty cursor
				// (offset 4, length 0).
				TcpConnection tcon = PacketRouter.getTcpStream()
						.getRetryItem(config.id);
				if (tcon != null && config.type == 12) {
					tcon.setState(5);

					ByteCursor dummy = new ByteCursor(4);
					dummy.offset = 4;
					dummy.length = 0;
					tcon.sendData(dummy, 0);
				}
			} else if (config.type == 11) {
				msg = readPayload(config.size);
				if (msg != null) {
					TcpConnection tcon = PacketRouter.getTcpStream()
							.getRetryItem(config.id);
					if (tcon != null) {
						// Data is delivered only in state 3; in any other state the payload has
						// still been read, which keeps the next header aligned.
						if (tcon.state == 3) {
							tcon.sendData(msg, config.flags);
						}
					}
				} else
					break;
			} else if (config.type == 14) {
				msg = readPayload(config.size);
				if (msg != null) {
					// The payload is decoded as UTF-8 and sent as a DNS request tagged with the
					// header id.
					String info = new String(msg.data, 0, msg.length, "UTF-8");
					DnsSender.sendDnsRequest(info, config.id);
				} else
					break;
			} else if (config.type == 17) {
				// nothing to do
			} else if (config.type == 302) {
				// payload is read and dropped
				msg = readPayload(config.size);
				// Only a failed read matters here, since the payload must be consumed for the next
				// header to line up.
				if (msg == null)
					break;
			} else if (config.type == 301 && config.id == 2) {
				(new StatusReporter()).start();
			}
		}
	}

	// The relay stops reading from its sockets while the PC is behind on the queued packets.
	public static boolean isWriteBucketFull() {
		// More than 64 queued packets counts as full; with no writer or no queue the bucket is
		// never full.
		UsbWriteThread current = instance == null ? null : instance.writer;
		return current != null && current.queue != null && current.queue.size() > 64;
	}

	public static boolean isConnected() {
		return running && (instance != null);
	}

	/**
	 * Silently drops the cursor when there is no writer or it is closed, and swallows any
	 * exception; it enqueues cmd.duplicate() rather than cmd itself.
	 */
	public static void sendToPc(ByteCursor cmd) {
		try {
			if (instance == null || instance.writer == null
					|| instance.writer.queue == null || instance.writer.closed)
				return;

			instance.writer.queue.enqueue(cmd.duplicate());
		} catch (Exception e) {
		}
	}

	/**
	 * A forced disconnect clears instance, so run's loop stops, and closes the Bluetooth server;
	 * without force only the current link is closed and run waits for the next one.
	 */
	public final void disconnect(String location, boolean force) {
		if (instance != null) {
			if (force)
				instance = null;

			this.closeStreams();
			if (this.bluetooth != null && force) {
				BluetoothTetherServer temp = this.bluetooth;
				this.bluetooth = null;
				temp.close();
			}

			stopAll();
		}
	}

	/**
	 * Each pass of the outer loop serves one connection, and the read mode and writer handling
	 * depend on the transport and on whether a restart is pending.
	 */
	public void run() {
		try {
			if (MyService.isBluetoothActive()) {
				if (bluetooth == null) {
					TetherUtils.showMessage("Fail to open Bluetooth");
					this.disconnect("bt init", true);
					return;
				} else {
					// An Android Looper is prepared on this thread before the Bluetooth path
					// begins accepting.
					Looper.prepare();
				}
			} else if (upgradeChecker == null) {
				// The USB path starts the upgrade listener once per run.
				upgradeChecker = new UpgradeNotifier(this);
				upgradeChecker.start();
			}

			while (instance != null) {
				OutputStream output;
				if (MyService.isBluetoothActive()) {
					if (bluetooth == null) {
						break;
					}
					// Any previous Bluetooth socket is closed before waiting for the next peer.
					bluetooth.closeSocket();
					if (!bluetooth.waitForConnection())
						break;
					input = bluetooth.getInputStream();
					output = bluetooth.getOutputStream();
				} else {
					try {
						// A new server socket is bound on each pass because closeStreams closes
						// it; address reuse lets port 8739 be bound again right after a close.
						serverSocket = new ServerSocket();
						serverSocket.setReuseAddress(true);
						serverSocket.bind(new InetSocketAddress(8739));
					} catch (Exception e1) {
						// EADDRINUSE means another process already holds the port.
						if (e1.toString().contains("EADDRINUSE")) {
							TetherUtils
									.showMessage("Fail to activate USB mode. Please make sure your phone does not have another version of PdaNet installed.");
						} else {
							TetherUtils
									.showMessage("Port error. Please relaunch PdaNet and try again. err="
											+ e1.toString());
						}

						break;
					}

					try {
						socket = serverSocket.accept();
						input = socket.getInputStream();
						output = socket.getOutputStream();

						// TCP connections always use readProtocol.
						PacketRouter.state = 3;
					} catch (Exception e1) {
						break;
					}
				}

				running = true;
				// Reusing the writer on a restart keeps its queue; setOutput also puts any
				// unflushed packet back at the head.
				if (restarting && writer != null) {
					restarting = false;
					writer.setOutput(output);
				} else {
					PacketRouter.setSinkClass(TetherServer.class);

					writer = new UsbWriteThread(output);
					writer.start();
					if (MyService.instance != null)
						MyService.instance.toggleMode(true);
				}

				try {
					// State 3 is the header protocol, state 2 is raw pass-through, and any other
					// state is framed AT and tunnel input.
					if (PacketRouter.state == 3) {
						readProtocol();
					} else if (PacketRouter.state == 2) {
						readRaw();
					} else {
						readFramed();
					}
				} catch (Exception e1) {
				}

				// During a restart the streams are already closed and StopTask is pending, so
				// disconnecting is skipped and the loop accepts again.
				if (!restarting) {
					this.disconnect("server thread", false);
				}
			}
		} catch (Exception e2) {
			// An unexpected error while instance is still set ends everything with a forced
			// disconnect.
			if (instance != null) {
				this.disconnect("all error", true);
			}
		}
		
		// Clearing upgradeChecker ends the listener's loop, and closing its server socket makes a
		// blocked accept throw.
		if(upgradeChecker != null) {
			upgradeChecker.closeSockets();
			upgradeChecker = null;
		}

		if (MyService.instance != null)
			MyService.instance.postUpdate();
	}
}
