/*
 * The encrypted part of an AP-REP (RFC 4120 section 5.5.2, EncAPRepPart ::= [APPLICATION 27]):
 * the client time ctime and cusec copied from the Authenticator, and the server's optional
 * subkey and initial sequence number.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The EncAPRepPart of an AP-REP.
 */
public class EncAPRepPart {

    /** The client time of the Authenticator, whole seconds. */
    public final KerberosTime ctime;
    /** The microseconds of the client time. */
    public final int cusec;
    /** The server's subkey, or null. */
    public final EncryptionKey subKey;
    /** The server's initial sequence number, or null. */
    public final Integer seqNumber;

    /**
     * Creates an EncAPRepPart.
     *
     * @param ctime     the client time of the Authenticator
     * @param cusec     its microseconds
     * @param subKey    the subkey, may be null
     * @param seqNumber the initial sequence number, may be null
     */
    public EncAPRepPart(KerberosTime ctime, int cusec, EncryptionKey subKey, Integer seqNumber) {
        this.ctime = ctime;
        this.cusec = cusec;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
    }

    /**
     * Decodes a decrypted EncAPRepPart.
     *
     * @param plain the decrypted bytes (padding after the encoding is ignored)
     * @exception Asn1Exception if the bytes are not an EncAPRepPart
     */
    public EncAPRepPart(byte[] plain) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(new DerInputStream(plain).getDerValue(),
                Krb5.KRB_ENC_AP_REP_PART);
        ctime = new KerberosTime(KrbAsn1.field(in, 0, false));
        cusec = KrbAsn1.intField(in, 1);
        DerValue v = KrbAsn1.field(in, 2, true);
        subKey = (v == null) ? null : new EncryptionKey(v);
        seqNumber = KrbAsn1.optIntField(in, 3);
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, ctime.asn1Encode());
        KrbAsn1.put(out, 1, KrbAsn1.integer(cusec));
        if (subKey != null) {
            KrbAsn1.put(out, 2, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            KrbAsn1.put(out, 3, KrbAsn1.uint32(seqNumber.intValue()));
        }
        return KrbAsn1.sequence(out, Krb5.KRB_ENC_AP_REP_PART);
    }
}
