/*
 * A Kerberos realm name (RFC 4120 sections 5.2.2 and 6.1), encoded as a KerberosString. A realm
 * must not be empty. Two realms are equal when their names are equal (realm names are case
 * sensitive).
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm.
 */
public class Realm {

    private final String realm;

    /**
     * Creates a realm.
     *
     * @param name the realm name
     * @exception RealmException if the name is null or empty
     */
    public Realm(String name) throws RealmException {
        if (name == null || name.length() == 0) {
            throw new RealmException("Krb5EmptyRealm", null);
        }
        realm = name;
    }

    /**
     * Decodes a realm from a KerberosString.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the value is not a GeneralString
     * @exception RealmException if the name is empty
     */
    public Realm(DerValue encoding) throws Asn1Exception, RealmException, IOException {
        this(new KerberosString(encoding).toString());
    }

    /**
     * Returns the DER encoding (a GeneralString).
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new KerberosString(realm).toDerValue().toByteArray();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof Realm) && realm.equals(((Realm) obj).realm);
    }

    public int hashCode() {
        return realm.hashCode();
    }

    /**
     * Returns the realm name.
     */
    public String toString() {
        return realm;
    }
}
