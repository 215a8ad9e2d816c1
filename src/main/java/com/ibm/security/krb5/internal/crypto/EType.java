/*
 * Base class of the Kerberos encryption types (RFC 3961 section 3) and the factory that picks one
 * by its etype number. Each subclass encrypts with a confounder and an integrity check, and its
 * decrypt leaves the plaintext in the instance for decryptedData to return, so getInstance hands
 * out a new instance on every call. The types that serve two etype numbers (AesEType, DesCbcEType)
 * are built with the number and keep the plaintext in the fields here; the others answer eType,
 * keyType and decryptedData themselves. stringToKey turns a password, salt and string-to-key
 * parameters into a key of the type; triple DES and RC4-HMAC reuse the static methods of their
 * classes. RC4-HMAC keys need an MD4 digest, which the JDK does not register: when no installed
 * provider offers MD4, the static initializer adds Bouncy Castle at the end of the provider list.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class is the base of the Kerberos encryption types.
 */
public abstract class EType
{
    /**
     * The supported etypes, strongest first: AES256 and AES128 (RFC 3962), triple DES
     * (RFC 3961), RC4-HMAC (RFC 4757), then the single-DES types kept for old KDCs. RC4-HMAC-EXP
     * is supported but never offered by default, since its keys have only 40 secret bits.
     */
    private static final int[] BUILT_IN_DEFAULTS =
    {
        EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96,
        EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, EncryptedData.ETYPE_ARCFOUR_HMAC,
        EncryptedData.ETYPE_DES_CBC_CRC, EncryptedData.ETYPE_DES_CBC_MD5
    };

    /**
     * The etype number given to EType(int), 0 for the types that answer eType themselves.
     */
    final int eType;

    /**
     * The plaintext of the last successful decrypt of a type that keeps it here.
     */
    byte[] decrypted = null;

    static
    {
        try
        {
            MessageDigest.getInstance("MD4");
        }
        catch (NoSuchAlgorithmException exc)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * For the types that override eType, keyType and decryptedData.
     */
    EType()
    {
        this(0);
    }

    /**
     * For a type that serves more than one etype: eType and keyType return the one given.
     */
    EType(int eType)
    {
        this.eType = eType;
    }

    /**
     * Returns a new instance of the encryption type.
     *
     * @param eType the etype number.
     *
     * @return a new EType for it.
     *
     * @exception KdcErrException with KDC_ERR_ETYPE_NOSUPP when the etype is not supported.
     */
    public static EType getInstance(int eType)
        throws KdcErrException
    {
        switch (eType)
        {
            case EncryptedData.ETYPE_DES_CBC_CRC:
            case EncryptedData.ETYPE_DES_CBC_MD5:
                return new DesCbcEType(eType);
            case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
                return new Des3EType();
            case EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96:
            case EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96:
                return new AesEType(eType);
            case EncryptedData.ETYPE_ARCFOUR_HMAC:
                return new Rc4HMac();
            case EncryptedData.ETYPE_ARCFOUR_HMAC_EXP:
                return new Rc4HMacExp();
            default:
                throw new KdcErrException(Krb5.KDC_ERR_ETYPE_NOSUPP);
        }
    }

    /**
     * Returns the etypes used when the configuration names none, strongest first.
     *
     * @return a new array of etype numbers.
     */
    public static int[] getBuiltInDefaults()
    {
        return BUILT_IN_DEFAULTS.clone();
    }

    /**
     * Tells whether getInstance supports the etype.
     *
     * @param eType the etype number.
     *
     * @return true for 1, 3, 16, 17, 18, 23 and 24.
     */
    public static boolean isSupported(int eType)
    {
        try
        {
            getInstance(eType);
            return true;
        }
        catch (KdcErrException exc)
        {
            return false;
        }
    }

    /**
     * Converts a password into a key of this type.
     *
     * Triple DES (RFC 3961 section 6.3) appends the salt to the password; RC4-HMAC (RFC 4757)
     * ignores the salt. Neither takes string-to-key parameters. Subclasses with their own
     * algorithm override this method.
     *
     * @param password the password.
     *
     * @param salt the salt, usually the realm followed by the principal name components.
     *
     * @param s2kparams the string-to-key parameters, or null for the defaults.
     *
     * @return the key bytes.
     *
     * @exception KrbCryptoException if the parameters are not valid or the algorithm fails.
     */
    public byte[] stringToKey(char[] password, String salt, byte[] s2kparams)
        throws KrbCryptoException
    {
        if (password == null)
        {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }
        if (s2kparams != null && s2kparams.length != 0)
        {
            throw badS2kParams();
        }
        switch (eType())
        {
            case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
                return Des3EType.stringToKey(new String(password), salt);
            case EncryptedData.ETYPE_ARCFOUR_HMAC:
            case EncryptedData.ETYPE_ARCFOUR_HMAC_EXP:
                return Rc4HMac.stringToKey(new String(password));
            default:
                throw new KrbCryptoException("MethodNoSupp", new String[]
                {
                    "stringToKey(char[],String,byte[])"
                });
        }
    }

    /**
     * Returns the exception for string-to-key parameters this type cannot use.
     */
    KrbCryptoException badS2kParams()
    {
        return new KrbCryptoException("BadS2kParams", new Integer[]
        {
            Integer.valueOf(eType())
        });
    }

    /**
     * Returns the etype number.
     */
    public int eType()
    {
        return eType;
    }

    /**
     * Returns the key type, the etype number the keys of this type carry.
     */
    public int keyType()
    {
        return eType;
    }

    /**
     * Returns the key size in bytes.
     */
    public abstract int keySize();

    /**
     * Returns the cipher block size in bytes, 0 for a stream cipher.
     */
    public abstract int blockSize();

    /**
     * Returns the size in bytes of the confounder put in front of the plaintext.
     */
    public abstract int confounderSize();

    /**
     * Returns the minimum number of padding bytes added to the plaintext.
     */
    public abstract int minimumPadSize();

    /**
     * Returns the checksum type that protects the encrypted data, -1 if it has none of its own.
     */
    public abstract int checksumType();

    /**
     * Returns the size in bytes of the integrity check in the encrypted data.
     */
    public abstract int checksumSize();

    /**
     * Calculates the unkeyed checksum of this type over the first size bytes of the data.
     *
     * @param data the data.
     *
     * @param size the number of bytes to checksum.
     *
     * @return the checksum.
     *
     * @exception KrbCryptoException if the type has no unkeyed checksum or it fails.
     */
    public abstract byte[] calculateChecksum(byte[] data, int size)
        throws KrbCryptoException;

    /**
     * Encrypts the data with the key for the key usage.
     *
     * @param data the plaintext.
     *
     * @param key the key.
     *
     * @param usage the key usage number.
     *
     * @return the ciphertext.
     *
     * @exception KrbCryptoException if the encryption fails.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
        throws KrbCryptoException;

    /**
     * Encrypts the data with the key, for types that need no key usage.
     *
     * @param data the plaintext.
     *
     * @param key the key.
     *
     * @return the ciphertext.
     *
     * @exception KrbCryptoException if the encryption fails.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key)
        throws KrbCryptoException;

    /**
     * Encrypts the data with the key and initialization vector, for types that need no key
     * usage.
     *
     * @param data the plaintext.
     *
     * @param key the key.
     *
     * @param ivec the initialization vector.
     *
     * @return the ciphertext.
     *
     * @exception KrbCryptoException if the encryption fails.
     */
    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
        throws KrbCryptoException;

    /**
     * Decrypts the ciphertext with the key for the key usage and checks its integrity; the
     * plaintext is then available from decryptedData.
     *
     * @param cipher the ciphertext.
     *
     * @param key the key.
     *
     * @param usage the key usage number.
     *
     * @exception KrbApErrException if the integrity check fails.
     *
     * @exception KrbCryptoException if the decryption fails.
     */
    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException;

    /**
     * Decrypts the ciphertext with the key, for types that need no key usage.
     *
     * @param cipher the ciphertext.
     *
     * @param key the key.
     *
     * @exception KrbApErrException if the integrity check fails.
     *
     * @exception KrbCryptoException if the decryption fails.
     */
    public abstract void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException;

    /**
     * Decrypts the ciphertext with the key and initialization vector, for types that need no key
     * usage.
     *
     * @param cipher the ciphertext.
     *
     * @param key the key.
     *
     * @param ivec the initialization vector.
     *
     * @exception KrbApErrException if the integrity check fails.
     *
     * @exception KrbCryptoException if the decryption fails.
     */
    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException;

    /**
     * Returns the plaintext of the last successful decrypt on this instance.
     *
     * @param data the ciphertext that was decrypted (not used by the built-in types).
     *
     * @return the plaintext without the confounder, or null before the first decrypt.
     */
    public byte[] decryptedData(byte[] data)
    {
        return decrypted;
    }
}
