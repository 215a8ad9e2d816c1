/*
 * A KDC reply (RFC 4120 section 5.4.2, KDC-REP): protocol version 5, the message type (AS-REP
 * 11 or TGS-REP 13), optional padata, the client realm and name, the new ticket and the encrypted
 * part. The constructor decodes the message; the code that holds the reply key decrypts encPart
 * and stores the result in encKDCRepPart, which KrbKdcRep.check then compares with the request.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
/**
 * An AS or TGS reply.
 */
public class KDCRep {

    /** The padata of the reply, or null. */
    public final PAData[] pAData;
    /** The client realm. */
    public final Realm crealm;
    /** The client name (with crealm as its realm). */
    public final PrincipalName cname;
    /** The new ticket. */
    public final Ticket ticket;
    /** The encrypted part, an EncASRepPart or EncTGSRepPart. */
    public final EncryptedData encPart;
    /** The decrypted encPart; null until the holder of the reply key sets it. */
    public EncKDCRepPart encKDCRepPart;

    /**
     * Decodes a reply.
     *
     * @param encoding the DER value of the whole message
     * @param msgType  the expected message type, Krb5.KRB_AS_REP or Krb5.KRB_TGS_REP
     * @exception Asn1Exception if the encoding is not such a message
     * @exception KrbApErrException if the version or message type is wrong
     * @exception RealmException if the client realm is empty
     */
    public KDCRep(DerValue encoding, int msgType)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, msgType);
        if (KrbAsn1.intField(in, 0) != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (KrbAsn1.intField(in, 1) != msgType) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        pAData = PAData.parseSequence(in, (byte) 2, true);
        crealm = new Realm(KrbAsn1.field(in, 3, false));
        cname = new PrincipalName(KrbAsn1.field(in, 4, false), crealm);
        ticket = new Ticket(KrbAsn1.field(in, 5, false));
        encPart = new EncryptedData(KrbAsn1.field(in, 6, false));
        KrbAsn1.end(in);
    }
}
