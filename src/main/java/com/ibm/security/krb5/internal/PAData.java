/*
 * Pre-authentication data (RFC 4120 section 5.2.7): PA-DATA ::= SEQUENCE { padata-type [1]
 * Int32, padata-value [2] OCTET STRING } (there is no tag [0]). The static helpers read the
 * SEQUENCE OF PA-DATA of KDC requests and replies, and the METHOD-DATA a KDC puts in the e-data
 * of a KRB-ERROR (for example with KDC_ERR_PREAUTH_REQUIRED).
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One pre-authentication data element.
 */
public class PAData {

    private final int pADataType;
    private final byte[] pADataValue;

    /**
     * Creates a pre-authentication element.
     *
     * @param type  the padata type (Krb5.PA_*)
     * @param value the value, normally a DER encoding
     */
    public PAData(int type, byte[] value) {
        pADataType = type;
        pADataValue = (value == null) ? new byte[0] : value.clone();
    }

    /**
     * Decodes a PA-DATA SEQUENCE.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not a PA-DATA
     */
    public PAData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = encoding.getData();
        DerValue der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        pADataType = der.getData().getInteger();
        der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        pADataValue = der.getData().getOctetString();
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
        temp.putInteger(pADataType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.putOctetString(pADataValue);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 2), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }

    /**
     * Returns the padata type.
     */
    public int getType() {
        return pADataType;
    }

    /**
     * Returns a copy of the value.
     */
    public byte[] getValue() {
        return pADataValue.clone();
    }

    /**
     * Reads a SEQUENCE OF PA-DATA wrapped in an explicit context tag.
     *
     * @param data        the stream positioned at the field
     * @param explicitTag the context tag number
     * @param optional    true if the field may be absent
     * @return the elements, or null if an optional field is absent
     * @exception Asn1Exception if a required field has another tag
     */
    public static PAData[] parseSequence(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, IOException {
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1f) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1f)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return decodeSequence(der.getData().getDerValue());
    }

    /**
     * Decodes a METHOD-DATA (a SEQUENCE OF PA-DATA), such as the e-data of a KRB-ERROR.
     *
     * @param encoding the DER encoding
     * @return the elements
     * @exception Asn1Exception if the encoding is not a SEQUENCE OF PA-DATA
     */
    public static PAData[] parseMethodData(byte[] encoding) throws Asn1Exception, IOException {
        return decodeSequence(new DerValue(encoding));
    }

    private static PAData[] decodeSequence(DerValue seq) throws Asn1Exception, IOException {
        if (seq.getTag() != DerValue.tag_SequenceOf) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        List<PAData> list = new ArrayList<PAData>();
        DerInputStream in = seq.getData();
        while (in.available() > 0) {
            list.add(new PAData(in.getDerValue()));
        }
        return list.toArray(new PAData[list.size()]);
    }
}
