/*
 * Implements the single-DES encryption types of RFC 3961 section 6.2: des-cbc-crc (etype 1) and
 * des-cbc-md5 (etype 3). encrypt builds confounder | checksum | plaintext | zero padding to a
 * multiple of 8, computes the checksum (modified CRC-32 or MD5) over that block with the checksum
 * field zeroed, puts it in the field and encrypts the whole with DES-CBC. des-cbc-crc uses the key
 * itself as the initialization vector, des-cbc-md5 a zero vector, unless the caller gives one. The
 * key usage does not enter these types. decrypt reverses this, checks the checksum and keeps the
 * plaintext (padding included) for decryptedData.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * This class implements the des-cbc-crc and des-cbc-md5 encryption types.
 */
public final class DesCbcEType extends EType
{
    /**
     * Creates a DES encryption type.
     *
     * @param eType 1 for des-cbc-crc or 3 for des-cbc-md5.
     */
    DesCbcEType(int eType)
    {
        super(eType);
    }

    /**
     * Returns the key size, 8 bytes.
     */
    public int keySize()
    {
        return Des.BLOCK_SIZE;
    }

    /**
     * Returns the cipher block size.
     */
    public int blockSize()
    {
        return Des.BLOCK_SIZE;
    }

    /**
     * Returns the size of the confounder, one block.
     */
    public int confounderSize()
    {
        return Des.BLOCK_SIZE;
    }

    /**
     * Returns 0: the data is padded only up to the next multiple of 8.
     */
    public int minimumPadSize()
    {
        return 0;
    }

    /**
     * Returns CRC32 (1) for des-cbc-crc and RSA-MD5 (7) for des-cbc-md5.
     */
    public int checksumType()
    {
        return (eType == EncryptedData.ETYPE_DES_CBC_CRC)
            ? Checksum.CKSUMTYPE_CRC32 : Checksum.CKSUMTYPE_RSA_MD5;
    }

    /**
     * Returns 4 for des-cbc-crc and 16 for des-cbc-md5.
     */
    public int checksumSize()
    {
        return (eType == EncryptedData.ETYPE_DES_CBC_CRC) ? 4 : 16;
    }

    /**
     * Calculates the modified CRC-32 or the MD5 digest of the first size bytes of the data.
     */
    public byte[] calculateChecksum(byte[] data, int size)
        throws KrbCryptoException
    {
        return (eType == EncryptedData.ETYPE_DES_CBC_CRC)
            ? CksumType.crc32(data, 0, size) : CksumType.digest("MD5", null, data, size);
    }

    /**
     * Encrypts the data with the type's default initialization vector; the usage is not used.
     */
    public byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException
    {
        return encrypt(data, key, (byte[]) null);
    }

    /**
     * Encrypts the data with the type's default initialization vector.
     */
    public byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException
    {
        return encrypt(data, key, (byte[]) null);
    }

    /**
     * Encrypts the data, prefixed with a confounder and the checksum and padded with zeros to a
     * multiple of 8, with DES-CBC.
     *
     * @param data the plaintext.
     *
     * @param key the 8-byte key.
     *
     * @param ivec the initialization vector, or null for the type's default.
     *
     * @return the ciphertext.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
        throws KrbCryptoException
    {
        if (data == null)
        {
            I18NException.throwIllegalArgumentException("NoData");
        }
        Des.checkKey(key);
        int header = Des.BLOCK_SIZE + checksumSize();
        byte[] plain = Des.zeroPad(Arrays.copyOf(Confounder.bytes(Des.BLOCK_SIZE),
            header + data.length));
        System.arraycopy(data, 0, plain, header, data.length);
        byte[] cksum = calculateChecksum(plain, plain.length);
        System.arraycopy(cksum, 0, plain, Des.BLOCK_SIZE, cksum.length);
        try
        {
            return Des.cbc(plain, key, ivec(key, ivec), true);
        }
        finally
        {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Decrypts with the type's default initialization vector; the usage is not used.
     */
    public void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException
    {
        decrypt(cipher, key, (byte[]) null);
    }

    /**
     * Decrypts with the type's default initialization vector.
     */
    public void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException
    {
        decrypt(cipher, key, (byte[]) null);
    }

    /**
     * Decrypts the ciphertext and checks the checksum in it. The plaintext after the confounder
     * and the checksum, zero padding included, is available from decryptedData.
     *
     * @param cipher the ciphertext.
     *
     * @param key the 8-byte key.
     *
     * @param ivec the initialization vector, or null for the type's default.
     *
     * @exception KrbApErrException with KRB_AP_ERR_BAD_INTEGRITY when the ciphertext is too
     * short, not whole blocks or fails the checksum.
     */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException
    {
        if (cipher == null)
        {
            I18NException.throwIllegalArgumentException("NullBuffer");
        }
        Des.checkKey(key);
        int header = Des.BLOCK_SIZE + checksumSize();
        if (cipher.length < header || cipher.length % Des.BLOCK_SIZE != 0)
        {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY, "BadLenNoConfounder", null);
        }
        byte[] plain = Des.cbc(cipher, key, ivec(key, ivec), false);
        byte[] received = Arrays.copyOfRange(plain, Des.BLOCK_SIZE, header);
        Arrays.fill(plain, Des.BLOCK_SIZE, header, (byte) 0);
        if (!MessageDigest.isEqual(received, calculateChecksum(plain, plain.length)))
        {
            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                new Krb5Debug("DesCbcEType:" + Thread.currentThread().getName() + ": ")
                    .out(Krb5Debug.CRYPTO, "decrypt: etype " + eType + " checksum mismatch");
            }
            Arrays.fill(plain, (byte) 0);
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
        }
        decrypted = Arrays.copyOfRange(plain, header, plain.length);
        Arrays.fill(plain, (byte) 0);
    }

    /**
     * Converts a password into a DES key (RFC 3961 section 6.2). The parameters must be empty or
     * the single byte 00; 01 would ask for the AFS algorithm, which is not supported.
     */
    public byte[] stringToKey(char[] password, String salt, byte[] s2kparams)
        throws KrbCryptoException
    {
        if (s2kparams != null && s2kparams.length != 0
            && (s2kparams.length != 1 || s2kparams[0] != 0))
        {
            throw badS2kParams();
        }
        return Des.stringToKey(password, salt);
    }

    /**
     * Returns the caller's vector, or the default one: the key for des-cbc-crc, zeros for
     * des-cbc-md5.
     */
    private byte[] ivec(byte[] key, byte[] ivec)
    {
        if (ivec != null)
        {
            return ivec;
        }
        return (eType == EncryptedData.ETYPE_DES_CBC_CRC) ? key : new byte[Des.BLOCK_SIZE];
    }
}
