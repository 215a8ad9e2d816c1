/*
 * Implements the n-fold operation of RFC 3961 section 5.1, which stretches or shrinks a byte string
 * to a given length while giving every input bit a say in the output. The input is repeated until
 * the total is a common multiple of the input and output lengths, each repetition rotated 13 bits
 * further to the right than the one before. The repeated string is then cut into output-sized
 * blocks that are added with ones'-complement (end-around carry) addition. Strings are taken as
 * their UTF-8 bytes, the encoding of the RFC 3961 test vectors.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

import java.nio.charset.StandardCharsets;

/**
 * This class n-folds a byte string to a given number of bytes.
 */
public final class NFolder
{
    /**
     * The string to fold.
     */
    private final byte[] input;

    /**
     * Creates a folder for the bytes.
     *
     * @param input the bytes to fold; they are copied.
     */
    public NFolder(byte[] input)
    {
        if (input == null)
        {
            I18NException.throwIllegalArgumentException("NullBuffer");
        }
        this.input = input.clone();
    }

    /**
     * Creates a folder for the UTF-8 bytes of the string.
     *
     * @param input the string to fold.
     */
    public NFolder(String input)
    {
        if (input == null)
        {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }
        this.input = input.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Folds the input to the given size.
     *
     * @param size the number of output bytes.
     *
     * @return the n-fold of the input, size bytes long.
     */
    public byte[] fold(int size)
    {
        int inLen = input.length;
        if (inLen == 0 || size <= 0)
        {
            I18NException.throwIllegalArgumentException("BadNFoldArgs",
                new Integer[]
                {
                    Integer.valueOf(inLen), Integer.valueOf(size)
                });
        }
        int lcm = inLen / gcd(inLen, size) * size;
        int inBits = inLen * 8;

        // sum[] holds the running ones'-complement sum of the size-byte blocks, one int per byte
        // so that carries can be collected before they are propagated.
        int[] sum = new int[size];
        for (int i = 0; i < lcm; i++)
        {
            // Byte i of the repeated string lies in copy i / inLen, which is the input rotated
            // right by 13 bits per earlier copy. Its bits come from the input at bit positions
            // shifted back by that rotation.
            int rotation = (13 * (i / inLen)) % inBits;
            int firstBit = ((i % inLen) * 8 - rotation + inBits) % inBits;
            int value = 0;
            for (int b = 0; b < 8; b++)
            {
                int bit = (firstBit + b) % inBits;
                value = (value << 1) | ((input[bit >>> 3] >>> (7 - (bit & 7))) & 1);
            }
            sum[i % size] += value;
        }

        // Propagate the carries from the last byte towards the first; a carry out of the first
        // byte wraps round to the last one, until none is left.
        int carry = 0;
        do
        {
            for (int i = size - 1; i >= 0; i--)
            {
                sum[i] += carry;
                carry = sum[i] >>> 8;
                sum[i] &= 0xFF;
            }
        }
        while (carry != 0);

        byte[] result = new byte[size];
        for (int i = 0; i < size; i++)
        {
            result[i] = (byte) sum[i];
        }
        return result;
    }

    private static int gcd(int a, int b)
    {
        while (b != 0)
        {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
