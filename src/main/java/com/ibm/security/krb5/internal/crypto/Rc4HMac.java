/*
 * Implements an RC4 encryption type with an HMAC-MD5 integrity checksum for Kerberos messages,
 * plus MD4 key generation from a password. encrypt and decrypt first call makeKeys, which derives
 * a per-usage key from the base key and the usage number and stores it in the k1 and k2 fields.
 * rc4HMacEncrypt and rc4HMacDecrypt then key a checksum with k2 and derive the RC4 key from k1.
 * The output is a 16-byte checksum followed by the RC4 encryption of an 8-byte confounder and the
 * plaintext. decrypt returns nothing; it leaves the plaintext in a field that decryptedData reads
 * later, and each call overwrites k1, k2 and that field without synchronization.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the RC4-HMAC encryption algorithm.
 */
public class Rc4HMac extends EType {

    /**
     * hmacMd5Digest truncates a longer Mac output to this length and rejects a shorter one.
     */
    private static final int HMAC_MD5_LEN = 16; // 128 (bit) / 8

    // The confounder size
    private static final int CONFOUNDER_SIZE = 8; // 64 (bit) / 8

    // The checksum size -- rc4-hmac checksum is of hmac md5 digest size
    private static final int CHECKSUM_SIZE = 16; // 128 (bit) / 8

    // Signature key  [0x73, 0x69, 0x67, 0x6e, 0x61, 0x74, 0x75, 0x72, 0x65, 0x6b, 0x65, 0x79, 0x00]
    public static final byte[] SIGNATURE_KEY = {
        's', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0};

    // String "fortybits" ascii code for additional key for 40-bits encryption
    public static final byte[] FORTY_BITS = {'f','o','r','t','y','b','i','t','s',0};

    // Define constants
    public static final int KD_AS_REQ_PA_ENC_TS     = 1;
    public static final int KD_AP_REQ               = 10;
    public static final int KD_TGS_REQ_CKSUM        = 6;
    public static final int KD_TGS_REQ_AUTHN        = 7;
    public static final int KD_AS_REP               = 8;
    public static final int KD_AS_REP_SERV          = 2;
    public static final int KD_TGS_REP              = 8;
    public static final int KD_TGS_REP_SUB          = 8;
    public static final int KD_AP_REQ_AUTHN         = 11;
    public static final int KD_AP_REP               = 12;

    // The final k1, should be 16 bytes array
    private byte[] k1;
    // The final k2, should be 16 bytes array
    private byte[] k2;
    // the decrypted buffer
    private byte[] decrypted;

    /**
     * Utility routine to convert an integer message type to a 4-byte, little-endian array.
     */
    public static byte[] messageTypeToBytes(int messageType){
        // Stores the least significant byte first; for example 1 gives {1,0,0,0} and 258 gives
        // {2,1,0,0}. The unsigned shifts keep all 32 bits, so -1 gives four 0xFF bytes.
        byte[] mtype = new byte[4];
        mtype[0] = (byte)messageType;
        mtype[1] = (byte)(messageType >>> 8);
        mtype[2] = (byte)(messageType >>> 16);
        mtype[3] = (byte)(messageType >>> 24);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug("messageType=" + messageType + ", bytes:");
            debug(mtype);
        }
        return mtype;
    }

    /**
     * Only strictly positive values pass; zero and negative numbers give false.
     */
    public static boolean isValidMessageType(int messageType){
        if(messageType > 0) return true;
        return false;
    }

    /**
     * Generates the RC4-HMAC key from user password.
     *
     * @param password user password in unicode
     */
    public static byte[] stringToKey(String password) throws KrbCryptoException {
        try {
            // The key is the MD4 digest of the password's two-bytes-per-char form, always 16
            // bytes. Any exception in this block, including a missing MD4 provider, is rethrown as
            // a KrbCryptoException.
            byte[] unicode = stringToUnicode(password);
            MessageDigest md4 = MessageDigest.getInstance("MD4");
            md4.update(unicode);
            byte[] key = md4.digest();

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug("unicode:" + unicode + " then key:" + key);
            }
            return key;
        } catch (Exception exc) {
            throw new KrbCryptoException(exc.toString(),true);
        }
    }

    /**
     * Converts a {@code String} string to a unicode byte array.
     */
    private static byte[] stringToUnicode(String str) {
        if (str == null) {
            I18NException.throwIllegalArgumentException("NullPhrase");
        }

        // Each UTF-16 code unit is handled on its own, so a surrogate pair becomes four bytes; an
        // empty string gives an empty array.
        char[] chars = new char[str.length()];
        str.getChars(0, chars.length, chars,  0);
        byte[] bytes = new byte[chars.length * 2];

        // Writes the low byte and then the high byte of each char; for example 'A' (0x0041)
        // becomes 0x41, 0x00.
        int j = 0;
        for (int i=0; i<chars.length; i++) {
            bytes[j++] = (byte)(chars[i] & 0x00ff);
            bytes[j++] = (byte)(((chars[i] & 0xff00) >>> 8));
        }

        return bytes;
    }

    /**
     * Encrypts the data by default algorithm and padding normally.
     *
     * @param data the data to be encrypted.
     * @param key the encryption key. For our internal use, key can not be null.
     * @param usage default message usage.
     * @return encrypted data together with confounder and checksum.
     */
    @Override
    public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
        if (data == null) {
            I18NException.throwIllegalArgumentException("NullData");
        }
        // Overwrites the k1 and k2 fields, so they always match the key and usage of the latest
        // call.
        makeKeys(key, usage);
        byte[] cipher = rc4HMacEncrypt(data, k1, k2);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug("encrypt: messageType=" + usage + ", text, cipher:");
            debug(data);
            debug(cipher);
        }
        return cipher;
    }

    protected byte[] rc4HMacEncrypt(byte[] data, byte[] k1, byte[] k2) throws KrbCryptoException {
        try {
            // The confounder goes in front of the data so that the checksum and the RC4 stream
            // both cover it.
            byte[] confounder = Confounder.bytes(CONFOUNDER_SIZE);

            byte[] confAndData = new byte[CONFOUNDER_SIZE + data.length];
            System.arraycopy(confounder, 0, confAndData, 0, CONFOUNDER_SIZE);
            System.arraycopy(data, 0, confAndData, CONFOUNDER_SIZE, data.length);

            // One Mac instance serves both digests, because hmacMd5Digest reinitialises it with
            // each new key.
            Mac hmacMD5 = Mac.getInstance("HMacMD5");
            // checksum = HMAC-MD5(k2, confounder || data).
            byte[] checksum = hmacMd5Digest(hmacMD5, k2, confAndData); // 128-bits

            // k3 = HMAC-MD5(k1, checksum), so the RC4 key depends on the checksum; decrypt can
            // rebuild k3 because the checksum travels in clear at the front of the output.
            byte[] k3 = hmacMd5Digest(hmacMD5, k1, checksum, 0, CHECKSUM_SIZE); // 128-bits

            // RC4 is a stream cipher, so rc4 is exactly as long as confAndData.
            byte[] rc4 = rc4Encrypt(k3, confAndData);

            // encData is the concatenation of checksum and rc4.
            byte[] cipher = new byte[rc4.length+CHECKSUM_SIZE];
            // Layout: bytes 0-15 hold the checksum and bytes from 16 onward hold the RC4 output.
            System.arraycopy(checksum, 0, cipher, 0, CHECKSUM_SIZE);
            System.arraycopy(rc4, 0, cipher, CHECKSUM_SIZE, rc4.length);

            // For 10 bytes of data the expected length is 10 + 16 + 8 = 34.
            int expectedCipherLen = data.length + CHECKSUM_SIZE + CONFOUNDER_SIZE;

            if (expectedCipherLen != cipher.length) {
                throw new KrbCryptoException("EncSizeMismatch", new Integer[] {
                    new Integer(cipher.length), new Integer(expectedCipherLen)
                });
            }

            return cipher;
        } catch (KrbCryptoException exc) {
            // A KrbCryptoException is passed on unchanged; only other exceptions are wrapped
            // below.
            throw exc;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Decrypts the encrypted data.
     *
     * @param cipher the encrypted data.
     * @param key the decryption key. For our internal use, key can not be null.
     * @param usage default message usage.
     */
    @Override
    public void decrypt(byte[] cipher, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
        if (cipher == null) {
            I18NException.throwIllegalArgumentException("NullBuffer");
        }
        // The key fields must be refreshed before rc4HMacDecrypt, which reads its k1 and k2
        // arguments.
        makeKeys(key, usage);
        rc4HMacDecrypt(cipher, k1, k2);

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug("decrypt: messageType=" + usage + ", cipher, text:");
            debug(cipher);
            debug(decrypted);
        }
    }

    protected void rc4HMacDecrypt(byte[] cipher, byte[] k1, byte[] k2) throws KrbApErrException, KrbCryptoException {
        try {
            Mac hmacMD5 = Mac.getInstance("HMacMD5");
            // Mirrors encrypt: the RC4 key is rebuilt from k1 and the clear checksum in the first
            // 16 bytes.
            byte[] k3 = hmacMd5Digest(hmacMD5, k1, cipher, 0, CHECKSUM_SIZE); // 128-bits

            // Input shorter than 16 bytes gives a negative array size here; input shorter than 24
            // does the same at the plain array. Either exception is wrapped as a
            // KrbCryptoException by the final catch.
            byte[] rc4Cipher = new byte[cipher.length - CHECKSUM_SIZE]; // without the checksum length
            System.arraycopy(cipher, CHECKSUM_SIZE, rc4Cipher, 0, rc4Cipher.length);
            byte[] rc4Plain = rc4Decrypt(k3, rc4Cipher);

            byte[] plain = new byte[cipher.length - CHECKSUM_SIZE - CONFOUNDER_SIZE]; // without checksum and confounder
            // Drops the 8 leading confounder bytes; the rest is the caller's plaintext.
            System.arraycopy(rc4Plain, CONFOUNDER_SIZE, plain, 0, plain.length);

            // The checksum is recomputed over the whole RC4 output, confounder included, just as
            // encrypt computed it over confAndData.
            byte[] newChecksum = hmacMd5Digest(hmacMD5, k2, rc4Plain);
            byte[] cipherChecksum = new byte[CHECKSUM_SIZE];
            System.arraycopy(cipher, 0, cipherChecksum, 0, CHECKSUM_SIZE);

            // On a mismatch the method throws before touching decrypted, so decryptedData still
            // returns the result of the last successful decrypt.
            if (!Arrays.equals(cipherChecksum, newChecksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    debug("Checksum arrays = " + cipherChecksum + " newchecksum:" + newChecksum);
                }
                throw new KrbCryptoException("CksumError", false);
            }

            // The old array is the one decryptedData handed out, so a caller still holding it sees
            // all zeros after this line.
            if (decrypted != null) { // For security reason, clean the old decrypted data if it's not null.
                Arrays.fill(decrypted, (byte)0);
            }
            decrypted = plain;
        } catch (KrbCryptoException exc) {
            throw exc;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Hmac MD5 key derivation
     * @param key input
     * @param messageType indicates different usage, encoded as 4 bytes.
     * @return derived key
     */
    public static byte[] makeKey(byte[] key, int messageType) throws KrbCryptoException {
        // A null Mac makes hmacMd5Digest create its own instance.
        return makeKey(null, key, messageType);
    }

    /**
     * Hmac MD5 key derivation
     */
    public static byte[] makeKey(Mac hmacMD5, byte[] key, int messageType) throws KrbCryptoException {
        if (key == null) {
            I18NException.throwIllegalArgumentException("NullKey");
        }
        // The derived key is HMAC-MD5 of the base key over the 4-byte usage; for example usage 7
        // uses {7,0,0,0} as the data.
        byte[] mtype = messageTypeToBytes(messageType);
        try {
            byte[] digest = hmacMd5Digest(hmacMD5, key, mtype, 0, mtype.length); // 128-bits

            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                debug("makeKey: messageType=" + messageType);
            }
            return digest;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    private void makeKeys(byte[] key, int messageType) throws KrbCryptoException {
        // k2 is a separate array holding the same 16 bytes as k1.
        k1 = makeKey(key, messageType);
        k2 = new byte[k1.length];
        System.arraycopy(k1, 0, k2, 0, k1.length);
    }

    private byte[] rc4Encrypt(byte[] key, byte[] data) throws Exception {
        return rc4Encipher(key, data, true);
    }

    private byte[] rc4Decrypt(byte[] key, byte[] data) throws Exception {
        return rc4Encipher(key, data, false);
    }

    /**
     * This function is useful for simply doing raw rc4 encryption/decryption.
     */
    public static byte[] rc4Encipher(byte[] key, byte[] data, boolean encrypt) throws Exception {
        return rc4Encipher(key, data, 0, data.length, encrypt);
    }

    public static byte[] rc4Encipher(byte[] key, byte[] data, int offset, int len, boolean encrypt) throws Exception {
        // A new Cipher is created on each call, so no RC4 stream position carries over between
        // calls. RC4 is symmetric, so the flag only picks the init mode, and doFinal returns len
        // bytes.
        Cipher rc4 = Cipher.getInstance("RC4");
        SecretKey skey = new SecretKeySpec(key, "RC4");
        if(encrypt){
            rc4.init(Cipher.ENCRYPT_MODE, skey);
        } else{
            rc4.init(Cipher.DECRYPT_MODE, skey);
        }
        byte[] result = rc4.doFinal(data, offset, len);
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            debug("rc4Encipher: data offset=" + offset + ", len=" + len + ", encrypt? " + encrypt + ", data, result:");
            debug(data);
            debug(result);
        }
        return result;
    }

    /**
     * Generates a RFC 2104 HMAC MD5 checksum with the given key.
     */
    public static byte[] hmacMd5Digest(Mac hmacMD5, byte[] key, byte[] data) throws Exception {
        return hmacMd5Digest(hmacMD5, key, data, 0, data.length);
    }

    /**
     * Generates a RFC 2104 HMAC MD5 checksum with the given key.
     */
    public static byte[] hmacMd5Digest(Mac hmacMD5, byte[] key, byte[] data, int offset, int len) throws Exception {
        // A caller's Mac is reinitialised with this key, which discards any state it had.
        if (hmacMD5 == null) {
            hmacMD5 = Mac.getInstance("HMacMD5");
        }
        // Generate a secretkey
        SecretKey skey = new SecretKeySpec(key, "HMacMD5");
        // Initiate the MAC with the secret key
        hmacMD5.init(skey);
        hmacMD5.update(data, offset, len);

        byte[] digest = hmacMD5.doFinal();
        // A digest longer than 16 bytes keeps its first 16 bytes; a shorter one raises
        // BadHMacMD5Size with the actual and expected sizes.
        if (digest.length > HMAC_MD5_LEN) {
            byte[] temp = new byte[HMAC_MD5_LEN];
            System.arraycopy(digest, 0, temp, 0, HMAC_MD5_LEN);
            digest = temp;
        } else if (digest.length < HMAC_MD5_LEN) {
            throw new KrbCryptoException("BadHMacMD5Size", new Integer[] {
                    new Integer(digest.length), new Integer(HMAC_MD5_LEN)
            });
        }
        // This runs on every digest, but debug returns at once unless level 7 is on.
        debug("hmacMd5Digest: data offset=" + offset + ", len=" + len + ", data:");
        debug(data);
        return digest;
    }

    // last decrypted data
    @Override
    public byte[] decryptedData(byte[] data) {
        // The argument is ignored. The field is null before the first successful decrypt, and the
        // array returned is the field itself, which the next decrypt zeroes.
        return decrypted;
    }

    /**
     * Returns the rc4-hmac eType number.
     */
    @Override
    public int eType() {
        return EncryptedData.ETYPE_ARCFOUR_HMAC;
    }

    /**
     * Returns the confounder size for the rc4-hmac etype.
     */
    @Override
    public int confounderSize() {
        return CONFOUNDER_SIZE;
    }

    /**
     * Returns the minimum pad size -- no pad for rc4.
     */
    @Override
    public int minimumPadSize() {
        // RC4 needs no padding, so ciphertext length is data plus checksum and confounder only.
        return 0;
    }

    // Returns blockSize
    @Override
    public int blockSize() {
        return 0;
    }

    /**
     * Returns the checksum size -- same as the HMAC digest size indeed.
     */
    @Override
    public int checksumSize() {
        return CHECKSUM_SIZE;
    }

    /**
     * Returns the checksum type -- no rc4-hmac checksum type specified, use -1.
     */
    @Override
    public int checksumType() {
        // -1 shows there is no separate checksum type; the checksum is built into encrypt.
        return -1;
    }

    /**
     * Returns the key type.
     */
    @Override
    public int keyType() {
        return EncryptedData.ETYPE_ARCFOUR_HMAC;
    }

    /**
     * Returns the key size -- the protocol key/session-key from KDC is of 16 bytes size.
     */
    @Override
    public int keySize() {
        // Matches the 16-byte MD4 output of stringToKey and the HMAC-MD5 output used by makeKey.
        return 16;
    }

    @Override
    public byte[] calculateChecksum(byte[] baseKey, int keyUsage) throws KrbCryptoException {
         // The unsupported overloads all throw, and the message names the overload to use instead
         // when there is one.
         throw new KrbCryptoException("MethodNoSupp", new String[] {"calculateChecksum(byte[],int)"});
    }

    @Override
    public byte[] encrypt(byte[] baseKey, byte[] data) throws KrbCryptoException {
        throw new KrbCryptoException("MethodNoSuppAlt", new String[] {
                "encrypt(byte[],byte[])", "encrypt(byte[],byte[],int)"
        });
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] baseKey, byte ivec[]) throws KrbCryptoException {
        throw new KrbCryptoException("MethodNoSuppAlt", new String[] {
                "encrypt(byte[],byte[],byte[])", "encrypt(byte[],byte[],int)"
        });
    }

    @Override
    public void decrypt(byte[] cipher, byte[] baseKey) throws KrbApErrException, KrbCryptoException {
        throw new KrbCryptoException("MethodNoSuppAlt", new String[] {
                "decrypt(byte[],byte[])", "decrypt(byte[],byte[],int)"
        });
    }

    @Override
    public void decrypt(byte[] cipher, byte[] baseKey, byte[] ivec)
            throws KrbApErrException, KrbCryptoException {
        throw new KrbCryptoException("MethodNoSuppAlt", new String[] {
                "decrypt(byte[],byte[],byte[])", "decrypt(byte[],byte[],int)"
        });
    }

    /**
     * A new Krb5Debug is built on each call, prefixed with the thread name, so output from
     * different threads can be told apart.
     */
    static void debug(String msg) {
        if (!Krb5Debug.on(Krb5Debug.CRYPTO)) {
            return;
        }
        Krb5Debug debug = new Krb5Debug(
                "Rc4HMac:" + Thread.currentThread().getName() + ": ");
        debug.out(Krb5Debug.CRYPTO, msg);
        System.out.flush();
    }

    static void debug(byte[] msg) {
        if (!Krb5Debug.on(Krb5Debug.CRYPTO)) {
            return;
        }
        Krb5Debug debug = new Krb5Debug(
                "Rc4HMac:" + Thread.currentThread().getName() + ": ");
        debug.out(Krb5Debug.CRYPTO, msg);
    }
}
