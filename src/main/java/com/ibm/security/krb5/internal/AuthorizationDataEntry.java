/*
 * One element of Kerberos authorization data (RFC 4120 section 5.2.6): SEQUENCE { ad-type [0]
 * Int32, ad-data [1] OCTET STRING }.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An authorization data element.
 */
public class AuthorizationDataEntry {

    /** The ad-type. */
    public final int adType;
    /** The ad-data. */
    public final byte[] adData;

    /**
     * Creates an element.
     *
     * @param type the ad-type
     * @param data the ad-data
     */
    public AuthorizationDataEntry(int type, byte[] data) {
        adType = type;
        adData = data.clone();
    }

    /**
     * Decodes an element.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an authorization data element
     */
    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = encoding.getData();
        DerValue der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        adType = der.getData().getInteger();
        der = in.getDerValue();
        if (der.getTag() != DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        adData = der.getData().getOctetString();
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
        temp.putInteger(adType);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
        temp = new DerOutputStream();
        temp.putOctetString(adData);
        bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
        temp = new DerOutputStream();
        temp.write(DerValue.tag_Sequence, bytes);
        return temp.toByteArray();
    }
}
