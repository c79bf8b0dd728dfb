package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.IcmpHeader;

public final class ConfigHandler {
	private static byte messageType = (byte) 28;
	private static byte[] optionMtu = new byte[] { 2, 6, 0, 0, 0, 0 };
	private static byte[] optionLog = new byte[] { 7, 2 };
	private static byte[] optionCfreq = new byte[] { 8, 2 };
	private static byte[][] optionTable = new byte[][] { optionMtu, optionLog, optionCfreq };

	private static void sendConfigRequest() {
		ByteCursor out = new ByteCursor();
		TunnelProcessor.buildRequest(messageType, optionTable, optionTable.length, out);
		TunnelProcessor.queueForUsb(out, 1);
	}

	public static boolean handleMessage(ByteCursor msg) {
		boolean handled = true;
		IcmpHeader icmp = IcmpHeader.parse(msg.data);
		if (icmp.type == 1) {
			ByteCursor out = new ByteCursor();
			int res = TunnelProcessor.buildResponse(msg, optionTable, 3, out);
			String desc = ", id=" + icmp.code + "responseType=" + res;
			TunnelProcessor.queueForUsb(out, 1);
			if (res == 2) {
				sendConfigRequest();
			}
		} else if (icmp.type == 2) {
			if (icmp.code == messageType) {
				return handled;
			}
			TetherUtils.noOp();
		} else if (icmp.type == 5) {
			ByteCursor ack = new ByteCursor();
			TunnelProcessor.buildAck(msg, ack);
			String desc = "), id=" + icmp.code;
			TunnelProcessor.queueForUsb(ack, 1);
		}
		return false;
	}
}
