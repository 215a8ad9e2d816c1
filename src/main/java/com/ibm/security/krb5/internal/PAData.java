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
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        pADataType = KrbAsn1.intField(in, 1);
        pADataValue = KrbAsn1.field(in, 2, false).getOctetString();
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 1, KrbAsn1.integer(pADataType));
        KrbAsn1.put(out, 2, KrbAsn1.octets(pADataValue));
        return KrbAsn1.sequence(out, -1);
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
        DerValue der = KrbAsn1.field(data, explicitTag, optional);
        return (der == null) ? null : decodeSequence(der);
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
        DerInputStream in = KrbAsn1.contents(seq, -1);
        List<PAData> list = new ArrayList<PAData>();
        while (in.available() > 0) {
            list.add(new PAData(in.getDerValue()));
        }
        return list.toArray(new PAData[list.size()]);
    }
}
