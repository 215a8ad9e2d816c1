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
        DerInputStream in = KrbAsn1.contents(encoding, 1);
        tkt_vno = KrbAsn1.intField(in, 0);
        if (tkt_vno != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        realm = new Realm(KrbAsn1.field(in, 1, false));
        sname = new PrincipalName(KrbAsn1.field(in, 2, false), realm);
        encPart = new EncryptedData(KrbAsn1.field(in, 3, false));
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(tkt_vno));
        KrbAsn1.put(out, 1, realm.asn1Encode());
        KrbAsn1.put(out, 2, sname.asn1Encode());
        KrbAsn1.put(out, 3, encPart.asn1Encode());
        return KrbAsn1.sequence(out, 1);
    }
}
