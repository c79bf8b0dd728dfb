/*
 * Relays UDP for one local port. sendDatagram forwards device datagrams through a DatagramSocket
 * made on first use, and the thread started at that point receives replies and returns them to the
 * device. The thread runs while the device is connected and the item is still in UdpConMap, and it
 * removes the item when it exits.
 */
package com.valnevo.proto;

import com.tallalio.MyService;
import com.bluetooth.tether.TetherUtils;
import com.net.codec.ByteCursor;
import com.net.codec.LinkHeader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class UdpConItem extends Thread {
   private int localPort;
   DatagramSocket socket;
   private LinkHeader info;
   private boolean closed;
   private int destPort;

   public UdpConItem(int localPort) {
      this.localPort = 0;
      socket = null;
      info = null;
      closed = false;
      destPort = 0;
      this.localPort = localPort;
      info = new LinkHeader();
      info.headerA = 24;
      info.id = this.localPort;
   }

   private void log(String message) {
      String msg = "u=" + localPort + ":" + message;
   }

   public final void sendDatagram(int destIP, int destPort, ByteCursor buf) {
      if (closed) return;
      this.destPort = destPort;
      boolean createSock = false;
      if (socket == null) createSock = true;

      // The socket binds to localPort when it can, and otherwise to any free port. The 60-second
      // timeout makes an idle receive throw, which ends run and removes the item.
      if (createSock) {
         try {
            try {
               socket = new DatagramSocket(localPort);
            }
            catch (Exception e) {
               socket = new DatagramSocket();
            }

            socket.setSoTimeout(60000);
         }
         catch (Exception e) {
            log("Create datagram socket error:" + e.toString());
            return;
         }
      }

      try {
         DatagramPacket packet = new DatagramPacket(buf.data, buf.offset, buf.length, InetAddress.getByAddress(TetherUtils.intToBytes(destIP)), destPort);
         socket.send(packet);
         // The receive thread starts only after the first send through a newly created socket, so
         // it is started once.
         if (createSock) start();
      }
      catch (Exception e) {
         log("Send datagram error:" + e.toString());
         UdpConMap.removeItem(localPort);
      }
   }

   public final void close(String reason) {
      log("close:" + reason);
      closed = true;
      if (socket == null) return;
      socket.close();
   }

   @Override
   public final void run() {
      ByteCursor buf = new ByteCursor(4096);
      ByteCursor data = new ByteCursor(4096);
      try {
         while ((PacketRouter.checkConnected()) && (UdpConMap.items.get(new Integer(localPort)) != null)) {
            DatagramPacket packet;
            // Reads go to offset 0 of data: at most 4064 bytes when PacketRouter.state is 3 and
            // 1400 otherwise. With the 32-byte header in front, 4064 bytes fill the 4096-byte buf
            // exactly.
            if (PacketRouter.state == 3) packet = new DatagramPacket(data.data, 4064);
            else packet = new DatagramPacket(data.data, 1400);
            socket.receive(packet);
            int bytes = packet.getLength();
            if (bytes > 0) {
               int srcIP = TetherUtils.readIntLE(packet.getAddress().getAddress());
               if (MyService.isBluetoothActive()) {
                  // With Bluetooth active, the reply is built as an IP and UDP packet addressed
                  // from the remote sender to serverIp. Otherwise it goes out behind a LinkHeader.
                  data.length = bytes;
                  IpCodec.sendUdp(data, srcIP, TetherUtils.swapHalfWord(packet.getPort()), IpConfigHandler.serverIp, TetherUtils.swapHalfWord(localPort));
               }
               else {
                  info.size = bytes;
                  info.sequence = PacketRouter.sequence.getAndIncrement();
                  info.flags = srcIP;
                  info.tailA = packet.getPort();
                  info.writeTo(buf.data);
                  buf.length = 32 + bytes;
                  TetherUtils.copyBytes(buf.data, 32, data.data, 0, bytes);
                  PacketRouter.sendPacket(buf);
               }

               // The shared byte counter is reset to zero once it passes 2147479551, and the new
               // count is then added.
               if (PacketRouter.bytesOut.get() > 2147479551) PacketRouter.bytesOut.set(0);
               PacketRouter.bytesOut.addAndGet(bytes);
               // a socket talking to the DNS port ends after its first reply
               if (destPort == IpCodec.dnsPort) {
                  return;
               }
            }
         }
      }
      catch (Exception e) {
      }
      finally {
         UdpConMap.removeItem(localPort);
      }
   }
}
