/*
 * The KRB-ERROR message (RFC 4120 section 5.9.1): [APPLICATION 30] SEQUENCE { pvno [0] INTEGER
 * (5), msg-type [1] INTEGER (30), ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds
 * OPTIONAL, stime [4] KerberosTime, susec [5] Microseconds, error-code [6] Int32, crealm [7] Realm
 * OPTIONAL, cname [8] PrincipalName OPTIONAL, realm [9] Realm, sname [10] PrincipalName, e-text
 * [11] KerberosString OPTIONAL, e-data [12] OCTET STRING OPTIONAL }. The constructor takes the
 * fields in that order (msg-type is fixed); decoding checks the protocol version and message
 * type. The error code, text and data are public fields as well as getters.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos error message.
 */
public class KRBError {

    private final int pvno;
    private final KerberosTime cTime;
    private final Integer cuSec;
    private final KerberosTime sTime;
    private final Integer suSec;
    /** The error code (RFC 4120 section 7.5.9). */
    public final int errorCode;
    private final Realm crealm;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    /** The error text, or null. */
    public final String eText;
    /** The error data, or null. */
    public final byte[] eData;

    /**
     * Creates an error message.
     *
     * @param pvno      the protocol version, null for 5
     * @param cTime     the client time of the failed request, may be null
     * @param cuSec     the microseconds of cTime, may be null
     * @param sTime     the server time
     * @param suSec     the microseconds of sTime
     * @param errorCode the error code
     * @param crealm    the client realm, may be null
     * @param cname     the client name, may be null
     * @param realm     the service realm
     * @param sname     the service name
     * @param eText     the error text, may be null
     * @param eData     the error data, may be null
     */
    public KRBError(Integer pvno, KerberosTime cTime, Integer cuSec, KerberosTime sTime, Integer suSec,
            int errorCode, Realm crealm, PrincipalName cname, Realm realm, PrincipalName sname,
            String eText, byte[] eData) {
        this.pvno = (pvno == null) ? Krb5.PVNO : pvno.intValue();
        this.cTime = cTime;
        this.cuSec = cuSec;
        this.sTime = sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.crealm = crealm;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.eText = eText;
        this.eData = eData;
    }

    /**
     * Decodes an error message.
     *
     * @param data the DER encoding
     * @exception Asn1Exception if the encoding is not a KRB-ERROR
     * @exception KrbApErrException if the version or message type is wrong
     * @exception RealmException if a realm is empty
     */
    public KRBError(byte[] data) throws Asn1Exception, KrbApErrException, RealmException, IOException {
        DerInputStream in = KrbAsn1.contents(new DerValue(data), Krb5.KRB_ERROR);
        pvno = KrbAsn1.intField(in, 0);
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (KrbAsn1.intField(in, 1) != Krb5.KRB_ERROR) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        cTime = KrbAsn1.optTime(in, 2);
        cuSec = KrbAsn1.optIntField(in, 3);
        sTime = new KerberosTime(KrbAsn1.field(in, 4, false));
        suSec = KrbAsn1.intField(in, 5);
        errorCode = KrbAsn1.intField(in, 6);
        DerValue v = KrbAsn1.field(in, 7, true);
        crealm = (v == null) ? null : new Realm(v);
        v = KrbAsn1.field(in, 8, true);
        cname = (v == null) ? null : new PrincipalName(v, crealm);
        realm = new Realm(KrbAsn1.field(in, 9, false));
        sname = new PrincipalName(KrbAsn1.field(in, 10, false), realm);
        v = KrbAsn1.field(in, 11, true);
        eText = (v == null) ? null : new KerberosString(v).toString();
        v = KrbAsn1.field(in, 12, true);
        eData = (v == null) ? null : v.getOctetString();
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(pvno));
        KrbAsn1.put(out, 1, KrbAsn1.integer(Krb5.KRB_ERROR));
        if (cTime != null) {
            KrbAsn1.put(out, 2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            KrbAsn1.put(out, 3, KrbAsn1.integer(cuSec.intValue()));
        }
        KrbAsn1.put(out, 4, sTime.asn1Encode());
        KrbAsn1.put(out, 5, KrbAsn1.integer(suSec.intValue()));
        KrbAsn1.put(out, 6, KrbAsn1.integer(errorCode));
        if (crealm != null) {
            KrbAsn1.put(out, 7, crealm.asn1Encode());
        }
        if (cname != null) {
            KrbAsn1.put(out, 8, cname.asn1Encode());
        }
        KrbAsn1.put(out, 9, realm.asn1Encode());
        KrbAsn1.put(out, 10, sname.asn1Encode());
        if (eText != null) {
            KrbAsn1.put(out, 11, new KerberosString(eText).toDerValue().toByteArray());
        }
        if (eData != null) {
            KrbAsn1.put(out, 12, KrbAsn1.octets(eData));
        }
        return KrbAsn1.sequence(out, Krb5.KRB_ERROR);
    }

    /**
     * Returns the client time of the failed request, or null.
     */
    public KerberosTime getClientTime() {
        return cTime;
    }

    /**
     * Returns the microseconds of the client time, or null.
     */
    public Integer getClientMicroSeconds() {
        return cuSec;
    }

    /**
     * Returns the server time.
     */
    public KerberosTime getServerTime() {
        return sTime;
    }

    /**
     * Returns the microseconds of the server time.
     */
    public Integer getServerMicroSeconds() {
        return suSec;
    }

    /**
     * Returns the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the error text, or null.
     */
    public String getErrorString() {
        return eText;
    }
}
