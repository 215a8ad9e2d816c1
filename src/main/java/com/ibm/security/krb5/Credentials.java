/*
 * Kerberos credentials in one of two forms. A ticket form holds a ticket with its session key,
 * client and server names, flags, times and addresses, as an AS or TGS reply delivers them
 * (KrbAsReqBuilder, KrbTgsRep); renew() sends a TGS request with the RENEW option for it. A
 * service-key form holds only a principal and its long-term keys, as an acceptor reads them from
 * a key table or derives them from a password; the login module can attach such keys to a
 * ticket form with setServiceKeys. The getters give the values in the forms
 * javax.security.auth.kerberos.KerberosTicket takes. acquireTGTFromCache and getDefaultNativeCreds
 * read the TGT of a principal from a credential cache file (CCacheInputStream).
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Date;

/**
 * A ticket with its session key, or a principal with its service keys.
 */
public class Credentials {

    /** The ticket; null in the service-key form. */
    public final Ticket ticket;
    /** The client principal (in the service-key form, the owner of the keys). */
    public final PrincipalName client;
    /** The server principal of the ticket. */
    public final PrincipalName server;
    /** The session key of the ticket. */
    public final EncryptionKey key;
    /** The ticket flags. */
    public final TicketFlags flags;
    /** The time of the initial authentication. */
    public final KerberosTime authTime;
    /** The start time, or null when it equals authTime. */
    public final KerberosTime startTime;
    /** The end time. */
    public final KerberosTime endTime;
    /** The renew-till time, or null. */
    public final KerberosTime renewTill;
    /** The client addresses of the ticket, or null. */
    public final HostAddresses cAddr;
    /** The long-term keys of the client, or null. */
    private EncryptionKey[] serviceKeys;

    /**
     * Creates credentials of the ticket form.
     *
     * @param ticket    the ticket
     * @param client    the client
     * @param server    the server
     * @param key       the session key
     * @param flags     the ticket flags
     * @param authTime  the authentication time
     * @param startTime the start time, may be null (then authTime applies)
     * @param endTime   the end time
     * @param renewTill the renew-till time, may be null
     * @param cAddr     the client addresses, may be null
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
            EncryptionKey key, TicketFlags flags, KerberosTime authTime, KerberosTime startTime,
            KerberosTime endTime, KerberosTime renewTill, HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.key = key;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    /**
     * Creates credentials from a KDC reply whose encrypted part has been decrypted and checked.
     */
    Credentials(KDCRep rep) {
        this(rep.ticket, rep.cname, rep.encKDCRepPart.sname, rep.encKDCRepPart.key,
                rep.encKDCRepPart.flags, rep.encKDCRepPart.authtime, rep.encKDCRepPart.starttime,
                rep.encKDCRepPart.endtime, rep.encKDCRepPart.renewTill, rep.encKDCRepPart.caddr);
    }

    /**
     * Creates credentials of the service-key form.
     *
     * @param principal the owner of the keys
     * @param keys      its long-term keys, one per encryption type
     */
    public Credentials(PrincipalName principal, EncryptionKey[] keys) {
        this(null, principal, null, null, null, null, null, null, null, null);
        this.serviceKeys = keys;
    }

    /**
     * Creates credentials of the service-key form with a single key.
     *
     * @param principal the owner of the key
     * @param key       its long-term key
     */
    public Credentials(PrincipalName principal, EncryptionKey key) {
        this(principal, new EncryptionKey[] { key });
    }

    /** Returns the client principal. */
    public PrincipalName getClient() {
        return client;
    }

    /** Returns the server principal, or null in the service-key form. */
    public PrincipalName getServer() {
        return server;
    }

    /** Returns the session key, or null in the service-key form. */
    public EncryptionKey getSessionKey() {
        return key;
    }

    /** Returns the ticket, or null in the service-key form. */
    public Ticket getTicket() {
        return ticket;
    }

    /**
     * Returns the DER encoding of the ticket, or null in the service-key form.
     */
    public byte[] getEncoded() throws Asn1Exception, IOException {
        return (ticket == null) ? null : ticket.asn1Encode();
    }

    /**
     * Returns the ticket flags indexed by bit number, or null in the service-key form.
     */
    public boolean[] getFlags() {
        return (flags == null) ? null : flags.toBooleanArray();
    }

    /** Returns the authentication time, or null. */
    public Date getAuthTime() {
        return toDate(authTime);
    }

    /** Returns the start time (the authentication time when the ticket names none), or null. */
    public Date getStartTime() {
        return toDate((startTime != null) ? startTime : authTime);
    }

    /** Returns the end time, or null. */
    public Date getEndTime() {
        return toDate(endTime);
    }

    /** Returns the renew-till time, or null when the ticket is not renewable. */
    public Date getRenewTill() {
        return toDate(renewTill);
    }

    private static Date toDate(KerberosTime time) {
        return (time == null) ? null : time.toDate();
    }

    /** Returns the client addresses of the ticket, or null when it is valid from anywhere. */
    public InetAddress[] getClientAddresses() {
        return (cAddr == null) ? null : cAddr.getInetAddresses();
    }

    /** Returns the long-term keys of the client, or null. */
    public EncryptionKey[] getServiceKeys() {
        return serviceKeys;
    }

    /**
     * Sets the long-term keys of the client.
     *
     * @param keys the keys
     */
    public void setServiceKeys(EncryptionKey[] keys) {
        serviceKeys = keys;
    }

    /** Tells whether the ticket has the RENEWABLE flag. */
    public boolean isRenewable() {
        return flags != null && flags.get(TicketFlags.RENEWABLE);
    }

    /**
     * Renews the ticket: asks the KDC of the server's realm, with the ticket itself, for a new
     * one with the RENEW option. The other requested options repeat the ticket's flags, which
     * the renewed ticket keeps.
     *
     * @return the renewed credentials
     * @exception KrbException if the ticket is not renewable or the KDC refuses
     * @exception IOException if no KDC answers
     */
    public Credentials renew() throws KrbException, IOException {
        KDCOptions options = new KDCOptions();
        options.set(KDCOptions.RENEW, true);
        int[] copied = { KDCOptions.FORWARDABLE, KDCOptions.FORWARDED, KDCOptions.PROXIABLE,
                KDCOptions.PROXY, KDCOptions.ALLOW_POSTDATE, KDCOptions.RENEWABLE };
        for (int bit : copied) {
            options.set(bit, flags.get(bit));
        }
        return new KrbTgsReq(options, this, server, null, null, null, null, null, null, null,
                null).sendAndGetCreds();
    }

    /**
     * Returns the TGT of a principal from a credential cache file.
     *
     * @param principal the client whose TGT is wanted, or null for the TGT of any client
     * @param cacheName the path of the cache file, or null for the default cache
     *                  (FileCredentialsCache.getDefaultCacheName())
     * @return the credentials of the TGT, or null when the file does not exist or holds no
     *         matching TGT
     * @exception IOException if the file cannot be read or is not a valid credential cache
     */
    public static Credentials acquireTGTFromCache(PrincipalName principal, String cacheName)
            throws IOException {
        if (cacheName == null) {
            cacheName = FileCredentialsCache.getDefaultCacheName();
        }
        if (cacheName == null || !new File(cacheName).isFile()) {
            return null;
        }
        return acquireTGTFromCache(principal, new FileInputStream(cacheName));
    }

    /**
     * Returns the TGT of a principal from a credential cache, that is the first credential whose
     * client is that principal and whose server is krbtgt/R@R, where R is the client's realm. The
     * stream is read to the matching credential and then closed.
     *
     * @param principal the client whose TGT is wanted (by name and realm), or null for the TGT
     *                  of any client
     * @param cache     the cache content, starting at the file format version
     * @return the credentials of the TGT, or null when the cache holds no matching TGT
     * @exception IOException if the stream cannot be read or is not a valid credential cache
     */
    public static Credentials acquireTGTFromCache(PrincipalName principal, InputStream cache)
            throws IOException {
        CCacheInputStream cis = new CCacheInputStream(cache);
        try {
            if (cis.readVersion() == CCacheInputStream.VERSION_4) {
                cis.readTag();
            }
            cis.readPrincipal();    // the default principal; each credential names its client
            Credentials creds;
            while ((creds = cis.readCred()) != null) {
                if ((principal == null || principal.equals(creds.getClient()))
                        && isTgtOf(creds.getServer(), creds.getClient())) {
                    return creds;
                }
            }
            return null;
        } finally {
            cis.close();
        }
    }

    /** Tells whether server is krbtgt/R@R with R the realm of client. */
    private static boolean isTgtOf(PrincipalName server, PrincipalName client) {
        String realm = client.getRealmString();
        String[] parts = server.getNameStrings();
        return realm != null && parts.length == 2 && "krbtgt".equals(parts[0])
                && realm.equals(parts[1]) && realm.equals(server.getRealmString());
    }

    /**
     * Returns the TGT from the default credential cache, which is what stands for the operating
     * system's default credentials here: the cache file that
     * FileCredentialsCache.getDefaultCacheName() names.
     *
     * @return the credentials of a TGT in that cache, or null when there is none
     * @exception IOException if the cache file exists but cannot be read or is not valid
     */
    public static Credentials getDefaultNativeCreds() throws IOException {
        return acquireTGTFromCache(null, (String) null);
    }
}
