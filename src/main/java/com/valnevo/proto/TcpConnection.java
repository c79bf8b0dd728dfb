/*
 * Each instance owns one outbound TCP connection and runs as its own thread. The constructor takes
 * the connection id, host and port from a LinkHeader. run connects and reports the outcome with a
 * 0x14 block, then starts a SocketReader for the inbound direction. After that it loops, writing
 * queued cursors to the socket and acknowledging each with a 0x15 block. close releases the
 * streams and socket, may send a 0x17 disconnect block and removes the connection from the
 * router's map. All outgoing blocks draw numbers from the shared PacketRouter.sequence counter.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.LinkHeader;
import com.net.codec.SyncQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public final class TcpConnection extends Thread
{
	// 1 connecting, 3 connected, 5 client gone, 6 connect failed
	public int				state;
	/**
	 * Assigned only in run and set to null by close; the streams below are taken from it once it
	 * is connected.
	 */
	private Socket			socket = null;
	/**
	 * Public because SocketReader reads from this stream directly; close sets it to null after
	 * closing it.
	 */
	public InputStream		input = null;
	private OutputStream	output = null;
	public SocketReader		reader = null;
	/**
	 * Each queued cursor carries a disconnect value packed into the upper 16 bits of its length,
	 * packed by sendData and unpacked in run.
	 */
	private SyncQueue		sendQueue = new SyncQueue();
	/**
	 * Set first in close, so a second close call, or SocketReader's own close after its read
	 * fails, does nothing.
	 */
	public boolean			closed = false;
	public long				closeTime = 0;
	public long				connectTime = 0;
	public int				connId;
	public String			host;
	public int				port;
	
	public TcpConnection(LinkHeader createBlock)
	{
		connId = createBlock.id;
		host = TetherUtils.ipToString(createBlock.address);
		// The port field passes through swapHalfWord before it is stored, so the header value is
		// not used as is.
		port = TetherUtils.swapHalfWord(createBlock.port);
	}
	
	/**
	 * This function is to send a disconnect packet to client.
	 * 
	 * @param rstCondition when false use FIN, when true use RST
	 */
	private synchronized void sendDisconnect(boolean rstCondition)
	{	
		LinkHeader outputBlock = new LinkHeader();
		ByteCursor sendCursor;

		// Signal server disconnect
		outputBlock.headerA = 0x17;

		// either RST or FIn connection closure
		outputBlock.headerB = rstCondition ? 1 : 0;

		// connection id number
		outputBlock.id = connId;

		// set the sequence number
		outputBlock.sequence = PacketRouter.sequence.getAndIncrement();

		// create the send cursor
		sendCursor = new ByteCursor(32);

		// copy in the header
		outputBlock.writeTo(sendCursor.data);

		// write the header
		PacketRouter.sendPacket(sendCursor);
	}

	/**
	 * close reads state to choose between FIN and RST, so setState(3) must happen before any close
	 * for a FIN to be sent.
	 */
	public final void setState(int stateValue)
	{	
		state = stateValue;
		String stateString = "state=";
    
		if (state == 3)
			stateString = stateString + "connected";
		else
			if (state == 5)
				stateString = stateString + "clientGone";
			else
				if (state == 1)
					stateString = stateString + "connecting";
				else
					if (state == 1)
						stateString = stateString + "connecting";
					else
						stateString = stateString + "unknown";
	}
	
	/**
	 * Data is dropped without notice once the thread is no longer alive. The length must stay
	 * below 65536, or it spills into the disconnect bits. For example, length 100 with disconnect
	 * 1 is stored as 65636, and run splits it back into 1 and 100.
	 */
	public final void sendData(ByteCursor cursor, int disconnect)
	{
		if (this.isAlive())
		{
			// Carry the extra value in the upper 16 bits of the length field
			cursor.length = cursor.length + (disconnect << 16);
		
			sendQueue.enqueue(cursor);
		}
	}
	public final void close(String message)
	{
		// A connection whose state is still 0 was never started by run, so close does nothing for
		// it.
		if (!closed && (state != 0))
		{
			closed = true;
			
			// Interrupts this thread only when sendQueue reports a waiter, which is the case where
			// the write loop is parked in dequeue.
			if(sendQueue.waiting)
			{
				this.interrupt();
			}
			
			if (input != null)
			{
				try
				{
					// Closing the input makes a blocked SocketReader read fail. Because closed is
					// already true, that reader's own call to close then does nothing.
					input.close();
				}
				catch (IOException e)
				{
				
				}
				input = null;
			}
			reader = null;
			
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (IOException e)
				{
					
				}
				output = null;
			}
			if (socket != null)
			{
				try
				{
					socket.close();
				} 
				catch (IOException e)
				{
					
				}
				socket = null;
			}
			
			if (PacketRouter.checkConnected())
			{
				closeTime = System.currentTimeMillis();
				
				// A connected stream gets a FIN block and a failed connect (state 6) gets RST.
				// States 1 and 5 send no disconnect.
				if (state == 3)
				{
					sendDisconnect(false);
				}
				else 
				{
					if (state == 6)
					{
						sendDisconnect(true);
					}
				}
				
			}
			
			// Removal runs even when the router is disconnected. On the connect-failure path run
			// has already removed the entry once.
			ConMap conMap = PacketRouter.getTcpStream();
			if (conMap != null)
			{
				conMap.removeRetryItem(connId);
			}
		}				
	}
	
	public final void run()
	{
		boolean open;
		String exceptionMessage;
		
		if (!PacketRouter.checkConnected())
		{
			return;
		}
		try
		{
			// Set connecting flag
			setState(1);
			
			// Connect to remote server; open is set when the connection fails
			open = false;
			try
			{
				// The Socket constructor blocks until the connect succeeds or fails, so state
				// stays 1 for that whole time.
				socket = new Socket(host, port);
			}
			catch (UnknownHostException e)
			{
				// Host unknow
				open = true;
			}
			catch (IOException exception)
			{
				exceptionMessage = "Fail to connect to server:" + exception.toString();
				open = true;
			}
			
			if (open)
			{
				// Cannot open connection, drop the item from the table
				state = 6;
				
				// headerA 0x14 with headerB 1 reports the failed connect. The finally block then
				// calls close with state 6, which also sends an RST block.
				LinkHeader outputBlock = new LinkHeader();
				outputBlock.headerA = 0x14;
				outputBlock.headerB = 1;
				outputBlock.id = connId;
				outputBlock.sequence = PacketRouter.sequence.getAndIncrement();
				ByteCursor sendCursor = new ByteCursor(32);
				outputBlock.writeTo(sendCursor.data);
				PacketRouter.sendPacket(sendCursor);
				
				ConMap streamMap;
				synchronized(PacketRouter.getTcpStream())
				{
					streamMap = PacketRouter.getTcpStream();
					streamMap.removeRetryItem(connId);
				}
			}
			else
			{
				// Checked again because the connect may have taken a long time, during which the
				// router may have disconnected.
				if (!PacketRouter.checkConnected())
				{
					return;
				}
				connectTime = System.currentTimeMillis();
				// Set state to connected
				setState(3);
				
				LinkHeader outputBlock = new LinkHeader();
				outputBlock.headerA = 0x14;
				outputBlock.headerB = 0;	// Connect
				outputBlock.id = connId;
				outputBlock.sequence = PacketRouter.sequence.getAndIncrement();
				
				ByteCursor sendCursor = new ByteCursor(32);
				outputBlock.writeTo(sendCursor.data);
				
				// To here, we should sure that the connection is fully esthablished
				PacketRouter.sendPacket(sendCursor);
				
				try
				{
					input = socket.getInputStream();
					output = socket.getOutputStream();
					
					// Create reader thread
					reader = new SocketReader(connId);
					// SocketReader finds this connection through ConMap.getRetryItem(connId), so
					// the entry must still be in the map for the reader to run.
					reader.start();
					
					// Go to sock write loop
					while (PacketRouter.checkConnected())
					{
						ByteCursor cursor;
						int disconnect;
						
						cursor = (ByteCursor)sendQueue.dequeue();
						if (cursor == null || !PacketRouter.checkConnected())
						{
							break;
						}
						
						// Reverses the packing done in sendData: the high bits hold the disconnect
						// value and the low 16 bits hold the byte count.
						disconnect = cursor.length >> 16;
						cursor.length = cursor.length & 0xFFFF;
						
						// A zero-length cursor at offset 4 is a marker: it half-closes the
						// socket's output and ends the write loop without sending an ack.
						if ((cursor.offset == 4) && (cursor.length == 0))
						{
							socket.shutdownOutput();
							break;
						}
						
						output.write(cursor.data, cursor.offset, cursor.length);
						output.flush();
						// The ack reports the bytes just written in size and returns the
						// disconnect value in flags, one ack per flushed write.
						LinkHeader ackBlock = new LinkHeader();
						ackBlock.headerA = 0x15;
						ackBlock.headerB = 0;
						ackBlock.id = connId;
						ackBlock.sequence = PacketRouter.sequence.getAndIncrement();
						ackBlock.size = cursor.length;
						ackBlock.flags = disconnect;
						
						ByteCursor ackCursor = new ByteCursor(32);
						ackBlock.writeTo(ackCursor.data);
						
						PacketRouter.sendPacket(ackCursor);
						PacketRouter.bytesIn.addAndGet(cursor.length);
					}
				}
				catch (IOException exception)
				{
					
					exceptionMessage = "SockWrite error:" + exception.toString();
				}
			}
		}
		catch (Exception exception)
		{
			exceptionMessage = "unhandled sock thread exception:" + exception.toString();
		}
		finally
		{
			// With state 5 the finally block skips close, so no disconnect block is sent and the
			// map entry is not removed here.
			if (state != 5)
			{
				close("TcpConItemThread");
			}
		}
	}
}
