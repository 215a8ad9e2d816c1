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
        this(new DerValue(data));
    }

    /**
     * Decodes an error message.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not a KRB-ERROR
     * @exception KrbApErrException if the version or message type is wrong
     * @exception RealmException if a realm is empty
     */
    public KRBError(DerValue encoding) throws Asn1Exception, KrbApErrException, RealmException, IOException {
        if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) Krb5.KRB_ERROR)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue seq = encoding.getData().getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = seq.getData();
        pvno = parseInt(in, 0, false).intValue();
        if (pvno != Krb5.PVNO) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADVERSION);
        }
        if (parseInt(in, 1, false).intValue() != Krb5.KRB_ERROR) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MSG_TYPE);
        }
        cTime = KerberosTime.parse(in, (byte) 2, true);
        cuSec = parseInt(in, 3, true);
        sTime = KerberosTime.parse(in, (byte) 4, false);
        suSec = parseInt(in, 5, false);
        errorCode = parseInt(in, 6, false).intValue();
        crealm = Realm.parse(in, (byte) 7, true);
        cname = PrincipalName.parse(in, (byte) 8, true, crealm);
        realm = Realm.parse(in, (byte) 9, false);
        sname = PrincipalName.parse(in, (byte) 10, false, realm);
        if (in.available() > 0 && (in.peekByte() & 0x1f) == 11) {
            eText = new KerberosString(in.getDerValue().getData().getDerValue()).toString();
        } else {
            eText = null;
        }
        if (in.available() > 0 && (in.peekByte() & 0x1f) == 12) {
            eData = in.getDerValue().getData().getOctetString();
        } else {
            eData = null;
        }
        if (in.available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_LENGTH);
        }
    }

    /**
     * Reads an INTEGER field with the given context tag.
     *
     * @return the value, or null if an optional field is absent
     */
    private static Integer parseInt(DerInputStream in, int tag, boolean optional)
            throws Asn1Exception, IOException {
        if (optional && (in.available() == 0 || (in.peekByte() & 0x1f) != tag)) {
            return null;
        }
        DerValue der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return Integer.valueOf(der.getData().getInteger());
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        putInt(bytes, 0, pvno);
        putInt(bytes, 1, Krb5.KRB_ERROR);
        if (cTime != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), cTime.asn1Encode());
        }
        if (cuSec != null) {
            putInt(bytes, 3, cuSec.intValue());
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 4), sTime.asn1Encode());
        putInt(bytes, 5, suSec.intValue());
        putInt(bytes, 6, errorCode);
        if (crealm != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 7), crealm.asn1Encode());
        }
        if (cname != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 8), cname.asn1Encode());
        }
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 9), realm.asn1Encode());
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 10), sname.asn1Encode());
        if (eText != null) {
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 11),
                    new KerberosString(eText).toDerValue().toByteArray());
        }
        if (eData != null) {
            DerOutputStream temp = new DerOutputStream();
            temp.putOctetString(eData);
            bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 12), temp);
        }
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, bytes);
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) Krb5.KRB_ERROR), seq);
        return out.toByteArray();
    }

    private static void putInt(DerOutputStream out, int tag, int value) throws IOException {
        DerOutputStream temp = new DerOutputStream();
        temp.putInteger(value);
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag), temp);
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
