/*
 * Builds and answers IP configuration control messages for the link, giving serverIp as this
 * side's address. sendIpConfig sends a code-1 request that carries one option holding serverIp.
 * handleIpConfig answers the peer's code-1 request by checking it against a table of three
 * six-byte options, acknowledges code 5, and recognises the reply to its own request by
 * identifier. Every reply goes out through TunnelProcessor.queueForUsb as message type 2.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.PppControlHeader;

public final class IpConfigHandler {
	/**
	 * Also used by PacketRouter.dispatchPacket as the only accepted source address.
	 */
	public static int serverIp = TetherUtils.resolveHostAddress("192.168.19.2");
	/**
	 * Identifier of the request built by sendIpConfig, and the one handleIpConfig matches replies
	 * against.
	 */
	private static byte requestId = (byte) 28;

	public static void sendIpConfig() {
		byte[] ipOption = new byte[] { 3, 6, 0, 0, 0, 0 };
		// serverIp fills bytes 2 to 5 of the option, after its type and length bytes.
		TetherUtils.writeIntLE(ipOption, 2, serverIp);
		byte[][] options = new byte[][] { ipOption };
		ByteCursor out = new ByteCursor();
		TunnelProcessor.buildRequest(requestId, options, options.length, out);
		TunnelProcessor.queueForUsb(out, 2);
	}

	/**
	 * Returns true only for a code-2 message whose identifier equals requestId; every other
	 * message returns false, including those answered here.
	 */
	static boolean handleIpConfig(ByteCursor msg) {
		boolean handled = true;
		PppControlHeader header = PppControlHeader.parse(msg.data);
		if (header.code == 1) {
			byte[] ipOption = new byte[] { 3, 6, 0, 0, 0, 0 };
			TetherUtils.writeIntLE(ipOption, 2, serverIp);
			byte[] dnsOption1 = new byte[] { -127, 6, 0, 0, 0, 0 };
			TetherUtils.writeIntLE(dnsOption1, 2, 134744072);
			byte[] dnsOption2 = new byte[] { -125, 6, 0, 0, 0, 0 };
			TetherUtils.writeIntLE(dnsOption2, 2, 67373064);
			byte[][] options = new byte[][] { ipOption, dnsOption1, dnsOption2 };
			ByteCursor out = new ByteCursor();
			// buildResponse acknowledges when every requested option equals its table entry, naks
			// with the table value when an option's bytes differ, and rejects any option type
			// missing from the table.
			TunnelProcessor.buildResponse(msg, options, options.length, out);
			TunnelProcessor.queueForUsb(out, 2);
		} else if (header.code == 2) {
			if (header.identifier == requestId) {
				return handled;
			}
			TetherUtils.noOp();
		} else if (header.code == 5) {
			TetherUtils.noOp();
			ByteCursor ack = new ByteCursor();
			// The answer is a bare four-byte code-6 header that echoes the request's identifier.
			TunnelProcessor.buildAck(msg, ack);
			TunnelProcessor.queueForUsb(ack, 2);
		}
		return false;
	}
}
