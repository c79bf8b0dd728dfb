/*
 * Starts at most one DnsWorker thread per request id, registering it in
 * PacketRouter.pendingRequests before starting it, so a repeated id is ignored while its worker is
 * still listed; the table must first exist (created by setSinkClass or reset), or the lookup
 * throws.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;

public final class DnsSender {
	public static void sendDnsRequest(String domain, int idHint) {
		TetherUtils.noOp();
		Integer id = new Integer(idHint);
		if (!PacketRouter.pendingRequests.containsKey(id)) {
			DnsWorker worker = new DnsWorker(domain, id);
			PacketRouter.pendingRequests.put(id, worker);
			worker.start();
		}
	}
}
