/*
 * Plays the PC side of USB mode over a loopback socket to port 8739. Commands go out as 32-byte
 * blocks of big-endian ints, and the phone answers with blocks of little-endian ints. The tests
 * cover TCP connect and relay, UDP relay, a name lookup, the byte counters on the toggle,
 * switching off, and the prompt shown when ADB is off. connectPc must run first, since it sets
 * toPhone, fromPhone and service for the other helpers.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import com.bluetooth.tether.TetherServer;

public class UsbJobTest extends AppTestCase {
	/**
	 * The PC socket's output stream; fromPhone below is its input; connectPc sets both.
	 */
	DataOutputStream toPhone;
	DataInputStream fromPhone;

	/**
	 * Kept so the counters test can stop the service it started.
	 */
	ServiceController<MyService> service;

	private HotspotSettings connectPc() throws Exception {
		// With ADB_ENABLED set to 1, turning on USB mode starts the service instead of showing the
		// ADB prompt.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		HotspotSettings screen = openScreen();
		screen.onPreferenceChange(screen.findPreference("pref_usb_on"), true);
		service = startRequestedService();
		Socket[] pc = new Socket[1];
		// The connection is retried until the service listens; the one-element array lets the
		// lambda hand the socket out.
		waitFor("USB port 8739", () -> {
			try {
				pc[0] = new Socket("127.0.0.1", 8739);
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// A 10-second read timeout makes receive fail instead of blocking when an expected block
		// never comes.
		pc[0].setSoTimeout(10000);
		toPhone = new DataOutputStream(pc[0].getOutputStream());
		fromPhone = new DataInputStream(pc[0].getInputStream());
		// The opening block, magic 15 and version 1 with no payload, goes before any other
		// command.
		send(15, 1, 0, 0, 0, new byte[0]);
		return screen;
	}

	/** Sends a 32-byte command block (big-endian ints) and its payload. */
	private void send(int magic, int version, int offset, int length, int flags, byte[] payload) throws Exception {
		toPhone.writeInt(magic);
		toPhone.writeInt(version);
		// The eight ints are magic, version, 0, payload length, offset, length, 0 and flags; for
		// example send(11, 7, 0, 0, 0, "hello") writes 32 header bytes followed by 5 payload
		// bytes.
		toPhone.writeInt(0);
		toPhone.writeInt(payload.length);
		toPhone.writeInt(offset);
		toPhone.writeInt(length);
		toPhone.writeInt(0);
		toPhone.writeInt(flags);
		toPhone.write(payload);
		toPhone.flush();
	}

	/** Reads the phone's blocks (little-endian ints) until one of the kind comes; returns it with its payload. */
	private ByteBuffer receive(int headerA) throws Exception {
		while (true) {
			byte[] head = new byte[32];
			fromPhone.readFully(head);
			ByteBuffer block = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			// Only kinds 0x16, 24, 29 and 31 carry a payload, whose length sits at byte 16; other
			// kinds are read as a bare header. Blocks of unwanted kinds are read whole and
			// dropped.
			int size = (block.getInt(0) == 0x16 || block.getInt(0) == 24 || block.getInt(0) == 29 || block.getInt(0) == 31) ? block.getInt(16) : 0;
			byte[] all = new byte[32 + size];
			System.arraycopy(head, 0, all, 0, 32);
			fromPhone.readFully(all, 32, size);
			if (block.getInt(0) == headerA) {
				return ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
			}
		}
	}

	private static int address(String ip) throws Exception {
		return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void commandBlocksRelayTcpUdpAndDns() throws Exception {
		HotspotSettings screen = connectPc();
		waitFor("USB toggle on", () -> ((CheckBoxPreference) screen.findPreference("pref_usb_on")).isChecked());
		try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")); DatagramSocket udpEcho = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = echo.accept()) {
					byte[] buf = new byte[5];
					new DataInputStream(s.getInputStream()).readFully(buf);
					s.getOutputStream().write(buf);
				} catch (Exception e) {
				}
			}).start();
			int port = echo.getLocalPort();
			// The TCP port goes in the length field with its two low bytes swapped: port 0x1F90
			// becomes 0x901F.
			send(10, 7, address("127.0.0.1"), ((port & 0xFF) << 8) | (port >> 8), 0, new byte[0]);
			// The phone answers the connect with a 0x14 block holding connection id 7 at byte 8
			// and 0 at byte 4.
			ByteBuffer connected = receive(0x14);
			assertEquals(7, connected.getInt(8));
			assertEquals(0, connected.getInt(4));

			// Command 11 sends data on connection 7; the echo thread returns the 5 bytes, which
			// arrive in a 0x16 block, and command 12 then follows with no payload.
			send(11, 7, 0, 0, 0, "hello".getBytes());
			ByteBuffer data = receive(0x16);
			assertEquals(7, data.getInt(8));
			assertEquals("hello", new String(data.array(), 32, data.getInt(16)));
			send(12, 7, 0, 0, 0, new byte[0]);

			// For UDP the version field carries 40123 as the id, and the port is written
			// unswapped, unlike the TCP connect.
			send(13, 40123, address("127.0.0.1"), udpEcho.getLocalPort(), 0, "ping".getBytes());
			DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
			udpEcho.receive(datagram);
			assertEquals("ping", new String(datagram.getData(), 0, datagram.getLength()));
			udpEcho.send(new DatagramPacket("pong".getBytes(), 4, datagram.getSocketAddress()));
			ByteBuffer reply = receive(24);
			assertEquals(40123, reply.getInt(8));
			assertEquals("pong", new String(reply.array(), 32, 4));
		}

		send(14, 9, 0, 0, 0, "dev.hotspot.example".getBytes("UTF-8"));
		ByteBuffer resolved = receive(25);
		assertEquals(9, resolved.getInt(8));
		assertEquals(address("127.0.0.1"), resolved.getInt(20));
	}

	@Test
	public void relayedBytesShowInTheCounters() throws Exception {
		HotspotSettings screen = connectPc();
		try (ServerSocket download = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket s = download.accept()) {
					// Writes 2053 KiB, then keeps the socket open for two seconds before closing.
					s.getOutputStream().write(new byte[2053 * 1024]);
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}).start();
			int port = download.getLocalPort();
			send(10, 8, address("127.0.0.1"), ((port & 0xFF) << 8) | (port >> 8), 0, new byte[0]);
			int received = 0;
			// The data may be split over several 0x16 blocks, so their payload lengths are summed
			// until all 2053 × 1024 = 2,102,272 bytes have arrived.
			while (received < 2053 * 1024) {
				received += receive(0x16).getInt(16);
			}
		}
		// Bytes relayed to the PC count as "Sent 2053KB"; the PC sent no payload, so received
		// stays 0KB.
		waitFor("byte counters", () -> String.valueOf(screen.findPreference("pref_usb_on").getSummary()).equals("USB Mode is on\nSent 2053KB, received 0KB"));

		CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_usb_on");
		screen.onPreferenceChange(toggle, false);
		// Switching off is followed by stopping the service, and the wait ends when TetherServer
		// has no instance and is no longer running.
		stopRequestedService(service);
		waitFor("USB off", () -> !toggle.isChecked() && TetherServer.instance == null && !TetherServer.running);
		assertEquals("USB Mode is off", toggle.getSummary());
	}

	@Test
	public void usbWithoutAdbAsksForTheSetting() throws Exception {
		// With ADB off, the toggle opens a dialog instead of starting the service; its positive
		// button opens the development settings.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		HotspotSettings screen = openScreen();
		screen.onPreferenceChange(screen.findPreference("pref_usb_on"), true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Shadows.shadowOf(dialog).getMessage().toString().startsWith("USB mode requires the USB Debugging setting"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, settings.getAction());
		assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
