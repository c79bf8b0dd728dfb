/*
 * Robolectric tests that drive Bluetooth tethering end to end through a shadow RFCOMM socket.
 * connect enables the adapter, flips the DUN toggle and starts the requested service. It then
 * waits for the TetherServer thread to block and fakes a remote device on one named listener. The
 * DUN tests speak AT commands and PPP frames. The raw tests send bare IPv4 packets to loopback
 * sockets on this machine and check the relayed answers and their checksums.
 */
package com.tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.preference.CheckBoxPreference;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import com.bluetooth.tether.TetherServer;

public class BluetoothJobTest extends AppTestCase {
	HotspotSettings screen;
	ServiceController<MyService> service;
	OutputStream toPhone;
	InputStream fromPhone;
	InputStream phoneInput;

	private void connectDun() throws Exception {
		connect("dunServerSocket");
	}

	private void connect(String listener) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled here so that onStartCommand starts TetherServer at once, instead
		// of registering a receiver and enabling the adapter.
		shadowOf(adapter).setEnabled(true);
		screen = openScreen();
		screen.onPreferenceChange(screen.findPreference("pref_btdun_on"), true);
		service = startRequestedService();
		// A server thread parked in WAITING is taken to mean its listeners are open, so the device
		// connection below has a socket to reach.
		waitFor("Bluetooth listeners", () -> TetherServer.instance != null && TetherServer.instance.getState() == Thread.State.WAITING);
		// The address is any well-formed one. deviceConnected returns the socket that the app's
		// accept receives.
		BluetoothSocket socket = shadowOf(listener(listener)).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"));
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// The names are from the app's side: bytes written to toPhone are what the app reads, and
		// fromPhone holds what the app writes back.
		toPhone = shadow.getInputStreamFeeder();
		fromPhone = shadow.getOutputStreamSink();
		phoneInput = socket.getInputStream();
	}

	/** Sends bytes that the phone takes in a read of their own. */
	private void sendAlone(byte[] bytes) throws Exception {
		toPhone.write(bytes);
		toPhone.flush();
		// Waiting until no bytes remain available keeps the next write out of the same read.
		waitFor("the phone's read", () -> available(phoneInput) == 0);
	}

	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (java.io.IOException e) {
			// -1 keeps a waitFor condition false instead of throwing out of the lambda.
			return -1;
		}
	}

	/** The RFCOMM listener that the Bluetooth server holds under the given field. */
	static BluetoothServerSocket listener(String field) throws Exception {
		// Reflection reaches the private bluetooth field of the running server, then the named
		// socket field on that object, such as dunServerSocket or pdaServerSocket.
		Field bluetooth = TetherServer.class.getDeclaredField("bluetooth");
		bluetooth.setAccessible(true);
		Object server = bluetooth.get(TetherServer.instance);
		Field socket = server.getClass().getDeclaredField(field);
		socket.setAccessible(true);
		return (BluetoothServerSocket) socket.get(server);
	}

	private String modem(String command, String end) throws Exception {
		toPhone.write((command + "\r").getBytes());
		toPhone.flush();
		// ISO-8859-1 maps each byte to one char, so the text compares byte for byte.
		return new String(read(end.getBytes()), "ISO-8859-1");
	}

	/** Reads what the phone sends until it ends with the given bytes. */
	private byte[] read(byte[] end) throws Exception {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			// Reading one byte at a time stops right at the end marker and leaves any later answer
			// in the stream. If the marker does not arrive within 10 seconds, the test fails with
			// what did arrive.
			if (fromPhone.available() > 0) {
				got.write(fromPhone.read());
				byte[] bytes = got.toByteArray();
				if (bytes.length >= end.length && new String(bytes, "ISO-8859-1").endsWith(new String(end, "ISO-8859-1"))) {
					return bytes;
				}
			} else {
				Thread.sleep(10);
			}
		}
		throw new AssertionError("no answer, got " + got);
	}

	@Test
	public void modemAnswersAtCommandsAndTurnsOff() throws Exception {
		connectDun();
		// ATI is checked only for its model line, while AT+GMM must answer with exactly the model
		// and OK.
		assertTrue(modem("ATI", "OK\r\n").contains("Model: Android"));
		assertEquals("\r\nAndroid\r\nOK\r\n", modem("AT+GMM", "OK\r\n"));
		assertEquals("\r\nOK\r\n", modem("AT+CGDCONT=1,\"IP\",\"x\"", "OK\r\n"));
		// The dial command is answered with CONNECT alone, so this read ends on CONNECT and not on
		// OK.
		assertEquals("\r\nCONNECT\r\n", modem("ATD*99#", "CONNECT\r\n"));

		CheckBoxPreference toggle = (CheckBoxPreference) screen.findPreference("pref_btdun_on");
		// Turning the toggle off asks the system to stop the service. stopRequestedService then
		// destroys it as the system would, and the server thread must end before the summary is
		// read.
		screen.onPreferenceChange(toggle, false);
		stopRequestedService(service);
		waitFor("server end", () -> TetherServer.instance == null && !TetherServer.running);
		idle();
		assertEquals("Bluetooth DUN is off", toggle.getSummary());
		assertNull(MyService.instance);
	}

	@Test
	public void pppNegotiatesLinkAndAddress() throws Exception {
		connectDun();
		modem("ATD*99#", "CONNECT\r\n");

		// LCP Configure-Request (id 1) with the ACCM option the phone asks for: Configure-Ack
		byte[] ack = sendFrame(0xC021, new byte[] { 1, 1, 0, 10, 2, 6, 0, 0, 0, 0 });
		// The packet is code 1, id 1, length 10 (0x000A) and one 6-byte option of type 2. The
		// answer's first two bytes are checked as code and identifier.
		assertEquals(2, ack[0]);
		assertEquals(1, ack[1]);

		// IPCP Configure-Request (id 2) for address 0.0.0.0: Nak with the client's address
		byte[] nak = sendFrame(0x8021, new byte[] { 1, 2, 0, 10, 3, 6, 0, 0, 0, 0 });
		// A Nak is code 3. Byte 4 is the first option's type, 3 (IP-Address), and bytes 6 to 9
		// hold its address after the type and length bytes.
		assertEquals(3, nak[0]);
		assertEquals(2, nak[1]);
		assertEquals(3, nak[4]);
		assertEquals("192.168.19.2", (nak[6] & 0xFF) + "." + (nak[7] & 0xFF) + "." + (nak[8] & 0xFF) + "." + (nak[9] & 0xFF));

		// a read that ends in a run of flags keeps the link: the modem still answers
		byte[] flags = new byte[12];
		java.util.Arrays.fill(flags, (byte) 0x7E);
		sendAlone(flags);
		assertTrue(modem("AT", "\r\nOK\r\n").endsWith("\r\nOK\r\n"));
	}

	private void connectRaw() throws Exception {
		connect("pdaServerSocket");
		toPhone.write(new byte[32]); // PdaNet handshake: version, platform, flags 0 = raw IP
		toPhone.flush();
		// The test expects the app to send back a 32-byte handshake before any packet.
		readFully(new byte[32], 0);
	}

	/** Fills the buffer from the given index on with what the phone sends. */
	private void readFully(byte[] buffer, int from) throws Exception {
		for (int n = from; n < buffer.length;) {
			// read may return fewer bytes than asked for, so the counts are added until the buffer
			// is full.
			n += fromPhone.read(buffer, n, buffer.length - n);
		}
	}

	/** Sends an IPv4 packet from the PC's address (192.168.19.2) to 127.0.0.1 and returns the answer packet. */
	private ByteBuffer exchangeIp(int protocol, byte[] segment) throws Exception {
		ByteBuffer ip = ByteBuffer.allocate(20 + segment.length);
		// 0x45 means IPv4 with a 20-byte header. Next come the total length, a zero id and
		// fragment field, TTL 64, the protocol and a zero header checksum.
		ip.put(new byte[] { 0x45, 0 }).putShort((short) (20 + segment.length)).putInt(0).put(new byte[] { 64, (byte) protocol, 0, 0 });
		ip.put(new byte[] { (byte) 192, (byte) 168, 19, 2, 127, 0, 0, 1 }).put(segment);
		toPhone.write(ip.array());
		toPhone.flush();
		// At least the 20-byte header must be available before the total length can be read from
		// its bytes 2 and 3.
		waitFor("the answer packet", () -> available(fromPhone) >= 20);
		byte[] header = new byte[20];
		readFully(header, 0);
		// The total length is unsigned, hence the mask. The header already read is copied in, and
		// only the rest is read.
		byte[] packet = new byte[ByteBuffer.wrap(header).getShort(2) & 0xFFFF];
		System.arraycopy(header, 0, packet, 0, 20);
		readFully(packet, 20);
		assertEquals(protocol, packet[9]);
		return ByteBuffer.wrap(packet);
	}

	/** The checksum of a TCP or UDP answer over its pseudo header (source, destination, protocol, length) sums to 0xFFFF. */
	private static void assertChecksum(ByteBuffer packet) {
		int length = packet.capacity() - 20;
		// The protocol from byte 9 plus the segment length (the total length minus the 20-byte IP
		// header). Protocols 6 and 17 fit in a positive byte.
		int sum = packet.get(9) + length;
		// Bytes 12 to 19 hold the source and destination addresses, added as four 16-bit words.
		for (int i = 12; i < 20; i += 2) {
			sum += packet.getShort(i) & 0xFFFF;
		}
		for (int i = 20; i < packet.capacity(); i += 2) {
			// An odd last byte counts as the high byte of a word padded with zero.
			sum += i + 1 < packet.capacity() ? packet.getShort(i) & 0xFFFF : (packet.get(i) & 0xFF) << 8;
		}
		// Carries are folded back in, so 0x12345 becomes 0x2346. A correct checksum field brings
		// the one's complement sum to 0xFFFF.
		while (sum >> 16 != 0) {
			sum = (sum & 0xFFFF) + (sum >> 16);
		}
		assertEquals(0xFFFF, sum);
	}

	@Test
	public void rawIpRelaysUdpWithItsChecksum() throws Exception {
		connectRaw();
		// Port 0 picks a free loopback port. The thread answers a single "ping" datagram with
		// "pong" to its sender.
		try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try {
					DatagramPacket datagram = new DatagramPacket(new byte[64], 64);
					echo.receive(datagram);
					if (new String(datagram.getData(), 0, datagram.getLength()).equals("ping")) {
						echo.send(new DatagramPacket("pong".getBytes(), 4, datagram.getSocketAddress()));
					}
				} catch (Exception e) {
				}
			}).start();
			ByteBuffer answer = exchangeIp(17, udp(40125, echo.getLocalPort(), "ping".getBytes()));
			// The answer comes back with the ports swapped. Its payload starts at 28, after 20
			// bytes of IP header and 8 of UDP header.
			assertEquals(echo.getLocalPort(), answer.getShort(20) & 0xFFFF);
			assertEquals(40125, answer.getShort(22) & 0xFFFF);
			assertEquals("pong", new String(answer.array(), 28, 4));
			assertChecksum(answer);
		}
	}

	@Test
	public void rawIpTcpSynIsAnsweredWithItsChecksum() throws Exception {
		connectRaw();
		// a packet whose length field is 0 is dropped, and the next one is still relayed
		sendAlone(new byte[] { 0x45, 0, 0, 0, 0, 0, 0, 0, 64, 6, 0, 0, (byte) 192, (byte) 168, 19, 2, 127, 0, 0, 1 });
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			ByteBuffer syn = ByteBuffer.allocate(20);
			// The SYN segment: ports, sequence 1000, acknowledgment 0, then 0x50 for a 5-word
			// header, flag 0x02 for SYN, window 65535, and a zero checksum and urgent pointer.
			syn.putShort((short) 40200).putShort((short) server.getLocalPort()).putInt(1000).putInt(0);
			syn.put((byte) 0x50).put((byte) 0x02).putShort((short) 65535).putInt(0);
			ByteBuffer answer = exchangeIp(6, syn.array());
			assertEquals(server.getLocalPort(), answer.getShort(20) & 0xFFFF);
			assertEquals(40200, answer.getShort(22) & 0xFFFF);
			// The acknowledgment sits at 28 (20 + 8) and must be 1001, the SYN's sequence plus
			// one. Byte 33 (20 + 13) holds the flags, where 0x12 is SYN with ACK.
			assertEquals(1001, answer.getInt(28));
			assertEquals(0x12, answer.get(33) & 0x12);
			assertChecksum(answer);
		}
	}

	private static byte[] udp(int sourcePort, int destinationPort, byte[] payload) {
		ByteBuffer udp = ByteBuffer.allocate(8 + payload.length);
		// The length field covers the 8-byte header plus the payload. A checksum of 0 means none
		// for UDP over IPv4.
		udp.putShort((short) sourcePort).putShort((short) destinationPort).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload);
		return udp.array();
	}

	/** Sends one PPP frame (RFC 1662 framing with its FCS) and returns the phone's next frame. */
	private byte[] sendFrame(int protocol, byte[] packet) throws Exception {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// Address 0xFF and control 0x03 come first, then the 2-byte protocol, such as 0xC021 for
		// LCP or 0x8021 for IPCP.
		frame.write(0xFF);
		frame.write(0x03);
		frame.write(protocol >> 8);
		frame.write(protocol & 0xFF);
		frame.write(packet);
		// FCS-16 in its bit-reversed form: start at 0xFFFF, fold in each byte low bit first with
		// polynomial 0x8408, complement the result, and append it low byte first.
		int fcs = 0xFFFF;
		for (byte b : frame.toByteArray()) {
			fcs ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				fcs = (fcs & 1) != 0 ? (fcs >> 1) ^ 0x8408 : fcs >> 1;
			}
		}
		fcs ^= 0xFFFF;
		frame.write(fcs & 0xFF);
		frame.write(fcs >> 8);
		ByteArrayOutputStream escaped = new ByteArrayOutputStream();
		escaped.write(0x7E);
		// Bytes below 0x20, and the flag and escape bytes, are sent as 0x7D followed by the byte
		// XOR 0x20. So 0x7E becomes 0x7D 0x5E and 0x03 becomes 0x7D 0x23.
		for (byte b : frame.toByteArray()) {
			if ((b & 0xFF) < 0x20 || b == 0x7E || b == 0x7D) {
				escaped.write(0x7D);
				escaped.write(b ^ 0x20);
			} else {
				escaped.write(b);
			}
		}
		escaped.write(0x7E);
		toPhone.write(escaped.toByteArray());
		toPhone.flush();
		return readFrame(protocol);
	}

	/** The packet of the phone's next frame of the protocol. */
	private byte[] readFrame(int protocol) throws Exception {
		while (true) {
			// Each read ends at the next flag, so a lone flag between frames gives an empty body
			// and the loop reads on.
			byte[] frame = read(new byte[] { 0x7E });
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < frame.length; i++) {
				if (frame[i] != 0x7E) {
					// The escape is undone by taking the next byte and XORing it with 0x20.
					body.write(frame[i] == 0x7D ? frame[++i] ^ 0x20 : frame[i]);
				}
			}
			byte[] bytes = body.toByteArray();
			// the address and control bytes may be left out (RFC 1662, 3.2)
			int start = bytes.length > 0 && bytes[0] == (byte) 0xFF ? 2 : 0;
			// Frames of other protocols are skipped. The returned packet starts after the protocol
			// field and still ends with the two FCS bytes, which the tests leave unchecked.
			if (bytes.length > start + 4 && (((bytes[start] & 0xFF) << 8) | (bytes[start + 1] & 0xFF)) == protocol) {
				return java.util.Arrays.copyOfRange(bytes, start + 2, bytes.length);
			}
		}
	}
}
