/*
 * Implements GSSManager by handing mechanism discovery to a ProviderList built for each manager
 * from the caller kind. It builds GSSNameImpl, GSSCredentialImpl and GSSContextImpl objects that
 * keep a reference back to this manager. Those objects call the createMech methods, which look up
 * the MechanismFactory for one mechanism OID, throw BAD_MECH when none is registered, and
 * otherwise ask it for a name, credential or context element. Static helpers read two system
 * properties and supply the default mechanism used when callers give none.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSManagerImpl 
	extends GSSManager {

    	public static Oid       MECH_TYPE_KRB5;
    	public static Oid       MECH_TYPE_KRB5_RFC1510;
    	public static Oid       MECH_TYPE_SPKM1;
    	public static Oid       MECH_TYPE_SPKM2;
    	public static Oid	MECH_TYPE_SPNEGO;

	/**
	 * Prefix for provider property names; its length, 16, is stored in
	 * GSS_PROVIDER_PROPERTY_PREFIX_LEN.
	 */
	public static final String GSS_PROVIDER_PROPERTY_PREFIX 
		= "GssApiMechanism.";
	public static final int    GSS_PROVIDER_PROPERTY_PREFIX_LEN 
		= GSS_PROVIDER_PROPERTY_PREFIX.length();

	private ProviderList providers = null;

	static {
	    // The fields are assigned in order; if one Oid constructor throws, the exception is only
	    // logged, and that field and every later one stay null.
	    try {
		MECH_TYPE_KRB5 = new Oid("1.2.840.113554.1.2.2");
		MECH_TYPE_KRB5_RFC1510 = new Oid("1.3.5.1.5.2");  
		MECH_TYPE_SPKM1 = new Oid("1.3.6.1.5.5.1.1");
		MECH_TYPE_SPKM2 = new Oid("1.3.6.1.5.5.1.2");
    		MECH_TYPE_SPNEGO = new Oid("1.3.6.1.5.5.2");
	    }
	    catch (Exception exc) {
		(new Debug()).out(Debug.OPTS_CAT_CREDENTIAL, "Exception creating Oid(s)" + exc);
	    }
	}

	public GSSManagerImpl(GSSCaller caller) 
	    throws org.ietf.jgss.GSSException {

	    // Each manager owns its own ProviderList, so providers added through addProviderAtFront or
	    // addProviderAtEnd affect only this manager.
	    providers = new ProviderList(caller);
	}

	public GSSManagerImpl() 
	    throws org.ietf.jgss.GSSException {

	    // Without a caller, CALLER_UNKNOWN is used.
	    providers = new ProviderList(GSSCaller.CALLER_UNKNOWN);
	}

        /**
         * Returns an array of the mechanisms supported by this GSSManager
         * implementation.
         *
         * @return the array of Oids corresponding to the mechanisms supported
         * by this GSSManager implementation
         */
	public Oid[] getMechs() {
	    return providers.getMechs();
	}

        /**
         * Returns an array of mechanisms that support the specified name type.
         *
         * @param nameType the Oid of the name type to be queried
         *
         * @return an array of Oids corresponding to
         * the mechanisms supporting the specified name type
         */
	public Oid[] getMechsForName(Oid nameType) {
	    // The older host-based service name type is translated to NT_HOSTBASED_SERVICE so that
	    // both forms return the same mechanisms; a null name type goes to the provider list
	    // unchanged.
	    if ((nameType != null) &&
		nameType.equals(GSSNameImpl.oldHostbasedServiceName)) {
		nameType = GSSName.NT_HOSTBASED_SERVICE;
	    }
	    return providers.getMechs(nameType);
	}
	/**
         * Returns an array of nametypes supported by the specified mechanism.
         *
         * @param mech the Oid of the mechanism to be queried
         *
         * @return an array of Oids corresponding to
         * the nametypes supported by the specified mechanism,
         * null if none is supported
         */
	public Oid[] getNamesForMech(Oid mech) throws GSSException {
	    return providers.getNamesForMech(mech);
	}

	public GSSName createName(String nameStr, Oid nameType)
	    throws GSSException {
		// Each name object keeps this manager so it can later create mechanism names through
		// createMechName.
		return new GSSNameImpl(this, nameStr, nameType);
	}

	public GSSName createName(byte[] name, Oid nameType)
	    throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	public GSSName createName(String nameStr, Oid nameType, Oid mechType)
	    throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType, mechType);
	}

	public GSSName createName(byte[] name, Oid nameType, Oid mechType)
	    throws GSSException {
		return new GSSNameImpl(this, name, nameType, mechType);
	}

	public GSSCredential createCredential(int usage)
	    throws GSSException {
		// Each overload forwards to the matching GSSCredentialImpl constructor, which creates the
		// mechanism elements at once and passes on any GSSException.
		return new GSSCredentialImpl(this, usage);
	}

	public GSSCredential createCredential(org.ietf.jgss.GSSName aName, int lifeTime, Oid mech, int usage)
	    throws GSSException {
		return new GSSCredentialImpl(this, aName, lifeTime, mech, usage);
	}

	public GSSCredential createCredential(GSSName aName, 
		int lifeTime, Oid[] mechs, int usage)
	    throws GSSException {

		return new GSSCredentialImpl(this, aName, lifeTime, mechs, usage);
	}

	public GSSContext createContext(GSSName peer, Oid mech, 
		GSSCredential cred, int lifetime) 
		throws GSSException {
		return new GSSContextImpl(this, peer, mech, cred, lifetime);
	}

	public GSSContext createContext(GSSCredential cred) throws GSSException {
		return new GSSContextImpl(this, cred);
	}

	public GSSContext createContext(byte[] interProcessToken) 
	    throws GSSException {

		return new GSSContextImpl(this, interProcessToken);
	}
	
	
        public void addProviderAtFront(Provider p, Oid mech)
	throws GSSException {

		// The order of providers, and so which factory getFactory returns for a mechanism, is
		// handled by ProviderList.
		providers.addAtFront(p, mech);
	}

        public void addProviderAtEnd(Provider p, Oid mech)
		throws GSSException {

		providers.addAtEnd(p, mech);
	}

	public static boolean useSubjectCredsOnly() {
		// Read inside doPrivileged so the lookup runs with this code's own permissions rather than
		// the caller's.
		String propValue = (String) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() { 
					return System.getProperty(
			     			"javax.security.auth.useSubjectCredsOnly");
				}
	      	    	}
		);
		// An unset property means true. Otherwise the Boolean string constructor gives true only
		// for "true" in any case, so "yes" or "1" gives false.
		if (propValue == null) {
		    return true;
		}
		Boolean subjectCredsOnly = new Boolean(propValue);
		return subjectCredsOnly.booleanValue(); 
	}

	static final Oid getDefaultMechOid() {
	    // Used by GSSCredentialImpl whenever no mechanism is given.
	    return MECH_TYPE_KRB5;
	}

	MechanismFactory getFactory(Oid mech) {
	    return providers.getFactory(mech);
	}
	GSSNameSpi createMechName(String name, Oid nameType, Oid mech) 
		throws GSSException {

		// Every createMech method repeats this lookup; a missing factory becomes BAD_MECH naming
		// the mechanism, so callers never receive a null factory.
		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                    	0, "NoNameFactoryFound",
			new String[] { mech.toString() });
                }
                // The byte and string overloads differ only in which getNameElement variant they
                // call.
                return  mechFactory.getNameElement(name, nameType);
	}

	GSSNameSpi createMechName(byte[] name, Oid nameType, Oid mech) 
	    throws GSSException {

		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                        0, "NoNameFactoryFound",
			new String[] { mech.toString() });
                }
                return  mechFactory.getNameElement(name, nameType);
	}

	public GSSCredentialSpi createMechCredential(GSSNameSpi name, 
	    int initLifetime, int acceptLifetime, int usage, Oid mech)
	    throws GSSException {

    		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                        0, "NoCredFactoryFound",
			new String[] { mech.toString() });
                }
                // The name may be null; GSSCredentialImpl.add passes null here when no name was
                // given.
                return  mechFactory.getCredentialElement(name, initLifetime, 
			acceptLifetime, usage);
	}

	public GSSContextSpi createMechContext(GSSNameSpi peer, 
		GSSCredentialSpi cred, int lifetime, Oid mech) 
		throws GSSException {

		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                        0, "NoContextFactoryFound",
			new String[] { mech.toString() });
                }

		// The overloads choose a factory method by their arguments: a peer name and lifetime, a
		// credential alone, a credential with an existing GSSContext, or an exported inter-process
		// token.
		return mechFactory.getMechanismContext(peer, cred, lifetime);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech) 
		throws GSSException {

		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                            0, "NoContextFactoryFound",
			    new String[] { mech.toString() });
                }

		return  mechFactory.getMechanismContext(cred);
	}

	public GSSContextSpi createMechContext(GSSCredentialSpi cred, Oid mech, GSSContext con) 
	    throws GSSException {

		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                            0, "NoContextFactoryFound",
			    new String[] { mech.toString() });
                }
		return  mechFactory.getMechanismContext(cred, con);
	}

	public GSSContextSpi createMechContext(byte[] interProcessToken, Oid mech) 
	    throws GSSException {

		MechanismFactory mechFactory = getFactory(mech);
                if (mechFactory == null) {
                    I18NException.throwGSSException(GSSException.BAD_MECH,
                            0, "NoContextFactoryFound",
			    new String[] { mech.toString() });
                }
		return  mechFactory.getMechanismContext(interProcessToken);
	}

	public GSSNameImpl createName(GSSNameSpi mechName) 
	    throws GSSException {

		// Wraps one mechanism name, as GSSCredentialImpl.getName does for the name of a credential
		// element.
		return (new GSSNameImpl(this, mechName));
	}

	GSSCredentialImpl createCredential(GSSCredentialSpi mechCred) 
		throws GSSException {

		// Package-only path that wraps an existing mechanism credential into a one-element
		// GSSCredentialImpl.
		return (new GSSCredentialImpl(this, mechCred));
	}
    
	public static boolean useAllCreds() {
		String propValue = (String) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() { 
					return System.getProperty(
						"javax.security.auth.useAllCreds");
				}
	           	}
		);
		// Unlike useSubjectCredsOnly, an unset property means false here; only "true" in any case
		// turns the option on.
		if (propValue != null && "true".equalsIgnoreCase(propValue)) {
		    return true;
		}
		return false;
	}
}
