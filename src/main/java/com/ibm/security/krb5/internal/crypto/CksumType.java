/*
 * Base class of the Kerberos checksum engines and the factory that picks one by checksum type
 * number (RFC 3961 sections 5.4 and 6, RFC 3962, RFC 4757). getInstance knows the types the
 * Checksum class supports: CRC32 (1) and RSA-MD5 (7), which take no key; DES-MAC (4), DES-MAC-K
 * (5) and RSA-MD5-DES (8), keyed with a DES key; and HMAC-SHA1-DES3-KD (12), HMAC-SHA1-96-AES128
 * (15), HMAC-SHA1-96-AES256 (16) and HMAC-MD5 (-138, RC4-HMAC), which derive their key from the
 * base key and a key usage. A checksum without a key ignores the key of the keyed calls, as the
 * RFC 3961 framework defines it; the keyed types refuse the unkeyed call, and the usage-based
 * types the call without a usage. isSafe is false only for CRC32, the one type that is not
 * collision-proof. Verification recomputes the checksum, except for the confounded DES types,
 * whose random confounder is recovered by decrypting the received checksum.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * This class is the base of the checksum engines.
 */
public abstract class CksumType
{
    /**
     * Returns the engine for a checksum type.
     *
     * @param cksumType the checksum type number.
     *
     * @return a new engine.
     *
     * @exception KdcErrException with KDC_ERR_SUMTYPE_NOSUPP when the type is not supported.
     */
    public static CksumType getInstance(int cksumType)
        throws KdcErrException
    {
        switch (cksumType)
        {
            case Checksum.CKSUMTYPE_CRC32:
                return new Crc32();
            case Checksum.CKSUMTYPE_DES_MAC:
                return new DesMac();
            case Checksum.CKSUMTYPE_DES_MAC_K:
                return new DesMacK();
            case Checksum.CKSUMTYPE_RSA_MD5:
                return new RsaMd5();
            case Checksum.CKSUMTYPE_RSA_MD5_DES:
                return new RsaMd5Des();
            case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
                return new HmacSha1Des3Kd();
            case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
            case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:
                return new HmacSha1Aes(cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128
                    ? EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96
                    : EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96);
            case Checksum.CKSUMTYPE_HMAC_MD5:
                return new HmacMd5Rc4();
            default:
                throw new KdcErrException(Krb5.KDC_ERR_SUMTYPE_NOSUPP);
        }
    }

    /**
     * Tells whether the checksum is collision-proof, so that it may protect a message.
     *
     * @return false for CRC32, true for the other types.
     */
    public boolean isSafe()
    {
        return true;
    }

    /**
     * Calculates the checksum of the first size bytes of the data without a key.
     *
     * @param data the data.
     *
     * @param size the number of bytes.
     *
     * @return the checksum.
     *
     * @exception KrbCryptoException if the type needs a key or the calculation fails.
     */
    public abstract byte[] calculateChecksum(byte[] data, int size)
        throws KrbCryptoException;

    /**
     * Calculates the checksum of the first size bytes of the data with a key.
     *
     * @param data the data.
     *
     * @param size the number of bytes.
     *
     * @param key the key bytes.
     *
     * @return the checksum.
     *
     * @exception KrbCryptoException if the type needs a key usage or the calculation fails.
     */
    public abstract byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key)
        throws KrbCryptoException;

    /**
     * Calculates the checksum of the first size bytes of the data with a key and key usage. The
     * types that derive no key from the usage ignore it.
     *
     * @param data the data.
     *
     * @param size the number of bytes.
     *
     * @param key the key bytes.
     *
     * @param usage the key usage number.
     *
     * @return the checksum.
     *
     * @exception KrbCryptoException if the calculation fails.
     */
    public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key, int usage)
        throws KrbCryptoException
    {
        return calculateKeyedChecksum(data, size, key);
    }

    /**
     * Verifies a checksum of the first size bytes of the data made with the key.
     *
     * @param data the data.
     *
     * @param size the number of bytes.
     *
     * @param key the key bytes.
     *
     * @param checksum the checksum to verify.
     *
     * @return true if the checksum matches.
     *
     * @exception KrbCryptoException if the calculation fails.
     */
    public boolean verifyKeyedChecksum(byte[] data, int size, byte[] key, byte[] checksum)
        throws KrbCryptoException
    {
        return isChecksumEqual(checksum, calculateKeyedChecksum(data, size, key));
    }

    /**
     * Verifies a checksum of the first size bytes of the data made with the key and key usage.
     *
     * @param data the data.
     *
     * @param size the number of bytes.
     *
     * @param key the key bytes.
     *
     * @param usage the key usage number.
     *
     * @param checksum the checksum to verify.
     *
     * @return true if the checksum matches.
     *
     * @exception KrbCryptoException if the calculation fails.
     */
    public boolean verifyKeyedChecksum(byte[] data, int size, byte[] key, int usage,
        byte[] checksum)
        throws KrbCryptoException
    {
        return isChecksumEqual(checksum, calculateKeyedChecksum(data, size, key, usage));
    }

    /**
     * Compares two checksums in time independent of where they differ.
     *
     * @param cksum1 a checksum.
     *
     * @param cksum2 another checksum.
     *
     * @return true if both have the same bytes.
     */
    public boolean isChecksumEqual(byte[] cksum1, byte[] cksum2)
    {
        return MessageDigest.isEqual(cksum1, cksum2);
    }

    /**
     * The modified CRC-32 of RFC 3961 section 6.1.3: the ISO 3309 CRC (reflected polynomial
     * EDB88320) started from zero and not inverted at the end, returned low byte first.
     *
     * @param data the data.
     *
     * @param offset the first byte to include.
     *
     * @param len the number of bytes.
     *
     * @return the 4-byte CRC.
     */
    static byte[] crc32(byte[] data, int offset, int len)
    {
        int crc = 0;
        for (int i = offset; i < offset + len; i++)
        {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
            {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return new byte[]
        {
            (byte) crc, (byte) (crc >>> 8), (byte) (crc >>> 16), (byte) (crc >>> 24)
        };
    }

    /**
     * Returns the digest of the named algorithm over the parts, the last one cut to size bytes.
     */
    static byte[] digest(String algorithm, byte[] prefix, byte[] data, int size)
        throws KrbCryptoException
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            if (prefix != null)
            {
                md.update(prefix);
            }
            md.update(data, 0, size);
            return md.digest();
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Returns key XOR F0F0F0F0F0F0F0F0, the DES key variant that encrypts confounded checksums.
     */
    static byte[] variant(byte[] key)
    {
        Des.checkKey(key);
        byte[] result = new byte[Des.BLOCK_SIZE];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) (key[i] ^ 0xF0);
        }
        return result;
    }

    /**
     * Returns the exception of a call the engine does not support, naming the one to use.
     */
    static KrbCryptoException notSupported(String method, String alternative)
    {
        return new KrbCryptoException("MethodNoSuppAlt", new String[]
        {
            method, alternative
        });
    }

    private static final String UNKEYED = "calculateChecksum(byte[],int)";
    private static final String KEYED = "calculateKeyedChecksum(byte[],int,byte[])";
    private static final String KEYED_USAGE = "calculateKeyedChecksum(byte[],int,byte[],int)";

    /**
     * Base of the checksums that take no key: the keyed calls ignore the key.
     */
    private abstract static class Unkeyed extends CksumType
    {
        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            return calculateChecksum(data, size);
        }
    }

    /**
     * Base of the checksums keyed with the key alone: the unkeyed call is refused.
     */
    private abstract static class Keyed extends CksumType
    {
        public byte[] calculateChecksum(byte[] data, int size)
            throws KrbCryptoException
        {
            throw notSupported(UNKEYED, KEYED);
        }
    }

    /**
     * Base of the checksums keyed with a key derived for a key usage: only the calls with a key
     * usage are supported.
     */
    private abstract static class UsageKeyed extends CksumType
    {
        public byte[] calculateChecksum(byte[] data, int size)
            throws KrbCryptoException
        {
            throw notSupported(UNKEYED, KEYED_USAGE);
        }

        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            throw notSupported(KEYED, KEYED_USAGE);
        }

        public abstract byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key,
            int usage)
            throws KrbCryptoException;
    }

    /**
     * CRC32 (type 1, RFC 3961 section 6.1.3), not collision-proof.
     */
    private static final class Crc32 extends Unkeyed
    {
        public boolean isSafe()
        {
            return false;
        }

        public byte[] calculateChecksum(byte[] data, int size)
        {
            return crc32(data, 0, size);
        }
    }

    /**
     * RSA-MD5 (type 7, RFC 3961 section 6.1.1): the MD5 digest of the message.
     */
    private static final class RsaMd5 extends Unkeyed
    {
        public byte[] calculateChecksum(byte[] data, int size)
            throws KrbCryptoException
        {
            return digest("MD5", null, data, size);
        }
    }

    /**
     * Base of the confounded DES checksums, which seal a random confounder; verification
     * recovers it by decrypting the received checksum and seals again.
     */
    private abstract static class Confounded extends Keyed
    {
        abstract byte[] seal(byte[] confounder, byte[] data, int size, byte[] key)
            throws KrbCryptoException;

        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            return seal(Confounder.bytes(Des.BLOCK_SIZE), data, size, key);
        }

        public boolean verifyKeyedChecksum(byte[] data, int size, byte[] key, byte[] checksum)
            throws KrbCryptoException
        {
            if (checksum == null || checksum.length == 0 || checksum.length % Des.BLOCK_SIZE != 0)
            {
                return false;
            }
            byte[] confounder = Arrays.copyOf(
                Des.cbc(checksum, variant(key), new byte[Des.BLOCK_SIZE], false), Des.BLOCK_SIZE);
            return isChecksumEqual(checksum, seal(confounder, data, size, key));
        }
    }

    /**
     * RSA-MD5-DES (type 8, RFC 3961 section 6.2.4): confounder | MD5(confounder | message),
     * encrypted with DES-CBC under the key variant and a zero vector; 24 bytes.
     */
    private static final class RsaMd5Des extends Confounded
    {
        byte[] seal(byte[] confounder, byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            byte[] block = Arrays.copyOf(confounder, 24);
            System.arraycopy(digest("MD5", confounder, data, size), 0, block, Des.BLOCK_SIZE, 16);
            return Des.cbc(block, variant(key), new byte[Des.BLOCK_SIZE], true);
        }
    }

    /**
     * DES-MAC (type 4, RFC 3961 section 6.2.7): confounder | DES CBC MAC of confounder | message
     * (key, zero vector), encrypted with DES-CBC under the key variant and a zero vector; 16
     * bytes.
     */
    private static final class DesMac extends Confounded
    {
        byte[] seal(byte[] confounder, byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            byte[] text = Arrays.copyOf(confounder, Des.BLOCK_SIZE + size);
            System.arraycopy(data, 0, text, Des.BLOCK_SIZE, size);
            byte[] block = Arrays.copyOf(confounder, 16);
            System.arraycopy(Des.cbcMac(text, key, new byte[Des.BLOCK_SIZE]), 0, block,
                Des.BLOCK_SIZE, Des.BLOCK_SIZE);
            return Des.cbc(block, variant(key), new byte[Des.BLOCK_SIZE], true);
        }
    }

    /**
     * DES-MAC-K (type 5, RFC 3961 section 6.2.8): the DES CBC MAC of the message with the key as
     * both key and vector; 8 bytes.
     */
    private static final class DesMacK extends Keyed
    {
        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key)
            throws KrbCryptoException
        {
            return Des.cbcMac(Arrays.copyOf(data, size), key, key);
        }
    }

    /**
     * HMAC-SHA1-DES3-KD (type 12, RFC 3961 section 6.3): HMAC-SHA1 under DK(key, usage | 99);
     * 20 bytes.
     */
    private static final class HmacSha1Des3Kd extends UsageKeyed
    {
        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key, int usage)
            throws KrbCryptoException
        {
            byte[] kc = Des3EType.deriveKey(key, AesEType.usageConstant(usage, Des3EType.KD_CHECKSUM));
            try
            {
                return Des3EType.hmacSha1(Arrays.copyOf(data, size), kc);
            }
            finally
            {
                Arrays.fill(kc, (byte) 0);
            }
        }
    }

    /**
     * HMAC-SHA1-96-AES128 and -AES256 (types 15 and 16, RFC 3962): the first 12 bytes of
     * HMAC-SHA1 under DK(key, usage | 99).
     */
    private static final class HmacSha1Aes extends UsageKeyed
    {
        /**
         * The etype whose keys this checksum takes, 17 or 18.
         */
        private final int eType;

        HmacSha1Aes(int eType)
        {
            this.eType = eType;
        }

        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key, int usage)
            throws KrbCryptoException
        {
            AesEType.checkKey(key, eType);
            byte[] kc = AesEType.deriveKey(key, AesEType.usageConstant(usage, Des3EType.KD_CHECKSUM));
            try
            {
                return Arrays.copyOf(Des3EType.hmacSha1(Arrays.copyOf(data, size), kc),
                    AesEType.HMAC_SIZE);
            }
            finally
            {
                Arrays.fill(kc, (byte) 0);
            }
        }
    }

    /**
     * HMAC-MD5 (type -138, RFC 4757 section 4): HMAC-MD5 under HMAC-MD5(key, "signaturekey\0")
     * of MD5(usage as 4 bytes low byte first | message); 16 bytes.
     */
    private static final class HmacMd5Rc4 extends UsageKeyed
    {
        public byte[] calculateKeyedChecksum(byte[] data, int size, byte[] key, int usage)
            throws KrbCryptoException
        {
            byte[] ksign = null;
            try
            {
                ksign = Rc4HMac.hmacMd5Digest(null, key, Rc4HMac.SIGNATURE_KEY);
                byte[] tmp = digest("MD5", Rc4HMac.messageTypeToBytes(usage), data, size);
                return Rc4HMac.hmacMd5Digest(null, ksign, tmp);
            }
            catch (KrbCryptoException exc)
            {
                throw exc;
            }
            catch (Exception exc)
            {
                throw new KrbCryptoException(exc.toString(), true);
            }
            finally
            {
                if (ksign != null)
                {
                    Arrays.fill(ksign, (byte) 0);
                }
            }
        }
    }
}
