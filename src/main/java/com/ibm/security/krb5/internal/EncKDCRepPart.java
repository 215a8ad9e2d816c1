/*
 * The decrypted part of a KDC reply (RFC 4120 section 5.4.2, EncKDCRepPart): the session key,
 * the last-request data, the nonce of the request, the ticket flags and times, and the server
 * realm, name and addresses as the ticket holds them. EncASRepPart is [APPLICATION 25] and
 * EncTGSRepPart [APPLICATION 26]; both are accepted in either reply, since some KDCs send the
 * TGS form in AS replies as the RFC allows.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The EncASRepPart or EncTGSRepPart of a KDC reply.
 */
public class EncKDCRepPart {

    /** The session key of the new ticket. */
    public final EncryptionKey key;
    /** The nonce, which must equal the nonce of the request. */
    public final int nonce;
    /** The flags of the new ticket. */
    public final TicketFlags flags;
    /** The time of the initial authentication. */
    public final KerberosTime authtime;
    /** The start time, or null when it equals authtime. */
    public final KerberosTime starttime;
    /** The end time. */
    public final KerberosTime endtime;
    /** The renew-till time of a renewable ticket, or null. */
    public final KerberosTime renewTill;
    /** The server realm. */
    public final Realm srealm;
    /** The server name (with srealm as its realm). */
    public final PrincipalName sname;
    /** The client addresses of the ticket, or null. */
    public final HostAddresses caddr;

    /**
     * Decodes the decrypted part of a reply.
     *
     * @param plain the decrypted bytes (padding after the encoding is ignored)
     * @exception Asn1Exception if the bytes are not an EncASRepPart or EncTGSRepPart
     * @exception RealmException if the server realm is empty
     */
    public EncKDCRepPart(byte[] plain) throws Asn1Exception, RealmException, IOException {
        DerValue encoding = new DerInputStream(plain).getDerValue();
        int app = encoding.getTag() & 0x1F;
        if (app != Krb5.KRB_ENC_AS_REP_PART && app != Krb5.KRB_ENC_TGS_REP_PART) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = KrbAsn1.contents(encoding, app);
        key = new EncryptionKey(KrbAsn1.field(in, 0, false));
        KrbAsn1.field(in, 1, false);    // last-req, not used
        nonce = KrbAsn1.intField(in, 2);
        KrbAsn1.field(in, 3, true);     // key-expiration, not used
        flags = new TicketFlags(KrbAsn1.field(in, 4, false));
        authtime = new KerberosTime(KrbAsn1.field(in, 5, false));
        starttime = KrbAsn1.optTime(in, 6);
        endtime = new KerberosTime(KrbAsn1.field(in, 7, false));
        renewTill = KrbAsn1.optTime(in, 8);
        srealm = new Realm(KrbAsn1.field(in, 9, false));
        sname = new PrincipalName(KrbAsn1.field(in, 10, false), srealm);
        DerValue v = KrbAsn1.field(in, 11, true);
        caddr = (v == null) ? null : new HostAddresses(v);
        // Extensions after caddr (none defined by RFC 4120) are ignored.
    }
}
