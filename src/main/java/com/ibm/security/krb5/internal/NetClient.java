/*
 * Base of the transports that carry one Kerberos message to a KDC and its reply back: TCPClient
 * (length-prefixed stream, RFC 4120 section 7.2.2) and UDPClient (one datagram each way, section
 * 7.2.1). Both are package-private, so code outside this package obtains one through getInstance
 * and then calls send, receive and close in that order.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

/**
 * A connection to one KDC over TCP or UDP.
 */
public abstract class NetClient {

    /**
     * Opens a connection to a KDC.
     *
     * @param useTCP  true for TCP, false for UDP
     * @param hostname the KDC host
     * @param port    the KDC port
     * @param timeout the connect and read timeout in milliseconds
     * @return a TCPClient or a UDPClient
     * @exception IOException if the host is unknown or (TCP) the connection fails
     */
    public static NetClient getInstance(boolean useTCP, String hostname, int port, int timeout)
    throws IOException {
        if (useTCP) {
            return new TCPClient(hostname, port, timeout);
        }
        return new UDPClient(hostname, port, timeout);
    }

    /**
     * Sends one message.
     *
     * @param data the encoded message
     * @exception IOException if the message cannot be sent
     */
    public abstract void send(byte[] data) throws IOException;

    /**
     * Waits for one reply.
     *
     * @return the reply, or null when a TCP reply ended early
     * @exception IOException on a timeout or a network error
     */
    public abstract byte[] receive() throws IOException;

    /**
     * Releases the connection.
     *
     * @exception IOException if closing fails
     */
    public abstract void close() throws IOException;
}
