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
     * Decodes a SEQUENCE OF authorization data elements.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an AuthorizationData
     */
    public AuthorizationData(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        List<AuthorizationDataEntry> list = new ArrayList<AuthorizationDataEntry>();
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
        return KrbAsn1.sequence(bytes, -1);
    }

    /**
     * Returns a copy of the elements.
     */
    public AuthorizationDataEntry[] getEntries() {
        return entries.clone();
    }
}
