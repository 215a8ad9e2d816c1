/*
 * Reads an MIT credential cache file (file format versions 0x0503 and 0x0504). All numbers are
 * big-endian. The file holds the format version; for 0x0504 a header of tagged fields (tag 1 is
 * the KDC time offset), each as a 16-bit tag, a 16-bit length and that many bytes, preceded by
 * the 16-bit length of the whole header; the default principal; then credentials up to the end of
 * the file. A principal is a 32-bit name type, a 32-bit component count, the realm and the
 * components, each a counted octet string (32-bit length, bytes). A credential is the client and
 * server principals; the key block (16-bit encryption type, given twice in 0x0503, and the key as
 * a counted octet string); the auth, start, end and renew-till times as 32-bit seconds since the
 * epoch (0 for an absent start or renew-till time); a 1-byte is_skey flag; the 32-bit ticket flags
 * (bit 0 of the Kerberos flags is the most significant bit); the client addresses and the
 * authorization data as a 32-bit count of entries, each a 16-bit type and a counted octet string;
 * the DER ticket and the DER second ticket (empty when absent) as counted octet strings.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stream of the parts of a credential cache file, read in file order: readVersion, readTag
 * (version 0x0504 only), readPrincipal for the default principal, then readCred until it
 * returns null.
 */
public class CCacheInputStream {

    /** File format version 3: each key block names its encryption type twice. */
    public static final int VERSION_3 = 0x0503;

    /** File format version 4: a header of tagged fields follows the version. */
    public static final int VERSION_4 = 0x0504;

    private final DataInputStream in;

    /** The file format version, known once readVersion has run. */
    private int version;

    private static final Krb5Debug debug = new Krb5Debug("CCacheInputStream: ");

    /**
     * Creates a reader over a credential cache.
     *
     * @param is the cache content, starting at the file format version
     */
    public CCacheInputStream(InputStream is) {
        in = new DataInputStream(is);
    }

    /**
     * Reads the file format version.
     *
     * @return 0x0503 or 0x0504
     * @exception IOException if the stream ends or the version is not 0x0503 or 0x0504 (the
     *            older versions use the host's byte order and another principal layout)
     */
    public int readVersion() throws IOException {
        version = in.readUnsignedShort();
        if (version != VERSION_3 && version != VERSION_4) {
            I18NException.throwIOException("CcacheBadVersion",
                    new Object[] { Integer.toHexString(version) });
        }
        return version;
    }

    /**
     * Reads the header of a version 0x0504 file and checks that its tagged fields fill it
     * exactly. None of the tags is kept: the KDC time offset (tag 1) is not used here.
     *
     * @exception IOException if the stream ends or a field runs past the header
     */
    public void readTag() throws IOException {
        int left = in.readUnsignedShort();
        while (left > 0) {
            if (left < 4) {
                I18NException.throwIOException("CcacheBadFormat", new Object[] { "header" });
            }
            int tag = in.readUnsignedShort();
            int len = in.readUnsignedShort();
            left -= 4;
            if (len > left) {
                I18NException.throwIOException("CcacheBadFormat", new Object[] { "header" });
            }
            readBytes(len);
            left -= len;
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                debug.out(Krb5Debug.CCACHE, "header tag " + tag + ", " + len + " bytes");
            }
        }
    }

    /**
     * Reads a principal. An empty realm gives a principal without a realm.
     *
     * @return the principal
     * @exception IOException if the stream ends or a count or length is negative
     */
    public PrincipalName readPrincipal() throws IOException {
        return readPrincipal(in.readInt());
    }

    /** Reads the rest of a principal whose name type has been read. */
    private PrincipalName readPrincipal(int type) throws IOException {
        int count = readCount();
        String realm = readString();
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            parts.add(readString());
        }
        try {
            return new PrincipalName(parts.toArray(new String[0]), type,
                    realm.length() == 0 ? null : new Realm(realm));
        } catch (KrbException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads the next credential.
     *
     * @return the credential, or null at the end of the file
     * @exception IOException if the stream ends inside a credential or the credential is
     *            malformed (for example a ticket that is not DER)
     */
    public Credentials readCred() throws IOException {
        int first = in.read();
        if (first < 0) {
            return null;
        }
        // the byte starts the client's name type
        PrincipalName client = readPrincipal(
                (first << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort());
        try {
            PrincipalName server = readPrincipal();

            int etype = in.readUnsignedShort();
            if (version == VERSION_3) {
                in.readUnsignedShort();   // the encryption type again
            }
            EncryptionKey key = new EncryptionKey(readData(), etype, null);

            KerberosTime authTime = readTime();
            KerberosTime startTime = readTime();
            KerberosTime endTime = readTime();
            KerberosTime renewTill = readTime();
            in.readUnsignedByte();        // is_skey: whether the key is a second ticket's

            int bits = in.readInt();
            boolean[] flags = new boolean[32];
            for (int i = 0; i < 32; i++) {
                flags[i] = (bits & (0x80000000 >>> i)) != 0;
            }

            List<HostAddress> addresses = new ArrayList<HostAddress>();
            for (int n = readCount(); n > 0; n--) {
                int addrType = in.readUnsignedShort();
                addresses.add(new HostAddress(addrType, readData()));
            }

            for (int n = readCount(); n > 0; n--) {
                in.readUnsignedShort();   // authorization data, not used
                readData();
            }

            Ticket ticket = new Ticket(readData());
            readData();                   // the second ticket, not used

            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                debug.out(Krb5Debug.CCACHE, "credential " + client + " for " + server
                        + ", ends " + (endTime == null ? null : endTime.toDate()));
            }
            return new Credentials(ticket, client, server, key, new TicketFlags(flags),
                    authTime, startTime, endTime, renewTill, addresses.isEmpty() ? null
                            : new HostAddresses(addresses.toArray(new HostAddress[0])));
        } catch (KrbException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Closes the underlying stream.
     */
    public void close() throws IOException {
        in.close();
    }

    /** Reads a time in seconds; 0 gives null. */
    private KerberosTime readTime() throws IOException {
        long seconds = in.readInt() & 0xffffffffL;
        return (seconds == 0) ? null : new KerberosTime(seconds * 1000L);
    }

    /** Reads a 32-bit count of entries. */
    private int readCount() throws IOException {
        int n = in.readInt();
        if (n < 0) {
            I18NException.throwIOException("CcacheBadFormat", new Object[] { "count " + n });
        }
        return n;
    }

    /** Reads a counted octet string. */
    private byte[] readData() throws IOException {
        int len = in.readInt();
        if (len < 0) {
            I18NException.throwIOException("CcacheBadFormat", new Object[] { "length " + len });
        }
        return readBytes(len);
    }

    /** Reads a counted octet string as UTF-8 text. */
    private String readString() throws IOException {
        return new String(readData(), StandardCharsets.UTF_8);
    }

    /** Reads len bytes; a corrupt length cannot make it allocate more than the stream holds. */
    private byte[] readBytes(int len) throws IOException {
        byte[] data = in.readNBytes(len);
        if (data.length != len) {
            throw new EOFException();
        }
        return data;
    }
}
