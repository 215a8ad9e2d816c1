/*
 * A Kerberos encryption key (RFC 4120 section 5.2.9): SEQUENCE { keytype [0] Int32, keyvalue [1]
 * OCTET STRING }, plus the key version number that travels beside it in EncryptedData and key
 * tables. A key either wraps given key bytes or is derived from a password and salt with the
 * string-to-key function of its encryption type (RFC 3961, 3962, 4757); without an explicit type
 * the first type of default_tkt_enctypes in the Kerberos configuration is used. destroy() zeroes
 * the key bytes.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos secret key with its encryption type and optional version number.
 */
public class EncryptionKey {

    private final int keyType;
    private final byte[] keyValue;
    private final Integer kvno;

    /**
     * Creates a key from its bytes.
     *
     * @param keyValue the key bytes (copied)
     * @param keyType  the encryption type
     * @param kvno     the key version number, may be null
     */
    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyValue = keyValue.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * Derives a key from a password for the first encryption type of default_tkt_enctypes.
     *
     * @param password the password
     * @param salt     the salt, normally PrincipalName.getSalt()
     * @exception KrbException if the configuration cannot be read or the derivation fails
     */
    public EncryptionKey(String password, String salt) throws KrbException {
        this(password, salt, Config.getInstance().defaultEtype("default_tkt_enctypes")[0]);
    }

    /**
     * Derives a key from a password for an encryption type, with default string-to-key
     * parameters.
     *
     * @param password the password
     * @param salt     the salt, normally PrincipalName.getSalt()
     * @param etype    the encryption type
     * @exception KrbException if the type is not supported or the derivation fails
     */
    public EncryptionKey(String password, String salt, int etype) throws KrbException {
        this(password.toCharArray(), salt, etype, null);
    }

    private EncryptionKey(char[] password, String salt, int etype, byte[] s2kparams) throws KrbException {
        keyValue = EType.getInstance(etype).stringToKey(password, salt, s2kparams);
        keyType = etype;
        kvno = null;
    }

    /**
     * Derives the keys a password gives for an AS exchange: one key for the given encryption
     * type and string-to-key parameters (as a KDC announces them in PA-ETYPE-INFO2), or, when
     * etype is 0 or less, one key for each type of default_tkt_enctypes with default parameters.
     *
     * @param password  the password
     * @param salt      the salt
     * @param etype     the encryption type, or 0 for the configured types
     * @param s2kparams the string-to-key parameters, may be null
     * @return the keys
     * @exception KrbException if a type is not supported or a derivation fails
     */
    public static EncryptionKey[] acquireSecretKeys(char[] password, String salt, int etype, byte[] s2kparams)
            throws KrbException {
        if (etype > 0) {
            return new EncryptionKey[] { new EncryptionKey(password, salt, etype, s2kparams) };
        }
        int[] etypes = Config.getInstance().defaultEtype("default_tkt_enctypes");
        EncryptionKey[] keys = new EncryptionKey[etypes.length];
        for (int i = 0; i < etypes.length; i++) {
            keys[i] = new EncryptionKey(password, salt, etypes[i], null);
        }
        return keys;
    }

    /**
     * Decodes an EncryptionKey SEQUENCE (without version number).
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the encoding is not an EncryptionKey
     */
    public EncryptionKey(DerValue encoding) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        keyType = KrbAsn1.intField(in, 0);
        keyValue = KrbAsn1.field(in, 1, false).getOctetString();
        KrbAsn1.end(in);
        kvno = null;
    }

    /**
     * Returns the DER encoding of key type and key bytes.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(keyType));
        KrbAsn1.put(out, 1, KrbAsn1.octets(keyValue));
        return KrbAsn1.sequence(out, -1);
    }

    /**
     * Returns the key bytes (not a copy, so that destroy() also clears what callers hold).
     */
    public byte[] getBytes() {
        return keyValue;
    }

    /**
     * Returns the encryption type.
     */
    public int getEType() {
        return keyType;
    }

    /**
     * Returns the encryption type (the same as getEType()).
     */
    public int getKeyType() {
        return keyType;
    }

    /**
     * Returns the key version number, or null if it is not known.
     */
    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /**
     * Zeroes the key bytes.
     */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
