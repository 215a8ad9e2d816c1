/*
 * The body of a KDC request (RFC 4120 section 5.4.1, KDC-REQ-BODY): the options, the client and
 * server names, the realm, the requested times, the nonce, the acceptable encryption types and
 * the optional addresses, encrypted authorization data and additional tickets. The body is built
 * by the AS and TGS request code, encoded on its own (the TGS request checksums exactly these
 * bytes) and kept so that KrbKdcRep.check can compare the reply with what was asked for.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KDC-REQ-BODY of an AS or TGS request.
 */
public class KDCReqBody {

    private final KDCOptions kdcOptions;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eType;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    /**
     * Creates a request body.
     *
     * @param options     the KDC options
     * @param cname       the client (encoded only in an AS request)
     * @param realm       the server realm (in an AS request also the client realm)
     * @param sname       the server, may be null
     * @param from        the requested start time, may be null
     * @param till        the requested end time (zero time for "as long as allowed")
     * @param rtime       the requested renew-till time, may be null
     * @param nonce       the nonce the reply must repeat
     * @param eTypes      the acceptable encryption types, most preferred first
     * @param addresses   the client addresses, may be null
     * @param encAuthorizationData encrypted authorization data, may be null
     * @param additionalTickets    additional tickets, may be null
     */
    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData,
            Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    /**
     * Returns the DER encoding of the body.
     *
     * @param msgType Krb5.KRB_AS_REQ or Krb5.KRB_TGS_REQ; the client name is encoded only in an
     *                AS request
     */
    public byte[] asn1Encode(int msgType) throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, kdcOptions.asn1Encode());
        if (msgType == Krb5.KRB_AS_REQ && cname != null) {
            KrbAsn1.put(out, 1, cname.asn1Encode());
        }
        KrbAsn1.put(out, 2, realm.asn1Encode());
        if (sname != null) {
            KrbAsn1.put(out, 3, sname.asn1Encode());
        }
        if (from != null) {
            KrbAsn1.put(out, 4, from.asn1Encode());
        }
        KrbAsn1.put(out, 5, till.asn1Encode());
        if (rtime != null) {
            KrbAsn1.put(out, 6, rtime.asn1Encode());
        }
        KrbAsn1.put(out, 7, KrbAsn1.uint32(nonce));
        DerOutputStream etypes = new DerOutputStream();
        for (int e : eType) {
            etypes.putInteger(e);
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_SequenceOf, etypes);
        KrbAsn1.put(out, 8, seq.toByteArray());
        if (addresses != null) {
            KrbAsn1.put(out, 9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            KrbAsn1.put(out, 10, encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null && additionalTickets.length > 0) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket t : additionalTickets) {
                tickets.write(t.asn1Encode());
            }
            seq = new DerOutputStream();
            seq.write(DerValue.tag_SequenceOf, tickets);
            KrbAsn1.put(out, 11, seq.toByteArray());
        }
        return KrbAsn1.sequence(out, -1);
    }

    /** Returns the KDC options. */
    public KDCOptions getOptions() {
        return kdcOptions;
    }

    /** Returns the client name. */
    public PrincipalName getClient() {
        return cname;
    }

    /** Returns the realm of the request (the server realm). */
    public Realm getRealm() {
        return realm;
    }

    /** Returns the server name. */
    public PrincipalName getServer() {
        return sname;
    }

    /** Returns the requested start time, or null. */
    public KerberosTime getStartTime() {
        return from;
    }

    /** Returns the requested end time. */
    public KerberosTime getEndTime() {
        return till;
    }

    /** Returns the requested renew-till time, or null. */
    public KerberosTime getRenewableTillTime() {
        return rtime;
    }

    /** Returns the nonce. */
    public int getNonce() {
        return nonce;
    }

    /** Returns the client addresses, or null. */
    public HostAddresses getAddresses() {
        return addresses;
    }
}
