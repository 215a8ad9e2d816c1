/*
 * Checks how KdcComm reaches a KDC, against a stand-in KDC on localhost that listens on one port
 * over UDP and TCP, logs which transport each request came in on and answers with set bytes:
 * UDP or TCP as udp_preference_limit says, the move to TCP after KRB_ERR_RESPONSE_TOO_BIG, the
 * move past a KDC that does not answer, and a KRB-ERROR turned into a KrbException.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests KdcComm against a KDC run inside the test, whose UDP socket and TCP server socket share
 * one localhost port and are each served by a daemon thread. Each thread appends 'U' or 'T' to a
 * shared log for every request and answers with the reply bytes the test last set. configure
 * writes a krb5.conf listing a closed port before that KDC, refreshes Config and clears the log.
 * So each test sets the replies, calls configure, sends, and then reads the log to see which
 * transports the send used, in order.
 */
public class KdcCommTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DatagramSocket udp;
    private ServerSocket tcp;
    /**
     * Volatile because the test thread writes these and the server threads read them.
     */
    private volatile byte[] udpReply;
    private volatile byte[] tcpReply;
    /**
     * Appended to by both server threads and read by the test thread, so the synchronized
     * StringBuffer is used.
     */
    private final StringBuffer log = new StringBuffer();

    @Before
    public void startFakeKdc() throws Exception {
        InetAddress lo = InetAddress.getByName("localhost");
        tcp = new ServerSocket(0, 5, lo);
        // The TCP socket binds first to get a free port, and UDP takes the same number, so one kdc
        // entry reaches both transports.
        udp = new DatagramSocket(tcp.getLocalPort(), lo);
        Thread u = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    log.append('U');
                    // The request's contents are ignored, and the reply goes back to the sender's
                    // address.
                    udp.send(new DatagramPacket(udpReply, udpReply.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // closed
                }
            }
        });
        Thread t = new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket s = tcp.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // TCP messages carry a 4-byte big-endian length prefix. The whole request is
                    // read before it is logged.
                    in.readFully(new byte[in.readInt()]);
                    log.append('T');
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(tcpReply.length);
                    out.write(tcpReply);
                    out.flush();
                } catch (Exception e) {
                    // closed
                }
            }
        });
        u.setDaemon(true);
        t.setDaemon(true);
        u.start();
        t.start();
    }

    @After
    public void stopFakeKdc() throws Exception {
        // Closing makes receive and accept throw. The loops catch that, see the closed socket and
        // end.
        udp.close();
        tcp.close();
    }

    /**
     * Writes a krb5.conf whose realm lists a KDC port nobody listens on, then the fake KDC.
     */
    private void configure(String... libdefaults) throws Exception {
        int dead;
        // The port is closed again before the conf is written, so the first kdc entry has no
        // listener here. A send must time out there (500 ms, one try) before it moves to the
        // second entry.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        File conf = folder.newFile();
        try (PrintWriter w = new PrintWriter(conf)) {
            w.println("[libdefaults]\n default_realm = R.TEST\n kdc_timeout = 500\n max_retries = 1");
            for (String line : libdefaults) {
                w.println(" " + line);
            }
            w.println("[realms]\n R.TEST = {\n  kdc = localhost:" + dead + "\n  kdc = localhost:"
                    + tcp.getLocalPort() + "\n }");
        }
        System.setProperty("java.security.krb5.conf", conf.getPath());
        Config.refresh();
        // Cleared last, so the log holds only the transports of the next send.
        log.setLength(0);
    }

    private static byte[] error(int code) throws Exception {
        return new KRBError(null, null, null, new KerberosTime(true), Integer.valueOf(0), code,
                null, null, new Realm("R.TEST"), new PrincipalName("krbtgt/R.TEST@R.TEST"), null,
                null).asn1Encode();
    }

    @Test
    public void transportFollowsConfiguration() throws Exception {
        byte[] request = new byte[100];
        udpReply = new byte[] { 1, 2, 3 };
        tcpReply = new byte[] { 4, 5, 6 };

        configure();                                   // 100 bytes <= default limit: UDP
        assertArrayEquals(udpReply, new KdcComm("R.TEST").send(request));
        assertEquals("U", log.toString());

        configure("udp_preference_limit = 1");         // always TCP
        assertArrayEquals(tcpReply, new KdcComm("R.TEST").send(request));
        assertEquals("T", log.toString());

        configure("udp_preference_limit = 50");        // 100 bytes > 50: TCP
        // A null realm is resolved through default_realm, which is R.TEST here.
        assertArrayEquals(tcpReply, new KdcComm(null).send(request));
        assertEquals("T", log.toString());

        // UDP is tried first and logs 'U'. The KRB_ERR_RESPONSE_TOO_BIG error makes KdcComm resend
        // the request over TCP, giving "UT".
        udpReply = error(Krb5.KRB_ERR_RESPONSE_TOO_BIG);   // UDP answer too big: again over TCP
        configure();
        assertArrayEquals(tcpReply, new KdcComm("R.TEST").send(request));
        assertEquals("UT", log.toString());
    }

    @Test
    public void errorReplyBecomesKrbException() throws Exception {
        tcpReply = error(Krb5.KDC_ERR_C_PRINCIPAL_UNKNOWN);
        configure("udp_preference_limit = 1");
        try {
            new KdcComm("R.TEST").send(new byte[10]);
            fail("KRB-ERROR not thrown");
        } catch (KrbException e) {
            // Both the exception's return code and its decoded KRBError carry the KDC's error
            // code.
            assertEquals(Krb5.KDC_ERR_C_PRINCIPAL_UNKNOWN, e.returnCode());
            assertEquals(Krb5.KDC_ERR_C_PRINCIPAL_UNKNOWN, e.getError().getErrorCode());
        }
    }
}
