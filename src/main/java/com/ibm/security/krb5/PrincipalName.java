/*
 * A Kerberos principal name (RFC 4120 sections 5.2.2 and 6.2): a name type, one or more name
 * components and the realm. The string form is "comp1/comp2@REALM", where a backslash escapes the
 * next character (so "\/" and "\@" put a slash or at sign into a component); without "@REALM" the
 * default realm of the Kerberos configuration is used, and the realm stays null when none is
 * configured. On the wire the name is SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF
 * KerberosString }; the realm travels in a separate field of the enclosing message. Names compare
 * by components and realm; the name type is ignored, as RFC 4120 section 6.2 asks.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbAsn1;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name with its realm.
 */
public class PrincipalName {

    /** Just the name of the principal, as in a user. */
    public static final int KRB_NT_PRINCIPAL = 1;
    /** Service and other unique instance (krbtgt). */
    public static final int KRB_NT_SRV_INST = 2;
    /** Service with host name as instance. */
    public static final int KRB_NT_SRV_HST = 3;

    /** Separates the name components in the string form. */
    public static final char NAME_COMPONENT_SEPARATOR = '/';
    /** Separates the name from the realm in the string form. */
    public static final char NAME_REALM_SEPARATOR = '@';

    private final int nameType;
    private final String[] nameStrings;
    private Realm nameRealm;

    /**
     * Parses a principal of type KRB_NT_PRINCIPAL from its string form.
     *
     * @param name the principal, e.g. "user@REALM" or "service/host"
     * @exception RealmException if the realm part is empty or malformed
     */
    public PrincipalName(String name) throws RealmException {
        this(name, KRB_NT_PRINCIPAL);
    }

    /**
     * Parses a principal from its string form.
     *
     * @param name the principal, e.g. "user@REALM" or "service/host"
     * @param type the name type (KRB_NT_*)
     * @exception RealmException if the realm part is empty or malformed
     * @exception IllegalArgumentException if the name is null or empty
     */
    public PrincipalName(String name, int type) throws RealmException {
        if (name == null || name.length() == 0) {
            I18NException.throwIllegalArgumentException("Krb5EmptyPrincipal");
        }
        nameType = type;
        List<String> parts = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        String realm = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                sb.append(name.charAt(++i));
            } else if (c == NAME_COMPONENT_SEPARATOR && realm == null) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else if (c == NAME_REALM_SEPARATOR) {
                if (realm != null) {
                    throw new RealmException("Krb5BadRealm", new Object[] { name });
                }
                parts.add(sb.toString());
                sb.setLength(0);
                realm = "";
            } else {
                sb.append(c);
            }
        }
        if (realm == null) {
            parts.add(sb.toString());
        } else {
            realm = sb.toString();
        }
        nameStrings = parts.toArray(new String[parts.size()]);
        if (realm != null) {
            nameRealm = new Realm(realm);
        } else {
            try {
                nameRealm = new Realm(Config.getInstance().getDefaultRealm());
            } catch (KrbException e) {
                // no default realm: the realm stays unknown
                nameRealm = null;
            }
        }
    }

    /**
     * Creates a principal from its components.
     *
     * @param nameParts the name components
     * @param type      the name type (KRB_NT_*)
     * @param realm     the realm, may be null
     */
    public PrincipalName(String[] nameParts, int type, Realm realm) {
        nameType = type;
        nameStrings = nameParts.clone();
        nameRealm = realm;
    }

    /**
     * Decodes a PrincipalName SEQUENCE.
     *
     * @param encoding the DER value
     * @param realm    the realm taken from the enclosing message, may be null
     * @exception Asn1Exception if the encoding is not a PrincipalName
     */
    public PrincipalName(DerValue encoding, Realm realm) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        nameType = KrbAsn1.intField(in, 0);
        DerInputStream names = KrbAsn1.contents(KrbAsn1.field(in, 1, false), -1);
        List<String> parts = new ArrayList<String>();
        while (names.available() > 0) {
            parts.add(new KerberosString(names.getDerValue()).toString());
        }
        if (parts.isEmpty() || in.available() > 0) {
            throw new Asn1Exception(Krb5.ASN1_BAD_LENGTH);
        }
        nameStrings = parts.toArray(new String[parts.size()]);
        nameRealm = realm;
    }

    /**
     * Returns the DER encoding of the name type and components (without the realm).
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 0, KrbAsn1.integer(nameType));
        DerValue[] names = new DerValue[nameStrings.length];
        for (int i = 0; i < nameStrings.length; i++) {
            names[i] = new KerberosString(nameStrings[i]).toDerValue();
        }
        DerOutputStream seq = new DerOutputStream();
        seq.putSequence(names);
        KrbAsn1.put(out, 1, seq.toByteArray());
        return KrbAsn1.sequence(out, -1);
    }

    /**
     * Returns a copy of the name components.
     */
    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /**
     * Returns the realm, or null if it is not known.
     */
    public Realm getRealm() {
        return nameRealm;
    }

    /**
     * Returns the realm name, or null if it is not known.
     */
    public String getRealmString() {
        return (nameRealm == null) ? null : nameRealm.toString();
    }

    /**
     * Sets the realm.
     *
     * @param realm the realm name
     * @exception RealmException if the name is null or empty
     */
    public void setRealm(String realm) throws RealmException {
        nameRealm = new Realm(realm);
    }

    /**
     * Returns the default salt for keys derived from a password (RFC 4120 section 4): the realm
     * followed by all name components, without separators.
     */
    public String getSalt() {
        StringBuilder salt = new StringBuilder();
        if (nameRealm != null) {
            salt.append(nameRealm.toString());
        }
        for (String s : nameStrings) {
            salt.append(s);
        }
        return salt.toString();
    }

    /**
     * Tells whether the components of two names are equal, whatever their realms.
     *
     * @param other the other name
     */
    public boolean equalsWithoutRealm(PrincipalName other) {
        return other != null && Arrays.equals(nameStrings, other.nameStrings);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrincipalName)) {
            return false;
        }
        PrincipalName other = (PrincipalName) obj;
        return equalsWithoutRealm(other)
                && (nameRealm == null ? other.nameRealm == null : nameRealm.equals(other.nameRealm));
    }

    public int hashCode() {
        return 37 * Arrays.hashCode(nameStrings) + (nameRealm == null ? 0 : nameRealm.hashCode());
    }

    /**
     * Returns the string form "comp1/comp2@REALM", escaping "/", "@" and "\" inside components
     * and the realm with a backslash; "@REALM" is left out when the realm is not known.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                sb.append(NAME_COMPONENT_SEPARATOR);
            }
            escape(sb, nameStrings[i], true);
        }
        if (nameRealm != null) {
            sb.append(NAME_REALM_SEPARATOR);
            escape(sb, nameRealm.toString(), false);
        }
        return sb.toString();
    }

    private static void escape(StringBuilder sb, String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == NAME_REALM_SEPARATOR || c == '\\' || (slash && c == NAME_COMPONENT_SEPARATOR)) {
                sb.append('\\');
            }
            sb.append(c);
        }
    }
}
