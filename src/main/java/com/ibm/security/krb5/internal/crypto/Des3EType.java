/*
 * Implements Kerberos triple-DES encryption with an HMAC-SHA1 integrity trailer, plus the key
 * derivation it needs. The usage-aware encrypt and decrypt call deriveKey twice to turn the
 * 24-byte base key and the usage number into separate encryption and integrity keys. They run
 * DESede in CBC mode without padding through des3encrypt, and append or verify a 20-byte HMAC from
 * hmacSha1. deriveKey and stringToKey share one pipeline: n-fold the input, chain triple-DES block
 * encryptions into 21 bytes, then let makeKey expand those into a 24-byte key. decrypt leaves its
 * result in an instance field that decryptedData hands back, so each decrypt and its read must not
 * be interleaved with another decrypt on the same instance.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the DES3 encryption/decryption scheme.
 */
public final class Des3EType extends EType
{

// tags for use in key distribution
    public static final int KD_AS_REQ_PA_ENC_TS = 1;
    public static final int KD_KDC_REP_TICKET = 2;
    public static final int KD_AS_REP_ENCPART = 3;
    public static final int KD_TGS_REQ_AD_SESSKEY = 4;
    public static final int KD_TGS_REQ_AD_SUBKEY = 5;
    public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
    public static final int KD_TGS_REQ_AUTH = 7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public static final int KD_AP_REQ_AUTH_CKSUM = 10;
    public static final int KD_AP_REQ_AUTH = 11;
    public static final int KD_AP_REP_ENCPART = 12;
    public static final int KD_KRB_PRIV_ENCPART = 13;
    public static final int KD_KRB_CRED_ENCPART = 14;
    public static final int KD_KRB_SAFE_CKSUM = 15;
    public static final int KD_APP_DATA_ENCRYPT = 16;
    public static final int KD_APP_DATA_CKSUM = 17;
    public static final int KD_KRB_ERROR_CKSUM = 18;
    public static final int KD_AD_KDCISSUED_CKSUM = 19;
    public static final int KD_AD_MTE = 20;
    public static final int KD_AD_ITE = 21;
    public static final int KD_GSS_DES_WRAP = 22;
    public static final int KD_GSS_DES_MIC = 23;
    public static final int KD_GSS_DES_SEQ = 24;

// prefixes
    public static final byte KD_CHECKSUM = (byte) 0x99;
    /**
     * Used as the fifth byte of the derivation constant, after the four usage bytes. This is how
     * one usage yields distinct encryption and integrity keys.
     */
    public static final byte KD_ENCRYPTION = (byte) 0xAA;
    public static final byte KD_INTEGRITY = (byte) 0x55;
// sizes
    public static final int KEY_SIZE = 24; // bytes in a key
    /**
     * 21 bytes are three groups of seven, which makeKey spreads into three 8-byte DES keys
     * totalling KEY_SIZE.
     */
    public static final int NFOLD_SIZE = 21; // bytes for nfold
    public static final int BLOCK_SIZE = 8; // bytes in a block
    /**
     * Length of the trailer that encrypt appends and decrypt splits off the end of the ciphertext.
     */
    public static final int SHA1_DIGEST_SIZE = 20; // bytes in the digest of SHA
// algorithm identifier constants
    private static final byte[] KERBEROS =
    {
        (byte) 'k', (byte) 'e', (byte) 'r', (byte) 'b', (byte) 'e', (byte) 'r', (byte) 'o', (byte) 's'
    };
// the zero initialization vector - used for constructing keys
    private static final byte[] ZERO_IV =
    {
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };
// debugging prefix
    private static String DES3 = "DES3>>> ";
    /**
     * Holds the plaintext of the last decrypt on this instance that passed the integrity check,
     * with the confounder removed. It is replaced only on success, so after a failed decrypt it
     * still holds the earlier result, or null.
     */
    private byte[] decrypted = null;

    /**
     * Returns a new DES3 EType.
     */
    public Des3EType()
    {
    }

    /**
     * Returns the data from the last decrypt operation.
     */
    public final byte[] decryptedData(byte[] data)
    {
        // Nothing is computed here; this just gives back the field written by decrypt on this same
        // instance.
        return decrypted;
    }

    /**
     * Returns the Kerberos EType constant for DES3.
     *
     * @return DES3_CBC_HMAC_SHA1_KD.
     */
    public int eType()
    {
        return EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD;
    }

    /**
     * Returns the size of the confounder.
     */
    public int confounderSize()
    {
        // One cipher block, so every encrypt output starts with 8 random bytes that decrypt strips
        // again.
        return BLOCK_SIZE;
    }

    /**
     * Return the minimum pad size.
     */
    public int minimumPadSize()
    {
        // Zero because encrypt pads only up to the next multiple of 8 and adds nothing when the
        // data already fits.
        return 0;
    }

    /**
     * Returns the block size.
     *
     */
    public int blockSize()
    {
        return BLOCK_SIZE;
    }

    /**
     * Calculates a checksum for the data using this EType's default checksum type.
     *
     * @param input the data.
     *
     * @param size the size of the data.
     *
     * @return null; this operation is not supported.
     */
    public byte[] calculateChecksum(byte[] input, int size)
        throws KrbCryptoException
    {
        return null;
    }

    /**
     * Returns the size of the checksum.
     *
     * @return -1.
     */
    public int checksumSize()
    {
        return -1;
    }

    /**
     * Returns the checksum type.
     *
     * @return -1.
     */
    public int checksumType()
    {
        return -1;
    }

    /**
     * Returns the key type for the key used in encryption.
     *
     * @return DES3 key type.
     */
    public int keyType()
    {
        return EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD;
    }

    /**
     * Returns the size of the key.
     *
     * @return the size of the key.
     */
    public int keySize()
    {
        return KEY_SIZE;
    }

    /**
     * Not supported; DES3 encryption requires a key usage.
     *
     * @param plaintext the data to encrypt.
     *
     * @param key the key used in the encryption.
     *
     * @param ivec the initialization vector.
     *
     * @return never returns normally.
     */
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec)
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
        return null;
    }

    /**
     * Not supported; DES3 decryption requires a key usage.
     *
     * @param cipher the encrypted data.
     *
     * @param key the key used in the encryption.
     *
     * @param ivec the initialization vector.
     */
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
    }

    /**
     * Not supported; DES3 encryption requires a key usage.
     *
     * @param plaintext the data to encrypt.
     *
     * @param key the key used in the encryption.
     *
     * @return never returns normally.
     */
    public final byte[] encrypt(byte[] plaintext, byte[] key)
        throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
        return null;
    }

    /**
     * Not supported; DES3 decryption requires a key usage.
     *
     * @param cipher the encrypted data.
     *
     * @param key the key used in the encryption.
     */
    public final void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException("RequiresUsageConstant");
    }

    /**
     * Decrypts the data with a zero initialization vector. The result is
     * available from decryptedData.
     *
     * @param cipher the encrypted data.
     *
     * @param key the key used in the encryption.
     *
     * @param usage the key usage.
     */
    public final void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException
    {
        // Passing null makes the four-argument decrypt fall back to ZERO_IV.
        decrypt(cipher, key, null, usage);
    }

    /**
     * Decrypts the data and verifies its trailing HMAC-SHA1 hash. The
     * confounder is removed and the result is available from decryptedData.
     *
     * @param cipher the encrypted data.
     *
     * @param key the key used in the encryption.
     *
     * @param ivec the initialization vector.
     *
     * @param usage the key usage.
     */
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec,
        int usage)
        throws KrbApErrException, KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug debug = new Krb5Debug(
                "Des3EType:" + Thread.currentThread().getName() + ": ");
            debug.out(Krb5Debug.CRYPTO, DES3 + "decrypt: usage=" + usage);
        }

        // Rejects null data, a key that is not 24 bytes and a vector that is neither null nor 8
        // bytes before any key is derived.
        checkInputs(cipher, key, ivec, usage);

        // Anything shorter cannot hold the trailing HMAC. Inputs of 20 bytes or more pass, and an
        // encrypted part that is not a multiple of 8 is refused later by the NoPadding cipher and
        // surfaces as a KrbCryptoException.
        if (cipher.length < SHA1_DIGEST_SIZE)
        {
            I18NException.throwIllegalArgumentException("CipherTooShort");
        }

        if (ivec == null)
        {
            ivec = ZERO_IV;
        }

        byte[] encKey = null;
        byte[] hashKey = null;

        try
        {
            // Bytes 0 to 3 hold the usage big-endian and byte 4 gets the key-purpose suffix. For
            // example, usage 3 becomes 00 00 00 03 AA for the encryption key and 00 00 00 03 55
            // for the integrity key. Being five bytes rather than eight, it is n-folded to one
            // block inside deriveKey.
            byte[] usageConstant = new byte[5];
            intToBytesMSBF(usage, usageConstant);

            // Example: a 44-byte input gives len 24, so bytes 0 to 23 are decrypted and bytes 24
            // to 43 are the received hash.
            int len = cipher.length - SHA1_DIGEST_SIZE;

            // everything before the trailing hash is the encrypted data
            byte[] withoutHash = new byte[len];
            System.arraycopy(cipher, 0, withoutHash, 0, len);

            usageConstant[4] = KD_ENCRYPTION;
            encKey = deriveKey(key, usageConstant);

            // The vector is the caller's 8-byte array or ZERO_IV. With NoPadding, plain has
            // exactly len bytes, confounder and padding included.
            byte[] plain = des3encrypt(withoutHash, ivec, encKey, Cipher.DECRYPT_MODE);

            byte[] hash = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipher, len, hash, 0, SHA1_DIGEST_SIZE);

            usageConstant[4] = KD_INTEGRITY;
            hashKey = deriveKey(key, usageConstant);

            // The hash is taken over the decrypted block as a whole, confounder and padding
            // included, which is the same data encrypt hashed before encrypting.
            byte[] computedHash = hmacSha1(plain, hashKey);

            if (!Arrays.equals(computedHash, hash))
            {
                if (Krb5Debug.on(Krb5Debug.CRYPTO))
                {
                    Krb5Debug debug = new Krb5Debug(
                        "Des3EType:" + Thread.currentThread().getName() + ": ");
                    debug.out(Krb5Debug.CRYPTO,
                        DES3 + "decrypt: integrity check failed");
                    debug.out(Krb5Debug.CRYPTO, DES3 +
                            "expected hash:\n" +
                            new HexDumpEncoder().encodeBuffer(hash));
                }

                throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
            }

            // Once decryption has succeeded, len is a multiple of 8, so this branch is taken only
            // when len was 0, that is, an input of exactly 20 bytes.
            if (plain.length < BLOCK_SIZE)
            {
                throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY,
                    "BadLenNoConfounder", null);
            }

            // Drops the 8-byte confounder. Zero padding added by encrypt stays in place, so 13
            // plaintext bytes come back as 16.
            byte[] rplain = new byte[plain.length - BLOCK_SIZE];
            System.arraycopy(plain, BLOCK_SIZE, rplain, 0, rplain.length);

            // The instance field is overwritten only here, after the hash matched and the
            // confounder was present.
            decrypted = rplain;

            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug debug = new Krb5Debug(
                    "Des3EType:" + Thread.currentThread().getName() + ": ");
                debug.out(Krb5Debug.CRYPTO, DES3 + "decrypt result length: " + decrypted.length);
            }
        }
        catch (KrbCryptoException exc)
        {
            // Crypto exceptions from des3encrypt, hmacSha1 or deriveKey pass through unchanged.
            // Any other Exception is wrapped using its toString text with the flag set to true.
            throw exc;
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(),true);
        }
        finally
        {
            // The two derived keys are zeroed on every exit path, success or exception. The
            // caller's base key is left as it was.
            if (encKey != null)
            {
                Arrays.fill(encKey, (byte) 0);
            }
            if (hashKey != null)
            {
                Arrays.fill(hashKey, (byte) 0);
            }
        }
    }

    /**
     * Encrypts the plaintext with a zero initialization vector.
     *
     * @param plaintext the data to encrypt.
     *
     * @param key the key used in the encryption.
     *
     * @param usage the key usage.
     *
     * @return the encrypted data followed by its HMAC-SHA1 hash.
     */
    public final byte[] encrypt(byte[] plaintext, byte[] key, int usage)
        throws KrbCryptoException
    {
        // Passing null makes the four-argument encrypt fall back to ZERO_IV.
        return encrypt(plaintext, key, null, usage);
    }

    /**
     * Encrypts the plaintext, prefixed with a random confounder and padded to
     * the block size, and appends the HMAC-SHA1 hash of that padded data.
     *
     * @param plaintext the data to encrypt.
     *
     * @param key the key used in the encryption.
     *
     * @param ivec the initialization vector.
     *
     * @param usage the key usage.
     *
     * @return the encrypted data followed by its HMAC-SHA1 hash.
     */
    public final byte[] encrypt(byte[] plaintext, byte[] key, byte[] ivec,
        int usage)
        throws KrbCryptoException
    {
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug debug = new Krb5Debug(
                "Des3EType:" + Thread.currentThread().getName() + ": ");
            debug.out(Krb5Debug.CRYPTO, DES3 + "encrypt: usage=" + usage);
        }

        // The same checks as decrypt apply. An empty plaintext is allowed and gives an 8-byte
        // block holding only the confounder, so the output is 28 bytes.
        checkInputs(plaintext, key, ivec, usage);

        if (ivec == null)
        {
            ivec = ZERO_IV;
        }

        byte[] encKey = null;
        byte[] hashKey = null;

        try
        {
            // derive the encryption key (usage | 0xAA) and the integrity key (usage | 0x55)
            byte[] usageConstant = new byte[5];
            // Each deriveKey call returns a newly allocated key from makeKey before byte 4 is
            // changed, so one buffer serves both derivations.
            intToBytesMSBF(usage, usageConstant);

            usageConstant[4] = KD_ENCRYPTION;
            encKey = deriveKey(key, usageConstant);

            usageConstant[4] = KD_INTEGRITY;
            hashKey = deriveKey(key, usageConstant);

            // confounder | plaintext | zero padding to the block size
            int padSize = 0;
            // Example: 13 plaintext bytes leave 5 trailing, so padSize is 3, and the confounder,
            // data and padding make 8 + 13 + 3 = 24 bytes. That is a whole number of blocks, as
            // the NoPadding cipher requires, and the 8-byte confounder never changes the
            // alignment.
            int trailingBytes = plaintext.length % BLOCK_SIZE;
            if (trailingBytes != 0)
            {
                padSize = BLOCK_SIZE - trailingBytes;
            }
            byte[] confounder = Confounder.bytes(confounderSize());
            byte[] plain = new byte[confounder.length + plaintext.length + padSize];
            System.arraycopy(confounder, 0, plain, 0, confounder.length);
            System.arraycopy(plaintext, 0, plain, confounder.length, plaintext.length);
            if (padSize != 0)
            {
                Arrays.fill(plain, confounder.length + plaintext.length, plain.length, (byte) 0);
            }

            // CBC without padding keeps the length, so tempCipher is exactly as long as plain.
            byte[] tempCipher = des3encrypt(plain, ivec, encKey, Cipher.ENCRYPT_MODE);

            // integrity hash over confounder, plaintext and padding
            byte[] hash = hmacSha1(plain, hashKey);

            // Output is the ciphertext followed by the 20-byte hash. The 24-byte example becomes
            // 44 bytes, which decrypt splits at 44 minus 20.
            byte[] cipher = new byte[tempCipher.length + hash.length];
            System.arraycopy(tempCipher, 0, cipher, 0, tempCipher.length);
            System.arraycopy(hash, 0, cipher, tempCipher.length, hash.length);

            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug debug = new Krb5Debug(
                    "Des3EType:" + Thread.currentThread().getName() + ": ");
                debug.out(Krb5Debug.CRYPTO, DES3 + "encrypt result:\n");
                debug.out(Krb5Debug.CRYPTO, cipher);
            }
            return cipher;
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
            if (encKey != null)
            {
                Arrays.fill(encKey, (byte) 0);
            }
            if (hashKey != null)
            {
                Arrays.fill(hashKey, (byte) 0);
            }
        }
    }

    /**
     * Shared precondition check for both usage-aware methods, fed the plaintext by encrypt and the
     * ciphertext by decrypt. The usage value is not range-checked; any int is accepted.
     */
    private void checkInputs(byte[] plaintext, byte[] key, byte[] ivec,
        int usage)
    {
        if (plaintext == null)
        {
            I18NException.throwIllegalArgumentException("NoData");
        }

        if (key == null)
        {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        // Checked after the null test because key.length would otherwise fail with a
        // NullPointerException.
        if (key.length != KEY_SIZE)
        {
            I18NException.throwIllegalArgumentException("BadKeySize",
                new Integer[]
                {
                    new Integer(KEY_SIZE), new Integer(key.length)
                });
        }
        // A null vector is allowed here because both callers substitute ZERO_IV afterwards.
        if (ivec != null)
        {

            if (ivec.length != BLOCK_SIZE)
            {
                I18NException.throwIllegalArgumentException("BadIVSize",
                    new Integer[]
                    {
                        new Integer(BLOCK_SIZE), new Integer(ivec.length)
                    });
            }
        }
    }

    /**
     * Encrypts or decrypts the data with DESede in CBC mode without padding,
     * using the key and the initialization vector.
     *
     * @param plaintext the data to process.
     *
     * @param ivec the initialization vector; a zero vector if null.
     *
     * @param key the key to use.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     *
     * @return the processed data.
     */
    public static final byte[] des3encrypt(byte[] plaintext, byte[] ivec,
        byte[] key, int mode)
        throws KrbCryptoException
    {
        try
        {
            // The mode decides whether this encrypts or decrypts. With NoPadding the input length
            // must be a multiple of 8, or doFinal throws. For a single block and a zero vector,
            // CBC gives the plain triple-DES block result, which deriveKey relies on.
            Cipher desede = Cipher.getInstance("Desede/CBC/NoPadding");
            SecretKey skey = new SecretKeySpec(key, "Desede");
            if (ivec == null) ivec = ZERO_IV;
            IvParameterSpec ivps = new IvParameterSpec(ivec);
            desede.init(mode, skey, ivps, new SecureRandom());

            byte[] result = desede.doFinal(plaintext);
            if (Krb5Debug.on(Krb5Debug.CRYPTO))
            {
                Krb5Debug debug = new Krb5Debug(
                    "Des3EType:" + Thread.currentThread().getName() + ": ");
                debug.out(Krb5Debug.CRYPTO, DES3 + "des3encrypt result length: " + result.length);
            }
            return result;
        }
        catch (Exception exc)
        {
            // Any provider failure, such as an unknown algorithm, a bad key or a wrong input
            // length, is reported as a KrbCryptoException carrying the original exception's text.
            throw new KrbCryptoException(exc.toString(), true);
        }
    }

    /**
     * Computes the HMAC-SHA1 of the data with the key.
     *
     * @param data the data to apply the mac to.
     *
     * @param key the key used to derive the mac.
     *
     * @return the mac of the data.
     *
     * @exception KrbCryptoException if the mac fails or is not 20 bytes long.
     */
    final static byte[] hmacSha1(byte[] data, byte[] key)
        throws KrbCryptoException
    {
        byte[] digest = null;
        try
        {
            Mac sha1 = Mac.getInstance("HmacSHA1");
            // The HMAC key is simply the raw derived integrity key bytes.
            SecretKey skey = new SecretKeySpec(key, "SHA1");
            sha1.init(skey);
            sha1.update(data);
            digest = sha1.doFinal();
        }
        catch (Exception exc)
        {
            throw new KrbCryptoException(exc.toString(), true);
        }

        // HmacSHA1 yields 20 bytes. Any other length raises EncSizeMismatch with the actual length
        // first and the expected one second.
        if (digest.length != SHA1_DIGEST_SIZE)
        {
            throw new KrbCryptoException("EncSizeMismatch",
                new Integer[]
                {
                    new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE)
                });
        }

        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug debug = new Krb5Debug(
                "Des3EType:" + Thread.currentThread().getName() + ": ");
            debug.out(Krb5Debug.CRYPTO, DES3 + "hmacSha1 result:\n");
            debug.out(Krb5Debug.CRYPTO, digest);
        }
        return digest;
    }

    /**
     * This method converts the bits in an int into a byte array. The least significant
     * bit is in the byte at index 3.
     *
     * @param number the number to convert to bytes.
     *
     * @param output the byte array to store the result.
     */
    static final void intToBytesMSBF(int number, byte[] output)
    {
        // Only indices 0 to 3 are written, so the array must have at least four elements. Anything
        // beyond them, like byte 4 of the usage buffer in encrypt and decrypt, keeps its value.
        // For example, 3 gives 00 00 00 03 and -1 gives FF FF FF FF.
        output[0] = (byte) (number >>> 24);
        output[1] = (byte) (number >>> 16);
        output[2] = (byte) (number >>> 8);
        output[3] = (byte) number;
    }

    /**
     * This method converts the bits in an int into a byte array. The least significant
     * bit is in the byte at index 3.
     *
     * @param number the number to convert to bytes.
     *
     * @return the byte array.
     */
    private final static byte[] intToBytesMSBF(int number)
    {
        // Same layout as the two-argument form, but returned in a new 4-byte array for
        // deriveKey(byte[], int).
        byte[] output = new byte[4];
        output[0] = (byte) (number >>> 24);
        output[1] = (byte) (number >>> 16);
        output[2] = (byte) (number >>> 8);
        output[3] = (byte) number;
        return output;
    }

    /**
     * This method converts a string into an encryption key.
     *
     * @param phrase the string to convert.
     *
     * @return the encryption key.
     */
    public final static byte[] stringToKey(String phrase)
        throws KrbCryptoException
    {
        if (phrase == null)
        {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }
        // The phrase is n-folded to 21 bytes, and makeKey then turns these into a 24-byte
        // parity-set key that serves as the base key for the final derivation.
        NFolder nfolder = new NFolder(phrase);
        byte[] folded = nfolder.fold(NFOLD_SIZE);
        byte[] tempKey = makeKey(folded);
        // The "kerberos" constant is exactly 8 bytes, BLOCK_SIZE, so deriveKey copies it as the
        // first block without n-folding.
        return deriveKey(tempKey, KERBEROS);
    }

    /**
     * This method converts a password and an optional salt into an encryption key.
     *
     * @param password the password.
     *
     * @param salt the salt appended to the password, if not null.
     *
     * @return the encryption key.
     */
    public final static byte[] stringToKey(String password, String salt)
        throws KrbCryptoException
    {
        if (salt != null)
        {
            // The salt is appended with no separator, so an empty salt gives the same key as no
            // salt.
            return stringToKey(password + salt);
        }
        return stringToKey(password);
    }

    /**
     * Derives a key from the key and a string constant.
     *
     * @param key the key.
     *
     * @param constant the constant.
     *
     * @return the result of DK(key, constant).
     */
    public final static byte[] deriveKey(byte[] key, String constant)
        throws KrbCryptoException
    {
        if (constant == null)
        {
            I18NException.throwIllegalArgumentException("NullUsageConstant");
        }

        byte[] constantBytes = null;
        try
        {
            // KerberosString.useUTF8() picks the charset. Otherwise ISO-8859-1, named by its Java
            // alias 8859_1, maps each char to one byte.
            if (KerberosString.useUTF8())
            {
                constantBytes = constant.getBytes("UTF-8");
            }
            else
            {
                constantBytes = constant.getBytes("8859_1");
            }
        }
        catch (Exception exc)
        {
            // If the named charset lookup fails, the platform default charset is used instead.
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    /**
     * Derives a key from the key and an int constant.
     *
     * @param key the key.
     *
     * @param constant the constant.
     *
     * @return the result of DK(key, constant).
     */
    public final static byte[] deriveKey(byte[] key, int constant)
        throws KrbCryptoException
    {
        // The four big-endian bytes are not one block long, so step 1 of deriveKey n-folds them to
        // 8 bytes.
        return deriveKey(key, intToBytesMSBF(constant));
    }

    /**
     * Derives a key from the key and a byte constant.
     *
     * @param key the key.
     *
     * @param constant the constant.
     *
     * @return the result of DK(key, constant).
     */
    public final static byte[] deriveKey(byte[] key, byte[] constant)
        throws KrbCryptoException
    {
        byte[] temp = null;
        byte[] temp2 = null;
        byte[] raw = null;

        if (key == null)
        {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        if (constant == null)
        {
            I18NException.throwIllegalArgumentException("NullUsageConstant");
        }

        // Only 24-byte keys are accepted, since the same bytes are used as the DESede key for
        // every block encryption below.
        if (key.length != KEY_SIZE)
        {
            I18NException.throwIllegalArgumentException("BadKeySize",
                new Integer[]
                {
                    new Integer(KEY_SIZE), new Integer(key.length)
                });
        }

        raw = new byte[NFOLD_SIZE];

        /* step 1 */
        if (constant.length == BLOCK_SIZE)
        {
            // The 8-byte constant is copied rather than used directly because the loop below
            // writes each output back into temp and then zeroes it. Working on the caller's array,
            // such as the static KERBEROS, would overwrite it.
            temp = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, temp, 0, BLOCK_SIZE);
        }
        else
        {
            // NFOLD the usageConstant to 64 bits
            NFolder folder = new NFolder(constant);
            temp = folder.fold(BLOCK_SIZE);
        }

        /* step 2 */
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE)
        {
            // raw = Concatenate output blocks
            // K1 = DES(Key, n-fold (usage, 64 / 8 bit block size))
            // K2 = DES(Key, K1)
            // K3 = DES(Key, K2)
            // DR(Key, usage) = k-truncate(K1 | K2 | K3).
            temp2 = des3encrypt(temp, null, key, Cipher.ENCRYPT_MODE);

            // With 21 and 8 the loop copies a full block at i = 0 and i = 8, feeding each output
            // back in as the next input. At i = 16 only 5 bytes remain, so 5 are copied and the
            // loop stops: three encryptions filling 8 + 8 + 5 bytes.
            if ((NFOLD_SIZE - i) <= BLOCK_SIZE)
            {
                // copy the last few bytes over
                System.arraycopy(temp2, 0, raw, i, NFOLD_SIZE - i);
                break;
            }
            else
            {
                System.arraycopy(temp2, 0, raw, i, BLOCK_SIZE);
                System.arraycopy(temp2, 0, temp, 0, BLOCK_SIZE);
            }
        }
        // The intermediate blocks are cleared once raw is filled; the loop always runs, so temp2
        // is never null here.
        Arrays.fill(temp, (byte) 0);
        Arrays.fill(temp2, (byte) 0);

        /* step 3: turn the random bytes into a key */
        byte[] result = makeKey(raw);
        if (Krb5Debug.on(Krb5Debug.CRYPTO))
        {
            Krb5Debug debug = new Krb5Debug(
                "Des3EType:" + Thread.currentThread().getName() + ": ");
            debug.out(Krb5Debug.CRYPTO, DES3 + "deriveKey result length: " + result.length);
        }

        return result;
    }

    /**
     * Takes exactly 21 bytes, from n-folding or from deriveKey, and returns a new 24-byte array.
     */
    private static final byte[] makeKey(byte[] random)
    {
        if (random == null)
        {
            I18NException.throwIllegalArgumentException("NullBuffer");
        }
        if (random.length != NFOLD_SIZE)
        {
            I18NException.throwIllegalArgumentException("BadBufferSize",
                new Integer[]
                {
                    new Integer(random.length), new Integer(NFOLD_SIZE)
                });
        }

        // Groups start at source offsets 0, 7 and 14 and land at 0, 8 and 16. The built bytes sit
        // at indexes 7, 15 and 23.
        byte[] key = new byte[KEY_SIZE];
        /* step 1 */
        for (int i = 0; i < 3; i++)
        {
            // copy 7 bytes and build the eighth from their low bits,
            // then set the DES parity of the 8-byte block
            System.arraycopy(random, i * 7, key, i * 8, 7);
            // The low bit of each of the seven copied bytes moves to bit positions 1 to 7 of the
            // eighth byte. If only bytes 0 and 6 are odd, this gives 0x02 | 0x80 = 0x82, and bit 0
            // is left clear here.
            key[i * 8 + 7] =
                (byte) (
                ((key[i * 8 + 0] & 0xFF & 1) << 1)
                | ((key[i * 8 + 1] & 0xFF & 1) << 2)
                | ((key[i * 8 + 2] & 0xFF & 1) << 3)
                | ((key[i * 8 + 3] & 0xFF & 1) << 4)
                | ((key[i * 8 + 4] & 0xFF & 1) << 5)
                | ((key[i * 8 + 5] & 0xFF & 1) << 6)
                | ((key[i * 8 + 6] & 0xFF & 1) << 7));

            Des.set_parity(key, i * 8);
        }
        return key;
    }
}
