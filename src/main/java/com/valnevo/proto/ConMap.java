/*
 * Keeps the live TCP connection objects in one Hashtable and closes them as they are removed.
 * TcpConItem entries are keyed by ConnectionKey and TcpConnection entries by a boxed int, and the
 * type field picks the cast that removeAll uses.
 */
package com.valnevo.proto;

import com.net.codec.ConnectionKey;

import java.util.Enumeration;
import java.util.Hashtable;

final public class ConMap
{

	public Hashtable		connections	= new Hashtable();
	public String				type				= "TcpConItem";

	/**
	 * Each entry is moved to state 5 before it is closed, and the table is then emptied in one
	 * step.
	 */
	public final void removeAll()
	{
		Enumeration e = connections.elements();
		while (e.hasMoreElements())
		{
			if (type == "TcpConItem")
			{
				TcpConItem con = (TcpConItem) e.nextElement();
				if (con != null)
				{
					con.setState(5);
					con.close("conMap removeAll");
				}
			}
			else if (type == "ReTcpConItem")
			{
				TcpConnection con = (TcpConnection) e.nextElement();
				if (con != null)
				{
					con.setState(5);
					con.close("conMap removeAll");
				}
			}
		}

		connections.clear();
	}

	public final void removeRetryItem(int key)
	{
		Integer wKey = new Integer(key);
		TcpConnection con = (TcpConnection) connections.get(wKey);
		if (con != null)
		{
			con.close("conMap");
			connections.remove(wKey);
		}
	}

	public final void removeItem(ConnectionKey key)
	{
		TcpConItem con = (TcpConItem) connections.get(key);
		if (con != null)
		{
			con.close("conMap");
			connections.remove(key);
		}
	}

	/**
	 * The item is stored before start, so the removeItem calls its thread makes can find it.
	 */
	public final void addItem(ConnectionKey key, TcpConItem item)
	{
		type = "TcpConItem";
		connections.put(key, item);
		item.start();
	}

	public final TcpConnection getRetryItem(int key)
	{
		Integer wKey = new Integer(key);
		return ((TcpConnection) connections.get(wKey));
	}

	public final TcpConItem getItem(ConnectionKey key)
	{
		return ((TcpConItem) connections.get(key));
	}
}
