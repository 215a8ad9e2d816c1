/*
 * A Kerberos realm name (RFC 4120 sections 5.2.2 and 6.1), encoded as a KerberosString. A realm
 * must not be empty. Two realms are equal when their names are equal (realm names are case
 * sensitive).
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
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

    /**
     * Reads a realm wrapped in an explicit context tag.
     *
     * @param data        the stream positioned at the field
     * @param explicitTag the context tag number
     * @param optional    true if the field may be absent
     * @return the realm, or null if an optional field is absent
     * @exception Asn1Exception if a required field has another tag
     */
    public static Realm parse(DerInputStream data, byte explicitTag, boolean optional)
            throws Asn1Exception, RealmException, IOException {
        if (optional && (data.available() == 0 || ((byte) data.peekByte() & 0x1f) != explicitTag)) {
            return null;
        }
        DerValue der = data.getDerValue();
        if (explicitTag != (der.getTag() & 0x1f)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        return new Realm(der.getData().getDerValue());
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
