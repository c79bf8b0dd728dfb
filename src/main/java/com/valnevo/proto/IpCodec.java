/*
 * Turns TCP and UDP segments from the device into per-connection work, and builds UDP replies back
 * to it. onTcpPacket keys each segment by address and ports and hands it to a TcpConItem in
 * PacketRouter's ConMap. onUdpPacket passes datagrams to UdpConMap. sendUdp and computeChecksum
 * frame and checksum the outgoing data.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.ConnectionKey;
import com.net.codec.PseudoHeader;
import com.net.codec.TcpHeader;
import com.net.codec.UdpHeader;

final public class IpCodec
{
	public static int	dnsPort	= 53;

	/**
	 * Sums the segment and the pseudo header as 16-bit big-endian words, folds the carries back
	 * into the low 16 bits and returns the ones' complement. For example, a sum of 0x1FFFE folds
	 * to 0xFFFF and yields 0. Words are read in pairs, so an odd length reads one byte past it;
	 * the buffers built in sendUdp and TcpConItem pad that byte with zero.
	 */
	public static int computeChecksum(ByteCursor packetBytes, int srcAddr, int desAddr, int protocol)
	{
		PseudoHeader ipPseudoHdr = new PseudoHeader();
		ipPseudoHdr.sourceAddress = srcAddr;
		ipPseudoHdr.destinationAddress = desAddr;
		ipPseudoHdr.protocol = protocol;
		ipPseudoHdr.length = TetherUtils.swapHalfWordOrder(packetBytes.length);
		int total = 0;

		for (int i = 0; i < packetBytes.length; i += 2)
		{
			total += ((packetBytes.data[i] & 255) << 8) + (packetBytes.data[i + 1] & 255);
		}
		byte[] phdr = ipPseudoHdr.toBytes();
		// the pseudo header covers 12 bytes
		for (int i = 0; i < 12; i += 2)
		{
			total += ((phdr[i] & 255) << 8) + (phdr[i + 1] & 255);
		}
		while (total >>> 16 > 0)
		{
			total = (total & 0x0000ffff) + (total >>> 16);
		}
		return ~total & 0x0000ffff;
	}

	public static void sendUdp(ByteCursor buf, int sourceIP, int sourcePort, int destIP, int destPort)
	{
		ByteCursor ipData;
		if (PacketRouter.checkConnected())
		{
			ipData = new ByteCursor();
			ipData.length = buf.length + 8;
			// An odd UDP length gets one extra zeroed byte, so the checksum's word pairs stay
			// inside the array. For example, 1 payload byte gives a length of 9 and a 10-byte
			// array.
			ipData.data = new byte[ipData.length + ipData.length % 2];

			TetherUtils.clearBytes(ipData.data);
			UdpHeader udpHeader = new UdpHeader();
			udpHeader.srcPort = sourcePort;
			udpHeader.dstPort = destPort;
			udpHeader.length = (short) TetherUtils.swapHalfWordOrder(ipData.length);

			TetherUtils.copyBytes(ipData.data, 0, udpHeader.toBytes(), 0, 8);
			TetherUtils.copyBytes(ipData.data, 8, buf.data, buf.offset, buf.length);
			// The checksum field at offset 6 is still zero from clearBytes when the sum is taken;
			// 17 is the UDP protocol number.
			int checksum = computeChecksum(ipData, sourceIP, destIP, 17);
			ipData.putUnsignedShortBE(6, checksum);

			ByteCursor send_buf = new ByteCursor();
			PacketRouter.buildPacket(send_buf, ipData, sourceIP, destIP, 17);
			PacketRouter.routeToDevice(send_buf);
		}
	}

	public static boolean onTcpPacket(int ipId, ByteCursor buf, int destIP)
	{
		ConMap hash = PacketRouter.getTcpStream();
		boolean handled = true;
		if (hash == null)
		{
			handled = false;
		}
		else
		{
			TcpHeader tcp = TcpHeader.parse(buf.data, buf.offset);
			// dataOffset counts 32-bit words, so 5 gives a 20-byte header. A header shorter than
			// 20 bytes or longer than the segment is reported as unhandled.
			int headerLength = tcp.dataOffset * 4;
			if (headerLength < 20 || headerLength > buf.length)
			{
				return false;
			}
			ByteCursor packet = new ByteCursor();
			packet.data = buf.data;
			packet.offset = buf.offset + headerLength;
			packet.length = buf.length - headerLength;
			ConnectionKey key = new ConnectionKey();
			key.remoteAddress = destIP;
			key.localPort = tcp.srcPort;
			key.remotePort = tcp.dstPort;
			// Only a SYN without ACK opens a connection. Its sequence number seeds sendSeq, and
			// addItem starts the new item's thread.
			if ((tcp.syn) != 0)
			{
				if ((tcp.ack) == 0)
				{
					TcpConItem conItem = hash.getItem(key);

					if (conItem != null)
					{
						// a repeated SYN for a known connection is ignored
					}
					else
					{
						synchronized (hash)
						{
							conItem = new TcpConItem(key);
							conItem.sendSeq = TetherUtils.swapWord(tcp.sequenceNumber);
							conItem.unackedBytes = conItem.sendSeq;
							conItem.windowSize = conItem.startSeq + TetherUtils.swapHalfWord(tcp.windowSize);
							hash.addItem(key, conItem);
						}
					}
				}
				else
				{
					TetherUtils.noOp();
				}
			}
			else if ((tcp.fin) != 0 || (tcp.rst) != 0)
			{
				synchronized (hash)
				{
					TcpConItem conItem = hash.getItem(key);
					if (conItem != null)
					{
						conItem.onTcpPacket(tcp, packet);
					}
				}
			}
			else
			{
				synchronized (hash)
				{
					TcpConItem conItem = hash.getItem(key);
					if (conItem != null)
					{
						conItem.onDataPacket(tcp, packet);
					}
				}
			}
		}

		return handled;
	}

	public static boolean onUdpPacket(ByteCursor buf, int sourceIP, int destIP)
	{
		boolean handled = false;
		UdpHeader udp = UdpHeader.parse(buf.data, buf.offset);
		ByteCursor packet = new ByteCursor();
		packet.data = buf.data;
		packet.offset = buf.offset + 8;
		packet.length = buf.length - 8;

		int realPort = TetherUtils.swapHalfWord(udp.dstPort);

		// The checks run in order. A destination of -1 and any source other than serverIp are left
		// unhandled, and NetBIOS ports are dropped; only the rest goes to UdpConMap, with handled
		// set to true.
		if (destIP == -1)
		{
		}
		else if (sourceIP != IpConfigHandler.serverIp)
		{
			TetherUtils.ipToString(sourceIP);
		}
		else if ((realPort == 137) || (realPort == 138) || (realPort == 139))
		{
			// NetBIOS ports are not forwarded
		}
		else
		{
			ConnectionKey key = new ConnectionKey();
			key.remoteAddress = destIP;
			key.localPort = udp.srcPort;
			key.remotePort = udp.dstPort;
			UdpConMap.dispatch(key, packet);
			handled = true;
		}

		return handled;
	}
}
