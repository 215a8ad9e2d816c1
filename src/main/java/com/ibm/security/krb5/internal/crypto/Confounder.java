/*
 * Supplies the random confounders that the encryption types put in front of the plaintext
 * (RFC 3961 section 5.3) and that the confounded DES checksums put in front of the message. All
 * bytes come from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * This class generates random confounders.
 */
public final class Confounder
{
    private static final SecureRandom random = new SecureRandom();

    private Confounder()
    {
    }

    /**
     * Returns a new array of random bytes.
     *
     * @param size the number of bytes.
     *
     * @return size random bytes.
     */
    public static byte[] bytes(int size)
    {
        byte[] data = new byte[size];
        random.nextBytes(data);
        return data;
    }
}
