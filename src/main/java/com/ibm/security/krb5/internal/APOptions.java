/*
 * The options of an AP-REQ (RFC 4120 section 5.5.1, APOptions); the client only sets
 * mutual-required, to ask for mutual authentication.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The options of an AP request.
 */
public class APOptions extends KerberosFlags {

    public static final int MUTUAL_REQUIRED = 2;

    /**
     * Creates a value with all flags cleared.
     */
    public APOptions() {
    }

    /**
     * Decodes a BIT STRING.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the value is not a BIT STRING
     */
    public APOptions(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
