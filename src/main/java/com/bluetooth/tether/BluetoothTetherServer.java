package com.bluetooth.tether;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.tallalio.AppUtils;
import com.tallalio.MyService;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Runs the Bluetooth tether listeners. open() starts one accept thread per server socket, and
 * waitForConnection() blocks until one of those threads hands over a socket.
 */
public final class BluetoothTetherServer
{
    public static boolean connected = false;
    public static String prefKey = "BTC";
    private static String fieldPrefix = "m";
    private static String dunAbbrev = "DUN";
    private static String networkWord = "network";
    private static String dunServiceName = "Dial-up " + networkWord + "ing (" + dunAbbrev + ")";
    private static String rfcommWord = "Rfcomm";
    private static String bluetoothWord = "bluetooth";
    private static String listenWord = "listen";
    private static String serviceWord = "Service";
    private static String bluetoothTitle = "Bluetooth";
    private BluetoothServerSocket dunServerSocket = null;
    private BluetoothServerSocket pdaServerSocket = null;
    private BluetoothServerSocket pdaServerSocket2 = null;
    BluetoothSocket socket = null;
    private boolean closed = false;
    boolean waiting = false;
    private int dunRecordHandle = -1;

    /**
     * Returns true once both PdaNet listeners are open. The DUN listener is optional and sets
     * connected only when it opens. Any exception from the PdaNet listeners or the discoverable
     * request makes the whole call return false.
     */
    public final boolean open()
    {
        String error = "";
        boolean success = false;
        BluetoothServerSocket serverSocket;
        
        connected = false;
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
                success = false;
            else
            {
                if (!adapter.isEnabled())
                    adapter.enable();
                // A stored port of 0 means no earlier port was saved, so the public API is used to
                // pick one.
                int port = TetherUtils.loadIntPref(prefKey);
                if (port != 0)
                {
                    try
                    {
                        // this is a private API that lets us set the port number
                        Method m = adapter.getClass().getMethod(listenWord + "Using" + rfcommWord + "On", int.class);
                        // Listening on the saved port keeps the DUN channel the same between runs.
                        // A client that already knows this port can then connect without a fresh
                        // lookup.
                        serverSocket = (BluetoothServerSocket)m.invoke(adapter, port);
                        dunServerSocket = serverSocket;
                        // publish the DUN service record on the reused port
                        Object o = AppUtils.getServiceInterface(bluetoothWord, "android." + bluetoothWord + ".I" + bluetoothTitle);
                        if (o != null)
                        {
                            m = o.getClass().getMethod("add" + rfcommWord + serviceWord + "Record", new Class<?>[] { String.class,
                                ParcelUuid.class, int.class, IBinder.class });
                            // The returned handle is kept so close() can remove this record later.
                            // A result of -1 means the record was not added.
                            dunRecordHandle = (Integer)m.invoke(o, new Object[] {dunServiceName, new ParcelUuid(UUID.fromString(TetherUtils.dunUuid)),
                                port, new Binder() });
                        }
                        if (dunRecordHandle == -1)
                        {
                            dunServerSocket.close();
                            dunServerSocket = null;
                            // Without a service record the socket on the reused port cannot be
                            // found, so it is dropped and the public API path below runs
                            // instead.
                            port = 0;
                        }
                    } catch (Exception e)
                    {
                        error = "Fail to reuse c e=" + e.toString();
                        // Any reflection failure falls back to the public API rather than failing
                        // open().
                        port = 0;
                    }
                }
                if (port == 0)
                {
                    // open the DUN service through the public API and remember its port
                    try
                    {
                        serverSocket = adapter.listenUsingRfcommWithServiceRecord(dunServiceName, UUID.fromString(TetherUtils.dunUuid));
                        dunServerSocket = serverSocket;
                        // The port is read through private fields and saved for the next open().
                        // If it cannot be read, 0 is saved, and the next run takes the public API
                        // path again.
                        int socketPort = getSocketPort(dunServerSocket);
                        TetherUtils.saveIntPref(prefKey, socketPort);
                    } catch (Exception e)
                    {
                        error = "Fail to open Bluetooth DUN e=" + e.toString();
                        dunServerSocket = null;
                    }
                }
                // A failed DUN listener is not fatal. The PdaNet listeners below still start.
                if (dunServerSocket != null)
                {
                    // start thread to accept Bluetooth tether connection
                    connected = true;
                    (new AcceptThread(this, dunServerSocket, false)).start();
                }
           
                // start thread to accept PdaNet connections
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("PdaNet Server", UUID.fromString(TetherUtils.baseUuid));
                // The two PdaNet listeners differ only in their UUID. Both run the handshake, so a
                // client may connect with either UUID.
                pdaServerSocket = serverSocket;
                (new AcceptThread(this, pdaServerSocket, true)).start();
                // start thread to accept alternate PdaNet connections
                serverSocket = adapter.listenUsingRfcommWithServiceRecord("PdaNet Server 2", UUID.fromString(TetherUtils.pdaServerUuid));
                pdaServerSocket2 = serverSocket;
                (new AcceptThread(this, pdaServerSocket2, true)).start();
                
                error = "Bt cx ready " + port;
                // Asks the user to make the device discoverable so that new clients can find these
                // services.
                TetherUtils.getContext().startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                success = true;
            }
        } catch (Exception e)
        {
            error = "Fail to open Bluetooth e=" + e.toString();
            success = false;
        }
        return success;
    }

    /**
     * Only the first call does anything; later calls return at once. The active client socket is
     * closed before the listeners, and the DUN service record is removed before its socket is
     * closed.
     */
    public final void close()
    {
        if (!closed)
        {
            closed = true;
            if (MyService.instance != null)
                MyService.instance.setForeground(false);
            closeSocket();
            if (dunServerSocket != null)
            {
                // The handle is 0 or more only when the record was published on the reused-port
                // path.
                if (dunRecordHandle >= 0)
                {
                    try
                    {
                        Object o = AppUtils.getServiceInterface(bluetoothWord, "android." + bluetoothWord + ".I" + bluetoothTitle);
                        if (o != null)
                        {
                            Method m = o.getClass().getMethod("remove" + serviceWord + "Record", new Class<?>[] {int.class});
                            m.invoke(o, new Object[] {dunRecordHandle});
                        }
                    } catch (Exception e)
                    {
                    }
                    dunRecordHandle = -1;
                }
                try
                {
                    dunServerSocket.close();
                } catch (Exception e)
                {
                }
                dunServerSocket = null;
            }
            if (pdaServerSocket != null)
            {
                try
                {
                    pdaServerSocket.close();
                } catch (Exception e)
                {
                }
                pdaServerSocket = null;
            }
            if (pdaServerSocket2 != null)
            {
                try
                {
                    pdaServerSocket2.close();
                } catch (Exception e)
                {
                }
                pdaServerSocket2 = null;
            }
        }
    }

    // wait for new connection notification
    public final boolean waitForConnection()
    {
        // Cleared before waiting so that the accept threads, which accept only while socket is
        // null, can hand over a new connection.
        socket = null;
        synchronized (this)
        {
            // Accept threads drop any connection that arrives while this flag is false.
            waiting = true;
            try
            {
                wait();
            } catch (Exception e)
            {
            }
            waiting = false;
        }
        return socket == null ? false : true;
    }

    /**
     * Returns null if there is no current socket or the stream cannot be obtained.
     */
    public final InputStream getInputStream()
    {
        InputStream s = null;
        try
        {
            s = socket.getInputStream();
        } catch (Exception e)
        {
        }
        return s;
    }

    public final OutputStream getOutputStream()
    {
        OutputStream s = null;
        try
        {
            s = socket.getOutputStream();
        } catch (Exception e)
        {
        }
        return s;
    }
    
    public final void closeSocket()
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            } catch (Exception e)
            {
            }
            socket = null;
        }
    }
    
    // get port of BluetoothServerSocket
    private static int getSocketPort(BluetoothServerSocket serverSocket)
    {
        // Any reflection failure gives 0, which the next open() treats as "no saved port".
        try
        {
            BluetoothSocket socket = (BluetoothSocket)getPrivateField(serverSocket, fieldPrefix + "Socket");
            if (socket != null)
                return (Integer)getPrivateField(socket, fieldPrefix + "Port");
        }
        catch (Exception e)
        {
        }
        return 0;
    }
    
    // get private fields in Android classes
    private static Object getPrivateField(Object obj, String name) throws IllegalAccessException, NoSuchFieldException
    {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }
}
