/*
 * A TGS reply (RFC 4120 section 5.4.2, TGS-REP ::= [APPLICATION 13] KDC-REP), whose encrypted
 * part is under the session key (or subkey) of the ticket that authenticated the request.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A TGS-REP message.
 */
public class TGSRep extends KDCRep {

    /**
     * Decodes a TGS reply.
     *
     * @param encoding the encoded message
     * @exception Asn1Exception if the bytes are not a TGS-REP
     */
    public TGSRep(byte[] encoding)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        super(new DerValue(encoding), Krb5.KRB_TGS_REP);
    }
}
