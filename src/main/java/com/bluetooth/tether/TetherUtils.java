package com.bluetooth.tether;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tallalio.AppUtils;
import com.net.codec.ByteCursor;
import com.net.codec.LinkHeader;
import com.valnevo.proto.PacketRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

public final class TetherUtils
{
    public static String baseUuid = "0000" + "2A0B-0000-1000-8000-0080" + Integer.toHexString(0x5F9B34FB);
    public static String pdaServerUuid = "A5352A0B-A1F1-4456-8847-C6AB99E824F6";
    public static String dunUuid = "0000" + "1103" + "-0000" + "-1000-8000-0080" + Integer.toHexString(0x5F9B34FB);
    public static int localIp = 0;
    private static boolean checkingInternet = false;
    private static Toast toast = null;
    
    // helper functions
    public static void showMessage(String message)
    {
        AppUtils.showMessage(message);
    }
    
    public static Context getContext()
    {
        return AppUtils.getContext();
    }
    
    public static void noOp()
    {
    }
    
    public static void saveIntPref(String key, int value)
    {
        Context ctx = AppUtils.getContext();
        if (ctx != null)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("TallaLio", Context.MODE_PRIVATE);  
            SharedPreferences.Editor editor = prefs.edit();  
            editor.putInt(key, value);  
            editor.commit();
        }
    }
    
    public static int loadIntPref(String key)
    {
        int value = 0;
        Context ctx = AppUtils.getContext();
        if (ctx != null)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("TallaLio", Context.MODE_PRIVATE);  
            value = prefs.getInt(key, 0);  
        }
        return value;
    }

    public static int compareBytes(byte[] src, byte[] dst, int count)
    {
        // Compares bytes as signed values, so 0x80 sorts below 0x7F. Returns 0 when the first
        // count bytes are equal.
        int num = 0;
        for (int i = 0; i < count; i++)
        {
            if (src[i] > dst[i])
            {
                num = 1;
                break;
            }
            if (src[i] < dst[i])
            {
                num = -1;
                break;
            }
        }
        return num;
    }
    
    public static int difference(int a, int b)
    {
        long a2 = a & 0xFFFFFFFFL;
        long b2 = b & 0xFFFFFFFFL;
        // Both values are treated as unsigned and the result wraps to 32 bits. For example,
        // difference(1, -1) is 1 - 4294967295, which gives 2 after the cast.
        long c = a2 - b2;
        return (int)c;
    }
    
    /**
     * Returns cur.length when the buffer is filled, 0 or -1 when the stream ends early, and -2 on
     * an exception.
     */
    public static int readFully(InputStream ins, ByteCursor cur)
    {
        int len;
        int ret;
        for (len = cur.length; len > 0; len -= ret)
        {
            try
            { 
                ret = ins.read(cur.data, cur.length - len, len);
                if (ret == 0 || ret == -1)
                    return ret;
            } catch (Exception e)
            { 
                return -2;
            }
        }
        return cur.length;
    }

    public static void writeShortLE(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value & 255);
        buffer[offset + 1] = (byte)((value >> 8) & 255);
    }
    
    public static void writeIntLE(byte[] buffer, int offset, int value)
    {
        buffer[offset] = (byte)(value & 255);
        buffer[offset + 1] = (byte)((value >> 8) & 255);
        buffer[offset + 2] = (byte)((value >> 16) & 255);
        buffer[offset + 3] = (byte)(value >> 24);
    }

    public static int readIntLE(byte[] buffer)
    {
        int ret = 0;
        if (buffer.length >= 4)
            ret = (buffer[0] & 255) | ((buffer[1] & 255) << 8) | ((buffer[2] & 255) << 16) | ((buffer[3] & 255) << 24);
        return ret;
    }

    public static void copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int count)
    {
        System.arraycopy(src, srcOffset, dst, dstOffset, count);
    }
    
    public static void clearBytes(byte[] buffer)
    {
        Arrays.fill(buffer, (byte)0);
    }
    
    // swap 1234 -> 4321
    public static int swapWord(int i)
    {
        int d = (i >> 24) & 0xFF;
        int c = (i >> 8) & 0xFF00;
        int b = (i << 8) & 0xFF0000;
        // A shift of 24 needs no mask, because the higher bits move out of the int.
        int a = i << 24;
        return a | b | c | d;
    }

    // swap 1234 -> 4321
    public static int swapWordOrder(int i)
    {
        int a = (i & 0xFF) << 24;
        int b = (i & 0xFF00) << 8;
        // An arithmetic shift is safe here because the 0xFF00 mask drops the sign bits.
        int c = (i >> 8) & 0xFF00;
        int d = (i >> 24) & 0xFF;
        return a | b | c | d;
    }
    
    // swap 12 -> 21
    public static int swapHalfWord(int i)
    {
        int a = (i & 0xFF) << 8;
        int b = (i & 0xFF00) >> 8;
        return a | b;
    }
    
    // swap 12 -> 21
    public static int swapHalfWordOrder(int i)
    {
        int a = (i & 0xFF) << 8;
        int b = (i & 0xFF00) >> 8;
        return a | b;
    }

    /**
     * Get this phone's network operator name
     * @return The name of the phone's registered network operator (such as Verizon, AT&T, Tmobile)
     *         empty string will return when there is no active network operator
     *         empty string will return if one is unable to get system permission to access the TelephonyManager
     *         Will return all lowercase names
     */
    public static String getOperatorName()
    {
        String operator = "";
        Context ctx;
        
        try
        {
            ctx = AppUtils.getContext();
            if (ctx != null)
            {
                TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    operator = tm.getNetworkOperatorName();
            }
            operator = operator.toLowerCase();
        } catch (Exception e)
        {
        }
        return operator;
    }
    
    public static byte[] intToBytes(int value)
    {
        byte[] buf = new byte[4];
        buf[0] = (byte)(value & 255);
        buf[1] = (byte)((value >> 8) & 255);
        buf[2] = (byte)((value >> 16) & 255);
        buf[3] = (byte)((value >> 24) & 255);
        return buf;
    }

    public static String ipToString(int ip)
    {
        return "" + (ip & 255) + "."
                  + ((ip >> 8) & 255) + "."
                  + ((ip >> 16) & 255) + "."
                  + ((ip >> 24) & 255);
    }

    public static int resolveHostAddress(String host)
    {
        InetAddress addr = null;
        try
        {
            addr = InetAddress.getByName(host);
        } catch (Exception e)
        {
        }
        // Returns 0 when the name cannot be resolved. An address that is not 4 bytes long also
        // gives 0 through readIntLE.
        return addr == null ? 0 : readIntLE(addr.getAddress());
    }

    /**
     * Expects the first octet in the low byte, as produced by readIntLE. Covers 10/8, 172.16/12,
     * 192.168/16 and link-local 169.254/16.
     */
    public static boolean isPrivateAddress(int ip)
    {
        int byte1 = ip & 255;
        int byte2 = (ip >> 8) & 255;
        return (byte1 == 10 ||
                (byte1 == 172 && (byte2 < 32) && (byte2 >= 16)) ||
                (byte1 == 192 && byte2 == 168) ||
                (byte1 == 169 && byte2 == 254));
    }

    // Checks whether this device has Internet access.
    // Must uphold the following rule:
    //     at exit, if function succeeds then localIp will contain our IP address
    public static String checkInternetAccess()
    {
        // Cleared first so that a failed check, or a call that returns early, never leaves an old
        // address in place.
        localIp = 0;
        // A call made while a check is already running returns "" at once, with localIp left at 0.
        if (checkingInternet)
            return "";
        String error = "";
        checkingInternet = true;
        Socket socket = null;
        InputStream ins = null;
        OutputStream outs = null;
        try
        {
            socket = new Socket("www.google.com", 80);
            ins = socket.getInputStream();
            outs = socket.getOutputStream();
            try
            {
                String request = "GET /favicon.ico HTTP/1.0\r\nHost: www.google.com\r\n\r\n";
                outs.write(request.getBytes(), 0, request.length());
                byte[] buf = new byte[16];
                // Only the first 4 bytes are read. A reply that begins with 'H' is taken as a sign
                // of working access.
                int n = ins.read(buf, 0, 4);
                // check that the reply starts like an HTTP response
                if (n != 4)
                    error = "Internet read error 200";
                else if (buf[0] != (byte)'H')
                    error = "Internet read error 201";
                else
                {
                    // The local address of this outgoing connection is the interface address that
                    // reaches the Internet.
                    byte[] ip = socket.getLocalAddress().getAddress();
                    if (ip != null)
                        localIp = readIntLE(ip);
                }
            }
            catch (Exception e)
            {
                error = "Internet error 202: " + e.toString();
            }
            finally
            {
                ins.close();
                outs.close();
            }
        } catch (UnknownHostException e)
        {
            error = "Fail to connect to the Internet. Please make sure your phone has good data service and try again.";
        } catch (IOException e)
        {
            error = "Internet error 501: " + e.toString();
        }
        finally
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                } catch (Exception e)
                {
                }
            }
            // Reset on every path that gets past the early return, an uncaught exception included.
            checkingInternet = false;
        }
        return error;
    }
    
    // get host user agent
    public static String getUserAgent()
    {
        String agent = "";
        Context ctx;
        
        ctx = AppUtils.getContext();
        if (ctx != null)
        {
            try
            {
                @SuppressWarnings("deprecation")
                Constructor<WebSettings> constructor = (Constructor<WebSettings>)WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                try
                {
                    // WebSettings is built through a hidden constructor. Any failure leaves the
                    // agent as "".
                    WebSettings settings = constructor.newInstance(ctx, null);
                    agent = settings.getUserAgentString();
                } finally
                {
                    constructor.setAccessible(false);
                }
            } catch (Exception e)
            {
            }
        }
        return agent;
    }

    // send message or data to PC
    public static void sendAsciiToPc(int command, String text)
    {
        // Longer text is dropped without a message. With a 32-byte header, at most 432 bytes are
        // used of the 512-byte buffer.
        if (text.length() <= 400)
        {
            ByteCursor cur = new ByteCursor(512);
            LinkHeader data = new LinkHeader();
            data.headerA = 31;
            data.headerB = command;
            // Each packet to the PC takes the next shared sequence number.
            data.sequence = PacketRouter.sequence.getAndIncrement();
            try
            {
                byte[] bytes = text.getBytes("ASCII");
                data.size = bytes.length;
                data.writeTo(cur.data);
                // The payload follows the 32-byte header that writeTo fills in.
                cur.length = bytes.length + 32;
                TetherUtils.copyBytes(cur.data, 32, bytes, 0, bytes.length);
                // submit data to PC
                TetherServer.sendToPc(cur);
            } catch (Exception e)
            {
            }
        }
    }
    
    public static void sendCommandToPc(int flags, int value)
    {
        LinkHeader data = new LinkHeader();
        data.headerA = 30;
        data.headerB = 2;
        data.sequence = PacketRouter.sequence.getAndIncrement();
        data.size = 0;
        data.flags = flags;
        data.tailA = value;
        // A command is just the 32-byte header, with size 0.
        ByteCursor cur = new ByteCursor(32);
        data.writeTo(cur.data);
        TetherServer.sendToPc(cur);
    }
    
    // send message or data to PC
    public static void sendTextToPc(int command, String text)
    {
        // encode text with the default charset; the size counts its bytes
        byte[] bytes = text.getBytes();
        if (bytes.length <= 400)
        {
            ByteCursor cur = new ByteCursor(512);
            LinkHeader data = new LinkHeader();
            data.headerA = 29;
            data.sequence = PacketRouter.sequence.getAndIncrement();
            data.size = bytes.length;
            data.flags = command;
            data.writeTo(cur.data);
            cur.length = bytes.length + 32;
            TetherUtils.copyBytes(cur.data, 32, bytes, 0, bytes.length);
            // submit data to PC
            TetherServer.sendToPc(cur);
        }
    }
}
