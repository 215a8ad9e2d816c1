/*
 * The KDC options of a KDC request (RFC 4120 section 5.4.1, the kdc-options field of
 * KDC-REQ-BODY): which ticket properties the client asks for, by bit number.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.util.KerberosFlags;

/**
 * The options of a KDC request.
 */
public class KDCOptions extends KerberosFlags {

    public static final int FORWARDABLE = 1;
    public static final int FORWARDED = 2;
    public static final int PROXIABLE = 3;
    public static final int PROXY = 4;
    public static final int ALLOW_POSTDATE = 5;
    public static final int RENEWABLE = 8;
    public static final int RENEW = 30;

    /**
     * Creates a value with all flags cleared.
     */
    public KDCOptions() {
    }
}
