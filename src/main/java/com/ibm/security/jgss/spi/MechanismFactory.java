/*
 * What one GSS-API mechanism offers the framework: a provider registers the factory class name
 * under "GssApiMechanism.<mechanism OID>", ProviderList creates the factory through its public
 * (GSSCaller) constructor, and GSSManagerImpl asks it for name, credential and context elements of
 * its mechanism.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Creates the name, credential and context elements of one mechanism.
 */
public interface MechanismFactory {

    /**
     * Returns the OID of the mechanism this factory implements.
     */
    public Oid getMechanismOid();

    /**
     * Returns the provider of this mechanism (may be null).
     */
    public Provider getProvider();

    /**
     * Returns the name types getNameElement understands, or null when the mechanism advertises
     * none.
     */
    public Oid[] getNameTypes();

    /**
     * Acquires a credential element for a name (null: the default principal) with the requested
     * lifetimes in seconds and the GSSCredential usage.
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException;

    /**
     * Creates a name element from its printable form and name type.
     */
    public GSSNameSpi getNameElement(String nameStr, Oid nameType) throws GSSException;

    /**
     * Creates a name element from bytes of the given name type (NT_EXPORT_NAME: the
     * mechanism-specific part of an exported name).
     */
    public GSSNameSpi getNameElement(byte[] name, Oid nameType) throws GSSException;

    /**
     * Creates an initiator context for a peer, with an initiator credential element (null: the
     * default one) and a requested lifetime in seconds.
     */
    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myInitiatorCred,
            int lifetime) throws GSSException;

    /**
     * Creates an acceptor context with an acceptor credential element (null: the default one).
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred)
            throws GSSException;

    /**
     * Creates an acceptor context that also knows the GSSContext wrapping it.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myAcceptorCred, GSSContext myContext)
            throws GSSException;

    /**
     * Re-creates a context from an inter-process token made by GSSContextSpi.export().
     */
    public GSSContextSpi getMechanismContext(byte[] exportedContext) throws GSSException;
}
