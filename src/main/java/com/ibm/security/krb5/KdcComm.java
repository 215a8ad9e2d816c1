/*
 * Sends one request to a KDC of a realm and returns its reply (RFC 4120 section 7.2). The KDCs
 * come from the [realms] kdc entries of the configuration and are tried in order until one
 * answers. A request longer than udp_preference_limit (default 1465 bytes; 1 means always) goes
 * over TCP, any other over UDP; a KRB_ERR_RESPONSE_TOO_BIG answer to a UDP request makes the same
 * KDC be asked again over TCP. Each KDC gets max_retries attempts (default 3), each waiting
 * kdc_timeout (milliseconds, or seconds with an "s" suffix; default 5000 ms) for the reply. A
 * reply that is a KRB-ERROR is thrown as a KrbException carrying the error code and the message.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.NetClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

/**
 * Communicates with the KDCs of one realm.
 */
public final class KdcComm {

    /** Default udp_preference_limit, in bytes. */
    private static final int DEFAULT_UDP_PREF_LIMIT = 1465;
    /** Default kdc_timeout, in milliseconds. */
    private static final int DEFAULT_TIMEOUT = 5000;
    /** Default max_retries. */
    private static final int DEFAULT_RETRIES = 3;
    /** Default KDC port. */
    private static final int DEFAULT_PORT = 88;
    /** First octet of a DER-encoded KRB-ERROR ([APPLICATION 30], constructed). */
    private static final int KRB_ERROR_TAG = 0x7E;

    private static Krb5Debug debug = new Krb5Debug("KdcComm: ");

    private final String realm;
    private final String kdcList;
    private final int udpPrefLimit;
    private final int timeout;
    private final int retries;

    /**
     * Prepares to talk to the KDCs of a realm.
     *
     * @param realm the realm, or null for the default realm
     * @exception KrbException if the configuration cannot be read or names no KDC for the realm
     *            (or no default realm when realm is null)
     * @exception IOException if the configuration cannot be read
     */
    public KdcComm(String realm) throws KrbException, IOException {
        Config cfg = Config.getInstance();
        this.realm = (realm == null) ? cfg.getDefaultRealm() : realm;
        this.kdcList = cfg.getKdcList(this.realm);
        int limit = cfg.getDefaultIntValue("udp_preference_limit", "libdefaults");
        udpPrefLimit = (limit > 0) ? limit : DEFAULT_UDP_PREF_LIMIT;
        timeout = parseTimeout(cfg.getDefault("kdc_timeout", "libdefaults"));
        int n = cfg.getDefaultIntValue("max_retries", "libdefaults");
        retries = (n > 0) ? n : DEFAULT_RETRIES;
    }

    /**
     * Reads kdc_timeout: a plain number is milliseconds, a number followed by "s" seconds; a
     * missing or unreadable value gives the default.
     */
    private static int parseTimeout(String value) {
        if (value == null) {
            return DEFAULT_TIMEOUT;
        }
        value = value.trim();
        int factor = 1;
        if (value.endsWith("s")) {
            factor = 1000;
            value = value.substring(0, value.length() - 1).trim();
        }
        try {
            int t = Integer.parseInt(value) * factor;
            return (t > 0) ? t : DEFAULT_TIMEOUT;
        } catch (NumberFormatException e) {
            return DEFAULT_TIMEOUT;
        }
    }

    /**
     * Sends a request to the first KDC of the realm that answers and returns its reply.
     *
     * @param req the encoded request
     * @return the encoded reply (never a KRB-ERROR)
     * @exception KrbException if the KDC answers with a KRB-ERROR (the exception carries its
     *            error code and the KRBError)
     * @exception IOException if no KDC answers
     */
    public byte[] send(byte[] req) throws IOException, KrbException {
        boolean useTCP = req.length > udpPrefLimit;
        IOException failure = null;
        StringTokenizer st = new StringTokenizer(kdcList);
        while (st.hasMoreTokens()) {
            String kdc = st.nextToken();
            try {
                byte[] reply = send(kdc, req, useTCP);
                if (!useTCP && isError(reply, Krb5.KRB_ERR_RESPONSE_TOO_BIG)) {
                    debug.out(Krb5Debug.KDC, ">>> KdcComm: response too big for UDP, using TCP");
                    reply = send(kdc, req, true);
                }
                return checkError(reply);
            } catch (IOException e) {
                debug.out(Krb5Debug.KDC, ">>> KdcComm: no answer from " + kdc + ": " + e);
                failure = e;
            }
        }
        throw failure;
    }

    /**
     * Sends a request to one KDC ("host", "host:port" or "[v6address]:port"), trying up to
     * max_retries times while the reply times out.
     */
    private byte[] send(String kdc, byte[] req, boolean useTCP) throws IOException {
        String host = kdc;
        int port = DEFAULT_PORT;
        int colon = kdc.lastIndexOf(':');
        if (colon > 0 && colon > kdc.lastIndexOf(']')
                && (kdc.startsWith("[") || kdc.indexOf(':') == colon)) {
            host = kdc.substring(0, colon);
            try {
                port = Integer.parseInt(kdc.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IOException("Bad KDC port in " + kdc);
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        SocketTimeoutException timedOut = null;
        for (int attempt = 1; attempt <= retries; attempt++) {
            if (Krb5Debug.on(Krb5Debug.KDC)) {
                debug.out(Krb5Debug.KDC, ">>> KdcComm: realm " + realm + ", kdc " + host + ":"
                        + port + (useTCP ? " TCP" : " UDP") + ", timeout " + timeout
                        + " ms, attempt " + attempt + ", " + req.length + " bytes");
            }
            NetClient client = NetClient.getInstance(useTCP, host, port, timeout);
            try {
                client.send(req);
                byte[] reply = client.receive();
                if (reply == null) {
                    throw new IOException("Incomplete reply from " + kdc);
                }
                return reply;
            } catch (SocketTimeoutException e) {
                timedOut = e;
            } finally {
                client.close();
            }
        }
        throw timedOut;
    }

    /**
     * Tells whether a reply is a KRB-ERROR with the given code.
     */
    private static boolean isError(byte[] reply, int code) throws IOException {
        if (reply.length == 0 || (reply[0] & 0xFF) != KRB_ERROR_TAG) {
            return false;
        }
        try {
            return new KRBError(reply).getErrorCode() == code;
        } catch (KrbException e) {
            return false;
        }
    }

    /**
     * Returns the reply unchanged unless it is a KRB-ERROR, which is thrown instead.
     */
    private static byte[] checkError(byte[] reply) throws IOException, KrbException {
        if (reply.length > 0 && (reply[0] & 0xFF) == KRB_ERROR_TAG) {
            KRBError err = new KRBError(reply);
            debug.out(Krb5Debug.KDC, ">>> KdcComm: KRB-ERROR " + err.getErrorCode());
            throw new KrbException(err.getErrorCode(), err);
        }
        return reply;
    }
}
