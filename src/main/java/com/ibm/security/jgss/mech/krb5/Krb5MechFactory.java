/*
 * Supplies the Kerberos mechanism's name, credential and context objects to the GSS layer, and
 * checks that every name or credential it receives is of the Kerberos kind before casting it. A
 * credential request first builds a Krb5Credential. Only when subject-only credentials are in
 * force and a SecurityManager is installed does it then check ServicePermissions against the
 * credential's resolved owner. Initiator contexts need a Kerberos peer name, while acceptor and
 * imported contexts take only a credential or an exported byte array. The only per-instance state
 * is the GSSCaller, which is passed to every credential created here.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public final class Krb5MechFactory implements MechanismFactory {

    private static final Oid mechOid = GSSManagerImpl.MECH_TYPE_KRB5;
    /**
     * Not read in this class except to be handed to each Krb5Credential built in
     * getCredentialElement.
     */
    private final GSSCaller caller;

    public Krb5MechFactory(GSSCaller caller) {
        this.caller = caller;
    }

    static Provider provider() {
        return null;
    }

    static Oid getMech() {
        return mechOid;
    }

    public Oid getMechanismOid() {
        return getMech();
    }

    public Provider getProvider() {
        return provider();
    }

    public Oid[] getNameTypes() {
        return Krb5Name.getSupportedNameTypes();
    }

    public GSSNameSpi getNameElement(String name, Oid nameType) throws GSSException {
        return new Krb5Name(name, nameType);
    }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException {
        return new Krb5Name(name, nameType);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer,
            GSSCredentialSpi myInitiatorCred,
            int lifetime)
            throws GSSException {
        // Null is tested first so that it gets its own message; instanceof alone would report a
        // null peer as NotKrb5Name.
        if (peer == null) { // must specify peer
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "NullPeerName");
        }
        if (!(peer instanceof Krb5Name)) { // peer must be a Kerberos name
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "NotKrb5Name");
        }

        // A null initiator credential passes this check and is handed to Krb5Context unchanged;
        // only a non-null credential of another mechanism is rejected with NO_CRED.
        if ((myInitiatorCred != null) && !(myInitiatorCred instanceof Krb5Credential)) {
            I18NException.throwGSSException(GSSException.NO_CRED,
                    0,
                    "NotKrb5Cred");
        }

        return new Krb5Context((Krb5Name)peer, (Krb5Credential)myInitiatorCred, lifetime);
    }

    public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
            int initLifeTime, int acceptLifeTime, int usage) throws GSSException {

        // A name from another mechanism is rebuilt as a Krb5Name from its string form and name
        // type, so the cast used when building the credential holds.
        if (name != null && !(name instanceof Krb5Name))
            name = getNameElement(name.toString(), name.getStringNameType());

        if (name != null) {
            String nameStr = name.toString();
            int realmSeparatorIndex = -1;
            String principalnameStr = nameStr;

            // strip the realm part after the '@' separator
            if (((realmSeparatorIndex = nameStr.indexOf('@')) > 0)) {

                principalnameStr = nameStr.substring(0, realmSeparatorIndex);

            }

            if (principalnameStr.equals("default")) {
                // "default" means no explicit name is requested
                name = null;
            }
        }

        // The credential is built before any permission check because the checks use its owner
        // name; with a null name, the owner is whatever principal the credential resolved to.
        Krb5Credential cred =
                new Krb5Credential(caller, (Krb5Name)name, initLifeTime, acceptLifeTime, usage);

        // With no SecurityManager, or with subject-only credentials off, the credential is
        // returned without any ServicePermission check.
        SecurityManager sm = getSecurityManagerIfJAAS();
        if (sm == null)
            return cred;

        Krb5Name credOwner = (Krb5Name)cred.getName();

        switch (usage) {
            case GSSCredential.INITIATE_ONLY:
                checkInitiatePermission(sm, credOwner, (Krb5Name)name);
                break;
            case GSSCredential.ACCEPT_ONLY:
                checkAcceptPermission(sm, credOwner, (Krb5Name)name);
                break;
            // Any usage value other than the two above lands here and is checked for both initiate
            // and accept.
            default: // GSSCredential.INITIATE_AND_ACCEPT
                checkInitiatePermission(sm, credOwner, (Krb5Name)name);
                checkAcceptPermission(sm, credOwner, (Krb5Name)name);
        }

        return cred;
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred) throws GSSException {

        if ((myAcceptorCred != null) && !(myAcceptorCred instanceof Krb5Credential)) {
            I18NException.throwGSSException(GSSException.NO_CRED,
                    0,
                    "NotKrb5Cred");
        }
        return new Krb5Context((Krb5Credential)myAcceptorCred);
    }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext myContext)
            throws GSSException {
        if ((myAcceptorCred != null) && !(myAcceptorCred instanceof Krb5Credential))
            I18NException.throwGSSException(GSSException.NO_CRED,
                    0,
                    "NotKrb5Cred");

        return new Krb5Context((Krb5Credential)myAcceptorCred, myContext);
    }

    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException {
        // The exported bytes go straight to Krb5Context, with no checks in this class.
        return new Krb5Context(exportedContext);
    }

    static SecurityManager getSecurityManagerIfJAAS() {
        // The SecurityManager is consulted only in subject-only-credentials mode; otherwise null
        // is returned even if one is installed, which turns off the checks in
        // getCredentialElement.
        if (GSSManagerImpl.useSubjectCredsOnly())
            return System.getSecurityManager();

        return null;
    }

    private void checkInitiatePermission(SecurityManager sm, Krb5Name credOwner,
            Krb5Name credRequester) {
        // Initiate should enforce check against krbtgt service principal
        String realm = credOwner.getRealmString();
        String tgs = "krbtgt/" + realm + "@" + realm;
        ServicePermission permission = new ServicePermission(tgs, "initiate");
        sm.checkPermission(permission);
    }

    private void checkAcceptPermission(SecurityManager sm, Krb5Name credOwner,
            Krb5Name credRequester) {
        // Accept should enforce check against acceptor's credential
        ServicePermission permission =
                new ServicePermission(credOwner.toString(), "accept");
        try {
            sm.checkPermission(permission);
        } catch (SecurityException exc) {
            // If an explicit service name has requested
            // let the user see the acutal security error
            // otherwise we'll mask the identity of the
            // credential.
            if (credRequester != null) {
                // The caller named the principal explicitly, so the original SecurityException is
                // rethrown unchanged.
                throw exc;
            }

            I18NException.throwSecurityException("AccessDeniedCred");
        }
    }
}
