/*
 * Bridges one TCP connection from the device to a real Socket, acting as the remote end toward the
 * device. The thread opens the socket, answers the device's SYN, then drains a queue of device
 * payload into the socket and acknowledges each chunk; onDataPacket and onTcpPacket, fed by
 * IpCodec, fill that queue. nextSeq counts sequence numbers this side has used, sendSeq counts
 * device bytes written to the socket and sentMark counts device bytes queued. state goes 0, 1, 2,
 * 3 while opening and 4, 5 or 6 while closing.
 */
package com.valnevo.proto;

import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.ConnectionKey;
import com.net.codec.SyncQueue;
import com.net.codec.TcpHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

final public class TcpConItem extends Thread {
   public int nextSeq;
   public boolean notifyOnWindow = false;
   public int windowSize;
   public int sendSeq;
   public int sentMark;
   public int startSeq;
   public int state;
   public int unackedBytes;
   private static byte optionBytes[] = { 2, 4, 5, -106, 1, 1, 4, 2 };
   private String host;

   ConnectionKey key;
   private SyncQueue queue;
   private Socket socket;
   private boolean pendingAck;
   public WindowReader reader = null;
   public int port;
   public InputStream input = null;
   private OutputStream output = null;
   public boolean closing = false;
   public long closeTime = 0;
   public long connectTime = 0;

   public TcpConItem(ConnectionKey key) {
      this.key = null;
      socket = null;
      queue = null;
      input = null;
      output = null;
      pendingAck = false;
      queue = new SyncQueue();
      input = null;
      output = null;
      socket = null;
      this.key = key;
      state = 0;
      // The initial sequence number is the low 24 bits of the clock in milliseconds, so it lies
      // between 0 and 16777215.
      startSeq = ((int) System.currentTimeMillis() & 0xffffff);
      nextSeq = startSeq;
      // When pendingSet holds the remote address, the socket target comes from
      // PacketRouter.retryCount instead, and flowCount is incremented.
      if (PacketRouter.pendingSet != null && PacketRouter.pendingSet.contains(key.remoteAddress)) {
         PacketRouter.flowCount += 1;
         host = TetherUtils.ipToString(PacketRouter.retryCount);
      }
      else {
         host = TetherUtils.ipToString(key.remoteAddress);
      }
      port = TetherUtils.swapHalfWord(key.remotePort);
   }

   /**
    * Sends SYN plus ACK with a 28-byte header (20 fixed bytes and 8 option bytes), so dataOffset
    * is 7. The device's SYN uses one sequence number, so sendSeq rises by one before it is
    * acknowledged. nextSeq rises by one for this side's SYN.
    */
   private synchronized void sendSynPacket() {
      int desOffset = 20;
      ByteCursor buf = new ByteCursor(desOffset + optionBytes.length);
      TetherUtils.clearBytes(buf.data);
      TcpHeader packet = new TcpHeader();
      packet.srcPort = key.remotePort;
      packet.dstPort = key.localPort;
      packet.sequenceNumber = TetherUtils.swapWord(startSeq);
      sendSeq += 1;
      sentMark = sendSeq;
      packet.acknowledgmentNumber = TetherUtils.swapWord(sendSeq);
      packet.ack = 1;
      packet.syn = 1;
      packet.dataOffset = buf.length / 4;
      packet.windowSize = TetherUtils.swapHalfWord(10240);
      TetherUtils.copyBytes(buf.data, 0, packet.toBytes(), 0, 20);
      TetherUtils.copyBytes(buf.data, desOffset, optionBytes, 0, optionBytes.length);
      // Offset 16 is the TCP checksum field and 6 the TCP protocol number. The pseudo header names
      // the remote address as source and serverIp as destination, because the segment goes to the
      // device.
      buf.putUnsignedShortBE(16, IpCodec.computeChecksum(buf, key.remoteAddress, IpConfigHandler.serverIp, 6));
      nextSeq += 1;
      sendPacket(buf);
   }

   /**
    * RST carries a zero window and FIN an advertised window of 10240. Either flag uses one
    * sequence number, so nextSeq is incremented.
    */
   private synchronized void sendFlagPacket(boolean isRst) {
      TcpHeader packet = new TcpHeader();
      packet.srcPort = key.remotePort;
      packet.dstPort = key.localPort;
      packet.sequenceNumber = TetherUtils.swapWordOrder(nextSeq);
      packet.acknowledgmentNumber = TetherUtils.swapWordOrder(sendSeq);
      packet.ack = 1;
      if (isRst) packet.rst = 1;
      else packet.fin = 1;
      packet.dataOffset = 5;
      packet.windowSize = isRst ? 0 : TetherUtils.swapHalfWordOrder(10240);
      ByteCursor buf = new ByteCursor();
      buf.length = 20;
      buf.data = packet.toBytes();
      buf.putUnsignedShortBE(16, IpCodec.computeChecksum(buf, key.remoteAddress, IpConfigHandler.serverIp, 6));
      nextSeq += 1;
      sendPacket(buf);
   }

   /**
    * Sends a bare ACK for sendSeq without advancing nextSeq. The offered window is 10240 less
    * difference(sentMark, sendSeq), with a floor of 16, so it follows the gap between bytes queued
    * and bytes written.
    */
   private synchronized void sendDataAckPacket() {
      TcpHeader packet = new TcpHeader();
      packet.srcPort = key.remotePort;
      packet.dstPort = key.localPort;
      packet.sequenceNumber = TetherUtils.swapWordOrder(nextSeq);
      packet.acknowledgmentNumber = TetherUtils.swapWordOrder(sendSeq);
      int wnd = 10240 - TetherUtils.difference(sentMark, sendSeq);
      int desOffset = 20;
      if (wnd < 16) wnd = 16;
      packet.ack = 1;
      packet.dataOffset = desOffset / 4;
      packet.windowSize = TetherUtils.swapHalfWordOrder(wnd);
      // Once the window is in the header, wnd is reused as the 20-byte segment length.
      wnd = 20;
      ByteCursor buf = new ByteCursor();
      buf.length = wnd;
      buf.data = packet.toBytes();
      int checksum = IpCodec.computeChecksum(buf, key.remoteAddress, IpConfigHandler.serverIp, 6);
      buf.putUnsignedShortBE(16, checksum);
      sendPacket(buf);
   }

   /**
    * The payload is copied because the incoming cursor shares its array with the whole received
    * packet. Nothing is queued once this thread has ended.
    */
   private void queueData(ByteCursor buf) {
      if (isAlive()) {
         sentMark += buf.length;
         ByteCursor cb = new ByteCursor(buf.length);
         TetherUtils.copyBytes(cb.data, 0, buf.data, buf.offset, buf.length);
         queue.enqueue(cb);
      }
   }

   /**
    * Acknowledges the device's FIN by moving sendSeq one past it. It then sends RST unless close
    * already sent a FIN (state 4), and finally removes the entry, which also calls close.
    */
   private void finishConnection() {
      sendSeq += 1;
      sentMark = sendSeq;
      sendDataAckPacket();
      if (state != 4) sendFlagPacket(true);
      setState(5);
      PacketRouter.getTcpStream().removeItem(key);
   }

   private void sendPacket(ByteCursor buf) {
      if (PacketRouter.checkConnected()) {
         ByteCursor buf_send = new ByteCursor();
         PacketRouter.buildPacket(buf_send, buf, key.remoteAddress, IpConfigHandler.serverIp, 6);
         PacketRouter.routeToDevice(buf_send);
      }
   }

   public final void setState(int state) {
      this.state = state;
      String s = "connecting";
      if (this.state == 2) s = "half-connected";
      else if (this.state == 3) s = "connected";
      else if (this.state != 1) s = "unknown state";
      String msg = "state=" + s;
   }

   /**
    * Wraps socket bytes in an ACK plus PSH segment for the device, padding the array to an even
    * length for the checksum. nextSeq advances by the payload length; for example, 100 bytes sent
    * from nextSeq 1000 leave it at 1100.
    */
   public final synchronized void onSocketReceive(ByteCursor buf) {
      TetherUtils.noOp();
      ByteCursor buf_send = new ByteCursor();
      buf_send.length = 20 + buf.length;
      buf_send.data = new byte[buf_send.length + buf_send.length % 2];
      TetherUtils.clearBytes(buf_send.data);
      TcpHeader packet = new TcpHeader();
      packet.srcPort = key.remotePort;
      packet.dstPort = key.localPort;
      packet.sequenceNumber = TetherUtils.swapWordOrder(nextSeq);
      packet.acknowledgmentNumber = TetherUtils.swapWordOrder(sendSeq);
      packet.ack = 1;
      packet.psh = 1;
      packet.dataOffset = 5;
      packet.windowSize = TetherUtils.swapHalfWordOrder(10240);
      TetherUtils.copyBytes(buf_send.data, 0, packet.toBytes(), 0, 20);
      TetherUtils.copyBytes(buf_send.data, 20, buf.data, buf.offset, buf.length);
      int checksum = 0;
      checksum = IpCodec.computeChecksum(buf_send, key.remoteAddress, IpConfigHandler.serverIp, 6);
      buf_send.putUnsignedShortBE(16, checksum);
      nextSeq += buf.length;
      sendPacket(buf_send);
   }

   public final void onTcpPacket(TcpHeader packet, ByteCursor buf) {
      // A FIN with payload, or with device bytes still queued, only sets pendingAck, and the run
      // loop finishes the connection once the queue drains. A bare FIN finishes it at once. Any
      // other segment that reaches here drops the entry immediately.
      if (packet.fin != 0) {
         if (buf.length > 0 || !queue.isEmpty()) {
            if (buf.length > 0) queueData(buf);
            pendingAck = true;
         }
         else {
            finishConnection();
         }
      }
      else {
         setState(5);
         PacketRouter.getTcpStream().removeItem(key);
      }
   }

   public final void close(String reason) {
      // Runs at most once, and does nothing for an item whose run has not yet set state 1.
      if (closing || state == 0) return;
      closing = true;
      // A thread blocked in dequeue is interrupted so the run loop can end.
      if (queue.waiting) interrupt();
      if (input != null) {
         try {
            input.close();
         }
         catch (IOException ex) {
         }
         input = null;
      }

      if (reader != null) {
         if (notifyOnWindow) reader.interrupt();
         reader = null;
      }

      if (output != null) {
         try {
            output.close();
         }
         catch (IOException ex1) {
         }
         output = null;
      }

      if (socket != null) {
         try {
            socket.close();
         }
         catch (IOException ex2) {
         }
         socket = null;
      }

      // A closing segment is sent only while the device is still connected. An opened connection
      // gets a FIN and moves to state 4; state 6, set when run could not reach the host, gets an
      // RST.
      if (PacketRouter.checkConnected()) {
         closeTime = System.currentTimeMillis();
         if (state == 3 || state == 2) {
            setState(4);
            sendFlagPacket(false);
         }
         else if (state == 6) {
            sendFlagPacket(true);
         }
      }
   }

   public final void onDataPacket(TcpHeader packet, ByteCursor buf) {
      TetherUtils.swapWord(packet.sequenceNumber);
      // 如果收到的包已经处理过，则不在重复处理。
      int diff = TetherUtils.difference(TetherUtils.swapWord(packet.sequenceNumber) + buf.length, sentMark);
      // Segments whose end still lies beyond sentMark, and segments without payload, are
      // processed. In state 4, after this side's FIN, any such segment drops the entry and is
      // answered with RST.
      if (diff > 0 || buf.length <= 0) {
         if (state == 4) {
            PacketRouter.getTcpStream().removeItem(key);
            sendFlagPacket(true);
         }
         else {
            int ack = TetherUtils.swapWord(packet.acknowledgmentNumber);
            TetherUtils.noOp();

            // The device's ack plus its window gives the edge of what it will accept. The reader
            // is woken only when difference(windowSize, nextSeq) exceeds 1024.
            windowSize = ack + TetherUtils.swapHalfWord(packet.windowSize);
            if (notifyOnWindow && TetherUtils.difference(windowSize, nextSeq) > 1024) {
               synchronized (reader) {
                  reader.notify();
               }
            }

            // The first acknowledging segment after the SYN plus ACK moves state 2 to 3.
            if (state == 2) setState(3);
            if (buf.length > 0) {
               TetherUtils.noOp();
               queueData(buf);
            }
         }
      }
   }

   @Override
   public final void run() {
      if (PacketRouter.checkConnected()) {
         boolean connected = true;
         try {
            setState(1);

            try {
               socket = new Socket(this.host, this.port);
            }
            catch (UnknownHostException e) {
               connected = false;
            }
            catch (IOException e) {
               connected = false;
            }

            // A failed connect sets state 6 and removes the entry. removeItem calls close, which
            // sends RST, so the close in finally returns early.
            if (!connected) {
               state = 6;
               synchronized (PacketRouter.getTcpStream()) {
                  PacketRouter.getTcpStream().removeItem(key);
                  return;
               }
            }
            else {
               if (connected) {
                  if (!PacketRouter.checkConnected()) return;
                  connectTime = System.currentTimeMillis();
                  setState(2);
                  sendSynPacket();
                  try {
                     input = socket.getInputStream();
                     output = socket.getOutputStream();
                     reader = new WindowReader(key);
                     reader.start();
                     do {
                        if (!PacketRouter.checkConnected()) return;
                        ByteCursor cbBuffer = (ByteCursor) queue.dequeue();
                        if (cbBuffer == null) return;
                        if (!PacketRouter.checkConnected()) {
                           return;
                        }

                        output.write(cbBuffer.data, cbBuffer.offset, cbBuffer.length);
                        output.flush();

                        // sendSeq advances only after the bytes are written to the socket, so the
                        // ACK sent to the device covers only delivered data.
                        sendSeq += cbBuffer.length;
                        sendDataAckPacket();
                        if (queue.isEmpty()) {
                           TetherUtils.noOp();
                           if (pendingAck) finishConnection();
                        }
                     }
                     while (true);
                  }
                  catch (IOException e) {
                  }
               }
            }
         }
         catch (Exception e) {
         }
         finally {
            close("TcpConItemThread");
         }
      }
   }
}
