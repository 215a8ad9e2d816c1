/*
 * The encrypted part of a KRB-CRED (RFC 4120 section 5.8.1, EncKrbCredPart ::= [APPLICATION
 * 29]): one KrbCredInfo per forwarded ticket, in the order of the tickets, and the optional
 * nonce, timestamp, sender address and recipient addresses.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The EncKrbCredPart of a KRB-CRED.
 */
public class EncKrbCredPart {

    /** The details of each ticket. */
    public final KrbCredInfo[] ticketInfo;
    /** The nonce, or null. */
    public final Integer nonce;
    /** The sender's time, or null. */
    public final KerberosTime timeStamp;
    /** The microseconds of timeStamp, or null. */
    public final Integer usec;
    /** The sender's address, or null. */
    public final HostAddress sAddress;
    /** The recipient's addresses, or null. */
    public final HostAddresses rAddress;

    /**
     * Creates an EncKrbCredPart.
     *
     * @param ticketInfo the details of each ticket
     * @param nonce      the nonce, may be null
     * @param timeStamp  the time, may be null
     * @param usec       its microseconds, may be null
     * @param sAddress   the sender address, may be null
     * @param rAddress   the recipient addresses, may be null
     */
    public EncKrbCredPart(KrbCredInfo[] ticketInfo, Integer nonce, KerberosTime timeStamp,
            Integer usec, HostAddress sAddress, HostAddresses rAddress) {
        this.ticketInfo = ticketInfo.clone();
        this.nonce = nonce;
        this.timeStamp = timeStamp;
        this.usec = usec;
        this.sAddress = sAddress;
        this.rAddress = rAddress;
    }

    /**
     * Decodes a decrypted EncKrbCredPart.
     *
     * @param plain the decrypted bytes (padding after the encoding is ignored)
     * @exception Asn1Exception if the bytes are not an EncKrbCredPart
     * @exception RealmException if a realm is empty
     */
    public EncKrbCredPart(byte[] plain) throws Asn1Exception, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerInputStream(plain).getDerValue(),
                Krb5.KRB_ENC_KRB_CRED_PART);
        DerInputStream seq = KrbAsn1.contents(KrbAsn1.field(in, 0, false), -1);
        List<KrbCredInfo> list = new ArrayList<KrbCredInfo>();
        while (seq.available() > 0) {
            list.add(new KrbCredInfo(seq.getDerValue()));
        }
        ticketInfo = list.toArray(new KrbCredInfo[list.size()]);
        nonce = KrbAsn1.optIntField(in, 1);
        timeStamp = KrbAsn1.optTime(in, 2);
        usec = KrbAsn1.optIntField(in, 3);
        DerValue v = KrbAsn1.field(in, 4, true);
        sAddress = (v == null) ? null : new HostAddress(v);
        v = KrbAsn1.field(in, 5, true);
        rAddress = (v == null) ? null : new HostAddresses(v);
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        DerOutputStream list = new DerOutputStream();
        for (KrbCredInfo info : ticketInfo) {
            list.write(info.asn1Encode());
        }
        KrbAsn1.put(out, 0, KrbAsn1.sequence(list, -1));
        if (nonce != null) {
            KrbAsn1.put(out, 1, KrbAsn1.uint32(nonce.intValue()));
        }
        if (timeStamp != null) {
            KrbAsn1.put(out, 2, timeStamp.asn1Encode());
        }
        if (usec != null) {
            KrbAsn1.put(out, 3, KrbAsn1.integer(usec.intValue()));
        }
        if (sAddress != null) {
            KrbAsn1.put(out, 4, sAddress.asn1Encode());
        }
        if (rAddress != null) {
            KrbAsn1.put(out, 5, rAddress.asn1Encode());
        }
        return KrbAsn1.sequence(out, Krb5.KRB_ENC_KRB_CRED_PART);
    }
}
