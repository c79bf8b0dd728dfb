package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.Point3D;

import java.util.Enumeration;
import java.util.Hashtable;

final public class ConMap
{

	public Hashtable		connections	= new Hashtable();
	public String				type				= "TcpConItem";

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

	public final void removeItem(Point3D key)
	{
		TcpConItem con = (TcpConItem) connections.get(key);
		if (con != null)
		{
			con.close("conMap");
			connections.remove(key);
			if (TetherUtils.busy)
			{
				Enumeration E = connections.keys();
				String s = "Remove con:";
				while (E.hasMoreElements())
				{
					Point3D wKey = (Point3D) E.nextElement();
					s = s + TetherUtils.swapHalfWord(wKey.y) + ",";
				}

				s = s + "-" + TetherUtils.swapHalfWord(key.y);
			}
		}
	}

	public final void addItem(Point3D key, TcpConItem item)
	{
		type = "TcpConItem";
		if (TetherUtils.busy)
		{
			Enumeration E = connections.keys();
			String s = "Add con:";
			while (E.hasMoreElements())
			{
				Point3D wKey = (Point3D) E.nextElement();
				s = s + TetherUtils.swapHalfWord(wKey.y) + ",";
			}

			s = s + "+" + TetherUtils.swapHalfWord(key.y);
		}

		connections.put(key, item);
		item.start();
	}

	public final TcpConnection getRetryItem(int key)
	{
		Integer wKey = new Integer(key);
		return ((TcpConnection) connections.get(wKey));
	}

	public final TcpConItem getItem(Point3D key)
	{
		return ((TcpConItem) connections.get(key));
	}
}
