/*
 * The Kerberos AP-REQ message (RFC 4120 section 5.5.1): protocol version 5, message type 14, the
 * AP options, the ticket for the server and the authenticator encrypted in the ticket's session
 * key. KrbApReq builds one for a TGS request; the GSS-API mechanism sends one in its first
 * context token and decodes the one it receives.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AP-REQ message.
 */
public class APReq {

    /** The AP options. */
    public final APOptions apOptions;
    /** The ticket for the server. */
    public final Ticket ticket;
    /** The encrypted Authenticator. */
    public final EncryptedData authenticator;

    /**
     * Creates an AP-REQ.
     *
     * @param options       the AP options
     * @param ticket        the ticket for the server
     * @param authenticator the Authenticator encrypted in the ticket's session key
     */
    public APReq(APOptions options, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = options;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    /**
     * Decodes an AP-REQ.
     *
     * @param encoding the encoded message
     * @exception Asn1Exception if the bytes are not an AP-REQ
     * @exception KrbApErrException if the version or message type is wrong
     * @exception RealmException if a realm is empty
     */
    public APReq(byte[] encoding)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerValue(encoding), Krb5.KRB_AP_REQ);
        if (KrbAsn1.intField(in, 0) != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (KrbAsn1.intField(in, 1) != Krb5.KRB_AP_REQ) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        apOptions = new APOptions(KrbAsn1.field(in, 2, false));
        ticket = new Ticket(KrbAsn1.field(in, 3, false));
        authenticator = new EncryptedData(KrbAsn1.field(in, 4, false));
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(Krb5.PVNO));
        KrbAsn1.put(out, 1, KrbAsn1.integer(Krb5.KRB_AP_REQ));
        KrbAsn1.put(out, 2, apOptions.asn1Encode());
        KrbAsn1.put(out, 3, ticket.asn1Encode());
        KrbAsn1.put(out, 4, authenticator.asn1Encode());
        return KrbAsn1.sequence(out, Krb5.KRB_AP_REQ);
    }
}
