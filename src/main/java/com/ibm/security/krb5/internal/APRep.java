/*
 * The Kerberos AP-REP message (RFC 4120 section 5.5.2): protocol version 5, message type 15 and
 * the EncAPRepPart encrypted in the session key of the ticket the AP-REQ carried. The server
 * sends it for mutual authentication; the GSS-API mechanism encodes and decodes it in its context
 * tokens.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP-REP message.
 */
public class APRep {

    /** The encrypted EncAPRepPart. */
    public final EncryptedData encPart;

    /**
     * Creates an AP-REP.
     *
     * @param encPart the EncAPRepPart encrypted in the session key
     */
    public APRep(EncryptedData encPart) {
        this.encPart = encPart;
    }

    /**
     * Decodes an AP-REP.
     *
     * @param encoding the encoded message
     * @exception Asn1Exception if the bytes are not an AP-REP
     * @exception KrbApErrException if the version or message type is wrong
     */
    public APRep(byte[] encoding) throws Asn1Exception, KrbApErrException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerValue(encoding), Krb5.KRB_AP_REP);
        if (KrbAsn1.intField(in, 0) != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (KrbAsn1.intField(in, 1) != Krb5.KRB_AP_REP) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        encPart = new EncryptedData(KrbAsn1.field(in, 2, false));
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(Krb5.PVNO));
        KrbAsn1.put(out, 1, KrbAsn1.integer(Krb5.KRB_AP_REP));
        KrbAsn1.put(out, 2, encPart.asn1Encode());
        return KrbAsn1.sequence(out, Krb5.KRB_AP_REP);
    }
}
