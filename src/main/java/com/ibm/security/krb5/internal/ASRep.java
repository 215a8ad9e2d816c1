/*
 * An AS reply (RFC 4120 section 5.4.2, AS-REP ::= [APPLICATION 11] KDC-REP), whose encrypted
 * part is under the client's long-term key.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AS-REP message.
 */
public class ASRep extends KDCRep {

    /**
     * Decodes an AS reply.
     *
     * @param encoding the encoded message
     * @exception Asn1Exception if the bytes are not an AS-REP
     */
    public ASRep(byte[] encoding)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        super(new DerValue(encoding), Krb5.KRB_AS_REP);
    }
}
