/*
 * Holds one UdpConItem per local port in a static Hashtable keyed by boxed int. Items are created
 * on demand when a datagram arrives and closed when removed.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.ConnectionKey;
import com.net.codec.LinkHeader;

import java.util.Enumeration;
import java.util.Hashtable;

final public class UdpConMap
{
	public static Hashtable	items	= new Hashtable();

	public static void removeAll()
	{
		Enumeration e = items.elements();
		while (e.hasMoreElements())
		{
			UdpConItem item = (UdpConItem) e.nextElement();
			item.close("removeAll");
		}
		items.clear();
	}

	public static void removeItem(int key)
	{
		Integer wKey = new Integer(key);

		UdpConItem item = (UdpConItem) items.get(wKey);
		if (item != null)
		{
			item.close("remove");
			items.remove(wKey);
		}
	}

	/**
	 * The key's local port passes through swapHalfWord to form the table key. A miss creates an
	 * item, whose socket and thread appear on its first send.
	 */
	public static void dispatch(ConnectionKey key, ByteCursor buf)
	{
		int localPort = TetherUtils.swapHalfWord(key.localPort);
		Integer wKey = new Integer(localPort);
		UdpConItem item = (UdpConItem) items.get(wKey);
		if (item == null)
		{
			item = new UdpConItem(localPort);
			items.put(wKey, item);
		}

		item.sendDatagram(key.remoteAddress, TetherUtils.swapHalfWord(key.remotePort), buf);
	}

	/**
	 * Same lookup as dispatch, but keyed directly by info.id, with the address and port taken from
	 * the LinkHeader.
	 */
	public static void dispatchUdp(LinkHeader info, ByteCursor dataBuffer)
	{
		TetherUtils.noOp();

		Integer wKey = new Integer(info.id);
		UdpConItem conItem = (UdpConItem) items.get(wKey);
		if (conItem == null)
		{
			conItem = new UdpConItem(info.id);
			items.put(wKey, conItem);
		}
		conItem.sendDatagram(info.address, info.port, dataBuffer);
	}
}
