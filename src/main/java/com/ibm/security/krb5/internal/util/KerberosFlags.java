/*
 * The Kerberos flag bit strings (RFC 4120 section 5.2.8, KerberosFlags ::= BIT STRING (SIZE
 * (32..MAX))) shared by KDC options, ticket flags and AP options. Bit 0 is the most significant
 * bit of the first octet. The DER form always carries at least 32 bits, as the RFC requires
 * (a plain DER named-bit encoding would drop trailing zero bits, which old KDCs reject).
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A set of numbered Kerberos flags.
 */
public class KerberosFlags {

    /** The number of bits of every Kerberos flags value. */
    public static final int BITS = 32;

    private final boolean[] bits = new boolean[BITS];

    /**
     * Creates a value with all flags cleared.
     */
    public KerberosFlags() {
    }

    /**
     * Creates a value from the given flags; bits beyond 31 are ignored.
     *
     * @param flags the flags, index = bit number
     */
    public KerberosFlags(boolean[] flags) {
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, BITS));
    }

    /**
     * Decodes a BIT STRING; bits beyond 31 are ignored and missing bits are cleared.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the value is not a BIT STRING
     */
    public KerberosFlags(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_BitString) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        boolean[] flags = encoding.getUnalignedBitString();
        System.arraycopy(flags, 0, bits, 0, Math.min(flags.length, BITS));
    }

    /**
     * Returns the DER encoding, a 32-bit BIT STRING.
     */
    public byte[] asn1Encode() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putUnalignedBitString(bits);
        return out.toByteArray();
    }

    /**
     * Sets or clears a flag.
     *
     * @param index the bit number (0..31)
     * @param value true to set
     */
    public void set(int index, boolean value) {
        bits[index] = value;
    }

    /**
     * Returns a flag.
     *
     * @param index the bit number (0..31)
     */
    public boolean get(int index) {
        return bits[index];
    }

    /**
     * Returns a copy of the flags, index = bit number.
     */
    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    /**
     * Returns the bits as a string of 0 and 1, bit 0 first.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(BITS);
        for (boolean b : bits) {
            sb.append(b ? '1' : '0');
        }
        return sb.toString();
    }
}
