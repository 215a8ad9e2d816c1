/*
 * Encrypted data of a Kerberos message (RFC 4120 section 5.2.9): SEQUENCE { etype [0] Int32,
 * kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING }. Encrypting and decrypting use the
 * encryption type of the key (RFC 3961 with a key usage number, translated to Microsoft's numbers
 * for RC4-HMAC as RFC 4757 asks); the null type 0 leaves a KRB-CRED part in the clear, as some
 * peers send it. The static helpers name encryption types and sort them into the DES, AES and
 * RC4-HMAC families.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The ciphertext of a Kerberos message part with its encryption type and key version.
 */
public class EncryptedData {

    public static final int ETYPE_NULL = 0;
    public static final int ETYPE_DES_CBC_CRC = 1;
    public static final int ETYPE_DES_CBC_MD4 = 2;
    public static final int ETYPE_DES_CBC_MD5 = 3;
    public static final int ETYPE_DES3_CBC_HMAC_SHA1_KD = 16;
    public static final int ETYPE_AES128_CTS_HMAC_SHA1_96 = 17;
    public static final int ETYPE_AES256_CTS_HMAC_SHA1_96 = 18;
    public static final int ETYPE_ARCFOUR_HMAC = 23;
    public static final int ETYPE_ARCFOUR_HMAC_EXP = 24;

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    /**
     * Encrypts data with a key.
     *
     * @param key   the key; its type and version number go into the result
     * @param plain the plaintext
     * @param usage the key usage number (RFC 4120 section 7.5.1)
     * @exception KdcErrException if the key's encryption type is not supported
     * @exception KrbCryptoException if the encryption fails
     */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage)
            throws KdcErrException, KrbCryptoException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        cipher = EType.getInstance(eType).encrypt(plain, key.getBytes(), etypeUsage(eType, usage));
    }

    /**
     * Decodes an EncryptedData SEQUENCE.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an EncryptedData
     */
    public EncryptedData(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        eType = KrbAsn1.intField(in, 0);
        kvno = KrbAsn1.optIntField(in, 1);
        cipher = KrbAsn1.field(in, 2, false).getOctetString();
        KrbAsn1.end(in);
    }

    /**
     * Returns the DER encoding.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(eType));
        if (kvno != null) {
            KrbAsn1.put(out, 1, KrbAsn1.uint32(kvno.intValue()));
        }
        KrbAsn1.put(out, 2, KrbAsn1.octets(cipher));
        return KrbAsn1.sequence(out, -1);
    }

    /**
     * Decrypts the data and checks its integrity. Only a KRB-CRED part may come in the clear
     * (etype 0): any other part sent so would skip the proof of the key. The plaintext may end in
     * padding that the encryption type added (single and triple DES pad to the block size), so a
     * DER decoder of the result must read one value and ignore what follows.
     *
     * @param key   the key
     * @param usage the key usage number (RFC 4120 section 7.5.1)
     * @return the plaintext
     * @exception KrbApErrException if the key type does not match, or the decryption or its
     *            integrity check fails (KRB_AP_ERR_BAD_INTEGRITY, for every encryption type)
     * @exception KdcErrException if the encryption type is not supported
     */
    public byte[] decrypt(EncryptionKey key, int usage)
            throws KdcErrException, KrbApErrException, KrbCryptoException {
        if (eType == ETYPE_NULL && usage == Krb5.KU_ENC_KRB_CRED_PART) {
            return cipher.clone();
        }
        if (key.getEType() != eType) {
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BADKEYVER, "Krb5EtypeMismatch",
                    new Object[] { encTypeToString(eType), encTypeToString(key.getEType()) });
        }
        EType engine = EType.getInstance(eType);
        try {
            engine.decrypt(cipher, key.getBytes(), etypeUsage(eType, usage));
        } catch (KrbCryptoException exc) {
            // Des3EType and Rc4HMac report a failed integrity check so, without a code
            throw new KrbApErrException(Krb5.KRB_AP_ERR_BAD_INTEGRITY);
        }
        return engine.decryptedData(cipher).clone();
    }

    /**
     * Returns the key usage number an encryption type works with. RC4-HMAC uses Microsoft's
     * numbers (RFC 4757 section 3): the AS-REP part (3) and the TGS-REP part under a subkey (9)
     * are encrypted with usage 8.
     */
    private static int etypeUsage(int eType, int usage) {
        if (isRc4HMacEncType(eType)
                && (usage == Krb5.KU_ENC_AS_REP_PART || usage == Krb5.KU_ENC_TGS_REP_PART_SUBKEY)) {
            return Krb5.KU_ENC_TGS_REP_PART_SESSKEY;
        }
        return usage;
    }

    /**
     * Returns the encryption type.
     */
    public int getEType() {
        return eType;
    }

    /**
     * Returns the key version number, or null if it is absent.
     */
    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /**
     * Returns the name of an encryption type as in RFC 3961/3962/4757, e.g. aes128-cts-hmac-sha1-96.
     *
     * @param eType the encryption type
     * @return the name, or "unknown (n)" for other numbers
     */
    public static String encTypeToString(int eType) {
        switch (eType) {
        case ETYPE_NULL:
            return "null";
        case ETYPE_DES_CBC_CRC:
            return "des-cbc-crc";
        case ETYPE_DES_CBC_MD4:
            return "des-cbc-md4";
        case ETYPE_DES_CBC_MD5:
            return "des-cbc-md5";
        case ETYPE_DES3_CBC_HMAC_SHA1_KD:
            return "des3-cbc-sha1-kd";
        case ETYPE_AES128_CTS_HMAC_SHA1_96:
            return "aes128-cts-hmac-sha1-96";
        case ETYPE_AES256_CTS_HMAC_SHA1_96:
            return "aes256-cts-hmac-sha1-96";
        case ETYPE_ARCFOUR_HMAC:
            return "rc4-hmac";
        case ETYPE_ARCFOUR_HMAC_EXP:
            return "rc4-hmac-exp";
        default:
            return "unknown (" + eType + ")";
        }
    }

    /**
     * Tells whether a type is one of the single-DES types (des-cbc-crc, des-cbc-md4,
     * des-cbc-md5).
     */
    public static boolean isDesEncType(int eType) {
        return eType == ETYPE_DES_CBC_CRC || eType == ETYPE_DES_CBC_MD4 || eType == ETYPE_DES_CBC_MD5;
    }

    /**
     * Tells whether a type is aes128-cts-hmac-sha1-96.
     */
    public static boolean isAES128EncType(int eType) {
        return eType == ETYPE_AES128_CTS_HMAC_SHA1_96;
    }

    /**
     * Tells whether a type is aes256-cts-hmac-sha1-96.
     */
    public static boolean isAES256EncType(int eType) {
        return eType == ETYPE_AES256_CTS_HMAC_SHA1_96;
    }

    /**
     * Tells whether a type is one of the RC4-HMAC types (rc4-hmac, rc4-hmac-exp).
     */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == ETYPE_ARCFOUR_HMAC || eType == ETYPE_ARCFOUR_HMAC_EXP;
    }
}
