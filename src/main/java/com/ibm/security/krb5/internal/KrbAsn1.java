/*
 * Small DER helpers shared by the Kerberos message classes (RFC 4120 section 5): reading and
 * writing the explicitly tagged context fields [n] that every message SEQUENCE is made of, and the
 * INTEGER, UInt32, KerberosTime and OCTET STRING values inside them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Reads and writes explicitly tagged fields.
 */
public final class KrbAsn1 {

    private KrbAsn1() {
    }

    /**
     * Reads the next field if it carries the context tag [tag] and returns the value inside it.
     *
     * @param in       the contents of the enclosing SEQUENCE
     * @param tag      the context tag number
     * @param optional true if the field may be absent
     * @return the inner value, or null when an optional field is absent
     * @exception Asn1Exception if a required field is missing
     */
    public static DerValue field(DerInputStream in, int tag, boolean optional)
            throws Asn1Exception, IOException {
        if (in.available() > 0
                && (byte) in.peekByte() == DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag)) {
            return in.getDerValue().getData().getDerValue();
        }
        if (optional) {
            return null;
        }
        throw new Asn1Exception(Krb5.ASN1_MISSING_FIELD);
    }

    /**
     * Reads a required INTEGER field (also used for UInt32, whose values above 2^31-1 wrap to
     * negative ints).
     */
    public static int intField(DerInputStream in, int tag) throws Asn1Exception, IOException {
        return field(in, tag, false).getBigInteger().intValue();
    }

    /**
     * Reads an optional INTEGER field.
     */
    public static Integer optIntField(DerInputStream in, int tag) throws Asn1Exception, IOException {
        DerValue v = field(in, tag, true);
        return (v == null) ? null : Integer.valueOf(v.getBigInteger().intValue());
    }

    /**
     * Reads an optional KerberosTime field.
     */
    public static KerberosTime optTime(DerInputStream in, int tag) throws Asn1Exception, IOException {
        DerValue v = field(in, tag, true);
        return (v == null) ? null : new KerberosTime(v);
    }

    /**
     * Writes one encoded value as the context field [tag].
     */
    public static void put(DerOutputStream out, int tag, byte[] encoded) throws IOException {
        out.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) tag), encoded);
    }

    /**
     * Returns the encoding of an INTEGER.
     */
    public static byte[] integer(int value) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(value);
        return out.toByteArray();
    }

    /**
     * Returns the encoding of an OCTET STRING.
     */
    public static byte[] octets(byte[] value) {
        return new DerValue(DerValue.tag_OctetString, value).toByteArray();
    }

    /**
     * Returns the encoding of a UInt32 (the int read as unsigned).
     */
    public static byte[] uint32(int value) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(BigInteger.valueOf(value & 0xFFFFFFFFL));
        return out.toByteArray();
    }

    /**
     * Wraps the given field encodings into a SEQUENCE and, when application is not negative,
     * that SEQUENCE into the [APPLICATION application] tag.
     */
    public static byte[] sequence(DerOutputStream fields, int application) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.write(DerValue.tag_Sequence, fields);
        if (application < 0) {
            return seq.toByteArray();
        }
        DerOutputStream app = new DerOutputStream();
        app.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) application), seq);
        return app.toByteArray();
    }

    /**
     * Checks that a value is [APPLICATION application] (skipped when application is negative)
     * around a SEQUENCE and returns the contents of that SEQUENCE.
     *
     * @exception Asn1Exception if the tags differ
     */
    public static DerInputStream contents(DerValue encoding, int application)
            throws Asn1Exception, IOException {
        if (application >= 0) {
            if (encoding.getTag() != DerValue.createTag(DerValue.TAG_APPLICATION, true,
                    (byte) application)) {
                throw new Asn1Exception(Krb5.ASN1_BAD_ID);
            }
            encoding = encoding.getData().getDerValue();
        }
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return encoding.getData();
    }

    /**
     * Checks that a SEQUENCE has been read completely.
     *
     * @exception Asn1Exception if data is left
     */
    public static void end(DerInputStream in) throws Asn1Exception {
        if (in.available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_LENGTH);
        }
    }
}
