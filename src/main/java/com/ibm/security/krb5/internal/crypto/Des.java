/*
 * Single-DES helpers for the des-cbc-crc and des-cbc-md5 encryption types, the DES-based checksums
 * and the triple-DES key construction: odd parity in the low bit of each key byte, the weak-key
 * correction of RFC 3961 section 6.2, DES in CBC mode without padding, the DES CBC MAC (the last
 * ciphertext block) and the DES string-to-key function of RFC 3961 section 6.2 (the "mit" variant,
 * s2kparams empty or 00). Passwords and salts are taken as UTF-8 bytes as in the RFC test vectors.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class holds the DES operations the Kerberos DES types need.
 */
public final class Des
{
    /**
     * Bytes in a DES key and in a DES block.
     */
    static final int BLOCK_SIZE = 8;

    private Des()
    {
    }

    /**
     * Sets odd parity in the least significant bit of the eight key bytes starting at offset,
     * leaving their upper seven bits as they are.
     *
     * @param key the key bytes.
     *
     * @param offset the index of the first of the eight bytes.
     */
    public static void set_parity(byte[] key, int offset)
    {
        for (int i = offset; i < offset + BLOCK_SIZE; i++)
        {
            int b = key[i] & 0xFE;
            // Bit count of the upper seven bits even: the parity bit must be 1 to make it odd.
            key[i] = (byte) ((Integer.bitCount(b) & 1) == 0 ? b | 1 : b);
        }
    }

    /**
     * Sets odd parity on an 8-byte key and, when the result is one of the weak or semi-weak DES
     * keys, XORs its last byte with 0xF0 (key_correction of RFC 3961 section 6.2).
     *
     * @param key the 8-byte key, corrected in place.
     */
    static void keyCorrection(byte[] key)
    {
        set_parity(key, 0);
        try
        {
            if (DESKeySpec.isWeak(key, 0))
            {
                key[7] ^= (byte) 0xF0;
            }
        }
        catch (Exception exc)
        {
            // isWeak only fails for a short array, which the callers never pass.
            I18NException.throwIllegalArgumentException("BadKeySize",
                new Integer[]
                {
                    Integer.valueOf(BLOCK_SIZE), Integer.valueOf(key.length)
                });
        }
    }

    /**
     * Encrypts or decrypts data with DES in CBC mode without padding.
     *
     * @param data the data; its length must be a multiple of 8.
     *
     * @param key the 8-byte DES key.
     *
     * @param ivec the 8-byte initialization vector.
     *
     * @param encrypt true to encrypt, false to decrypt.
     *
     * @return the processed data, as long as the input.
     *
     * @exception KrbCryptoException if the cipher is unavailable or refuses the input.
     */
    public static byte[] cbc(byte[] data, byte[] key, byte[] ivec, boolean encrypt)
        throws KrbCryptoException
    {
        checkKey(key);
        try
        {
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(key, "DES"), new IvParameterSpec(ivec));
            return des.doFinal(data);
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Computes the DES CBC MAC: the last block of the CBC encryption of the data padded with
     * zero bytes to a multiple of 8.
     *
     * @param data the data.
     *
     * @param key the 8-byte DES key.
     *
     * @param ivec the 8-byte initialization vector.
     *
     * @return the 8-byte MAC.
     *
     * @exception KrbCryptoException if the cipher fails.
     */
    static byte[] cbcMac(byte[] data, byte[] key, byte[] ivec)
        throws KrbCryptoException
    {
        byte[] cipher = cbc(zeroPad(data), key, ivec, true);
        return Arrays.copyOfRange(cipher, cipher.length - BLOCK_SIZE, cipher.length);
    }

    /**
     * Returns the data padded with zero bytes to the next multiple of 8; data that is already a
     * non-empty multiple of 8 comes back as a copy of the same length, empty data as one block.
     */
    static byte[] zeroPad(byte[] data)
    {
        int len = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        return Arrays.copyOf(data, len == 0 ? BLOCK_SIZE : len);
    }

    /**
     * Converts a password and salt into a DES key (RFC 3961 section 6.2, mit_des_string_to_key).
     * The UTF-8 bytes of password followed by salt are zero-padded to whole blocks and folded
     * into 56 bits, every second block with its bits reversed. That gives a temporary key, which
     * is used as both key and IV for a CBC MAC over the same padded bytes; the MAC, with parity
     * and weak-key correction, is the key.
     *
     * @param password the password.
     *
     * @param salt the salt, or null for none.
     *
     * @return the 8-byte key.
     *
     * @exception KrbCryptoException if the DES cipher fails.
     */
    static byte[] stringToKey(char[] password, String salt)
        throws KrbCryptoException
    {
        if (password == null)
        {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }
        String text = (salt == null) ? new String(password) : new String(password) + salt;
        byte[] padded = zeroPad(text.getBytes(StandardCharsets.UTF_8));
        byte[] tempKey = null;
        try
        {
            long folded = 0;
            boolean odd = true;
            for (int block = 0; block < padded.length; block += BLOCK_SIZE)
            {
                // The low seven bits of each byte, first byte first, make a 56-bit string.
                long bits = 0;
                for (int i = 0; i < BLOCK_SIZE; i++)
                {
                    bits = (bits << 7) | (padded[block + i] & 0x7F);
                }
                if (!odd)
                {
                    bits = Long.reverse(bits) >>> 8;
                }
                odd = !odd;
                folded ^= bits;
            }

            // Each group of seven bits becomes the upper seven bits of a key byte, leaving the
            // low bit for the parity.
            tempKey = new byte[BLOCK_SIZE];
            for (int i = 0; i < BLOCK_SIZE; i++)
            {
                tempKey[i] = (byte) (((folded >>> (7 * (7 - i))) & 0x7F) << 1);
            }
            keyCorrection(tempKey);

            byte[] key = cbcMac(padded, tempKey, tempKey);
            keyCorrection(key);
            return key;
        }
        finally
        {
            Arrays.fill(padded, (byte) 0);
            if (tempKey != null)
            {
                Arrays.fill(tempKey, (byte) 0);
            }
        }
    }

    /**
     * Checks that the key is present and 8 bytes long.
     */
    static void checkKey(byte[] key)
    {
        if (key == null)
        {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        if (key.length != BLOCK_SIZE)
        {
            I18NException.throwIllegalArgumentException("BadKeySize",
                new Integer[]
                {
                    Integer.valueOf(BLOCK_SIZE), Integer.valueOf(key.length)
                });
        }
    }
}
