/*
 * Answers LCP packets by their standard codes and queues each answer with queueForUsb(..., 1). A
 * Configure-Request (1) is answered by TunnelProcessor.buildResponse against the three options in
 * optionTable. When that call returns 2, the handler also sends its own Configure-Request with
 * identifier 28. A Terminate-Request (5) gets an ack. handleMessage returns true only for a
 * Configure-Ack (2) that carries identifier 28; all other paths return false.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.PppControlHeader;

public final class LcpHandler {
	private static byte requestId = (byte) 28;
	/**
	 * These are LCP options in type-length-value form: type 2 with length 6, and types 7 and 8
	 * with length 2 each.
	 */
	private static byte[] optionAccm = new byte[] { 2, 6, 0, 0, 0, 0 };
	private static byte[] optionProtocolCompression = new byte[] { 7, 2 };
	private static byte[] optionAddressCompression = new byte[] { 8, 2 };
	private static byte[][] optionTable = new byte[][] { optionAccm, optionProtocolCompression, optionAddressCompression };

	private static void sendConfigRequest() {
		ByteCursor out = new ByteCursor();
		TunnelProcessor.buildRequest(requestId, optionTable, optionTable.length, out);
		TunnelProcessor.queueForUsb(out, 1);
	}

	public static boolean handleMessage(ByteCursor msg) {
		boolean handled = true;
		PppControlHeader header = PppControlHeader.parse(msg.data);
		if (header.code == 1) {
			ByteCursor out = new ByteCursor();
			int res = TunnelProcessor.buildResponse(msg, optionTable, 3, out);
			TunnelProcessor.queueForUsb(out, 1);
			if (res == 2) {
				sendConfigRequest();
			}
		} else if (header.code == 2) {
			if (header.identifier == requestId) {
				return handled;
			}
			TetherUtils.noOp();
		} else if (header.code == 5) {
			ByteCursor ack = new ByteCursor();
			TunnelProcessor.buildAck(msg, ack);
			TunnelProcessor.queueForUsb(ack, 1);
		}
		return false;
	}
}
