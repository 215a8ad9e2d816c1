/*
 * The Kerberos KRB-CRED message (RFC 4120 section 5.8.1): protocol version 5, message type 22,
 * the tickets being forwarded and the EncKrbCredPart (their session keys and details), encrypted
 * or, with etype 0, in the clear. The GSS-API mechanism carries it in the checksum field of the
 * Authenticator when it delegates credentials.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A KRB-CRED message.
 */
public class KRBCred {

    /** The forwarded tickets. */
    public final Ticket[] tickets;
    /** The encrypted EncKrbCredPart. */
    public final EncryptedData encPart;

    /**
     * Creates a KRB-CRED.
     *
     * @param tickets the tickets
     * @param encPart the EncKrbCredPart, encrypted
     */
    public KRBCred(Ticket[] tickets, EncryptedData encPart) {
        this.tickets = tickets.clone();
        this.encPart = encPart;
    }

    /**
     * Decodes a KRB-CRED.
     *
     * @param encoding the encoded message
     * @exception Asn1Exception if the bytes are not a KRB-CRED
     * @exception KrbApErrException if the version or message type is wrong
     * @exception RealmException if a realm is empty
     */
    public KRBCred(byte[] encoding)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerValue(encoding), Krb5.KRB_CRED);
        if (KrbAsn1.intField(in, 0) != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (KrbAsn1.intField(in, 1) != Krb5.KRB_CRED) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        DerInputStream seq = KrbAsn1.contents(KrbAsn1.field(in, 2, false), -1);
        List<Ticket> list = new ArrayList<Ticket>();
        while (seq.available() > 0) {
            list.add(new Ticket(seq.getDerValue()));
        }
        tickets = list.toArray(new Ticket[list.size()]);
        encPart = new EncryptedData(KrbAsn1.field(in, 3, false));
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(Krb5.PVNO));
        KrbAsn1.put(out, 1, KrbAsn1.integer(Krb5.KRB_CRED));
        DerOutputStream list = new DerOutputStream();
        for (Ticket t : tickets) {
            list.write(t.asn1Encode());
        }
        KrbAsn1.put(out, 2, KrbAsn1.sequence(list, -1));
        KrbAsn1.put(out, 3, encPart.asn1Encode());
        return KrbAsn1.sequence(out, Krb5.KRB_CRED);
    }
}
