/*
 * A Kerberos ticket as the client holds it (RFC 4120 section 5.3): [APPLICATION 1] SEQUENCE {
 * tkt-vno [0] INTEGER (5), realm [1] Realm, sname [2] PrincipalName, enc-part [3] EncryptedData }.
 * The encrypted part is opaque to the client; it only decodes the ticket to learn the service
 * it is for, and re-encodes it into requests and credential caches.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos ticket.
 */
public class Ticket {

    /** The ticket version, always 5. */
    private final int tkt_vno;
    /** The realm of the service. */
    public final Realm realm;
    /** The service the ticket is for. */
    public final PrincipalName sname;
    /** The part encrypted in the service key. */
    public final EncryptedData encPart;

    /**
     * Decodes a ticket.
     *
     * @param data the DER encoding
     * @exception Asn1Exception if the encoding is not a ticket
     * @exception RealmException if the realm is empty
     * @exception KrbApErrException if the ticket version is not 5
     */
    public Ticket(byte[] data) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        this(new DerValue(data));
    }

    /**
     * Decodes a ticket.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not a ticket
     * @exception RealmException if the realm is empty
     * @exception KrbApErrException if the ticket version is not 5
     */
    public Ticket(DerValue encoding) throws Asn1Exception, RealmException, KrbApErrException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue seq = encoding.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = seq.getData();
        DerValue der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        tkt_vno = der.getData().getInteger();
        if (tkt_vno != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        realm = Realm.parse(in, (byte) 1, false);
        sname = PrincipalName.parse(in, (byte) 2, false, realm);
        encPart = EncryptedData.parse(in, (byte) 3, false);
        if (in.available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_LENGTH);
        }
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(tkt_vno);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), sname.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 3), encPart.asn1Encode());
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        DerOutputStream ticket = new DerOutputStream();
        ticket.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) 1), temp);
        return ticket.toByteArray();
    }
}
