/*
 * The list of network addresses of a Kerberos message (RFC 4120 section 5.2.5, HostAddresses ::=
 * SEQUENCE OF HostAddress), such as the client addresses of a ticket. Two lists are equal when
 * they hold the same addresses, in any order.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A list of host addresses.
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    /**
     * Creates the list of the given internet addresses.
     *
     * @param inetAddresses the addresses
     */
    public HostAddresses(InetAddress[] inetAddresses) {
        addresses = new HostAddress[inetAddresses.length];
        for (int i = 0; i < inetAddresses.length; i++) {
            addresses[i] = new HostAddress(inetAddresses[i]);
        }
    }

    /**
     * Creates the list of the given addresses.
     *
     * @param addresses the addresses
     */
    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    /**
     * Decodes a SEQUENCE OF HostAddress.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not a HostAddresses
     */
    public HostAddresses(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        List<HostAddress> list = new ArrayList<HostAddress>();
        while (in.available() > 0) {
            list.add(new HostAddress(in.getDerValue()));
        }
        addresses = list.toArray(new HostAddress[list.size()]);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream bytes = new DerOutputStream();
        for (HostAddress address : addresses) {
            bytes.write(address.asn1Encode());
        }
        return KrbAsn1.sequence(bytes, -1);
    }

    /**
     * Returns the IPv4 and IPv6 addresses of the list; other address types are left out.
     */
    public InetAddress[] getInetAddresses() {
        List<InetAddress> list = new ArrayList<InetAddress>();
        for (HostAddress address : addresses) {
            InetAddress inet = address.getInetAddress();
            if (inet != null) {
                list.add(inet);
            }
        }
        return list.toArray(new InetAddress[list.size()]);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HostAddresses)) {
            return false;
        }
        return new HashSet<HostAddress>(Arrays.asList(addresses))
                .equals(new HashSet<HostAddress>(Arrays.asList(((HostAddresses) obj).addresses)));
    }

    public int hashCode() {
        return new HashSet<HostAddress>(Arrays.asList(addresses)).hashCode();
    }
}
