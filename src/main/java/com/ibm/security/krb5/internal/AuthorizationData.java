/*
 * Authorization data (RFC 4120 section 5.2.6): AuthorizationData ::= SEQUENCE OF SEQUENCE {
 * ad-type [0] Int32, ad-data [1] OCTET STRING }. A client passes it to a TGS request, where it is
 * encrypted into the request body, and may find it in authenticators.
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
 * A list of authorization data elements.
 */
public class AuthorizationData {

    private final AuthorizationDataEntry[] entries;

    /**
     * Creates authorization data from the types and data of its elements.
     *
     * @param adTypes the ad-type of each element
     * @param adData  the ad-data of each element
     */
    public AuthorizationData(int[] adTypes, byte[][] adData) {
        entries = new AuthorizationDataEntry[adTypes.length];
        for (int i = 0; i < adTypes.length; i++) {
            entries[i] = new AuthorizationDataEntry(adTypes[i], adData[i]);
        }
    }

    /**
     * Decodes a SEQUENCE OF authorization data elements.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an AuthorizationData
     */
    public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_SequenceOf) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        List<AuthorizationDataEntry> list = new ArrayList<AuthorizationDataEntry>();
        DerInputStream in = encoding.getData();
        while (in.available() > 0) {
            list.add(new AuthorizationDataEntry(in.getDerValue()));
        }
        entries = list.toArray(new AuthorizationDataEntry[list.size()]);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        for (AuthorizationDataEntry entry : entries) {
            bytes.write(entry.asn1Encode());
        }
        DerOutputStream temp = new DerOutputStream();
        temp.write(DerValue.tag_SequenceOf, bytes);
        return temp.toByteArray();
    }

    /**
     * Returns a copy of the elements.
     */
    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }
}
