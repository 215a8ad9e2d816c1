/*
 * The flags of a Kerberos ticket (RFC 4120 section 5.3, TicketFlags), as the KDC sets them in
 * the ticket and in the encrypted part of its reply.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosFlags;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket.
 */
public class TicketFlags extends KerberosFlags {

    public static final int FORWARDABLE = 1;
    public static final int INVALID = 7;
    public static final int RENEWABLE = 8;
    public static final int OK_AS_DELEGATE = 13;

    /**
     * Creates a value from the given flags.
     *
     * @param flags the flags, index = bit number
     */
    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    /**
     * Decodes a BIT STRING.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the value is not a BIT STRING
     */
    public TicketFlags(DerValue encoding) throws Asn1Exception, IOException {
        super(encoding);
    }
}
