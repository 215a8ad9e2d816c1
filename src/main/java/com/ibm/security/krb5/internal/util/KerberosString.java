/*
 * A Kerberos string (RFC 4120 section 5.2.1): an ASN.1 GeneralString that carries principal name
 * components, realm names and error text. Strings are encoded as ISO-8859-1 bytes, or as UTF-8
 * bytes when the system property com.ibm.security.krb5.useUTF8 is "true"; useUTF8() reports that
 * choice so that other code (name import, key derivation constants) uses the same character set.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A GeneralString value of the Kerberos protocol.
 */
public class KerberosString {

    /**
     * The system property that selects UTF-8 instead of ISO-8859-1 for Kerberos strings.
     */
    public static final String UTF8_PROPERTY = "com.ibm.security.krb5.useUTF8";

    private final String s;

    /**
     * Creates a Kerberos string.
     *
     * @param s the value
     */
    public KerberosString(String s) {
        this.s = s;
    }

    /**
     * Decodes a GeneralString.
     *
     * @param der the DER value, tagged GeneralString
     * @exception Asn1Exception if the value is not a GeneralString
     */
    public KerberosString(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_GeneralString) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        s = new String(der.getDataBytes(), charset());
    }

    /**
     * Tells whether Kerberos strings are encoded in UTF-8 (system property
     * com.ibm.security.krb5.useUTF8 set to "true") rather than ISO-8859-1. The property is read
     * on every call.
     *
     * @return true for UTF-8
     */
    public static boolean useUTF8() {
        String value = AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return System.getProperty(UTF8_PROPERTY);
            }
        });
        return "true".equalsIgnoreCase(value);
    }

    private static Charset charset() {
        return useUTF8() ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    /**
     * Returns the DER encoding as a GeneralString value.
     *
     * @return the DER value
     */
    public DerValue toDerValue() throws IOException {
        return new DerValue(DerValue.tag_GeneralString, s.getBytes(charset()));
    }

    /**
     * Returns the string value.
     */
    public String toString() {
        return s;
    }
}
