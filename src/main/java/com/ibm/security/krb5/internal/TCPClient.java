/*
 * Exchanges length-prefixed messages with a KDC over one TCP connection. The constructor connects
 * and wraps the socket streams in buffers. send writes a four-byte big-endian length and then the
 * payload. receive reads such a length and then exactly that many bytes, and close releases the
 * streams and the socket. All calls share the same streams, so a request and its reply must go
 * through send and receive in order before close.
 */
package com.ibm.security.krb5.internal;

import com.ibm.misc.IOUtils;
import com.ibm.security.jgss.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Represents TCP format messages to the KDC.
 */
class TCPClient extends NetClient {

   Socket tcpSocket;
   BufferedOutputStream out;
   BufferedInputStream in;
   Debug debug = new Debug();

   public TCPClient(String hostname,
                    int port,
                    int timeout)
   throws IOException {

      // Connect to socket
      tcpSocket = new Socket();
      InetSocketAddress sockAddr = new InetSocketAddress(hostname, port);
      tcpSocket.connect(sockAddr, timeout);
      out = new BufferedOutputStream(tcpSocket.getOutputStream());
      in = new BufferedInputStream(tcpSocket.getInputStream());
      // This is set after connecting, so the same millisecond value bounds both the connect and
      // each blocking read in receive.
      tcpSocket.setSoTimeout(timeout);
   }

   public void send(byte[] data) throws IOException {
      int dataLen = (data != null)? data.length : 0;

      // Send the length field
      out.write((dataLen >>> 24) & 0x000000FF);
      // The length goes out most significant byte first: a 300-byte message is preceded by 00 00
      // 01 2C.
      out.write((dataLen >>> 16) & 0x000000FF);
      out.write((dataLen >>> 8) & 0x000000FF);
      out.write((dataLen >>> 0) & 0x000000FF);
      out.flush();

      // Send the packet
      out.write(data);
      out.flush();
   }

   public byte[] receive() throws IOException {
      int ch1 = in.read();
      int ch2 = in.read();
      int ch3 = in.read();
      int ch4 = in.read();

      // Reassembles the big-endian length. At end of stream read returns -1, which masks to 0xFF,
      // so four end-of-stream reads give 0xFFFFFFFF, that is -1, and fall into the rejection
      // below.
      int len = ((ch1 & 0xFF) << 24) + ((ch2 & 0xFF) << 16) +
                ((ch3 & 0xFF) << 8) + ((ch4 & 0xFF) << 0);
      if (len <= 0) {
         debug.out(Debug.OPTS_CAT_CREDENTIAL, ">>>DEBUG: TCPClient "
            + "zero or negative length field: " + len);
         throw new IOException();
      }

      byte[] res = null;
      try {
         res = IOUtils.readFully(in, len, true);
      } catch (IOException ioe) {
         debug.out(Debug.OPTS_CAT_CREDENTIAL, ">>>DEBUG: TCPClient "
            + "could not read complete packet (" + len + "/" + 4 + ")");
         // A short payload gives null rather than an exception, so callers must check the result
         // for null.
         return null;
      }
      return res;
   }

   public void close() throws IOException {
      out.close();
      in.close();
      tcpSocket.close();
   }
}
