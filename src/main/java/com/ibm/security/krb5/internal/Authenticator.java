/*
 * The Authenticator of an AP-REQ (RFC 4120 section 5.5.1): the client realm and name, an
 * optional checksum (the GSS-API mechanism carries its channel-binding and flags field in it, a
 * TGS request the checksum of the request body), the client time as ctime plus cusec
 * microseconds, and an optional subkey, sequence number and authorization data. It travels
 * encrypted in the ticket's session key; the constructor from bytes decodes the decrypted form.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An Authenticator.
 */
public class Authenticator {

    /** The authenticator-vno of RFC 4120. */
    private static final int AUTHENTICATOR_VNO = 5;
    /** The application tag of an Authenticator. */
    private static final int KRB_AUTHENTICATOR = 2;

    /** The client realm. */
    public final Realm crealm;
    /** The client name (with crealm as its realm). */
    public final PrincipalName cname;
    /** The checksum, or null. */
    public final Checksum cksum;
    /** The microseconds of the client time (0..999999). */
    public final int cusec;
    /** The client time, whole seconds. */
    public final KerberosTime ctime;
    /** The subkey, or null. */
    public final EncryptionKey subKey;
    /** The initial sequence number, or null. */
    public final Integer seqNumber;
    /** The authorization data, or null. */
    public final AuthorizationData authorizationData;

    /**
     * Creates an Authenticator.
     *
     * @param crealm the client realm
     * @param cname  the client name
     * @param cksum  the checksum, may be null
     * @param cusec  the microseconds of the client time
     * @param ctime  the client time
     * @param subKey the subkey, may be null
     * @param seqNumber the initial sequence number, may be null
     * @param authorizationData the authorization data, may be null
     */
    public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec,
            KerberosTime ctime, EncryptionKey subKey, Integer seqNumber,
            AuthorizationData authorizationData) {
        this.crealm = crealm;
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    /**
     * Decodes a decrypted Authenticator.
     *
     * @param plain the decrypted bytes (padding after the encoding is ignored)
     * @exception Asn1Exception if the bytes are not an Authenticator
     * @exception KrbApErrException if the version is not 5
     * @exception RealmException if the realm is empty
     */
    public Authenticator(byte[] plain)
            throws Asn1Exception, KrbApErrException, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerInputStream(plain).getDerValue(),
                KRB_AUTHENTICATOR);
        if (KrbAsn1.intField(in, 0) != AUTHENTICATOR_VNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        crealm = new Realm(KrbAsn1.field(in, 1, false));
        cname = new PrincipalName(KrbAsn1.field(in, 2, false), crealm);
        DerValue v = KrbAsn1.field(in, 3, true);
        cksum = (v == null) ? null : new Checksum(v);
        cusec = KrbAsn1.intField(in, 4);
        ctime = new KerberosTime(KrbAsn1.field(in, 5, false));
        v = KrbAsn1.field(in, 6, true);
        subKey = (v == null) ? null : new EncryptionKey(v);
        seqNumber = KrbAsn1.optIntField(in, 7);
        v = KrbAsn1.field(in, 8, true);
        authorizationData = (v == null) ? null : new AuthorizationData(v);
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(AUTHENTICATOR_VNO));
        KrbAsn1.put(out, 1, crealm.asn1Encode());
        KrbAsn1.put(out, 2, cname.asn1Encode());
        if (cksum != null) {
            KrbAsn1.put(out, 3, cksum.asn1Encode());
        }
        KrbAsn1.put(out, 4, KrbAsn1.integer(cusec));
        KrbAsn1.put(out, 5, ctime.asn1Encode());
        if (subKey != null) {
            KrbAsn1.put(out, 6, subKey.asn1Encode());
        }
        if (seqNumber != null) {
            KrbAsn1.put(out, 7, KrbAsn1.uint32(seqNumber.intValue()));
        }
        if (authorizationData != null) {
            KrbAsn1.put(out, 8, authorizationData.asn1Encode());
        }
        return KrbAsn1.sequence(out, KRB_AUTHENTICATOR);
    }
}
