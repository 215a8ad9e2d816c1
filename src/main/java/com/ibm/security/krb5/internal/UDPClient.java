/*
 * Exchanges single-datagram messages with a KDC (RFC 4120 section 7.2.1). The constructor binds
 * a socket to an ephemeral local port and connects it to the KDC, so receive accepts datagrams
 * from that KDC only and an ICMP port-unreachable shows up as an IOException. send writes the
 * message as one datagram; receive waits up to the timeout for one datagram and returns its
 * bytes.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Krb5Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Represents UDP format messages to the KDC.
 */
class UDPClient extends NetClient {

    /** The largest UDP payload over IPv4. */
    private static final int MAX_DATAGRAM = 65507;

    private final DatagramSocket socket;
    private final Krb5Debug debug = new Krb5Debug("UDPClient: ");

    UDPClient(String hostname, int port, int timeout) throws IOException {
        InetSocketAddress kdc = new InetSocketAddress(hostname, port);
        if (kdc.isUnresolved()) {
            throw new java.net.UnknownHostException(hostname);
        }
        socket = new DatagramSocket();
        socket.setSoTimeout(timeout);
        socket.connect(kdc);
    }

    public void send(byte[] data) throws IOException {
        socket.send(new DatagramPacket(data, data.length));
    }

    public byte[] receive() throws IOException {
        byte[] buf = new byte[MAX_DATAGRAM];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        debug.out(Krb5Debug.KDC, ">>> UDPClient received " + packet.getLength() + " bytes");
        return Arrays.copyOf(buf, packet.getLength());
    }

    public void close() {
        socket.close();
    }
}
