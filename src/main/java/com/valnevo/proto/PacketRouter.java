/*
 * Routes IPv4 traffic between the serial link and a sink class that is reached only by reflection
 * through sendToPc, isConnected and isWriteBucketFull, and installed with setSinkClass.
 * handleIncoming reassembles incoming bytes into packets and passes them to dispatchPacket, which
 * counts the accepted ones and hands TCP and UDP payloads to IpCodec. buildPacket wraps outbound
 * payloads in a 20-byte IPv4 header. All state is static and shared by the relay's threads;
 * setSinkClass must run before reset or the tables are used, because both expect tcpStream and
 * pendingRequests to exist.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.Ipv4Header;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PacketRouter {
	/**
	 * reset sets this to 1; in state 1 routeToDevice uses the framed serial path, and DnsWorker
	 * sends a LinkHeader reply only in state 3.
	 */
	public static int state = 1;
	// the relay's threads (socket readers, UDP ports, DNS workers, connections) share these counters
	private static AtomicInteger packetCounter = new AtomicInteger();
	public static AtomicInteger sequence = new AtomicInteger(1);
	public static AtomicInteger bytesIn = new AtomicInteger();
	public static AtomicInteger bytesOut = new AtomicInteger();
	public static Set pendingSet = null;
	public static int retryCount = 0;
	public static int flowCount = 0;
	private static Class sinkClass = null;
	/**
	 * Holds bytes left over from earlier handleIncoming calls, or null when nothing is pending.
	 */
	private static ByteCursor reassemblyBuffer = null;
	/**
	 * Maps a request id to its running DnsWorker; setSinkClass and reset replace the table, which
	 * drops all old entries.
	 */
	public static Hashtable pendingRequests = null;
	public static ConMap tcpStream = null;

	/**
	 * Adds the first 20 bytes as ten big-endian words, folds the carry once and inverts the
	 * result. One fold is enough because ten words sum to at most 0x9FFF6, and folding that gives
	 * 0xFFFF. Example: a sum of 0x1FFFE folds to 0xFFFF, which gives a checksum of 0.
	 */
	private static int checksum(byte[] header) {
		int sum = 0;
		for (int i = 0; i < 20; i += 2) {
			int word = ((header[i] & 0xFF) << 8) + (header[i + 1] & 0xFF);
			sum += word;
		}
		sum = (sum & 0xFFFF) + (sum >> 16);
		sum = ~sum & 0xFFFF;
		return sum;
	}

	public static void reset() {
		UdpConMap.removeAll();
		PacketRouter.pendingRequests = new Hashtable();
		// This throws if tcpStream is still null, so reset works only after setSinkClass has run
		// at least once.
		tcpStream.removeAll();
		tcpStream = new ConMap();
		bytesIn.set(0);
		bytesOut.set(0);
		reassemblyBuffer = null;
		sequence.set(1);
		pendingSet = null;
		retryCount = 0;
		state = 1;
		sinkClass = null;
	}

	/**
	 * Delivers only while the sink reports it is connected; any reflective failure is swallowed
	 * and the packet is dropped.
	 */
	public static void sendPacket(ByteCursor cursor) {
		if (PacketRouter.checkConnected()) {
			try {
				Method m = sinkClass.getMethod("sendToPc", ByteCursor.class);
				m.invoke(null, cursor);
			} catch (Exception e) {
				TetherUtils.noOp();
			}
		}
	}

	public static void setSinkClass(Class clazz) {
		sinkClass = clazz;
		bytesIn.set(0);
		bytesOut.set(0);
		flowCount = 0;
		pendingRequests = new Hashtable();
		tcpStream = new ConMap();
	}

	/**
	 * With a null payload, the caller must already have set dest.data and dest.length, with room
	 * for the header. Otherwise dest is sized to the payload length plus 20. Example: a 100-byte
	 * payload gives dest.length 120. The result is always true.
	 */
	public static boolean buildPacket(ByteCursor dest, ByteCursor payload, int srcIp, int dstIp, int protocol) {
		int id = packetCounter.incrementAndGet();
		if (payload != null) {
			dest.length = payload.length + 20;
			dest.data = new byte[dest.length];
		}
		Ipv4Header header = new Ipv4Header();
		header.version = 4;
		header.headerLength = 5;
		header.totalLength = TetherUtils.swapHalfWord(dest.length);
		header.identification = TetherUtils.swapHalfWord(id);
		header.dontFragment = 1;
		header.ttl = 46;
		header.protocol = (byte) protocol;
		header.sourceAddress = srcIp;
		header.destinationAddress = dstIp;
		// The checksum is taken from the serialised header before headerChecksum is assigned, and
		// toBytes is called again so that the copied header includes the checksum.
		int cksum = checksum(header.toBytes());
		header.headerChecksum = TetherUtils.swapHalfWord((short) cksum);
		TetherUtils.copyBytes(dest.data, 0, header.toBytes(), 0, 20);
		if (payload != null) {
			TetherUtils.copyBytes(dest.data, 20, payload.data, payload.offset, payload.length);
		}
		bytesOut.addAndGet(TetherUtils.swapHalfWord(header.totalLength));
		return true;
	}

	public static boolean checkConnected() {
		boolean connected = false;
		if (sinkClass == null) {
			connected = false;
		} else
			try {
				Method m = sinkClass.getMethod("isConnected");
				Object res = m.invoke(null);
				connected = ((Boolean) res).booleanValue();
			} catch (Exception e) {
				TetherUtils.noOp();
				connected = false;
			}
		return connected;
	}

	/**
	 * Appends the frame to the buffer and consumes whole packets from its front. Each packet
	 * starts with a byte of 69, 70 or 187 and has a big-endian length in bytes 2 and 3. Any other
	 * first byte, or a length of 0 (which would never advance the buffer), discards everything
	 * buffered. Packets starting with 187 are skipped and the others are dispatched. A partial
	 * tail is compacted and kept for the next call, and 4 or fewer bytes always wait for more
	 * data.
	 */
	public static boolean handleIncoming(ByteCursor frame) {
		TetherUtils.noOp();
		if (reassemblyBuffer == null) {
			reassemblyBuffer = new ByteCursor(frame.data, frame.length);
		} else {
			reassemblyBuffer.append(frame.data, frame.length);
		}
		while (reassemblyBuffer.length > 4) {
			int proto = reassemblyBuffer.getUnsignedByte(0);
			int pktLen = reassemblyBuffer.getUnsignedShortBE(2);
			if (proto != 69 && proto != 70 && proto != 187 || pktLen == 0) {
				reassemblyBuffer = null;
				return true;
			}
			if (reassemblyBuffer.length < pktLen) {
				break;
			}
			if (proto != 187) {
				dispatchPacket(reassemblyBuffer);
			}
			reassemblyBuffer.offset += pktLen;
			reassemblyBuffer.length -= pktLen;
		}
		if (reassemblyBuffer.length > 0) {
			reassemblyBuffer.compact();
		} else {
			reassemblyBuffer = null;
		}
		return true;
	}

	/**
	 * A missing sink makes getMethod throw inside the try, so both that case and any reflective
	 * failure read as not full.
	 */
	public static boolean checkWriteBucket() {
		boolean full = false;
		try {
			Object res = sinkClass.getMethod("isWriteBucketFull").invoke(null);
			full = ((Boolean) res).booleanValue();
		} catch (Exception e) {
			TetherUtils.noOp();
			full = false;
		}
		return full;
	}

	/**
	 * Only packets whose destination is not private and whose source is serverIp are counted and
	 * forwarded. The payload cursor shares ip.data and begins after headerLength times 4 bytes.
	 * Example: a totalLength of 60 with a headerLength of 5 gives a 40-byte payload at offset plus
	 * 20. Accepted packets of any protocol other than 6 or 17 still return true.
	 */
	public static boolean dispatchPacket(ByteCursor ip) {
		boolean handled = true;
		Ipv4Header hdr = Ipv4Header.parse(ip);
		int srcAddr = hdr.sourceAddress;
		int dstAddr = hdr.destinationAddress;
		if (TetherUtils.isPrivateAddress(dstAddr)) {
			handled = false;
		} else if (srcAddr != IpConfigHandler.serverIp) {
			handled = false;
		} else {
			bytesIn.addAndGet(TetherUtils.swapHalfWord(hdr.totalLength));
			ByteCursor payload = new ByteCursor();
			payload.length = TetherUtils.swapHalfWord(hdr.totalLength) - 4 * hdr.headerLength;
			payload.offset = ip.offset + 4 * hdr.headerLength;
			payload.data = ip.data;
			switch (hdr.protocol) {
			case 6:
				handled = IpCodec.onTcpPacket(TetherUtils.swapHalfWord(hdr.identification), payload, dstAddr);
				break;
			case 17:
				handled = IpCodec.onUdpPacket(payload, srcAddr, dstAddr);
				break;
			}
		}
		return handled;
	}

	public static ConMap getTcpStream() {
		// Returns null whenever the sink is not connected, so callers must check for null.
		return !checkConnected() ? null : tcpStream;
	}

	public static void routeToDevice(ByteCursor frame) {
		TetherUtils.noOp();
		// In state 1, frames are wrapped as message type 3 and sent through the framing path; in
		// any other state they go to the sink as they are.
		if (PacketRouter.state == 1) {
			TunnelProcessor.queueForUsb(frame, 3);
		} else {
			sendPacket(frame);
		}
	}
}
