package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.ConnectionKey;
import java.net.SocketTimeoutException;

public final class WindowReader extends Thread
{
	private ConnectionKey channelId = null;
	
	public WindowReader(ConnectionKey channelId)
	{
		this.channelId = channelId;
	}
	
	public final void run()
	{
		ByteCursor readCursor;
		TcpConItem conItem;
		int count;
		int window;
		
		readCursor = new ByteCursor(1024);
		
		while (PacketRouter.checkConnected())
		{
			ConMap conMap = PacketRouter.getTcpStream();
			if (null == conMap)
			{
				break;
			}
			
			conItem = conMap.getItem(channelId);
			if (null == conItem)
			{
				break;
			}
			
			if (conItem.closing)
			{
				long currentTime = System.currentTimeMillis();
				long exitWait = currentTime - conItem.closeTime;
				
				// If we have not timed out, don't exit thread yet
				if (exitWait <= 5000)
				{
					continue;
				}
				
				// Remove out item from the table
				synchronized (conMap)
				{
					conMap.removeItem(channelId);
				}
				
				break;
			}
			
			if (conItem.state == 2)
			{
				long currentTime = System.currentTimeMillis();
				long exitWait = currentTime - conItem.connectTime;
				
				// If we have not timed out, don't exit thread yet
				if (exitWait <= 10 * 1000)
				{
					continue;
				}
				
				// Remove our item from the connection table
				synchronized (conMap)
				{
					conMap.removeItem(channelId);
				}
				
				break;
			}
			
			if (conItem.input != null)
			{
				// Check if the receiving device has any space to hold data
				window = TetherUtils.difference(conItem.windowSize, conItem.nextSeq);
				
				if (window < 1024)
				{
					// No room for a full buffer, block the thread and wait for a window update from other side
	
					try
					{
						synchronized(this)
						{
							conItem.notifyOnWindow = true;
							// the window may have been updated since the check above
							if (TetherUtils.difference(conItem.windowSize, conItem.nextSeq) < 1024)
								this.wait();
							conItem.notifyOnWindow = false;
						}
					}
					catch (Exception e)
					{
						conItem.notifyOnWindow = false;
					}
					if (conItem.closing)
					{
						return;
					}
					
				}
				
				try
				{
					if(PacketRouter.checkWriteBucket())
					{
						sleep(100);
						continue;
					}
					count = conItem.input.read(readCursor.data);
					if (count == -1)
					{
						// This should mean server had close socket
						conItem.close("server close socket");
						return;
					}
				}
				catch (SocketTimeoutException e)
				{
					// Just ignore this
					continue;
				}
				catch (Exception e)
				{
					conItem.close("sockReadThread");
					return;
				}
				
				if (count > 0)
				{
					// Save read data in the readCursor
					readCursor.length = count;
					conItem.onSocketReceive(readCursor);
				}
			}
		}
	}
}
