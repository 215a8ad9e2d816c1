/*
 * The encrypted part of a ticket (RFC 4120 section 5.3, EncTicketPart ::= [APPLICATION 3]): the
 * ticket flags, the session key, the client realm and name, the transited realms, the ticket
 * times, the client addresses and the authorization data. Only the server (and the KDC) can read
 * it: the acceptor decrypts Ticket.encPart with its service key (key usage 2) and decodes the
 * result here.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The decrypted EncTicketPart of a ticket.
 */
public class EncTicketPart {

    /** The application tag of an EncTicketPart. */
    private static final int KRB_ENC_TICKET_PART = 3;

    /** The ticket flags. */
    public final TicketFlags flags;
    /** The session key. */
    public final EncryptionKey key;
    /** The client realm. */
    public final Realm crealm;
    /** The client name (with crealm as its realm). */
    public final PrincipalName cname;
    /** The time of the initial authentication. */
    public final KerberosTime authtime;
    /** The start time, or null when it equals authtime. */
    public final KerberosTime starttime;
    /** The end time. */
    public final KerberosTime endtime;
    /** The authorization data, or null. */
    public final AuthorizationData authorizationData;

    /**
     * Decodes a decrypted EncTicketPart.
     *
     * @param plain the decrypted bytes (padding after the encoding is ignored)
     * @exception Asn1Exception if the bytes are not an EncTicketPart
     * @exception RealmException if the client realm is empty
     */
    public EncTicketPart(byte[] plain) throws Asn1Exception, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerInputStream(plain).getDerValue(),
                KRB_ENC_TICKET_PART);
        flags = new TicketFlags(KrbAsn1.field(in, 0, false));
        key = new EncryptionKey(KrbAsn1.field(in, 1, false));
        crealm = new Realm(KrbAsn1.field(in, 2, false));
        cname = new PrincipalName(KrbAsn1.field(in, 3, false), crealm);
        KrbAsn1.field(in, 4, false);    // transited, not used
        authtime = new KerberosTime(KrbAsn1.field(in, 5, false));
        starttime = KrbAsn1.optTime(in, 6);
        endtime = new KerberosTime(KrbAsn1.field(in, 7, false));
        KrbAsn1.field(in, 8, true);     // renew-till, not used
        KrbAsn1.field(in, 9, true);     // caddr, not used
        DerValue v = KrbAsn1.field(in, 10, true);
        authorizationData = (v == null) ? null : new AuthorizationData(v);
        KrbAsn1.end(in);
    }
}
