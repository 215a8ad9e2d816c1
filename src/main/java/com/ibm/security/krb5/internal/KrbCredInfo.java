/*
 * The details of one forwarded ticket inside an EncKrbCredPart (RFC 4120 section 5.8.1,
 * KrbCredInfo): its session key and, all optional, the client realm and name, the ticket flags
 * and times, and the server realm, name and addresses.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A KrbCredInfo.
 */
public class KrbCredInfo {

    /** The session key of the ticket. */
    public final EncryptionKey key;
    /** The client realm, or null. */
    public final Realm prealm;
    /** The client name, or null. */
    public final PrincipalName pname;
    /** The ticket flags, or null. */
    public final TicketFlags flags;
    /** The authentication time, or null. */
    public final KerberosTime authtime;
    /** The start time, or null. */
    public final KerberosTime starttime;
    /** The end time, or null. */
    public final KerberosTime endtime;
    /** The renew-till time, or null. */
    public final KerberosTime renewTill;
    /** The server realm, or null. */
    public final Realm srealm;
    /** The server name, or null. */
    public final PrincipalName sname;
    /** The client addresses, or null. */
    public final HostAddresses caddr;

    /**
     * Creates a KrbCredInfo; every argument but the key may be null.
     */
    public KrbCredInfo(EncryptionKey key, Realm prealm, PrincipalName pname, TicketFlags flags,
            KerberosTime authtime, KerberosTime starttime, KerberosTime endtime,
            KerberosTime renewTill, Realm srealm, PrincipalName sname, HostAddresses caddr) {
        this.key = key;
        this.prealm = prealm;
        this.pname = pname;
        this.flags = flags;
        this.authtime = authtime;
        this.starttime = starttime;
        this.endtime = endtime;
        this.renewTill = renewTill;
        this.srealm = srealm;
        this.sname = sname;
        this.caddr = caddr;
    }

    /**
     * Decodes a KrbCredInfo.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the value is not a KrbCredInfo
     * @exception RealmException if a realm is empty
     */
    public KrbCredInfo(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        key = new EncryptionKey(KrbAsn1.field(in, 0, false));
        DerValue v = KrbAsn1.field(in, 1, true);
        prealm = (v == null) ? null : new Realm(v);
        v = KrbAsn1.field(in, 2, true);
        pname = (v == null) ? null : new PrincipalName(v, prealm);
        v = KrbAsn1.field(in, 3, true);
        flags = (v == null) ? null : new TicketFlags(v);
        authtime = KrbAsn1.optTime(in, 4);
        starttime = KrbAsn1.optTime(in, 5);
        endtime = KrbAsn1.optTime(in, 6);
        renewTill = KrbAsn1.optTime(in, 7);
        v = KrbAsn1.field(in, 8, true);
        srealm = (v == null) ? null : new Realm(v);
        v = KrbAsn1.field(in, 9, true);
        sname = (v == null) ? null : new PrincipalName(v, srealm);
        v = KrbAsn1.field(in, 10, true);
        caddr = (v == null) ? null : new HostAddresses(v);
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, key.asn1Encode());
        if (prealm != null) {
            KrbAsn1.put(out, 1, prealm.asn1Encode());
        }
        if (pname != null) {
            KrbAsn1.put(out, 2, pname.asn1Encode());
        }
        if (flags != null) {
            KrbAsn1.put(out, 3, flags.asn1Encode());
        }
        KerberosTime[] times = { authtime, starttime, endtime, renewTill };
        for (int i = 0; i < times.length; i++) {
            if (times[i] != null) {
                KrbAsn1.put(out, 4 + i, times[i].asn1Encode());
            }
        }
        if (srealm != null) {
            KrbAsn1.put(out, 8, srealm.asn1Encode());
        }
        if (sname != null) {
            KrbAsn1.put(out, 9, sname.asn1Encode());
        }
        if (caddr != null) {
            KrbAsn1.put(out, 10, caddr.asn1Encode());
        }
        return KrbAsn1.sequence(out, -1);
    }
}
