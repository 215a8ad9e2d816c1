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
     * Decodes an element.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an authorization data element
     */
    public AuthorizationDataEntry(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        adType = KrbAsn1.intField(in, 0);
        adData = KrbAsn1.field(in, 1, false).getOctetString();
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(adType));
        KrbAsn1.put(out, 1, KrbAsn1.octets(adData));
        return KrbAsn1.sequence(out, -1);
    }
}
