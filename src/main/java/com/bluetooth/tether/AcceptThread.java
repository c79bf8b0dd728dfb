package com.bluetooth.tether;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.tallalio.MyService;
import com.net.codec.ByteCursor;
import com.valnevo.proto.PacketRouter;

import java.io.InputStream;
import java.io.OutputStream;

// thread to accept Bluetooth connections
final class AcceptThread extends Thread
{
    final BluetoothTetherServer owner;
    BluetoothServerSocket serverSocket = null;
    private boolean handshake = false;

    public AcceptThread(BluetoothTetherServer server, BluetoothServerSocket s, boolean h)
    {
        owner = server;
        serverSocket = s;
        handshake = h;
    }

    @Override
    public final void run()
    {
        // A Looper is prepared for this thread before the accept loop starts.
        Looper.prepare();
        String error = "";
        try
        {
            // this thread is started from service, so the following loop will end when service is stopped
            while (MyService.instance != null)
            {
                BluetoothSocket socket = serverSocket.accept();
                // make sure application has called waitForConnection()
                if (!owner.waiting)
                {
                    // Connections that arrive while no caller is waiting are closed, not queued.
                    socket.close();
                    continue;
                }
                int serverType = 1;
                if (handshake)
                {
                    // 2 or 3
                    serverType = 2;
                    boolean pdaNet = false;
                    InputStream is = socket.getInputStream();
                    OutputStream os = socket.getOutputStream();
                    try
                    {
                        // read handshake request
                        ByteCursor cur = new ByteCursor(32);
                        // A single read must return all 32 bytes. A shorter read leaves pdaNet
                        // false, and the connection is closed.
                        if (is.read(cur.data) == 32)
                        {
                            int version = cur.getUnsignedShortBE(0);
                            int platform = cur.getUnsignedShortBE(2);
                            int flags = cur.getUnsignedShortBE(4);
                            // send handshake response
                            cur = new ByteCursor(32);
                            cur.putUnsignedShortBE(0, 1);
                            cur.putUnsignedShortBE(2, 991);
                            cur.putUnsignedShortBE(4, 1);
                            os.write(cur.data);
                            os.flush(); 
                            // Flag bit 0 clear means a PdaNet client. Bit 1 set selects server
                            // type 3 instead of 2.
                            pdaNet = ((flags & 1) == 0);
                            serverType = (flags & 2) != 0 ? 3 : 2;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    if (!pdaNet)
                    {
                        socket.close();
                        continue;
                    }
                }
                synchronized (owner)
                {
                    // Checked again under the lock because several accept threads compete. Only
                    // the first socket is handed over, and the others are closed.
                    if (owner.socket == null && owner.waiting)
                    {
                        owner.socket = socket;
                        // The server type is set before notify(), so it is in place when the
                        // waiting thread resumes.
                        PacketRouter.state = serverType;
                        owner.notify();
                    }
                    else
                        socket.close();
                }
            }
        } catch (Exception e)
        {
            error = "fail to accept Bluetooth e=" + e.toString();
            // notify if someone is waiting for connection
            synchronized (owner)
            {
                // Wakes the waiter so it returns false instead of blocking after this listener has
                // stopped.
                if (owner.waiting)
                    owner.notify();
            }
        }
    }
}
