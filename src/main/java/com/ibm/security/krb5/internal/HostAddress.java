/*
 * A network address in a Kerberos message (RFC 4120 section 5.2.5): SEQUENCE { addr-type [0]
 * Int32, address [1] OCTET STRING }, with address type 2 for IPv4 (4 octets) and 24 for IPv6
 * (16 octets, RFC 4120 section 7.5.3). Addresses are equal when type and octets are equal.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A host address of a Kerberos message.
 */
public class HostAddress {

    /** Address type of an IPv4 address. */
    public static final int ADDRTYPE_INET = 2;
    /** Address type of an IPv6 address. */
    public static final int ADDRTYPE_INET6 = 24;

    private final int addrType;
    private final byte[] address;

    /**
     * Creates the address of an internet host.
     *
     * @param inetAddress the address
     */
    public HostAddress(InetAddress inetAddress) {
        addrType = (inetAddress instanceof Inet6Address) ? ADDRTYPE_INET6 : ADDRTYPE_INET;
        address = inetAddress.getAddress();
    }

    /**
     * Creates an address from its type and octets.
     *
     * @param addrType the address type (ADDRTYPE_INET, ADDRTYPE_INET6, ...)
     * @param address  the address octets (copied)
     */
    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address.clone();
    }

    /**
     * Decodes a HostAddress SEQUENCE.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not a HostAddress
     */
    public HostAddress(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        addrType = KrbAsn1.intField(in, 0);
        address = KrbAsn1.field(in, 1, false).getOctetString();
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(addrType));
        KrbAsn1.put(out, 1, KrbAsn1.octets(address));
        return KrbAsn1.sequence(out, -1);
    }

    /**
     * Returns the internet address, or null when the address is not an IPv4 or IPv6 address.
     */
    public InetAddress getInetAddress() {
        if ((addrType == ADDRTYPE_INET && address.length == 4)
                || (addrType == ADDRTYPE_INET6 && address.length == 16)) {
            try {
                return InetAddress.getByAddress(address);
            } catch (UnknownHostException e) {
                // not reached: the length was checked
            }
        }
        return null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostAddress)) {
            return false;
        }
        HostAddress other = (HostAddress) obj;
        return addrType == other.addrType && Arrays.equals(address, other.address);
    }

    public int hashCode() {
        return 37 * addrType + Arrays.hashCode(address);
    }
}
