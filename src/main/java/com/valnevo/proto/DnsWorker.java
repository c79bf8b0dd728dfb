/*
 * Resolves a domain on its own thread and answers in one of two ways chosen by PacketRouter.state.
 * In state 3 it sends a LinkHeader carrying the resolved address through PacketRouter.sendPacket.
 * Otherwise, if a template is set, it copies the template, patches it into a reply and sends it
 * over UDP through IpCodec to the target's remote side. The request id is the key in
 * PacketRouter.pendingRequests: the worker answers only while its id is still listed there, and
 * removes the id itself half a second after answering.
 */
package com.valnevo.proto;

import com.tallalio.AppUtils;
import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.ByteHolder;
import com.net.codec.ConnectionKey;
import com.net.codec.LinkHeader;

final class DnsWorker extends Thread {
	private Integer requestId;
	private String domain;
	private ConnectionKey target = null;
	private ByteHolder template = null;

	public DnsWorker(String domain, Integer id) {
		this.requestId = null;
		this.domain = domain;
		this.requestId = id;
	}

	@Override
	public final void run() {
		int resolvedIp = AppUtils.resolveIpv4(domain);
		// If the id has left the table while resolution blocked (for example because reset
		// replaced the table), no reply is sent and the id is not removed again.
		if (PacketRouter.pendingRequests.containsKey(requestId)) {
			if (PacketRouter.state == 3) {
				LinkHeader req = new LinkHeader();
				req.headerA = 25;
				req.id = requestId.intValue();
				// Takes the next value from the shared atomic counter, which reset sets back to 1.
				req.sequence = PacketRouter.sequence.getAndIncrement();
				req.flags = resolvedIp;
				ByteCursor cursor = new ByteCursor(32);
				req.writeTo(cursor.data);
				PacketRouter.sendPacket(cursor);
			} else if (template != null) {
				ByteCursor response = new ByteCursor();
				// A resolved value of 0 counts as failure: the reply is only the template length,
				// and the 16-byte block is not appended. Example: a 30-byte template gives a
				// 46-byte reply on success and a 30-byte reply on failure.
				byte[] buffer = resolvedIp != 0
						? new byte[template.data.length + 16]
						: new byte[template.data.length];
				TetherUtils.copyBytes(buffer, 0, template.data, 0, template.data.length);
				// The words at offsets 2 and 6 of the copy are overwritten, with different values
				// for success and failure; at offset 6 the value is 1 on success and 0 on failure.
				int word = TetherUtils.swapHalfWord(resolvedIp != 0 ? 33152 : 33155);
				TetherUtils.writeShortLE(buffer, 2, word);
				word = TetherUtils.swapHalfWord(resolvedIp != 0 ? 1 : 0);
				TetherUtils.writeShortLE(buffer, 6, word);
				if (resolvedIp != 0) {
					word = TetherUtils.swapHalfWord(49164);
					TetherUtils.writeShortLE(buffer, template.data.length, word);
					word = TetherUtils.swapHalfWord(1);
					TetherUtils.writeShortLE(buffer, template.data.length + 2, word);
					word = TetherUtils.swapHalfWord(1);
					TetherUtils.writeShortLE(buffer, template.data.length + 4, word);
					int intVal = TetherUtils.swapWord(21518);
					TetherUtils.writeIntLE(buffer, template.data.length + 6, intVal);
					word = TetherUtils.swapHalfWord(4);
					TetherUtils.writeShortLE(buffer, template.data.length + 10, word);
					// The last 4 of the 16 appended bytes hold the address exactly as resolveIpv4
					// returned it.
					TetherUtils.writeIntLE(buffer, template.data.length + 12, resolvedIp);
				}
				response.data = buffer;
				response.length = response.data.length;
				IpCodec.sendUdp(response, target.remoteAddress, target.remotePort, IpConfigHandler.serverIp, target.localPort);
			}
			// Keeps the id listed for 500 ms after answering, so DnsSender drops repeats of that
			// id during the wait; an interruption only shortens it.
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			PacketRouter.pendingRequests.remove(requestId);
		}
	}
}
