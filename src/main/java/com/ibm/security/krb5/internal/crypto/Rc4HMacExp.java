/*
 * Implements the export form of the RC4-HMAC type, reusing the parent's checksum, RC4 and message
 * layout but with its own key derivation. makeKey runs HMAC-MD5 over "fortybits" plus the 4-byte
 * usage. makeKeys then overwrites bytes 7 to 15 of the RC4-keying key k1 with a fixed byte, while
 * the checksum key k2 keeps all 16 bytes. The parent's makeKeys and fields are private, so encrypt
 * and decrypt are overridden to call this class's makeKeys and pass its own keys to the parent's
 * protected routines.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

import javax.crypto.Mac;

/**
 * This class actually implements the RC4-HMAC-EXP encryption algorithm.
 */
public class Rc4HMacExp extends Rc4HMac {

    /**
     * These hide the parent's private fields. rc4HMacDecrypt still sets the parent's decrypted
     * field, so decryptedData still works.
     */
    private byte[] k1;
    private byte[] k2;
    private static final byte FILL = (byte)0xAB;

    @Override
    public int eType() {return EncryptedData.ETYPE_ARCFOUR_HMAC_EXP;}

    @Override
    public int keyType() {return EncryptedData.ETYPE_ARCFOUR_HMAC_EXP;}

    @Override
    public byte[] encrypt(byte[] data, byte[] key, int messageType)
        throws KrbCryptoException {
        // Must call this class's makeKeys; the parent's private version would derive the keys
        // without the export steps.
        makeKeys(key, messageType);
        return rc4HMacEncrypt(data, k1, k2);
    }

    @Override
    public void decrypt(byte[] cipher, byte[] key, int messageType)
        throws KrbApErrException, KrbCryptoException {
        makeKeys(key, messageType);
        rc4HMacDecrypt(cipher, k1, k2);
    }

    /**
     * Hmac MD5 key derivation to export the encryption key.
     * @param key input
     * @param messageType indicates different usage, encoded as 4 bytes.
     * @param export 'true' for exporting the key.
     * @return derived export key
     */
    public static byte[] makeKey(Mac hmacMD5, byte[] key, int messageType, boolean export)
        throws KrbCryptoException{
        if (key == null) {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        // The HMAC input is the 10-byte FORTY_BITS, including its trailing zero, followed by the 4
        // usage bytes: 14 bytes in all.
        byte[] mtype = messageTypeToBytes(messageType);
        // Concatenates mtype to 4 bytes to "fortybits".
        byte[] fortyBitsAndMType = new byte[FORTY_BITS.length+mtype.length];
        System.arraycopy(FORTY_BITS, 0, fortyBitsAndMType, 0, FORTY_BITS.length);
        System.arraycopy(mtype, 0, fortyBitsAndMType, FORTY_BITS.length, mtype.length);
        try {
            byte[] k = hmacMd5Digest(hmacMD5, key, fortyBitsAndMType, 0, fortyBitsAndMType.length); // 128-bits
            if (export) {
                // This fill covers indices 7 to 15 (nine bytes) and keeps derived bytes 0 to 6.
                Arrays.fill(k, 7, 16, FILL); // To export the key, set last 9 octets to 0xAB
            }
            return k;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    public static byte[] makeKey(byte[] key, int messageType, boolean export) throws KrbCryptoException {
        // A null Mac makes hmacMd5Digest create its own instance.
        return makeKey(null, key, messageType, export);
    }

    private void makeKeys(byte[] key, int messageType) throws KrbCryptoException {
        // The key is derived without the fill so that k2 can keep all 16 derived bytes.
        k1 = makeKey(key, messageType, false);
        k2 = new byte[k1.length];
        // The copy must come before the fill below. k2 then holds all 16 derived bytes, while k1
        // keeps derived bytes 0 to 6 followed by nine FILL bytes.
        System.arraycopy(k1, 0, k2, 0, k1.length);

        // truncate k1 after k2 is extracted.
        Arrays.fill(k1, 7, 16, FILL);
    }
}
