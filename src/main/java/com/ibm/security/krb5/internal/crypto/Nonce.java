/*
 * Supplies the nonce of a KDC request (RFC 4120 section 5.4.1): a random number that the KDC
 * copies into its reply so the client can match the reply to the request. The value is drawn from
 * a SecureRandom and kept non-negative, because the nonce is a UInt32 sent as an ASN.1 INTEGER and
 * some KDCs mishandle negative values.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * This class generates nonces for KDC requests.
 */
public final class Nonce
{
    private static final SecureRandom random = new SecureRandom();

    private Nonce()
    {
    }

    /**
     * Returns a new random nonce.
     *
     * @return a random value between 0 and Integer.MAX_VALUE.
     */
    public static int value()
    {
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
