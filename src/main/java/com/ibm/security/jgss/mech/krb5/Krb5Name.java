/*
 * Holds a Kerberos principal name as the Kerberos mechanism's GSS name element. A name is parsed
 * once, at construction, according to its name type: a user name or a Kerberos principal name is
 * read as a principal string, a host-based service "service@host" becomes the principal
 * "service/host" with the host's canonical DNS name in lower case, and an exported name carries
 * the principal string as UTF-8 bytes. A principal without a realm gets the default realm of the
 * Kerberos configuration. Every name then reports the Kerberos principal name type, so its string
 * form can be parsed again to the same name; equals and hashCode compare that string form.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Locale;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class Krb5Name implements GSSNameSpi {

    /**
     * The Kerberos principal name type of RFC 1964, 1.2.840.113554.1.2.2.1.
     */
    public static final Oid KRB5_NT_PRINCIPAL_NAME = GSSUtil.createOid("1.2.840.113554.1.2.2.1");

    private static final Oid[] SUPPORTED_NAME_TYPES = {
        GSSName.NT_USER_NAME,
        GSSName.NT_HOSTBASED_SERVICE,
        KRB5_NT_PRINCIPAL_NAME,
        GSSName.NT_EXPORT_NAME
    };

    private final PrincipalName principal;

    /**
     * Parses a name of one of the supported name types; a null type reads the string as a
     * Kerberos principal name.
     *
     * @param name the name text
     * @param nameType the name type, or null
     * @exception GSSException BAD_NAMETYPE for another name type, BAD_NAME when the text is no
     *            valid name or no realm can be found for it
     */
    public Krb5Name(String name, Oid nameType) throws GSSException {
        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "NullName");
        principal = parse(name, nameType);
    }

    /**
     * Parses a name given as UTF-8 bytes, such as the mechanism part of an exported name.
     *
     * @param name the name bytes
     * @param nameType the name type, or null
     * @exception GSSException as for the String constructor
     */
    public Krb5Name(byte[] name, Oid nameType) throws GSSException {
        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "NullName");
        principal = parse(new String(name, StandardCharsets.UTF_8), nameType);
    }

    /**
     * Wraps a principal that is already complete, such as the client named in a ticket.
     */
    Krb5Name(PrincipalName principal) {
        this.principal = principal;
    }

    /**
     * Returns the name types this mechanism accepts.
     *
     * @return user name, host-based service, Kerberos principal name and exported name
     */
    public static Oid[] getSupportedNameTypes() {
        return SUPPORTED_NAME_TYPES.clone();
    }

    private static PrincipalName parse(String name, Oid nameType) throws GSSException {
        String text = null;
        int type = PrincipalName.KRB_NT_PRINCIPAL;
        if (nameType == null || nameType.equals(KRB5_NT_PRINCIPAL_NAME)
                || nameType.equals(GSSName.NT_USER_NAME) || nameType.equals(GSSName.NT_EXPORT_NAME)) {
            text = name;
        } else if (nameType.equals(GSSName.NT_HOSTBASED_SERVICE)) {
            // service@host; without a host the local host is meant
            int at = name.indexOf('@');
            String service = (at < 0) ? name : name.substring(0, at);
            String host = (at < 0) ? null : name.substring(at + 1);
            text = service + "/" + canonicalHost(host);
            type = PrincipalName.KRB_NT_SRV_HST;
        } else {
            I18NException.throwGSSException(GSSException.BAD_NAMETYPE, 0, "UnsupportedNameType",
                    new String[] { nameType.toString() });
        }

        try {
            PrincipalName pn = new PrincipalName(text, type);
            if (pn.getRealmString() == null)
                pn.setRealm(defaultRealm(name));
            return pn;
        } catch (GSSException exc) {
            throw exc;
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "BadKrb5Name",
                    new String[] { name, exc.toString() });
        }
        return null;
    }

    /**
     * The host's canonical DNS name in lower case; a host that cannot be resolved keeps the
     * given spelling, lower-cased.
     */
    private static String canonicalHost(String host) throws GSSException {
        try {
            InetAddress addr = (host == null || host.length() == 0)
                    ? InetAddress.getLocalHost() : InetAddress.getByName(host);
            host = addr.getCanonicalHostName();
        } catch (Exception exc) {
            if (host == null || host.length() == 0)
                I18NException.throwGSSException(GSSException.BAD_NAME, 0, "BadKrb5Name",
                        new String[] { "", exc.toString() });
        }
        return host.toLowerCase(Locale.ENGLISH);
    }

    private static String defaultRealm(String name) throws GSSException {
        String realm = null;
        try {
            realm = Config.getInstance().getDefaultRealm();
        } catch (Exception exc) {
            realm = null;
        }
        if (realm == null)
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "NoRealm",
                    new String[] { name });
        return realm;
    }

    /**
     * Returns the Kerberos principal this name stands for.
     */
    PrincipalName getKrb5PrincipalName() {
        return principal;
    }

    /**
     * Returns the realm of the principal.
     *
     * @return the realm name
     */
    public String getRealmString() {
        return principal.getRealmString();
    }

    public Provider getProvider() {
        return Krb5MechFactory.provider();
    }

    /**
     * Two Kerberos names are equal when they name the same principal in the same realm.
     */
    public boolean equals(GSSNameSpi other) throws GSSException {
        return equals((Object) other);
    }

    public boolean equals(Object other) {
        if (!(other instanceof Krb5Name))
            return false;
        return toString().equals(other.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Returns the principal string "name@REALM" as UTF-8 bytes, the mechanism part of an
     * exported name.
     */
    public byte[] export() throws GSSException {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getMech();
    }

    /**
     * The principal string, "name@REALM".
     */
    public String toString() {
        return principal.toString();
    }

    /**
     * Every Kerberos name prints as a principal string, so its type is the Kerberos principal
     * name type whatever type it was parsed from.
     */
    public Oid getStringNameType() {
        return KRB5_NT_PRINCIPAL_NAME;
    }

    /**
     * Anonymous Kerberos names are not supported.
     */
    public boolean isAnonymousName() {
        return false;
    }
}
