/*
 * Bridges the javax.security.auth.kerberos key classes and the Kerberos library's own key type.
 * keysFromJavaxKeyTab reads a principal's keys out of a javax KeyTab and turns each into an
 * EncryptionKey that keeps the key bytes, the encryption type and the key version number.
 * KeysFromKeyTab is a KerberosKey that marks a key read from a key table; the login module puts
 * such keys into a Subject beside the KeyTab itself, so a credential can tell them apart from keys
 * derived from a password and read the current keys from the table instead.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

public class Krb5Util {

    private Krb5Util() {
    }

    /**
     * A KerberosKey read from a key table. It holds the same principal, key bytes, key type and
     * version number as the key it is made from.
     */
    public static class KeysFromKeyTab extends KerberosKey {

        private static final long serialVersionUID = 1L;

        /**
         * Copies the given key.
         *
         * @param key a key that was read from a KeyTab
         */
        public KeysFromKeyTab(KerberosKey key) {
            super(key.getPrincipal(), key.getEncoded(), key.getKeyType(),
                    key.getVersionNumber());
        }
    }

    /**
     * Returns the keys a key table holds for a principal.
     *
     * @param ktab the key table
     * @param principal the principal whose keys are wanted; its realm is part of the match
     * @return one EncryptionKey per key found, an empty array when there is none
     */
    public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab ktab, PrincipalName principal) {
        return toEncryptionKeys(ktab.getKeys(new KerberosPrincipal(principal.toString())));
    }

    /**
     * Turns javax keys into EncryptionKeys with the same bytes, type and version number.
     */
    static EncryptionKey[] toEncryptionKeys(KerberosKey[] kkeys) {
        EncryptionKey[] keys = new EncryptionKey[kkeys.length];
        for (int i = 0; i < kkeys.length; i++) {
            keys[i] = new EncryptionKey(kkeys[i].getEncoded(), kkeys[i].getKeyType(),
                    Integer.valueOf(kkeys[i].getVersionNumber()));
        }
        return keys;
    }
}
