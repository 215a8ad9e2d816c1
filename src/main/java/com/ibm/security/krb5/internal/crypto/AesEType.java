/*
 * Implements aes128-cts-hmac-sha1-96 (etype 17) and aes256-cts-hmac-sha1-96 (etype 18) of RFC 3962,
 * the simplified profile of RFC 3961 section 5.3 over AES in CBC mode with ciphertext stealing.
 * For each key usage, deriveKey makes an encryption key (constant usage | AA), an integrity key
 * (usage | 55) and, for the checksums in CksumType, a checksum key (usage | 99). encrypt puts a
 * random 16-byte confounder in front of the plaintext, encrypts that with CTS and a zero vector and
 * appends the first 12 bytes of the HMAC-SHA1 of confounder and plaintext. decrypt checks that
 * trailer and keeps the plaintext for decryptedData. stringToKey runs PBKDF2-HMAC-SHA1 over the
 * UTF-8 password and salt with the iteration count from the string-to-key parameters (default
 * 4096) and derives the key with the constant "kerberos".
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the AES CTS HMAC-SHA1-96 encryption types.
 */
public final class AesEType extends EType
{
    /**
     * Bytes in an AES block, which is also the confounder size.
     */
    static final int BLOCK_SIZE = 16;

    /**
     * Bytes of the truncated HMAC-SHA1 that protects the data.
     */
    static final int HMAC_SIZE = 12;

    /**
     * The PBKDF2 iteration count used when the string-to-key parameters are empty.
     */
    private static final int DEFAULT_ITERATIONS = 4096;

    private static final byte[] KERBEROS = "kerberos".getBytes(StandardCharsets.US_ASCII);

    /**
     * Creates an AES encryption type.
     *
     * @param eType 17 for AES128 or 18 for AES256.
     */
    AesEType(int eType)
    {
        super(eType);
    }

    /**
     * Returns 16 for AES128 and 32 for AES256.
     */
    public int keySize()
    {
        return keySize(eType);
    }

    /**
     * Returns the cipher block size.
     */
    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Returns the size of the confounder, one block.
     */
    public int confounderSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Returns 0: ciphertext stealing needs no padding.
     */
    public int minimumPadSize()
    {
        return 0;
    }

    /**
     * Returns hmac-sha1-96-aes128 (15) or hmac-sha1-96-aes256 (16).
     */
    public int checksumType()
    {
        return eType - 2;
    }

    /**
     * Returns the size of the truncated HMAC, 12 bytes.
     */
    public int checksumSize()
    {
        return HMAC_SIZE;
    }

    /**
     * Not supported: the checksums of this type are keyed (see CksumType).
     */
    public byte[] calculateChecksum(byte[] data, int size)
        throws KrbCryptoException
    {
        throw new KrbCryptoException("MethodNoSupp", new String[]
        {
            "calculateChecksum(byte[],int)"
        });
    }

    /**
     * Not supported; AES encryption requires a key usage.
     */
    public byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
        return null;
    }

    /**
     * Not supported; AES encryption requires a key usage.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
        return null;
    }

    /**
     * Not supported; AES decryption requires a key usage.
     */
    public void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
    }

    /**
     * Not supported; AES decryption requires a key usage.
     */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
    }

    /**
     * Encrypts confounder | data with keys derived for the usage and appends the truncated
     * HMAC-SHA1 of confounder | data.
     *
     * @param data the plaintext.
     *
     * @param key the base key, 16 or 32 bytes.
     *
     * @param usage the key usage number.
     *
     * @return the ciphertext: as long as the plaintext plus 16, followed by 12 HMAC bytes.
     */
    public byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException
    {
        if (data == null)
        {
            I18NException.throwIllegalArgumentException("NoData");
        }
        checkKey(key, eType);
        byte[] encKey = null;
        byte[] intKey = null;
        byte[] plain = Arrays.copyOf(Confounder.bytes(BLOCK_SIZE), BLOCK_SIZE + data.length);
        System.arraycopy(data, 0, plain, BLOCK_SIZE, data.length);
        try
        {
            encKey = deriveKey(key, usageConstant(usage, Des3EType.KD_ENCRYPTION));
            intKey = deriveKey(key, usageConstant(usage, Des3EType.KD_INTEGRITY));
            byte[] encrypted = cts(plain, encKey, true);
            byte[] mac = Des3EType.hmacSha1(plain, intKey);
            byte[] cipher = Arrays.copyOf(encrypted, encrypted.length + HMAC_SIZE);
            System.arraycopy(mac, 0, cipher, encrypted.length, HMAC_SIZE);
            return cipher;
        }
        finally
        {
            Arrays.fill(plain, (byte) 0);
            clear(encKey);
            clear(intKey);
        }
    }

    /**
     * Decrypts the ciphertext with keys derived for the usage and checks its HMAC. The plaintext
     * without the confounder is available from decryptedData.
     *
     * @param cipher the ciphertext.
     *
     * @param key the base key, 16 or 32 bytes.
     *
     * @param usage the key usage number.
     *
     * @exception KrbApErrException with KRB_AP_ERR_BAD_INTEGRITY when the ciphertext is shorter
     * than a confounder and an HMAC or its HMAC does not match.
     */
    public void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException
    {
        if (cipher == null)
        {
            I18NException.throwIllegalArgumentException("NullBuffer");
        }
        checkKey(key, eType);
        if (cipher.length < BLOCK_SIZE + HMAC_SIZE)
        {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY, "BadLenNoConfounder", null);
        }
        byte[] encKey = null;
        byte[] intKey = null;
        byte[] plain = null;
        try
        {
            int len = cipher.length - HMAC_SIZE;
            encKey = deriveKey(key, usageConstant(usage, Des3EType.KD_ENCRYPTION));
            intKey = deriveKey(key, usageConstant(usage, Des3EType.KD_INTEGRITY));
            plain = cts(Arrays.copyOf(cipher, len), encKey, false);
            byte[] mac = Arrays.copyOf(Des3EType.hmacSha1(plain, intKey), HMAC_SIZE);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, len, cipher.length)))
            {
                if (Krb5Debug.on(Krb5Debug.CRYPTO))
                {
                    new Krb5Debug("AesEType:" + Thread.currentThread().getName() + ": ")
                        .out(Krb5Debug.CRYPTO, "decrypt: etype " + eType + " HMAC mismatch");
                }
                throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
            }
            decrypted = Arrays.copyOfRange(plain, BLOCK_SIZE, plain.length);
        }
        finally
        {
            clear(plain);
            clear(encKey);
            clear(intKey);
        }
    }

    /**
     * Converts a password into a key (RFC 3962 section 4): DK(PBKDF2-HMAC-SHA1(password, salt,
     * iterations, key size), "kerberos"), with password and salt as UTF-8 bytes.
     *
     * @param password the password.
     *
     * @param salt the salt, or null for none.
     *
     * @param s2kparams null, empty, or the 4-byte big-endian iteration count (at least 1).
     *
     * @return the key bytes.
     */
    public byte[] stringToKey(char[] password, String salt, byte[] s2kparams)
        throws KrbCryptoException
    {
        if (password == null)
        {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }
        int iterations = DEFAULT_ITERATIONS;
        if (s2kparams != null && s2kparams.length != 0)
        {
            if (s2kparams.length != 4 || (s2kparams[0] & 0x80) != 0)
            {
                throw badS2kParams();
            }
            iterations = ((s2kparams[0] & 0xFF) << 24) | ((s2kparams[1] & 0xFF) << 16)
                | ((s2kparams[2] & 0xFF) << 8) | (s2kparams[3] & 0xFF);
            if (iterations == 0)
            {
                throw badS2kParams();
            }
        }
        byte[] pass = new String(password).getBytes(StandardCharsets.UTF_8);
        byte[] tkey = null;
        try
        {
            tkey = pbkdf2(pass, (salt == null) ? new byte[0] : salt.getBytes(StandardCharsets.UTF_8),
                iterations, keySize());
            return deriveKey(tkey, KERBEROS);
        }
        finally
        {
            Arrays.fill(pass, (byte) 0);
            clear(tkey);
        }
    }

    /**
     * PBKDF2 (RFC 2898) with HMAC-SHA1 as the pseudo-random function.
     */
    private static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int length)
        throws KrbCryptoException
    {
        try
        {
            Mac prf = Mac.getInstance("HmacSHA1");
            prf.init(new SecretKeySpec(password, "HmacSHA1"));
            byte[] result = new byte[length];
            for (int block = 1, done = 0; done < length; block++)
            {
                prf.update(salt);
                byte[] u = prf.doFinal(new byte[]
                {
                    (byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block
                });
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++)
                {
                    u = prf.doFinal(u);
                    for (int j = 0; j < t.length; j++)
                    {
                        t[j] ^= u[j];
                    }
                }
                int n = Math.min(t.length, length - done);
                System.arraycopy(t, 0, result, done, n);
                done += n;
            }
            return result;
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Derives a key from a base key and a constant (DK of RFC 3961 section 5.1). The constant is
     * n-folded to one block unless it is one already; that block and each following output are
     * encrypted with the base key until the key size is reached. For AES the random-to-key
     * function is the identity.
     *
     * @param key the base key, 16 or 32 bytes.
     *
     * @param constant the constant, e.g. the usage bytes followed by AA, 55 or 99.
     *
     * @return the derived key, as long as the base key.
     *
     * @exception KrbCryptoException if the AES cipher fails.
     */
    static byte[] deriveKey(byte[] key, byte[] constant)
        throws KrbCryptoException
    {
        if (constant == null)
        {
            I18NException.throwIllegalArgumentException("NullUsageConstant");
        }
        byte[] block = (constant.length == BLOCK_SIZE)
            ? constant.clone() : new NFolder(constant).fold(BLOCK_SIZE);
        try
        {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] result = new byte[key.length];
            for (int done = 0; done < result.length; done += BLOCK_SIZE)
            {
                block = aes.doFinal(block);
                System.arraycopy(block, 0, result, done, Math.min(BLOCK_SIZE, result.length - done));
            }
            Arrays.fill(block, (byte) 0);
            return result;
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Returns the 5-byte derivation constant: the usage big-endian followed by the purpose byte.
     */
    static byte[] usageConstant(int usage, byte purpose)
    {
        byte[] constant = new byte[5];
        Des3EType.intToBytesMSBF(usage, constant);
        constant[4] = purpose;
        return constant;
    }

    /**
     * AES in CBC mode with ciphertext stealing and a zero vector (RFC 3962 section 5). The data
     * must be at least one block. One block is plain CBC; otherwise the last block is zero-padded
     * for CBC and the last two ciphertext blocks are swapped, the final one cut to the length of
     * the last plaintext block.
     *
     * @param data the plaintext or ciphertext.
     *
     * @param key the AES key.
     *
     * @param encrypt true to encrypt, false to decrypt.
     *
     * @return the result, as long as the data.
     */
    static byte[] cts(byte[] data, byte[] key, boolean encrypt)
        throws KrbCryptoException
    {
        try
        {
            int n = data.length;
            IvParameterSpec zeroIv = new IvParameterSpec(new byte[BLOCK_SIZE]);
            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
            if (n == BLOCK_SIZE)
            {
                cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, aesKey, zeroIv);
                return cbc.doFinal(data);
            }
            int blocks = (n + BLOCK_SIZE - 1) / BLOCK_SIZE;
            int last = n - (blocks - 1) * BLOCK_SIZE;     // bytes in the last block, 1 to 16
            int swap = (blocks - 2) * BLOCK_SIZE;         // start of the next-to-last block
            byte[] full = new byte[blocks * BLOCK_SIZE];
            if (encrypt)
            {
                System.arraycopy(data, 0, full, 0, n);
                cbc.init(Cipher.ENCRYPT_MODE, aesKey, zeroIv);
                byte[] c = cbc.doFinal(full);
                byte[] out = Arrays.copyOf(c, n);
                System.arraycopy(c, swap + BLOCK_SIZE, out, swap, BLOCK_SIZE);
                System.arraycopy(c, swap, out, swap + BLOCK_SIZE, last);
                return out;
            }
            // The received next-to-last block is the final CBC block. Decrypting it on its own
            // gives the zero-padded last plaintext block XORed with the stolen block, whose
            // missing tail therefore shows in the last 16 - last bytes.
            Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
            ecb.init(Cipher.DECRYPT_MODE, aesKey);
            byte[] d = ecb.doFinal(data, swap, BLOCK_SIZE);
            System.arraycopy(data, 0, full, 0, swap);
            System.arraycopy(data, swap + BLOCK_SIZE, full, swap, last);
            System.arraycopy(d, last, full, swap + last, BLOCK_SIZE - last);
            System.arraycopy(data, swap, full, swap + BLOCK_SIZE, BLOCK_SIZE);
            cbc.init(Cipher.DECRYPT_MODE, aesKey, zeroIv);
            return Arrays.copyOf(cbc.doFinal(full), n);
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Returns the key size of etype 17 (16 bytes) or 18 (32 bytes).
     */
    static int keySize(int eType)
    {
        return (eType == EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96) ? 16 : 32;
    }

    /**
     * Checks that the key is present and has the size of the etype.
     */
    static void checkKey(byte[] key, int eType)
    {
        if (key == null)
        {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        if (key.length != keySize(eType))
        {
            I18NException.throwIllegalArgumentException("BadKeySize",
                new Integer[]
                {
                    Integer.valueOf(keySize(eType)), Integer.valueOf(key.length)
                });
        }
    }

    private static void clear(byte[] data)
    {
        if (data != null)
        {
            Arrays.fill(data, (byte) 0);
        }
    }
}
