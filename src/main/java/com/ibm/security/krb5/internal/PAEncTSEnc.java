/*
 * The timestamp a client encrypts in its long-term key to pre-authenticate an AS request (RFC
 * 4120 section 5.2.7.2, PA-ENC-TS-ENC): the current time and its microseconds. Encrypted with key
 * usage 1 it becomes the value of a PA-ENC-TIMESTAMP padata entry.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * A PA-ENC-TS-ENC.
 */
public class PAEncTSEnc {

    /** The client time, whole seconds when encoded. */
    public final KerberosTime pATimeStamp;
    /** The microseconds of the client time. */
    public final int pAUSec;

    /**
     * Creates a timestamp of the current time.
     */
    public PAEncTSEnc() {
        pATimeStamp = new KerberosTime(KerberosTime.NOW);
        pAUSec = pATimeStamp.getMicroSeconds();
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, pATimeStamp.asn1Encode());
        KrbAsn1.put(out, 1, KrbAsn1.integer(pAUSec));
        return KrbAsn1.sequence(out, -1);
    }
}
