/*
 * Acts as the factory the provider registration points at, building SPNEGO names, credentials and
 * contexts. Every object it builds is stamped with one shared provider instance held in a static
 * field. Initiator contexts also receive the GSSCaller this factory was constructed with.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class SPNEGOMechFactory implements MechanismFactory {

	/**
	 * Created once when the class loads and shared by every factory and every object they hand
	 * out.
	 */
	private static Provider provider = new IBMSPNEGO();

	private final GSSCaller caller;

	public SPNEGOMechFactory(GSSCaller caller) {
		this.caller = caller;
	}

	public Oid getMechanismOid() {
		return GSSManagerImpl.MECH_TYPE_SPNEGO;
	}

	public Provider getProvider() {
		return provider;
	}

	public Oid[] getNameTypes() {
		// No name types are advertised, and callers get null rather than an empty array.
		return null;
	}

	public GSSCredentialSpi getCredentialElement(GSSNameSpi name,
			int initLifetime, int acceptLifetime, int usage)
			throws GSSException {
		// The credential constructor checks name type, lifetimes and usage and throws GSSException
		// on bad input, before any provider is set.
		SPNEGOCredential cred = new SPNEGOCredential(name, initLifetime,
				acceptLifetime, usage);
		cred.setProvider(provider);
		return cred;
	}

	public GSSNameSpi getNameElement(String nameStr, Oid nameType)
			throws GSSException {
		SPNEGOName gssName = new SPNEGOName(nameStr, nameType);
		gssName.setProvider(provider);
		return gssName;
	}


	public GSSNameSpi getNameElement(byte[] name, Oid nameType)
			throws GSSException {
		// SPNEGOName decodes byte names as UTF-8.
		SPNEGOName gssName = new SPNEGOName(name, nameType);
		gssName.setProvider(provider);
		return gssName;
	}

	public GSSContextSpi getMechanismContext(GSSNameSpi peer,
			GSSCredentialSpi myInitiatorCred, int lifetime) throws GSSException {
		SPNEGOContext context = new SPNEGOContext(peer, myInitiatorCred,
				lifetime);
		context.setProvider(provider);
		// Only contexts started as initiator receive the caller.
		context.setCaller(caller);
		return context;
	}

	public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
			throws GSSException {
		SPNEGOContext context = new SPNEGOContext(myAcceptorCred);
		context.setProvider(provider);
		return context;
	
	}

	public GSSContextSpi getMechanismContext(byte[] exportedContext)
			throws GSSException {
		SPNEGOContext context = new SPNEGOContext(exportedContext);
		context.setProvider(provider);
		return context;
	}
	
	public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext myContext) throws GSSException 
	{
		SPNEGOContext context = new SPNEGOContext(myAcceptorCred,myContext);
		context.setProvider(provider);
		return context;
	
	}

}
