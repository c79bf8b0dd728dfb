/*
 * Listens on port 8739 plus portVersion while MyService.monitor is non-null. It accepts one
 * connection, holds it about a second, closes both sockets and binds again. Any bind or accept
 * error ends the loop, after which onMonitorStopped is called.
 */
package com.tallalio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

final class SocketListenerThread extends Thread {
   final MyService service;
   private Socket clientSocket = null;
   private ServerSocket serverSocket = null;

   private SocketListenerThread(MyService service) {
      this.service = service;
   }

   SocketListenerThread(MyService service, byte unused) {
      this(service);
   }

   /**
    * Fields are nulled after closing, so a repeated call does nothing. Closing the server socket
    * from another thread makes a blocked accept throw, which ends run.
    */
   public final void closeSockets() {
      if(this.clientSocket != null) {
         try {
            this.clientSocket.close();
         } catch (IOException ignored) {
            ;
         }

         this.clientSocket = null;
      }

      if(this.serverSocket != null) {
         try {
            this.serverSocket.close();
         } catch (IOException ignored) {
            ;
         }

         this.serverSocket = null;
      }
   }

   public final void run() {
      while(MyService.monitor != null) {
         try {
            this.serverSocket = new ServerSocket();
            // Must be set before bind so the port can be rebound right after each close.
            this.serverSocket.setReuseAddress(true);
            // With portVersion 1, the port is 8740.
            InetSocketAddress address = new InetSocketAddress(8739 + AppUtils.portVersion);
            this.serverSocket.bind(address);
            this.clientSocket = this.serverSocket.accept();
         } catch (Exception e) {
            break;
         }

         try {
            Thread.sleep(1000L);
         } catch (Exception ignored) {
            ;
         }

         this.closeSockets();
      }

      MyService.onMonitorStopped();
   }
}
