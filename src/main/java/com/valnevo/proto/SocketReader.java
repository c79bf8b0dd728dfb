package com.valnevo.proto;

import com.net.codec.ByteCursor;
import com.net.codec.LinkHeader;
import java.net.SocketTimeoutException;

public final class SocketReader extends Thread
{
	private int			connId = 0;
	private LinkHeader	header = null;
	
	public SocketReader(int connId)
	{
		this.connId = connId;
		header = new LinkHeader();
		header.headerA = 0x16;
		header.id = this.connId;
	}
	public final void run()
	{
		ByteCursor tunnelWriteCursor;
		TcpConnection tcpStream;
		int count;
		
		tunnelWriteCursor = new ByteCursor(4096);
		
		while (PacketRouter.checkConnected())
		{
			ConMap conMap = null;
			
			if ((conMap = PacketRouter.getTcpStream()) == null)
			{
				break;
			}
			
			tcpStream = conMap.getRetryItem(this.connId);
			
			if (tcpStream == null)
			{
				break;
			}
			if (tcpStream.closed)
			{
				break;
			}
			
			if (tcpStream.input != null)
			{
				try
				{
					// Leave room for the 32-byte header in front of the data
					count = tcpStream.input.read(tunnelWriteCursor.data, 32, 4064);
					
					if (count == -1)
					{
						// This should mean server had close socket
						tcpStream.close("server close socket");
						break;
					}
				}
				catch (SocketTimeoutException exception)
				{
					// Encountered timeout exception, just try again
					continue;
				}
				catch (Exception exception)
				{
					tcpStream.close("sockReadThread");
					break;
				}
				
				if (count > 0)
				{
					header.size = count;
					header.sequence = PacketRouter.sequence.getAndIncrement();

					// write the output block as the header
					header.writeTo(tunnelWriteCursor.data);

					// set the length of bytes written
					tunnelWriteCursor.length = 32 + count;
					
					// Send the packet and update the stats count
					PacketRouter.sendPacket(tunnelWriteCursor);

					if (PacketRouter.bytesOut.get() > 2147479551)
					{
						PacketRouter.bytesOut.set(0);
					}
					PacketRouter.bytesOut.addAndGet(count);
				}
			}
		}
	}
}
