/*
 * The mechanism side of a GSS credential: one credential element for one mechanism and one usage.
 * GSSCredentialImpl keys its elements by mechanism and usage (from isInitiatorCredential and
 * isAcceptorCredential) and asks them for their name and remaining lifetimes; contexts take the
 * element of their mechanism.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A credential element of one mechanism.
 */
public interface GSSCredentialSpi {

    /**
     * Returns the provider of the mechanism that created this element (may be null).
     */
    public Provider getProvider();

    /**
     * Releases the secrets this element holds; it cannot be used afterwards.
     */
    public void dispose() throws GSSException;

    /**
     * Returns the name of the entity this element belongs to, or null when it has none.
     */
    public GSSNameSpi getName() throws GSSException;

    /**
     * Returns the remaining initiator lifetime in seconds (0 for an element that cannot
     * initiate, Integer.MAX_VALUE for indefinite).
     */
    public int getInitLifetime() throws GSSException;

    /**
     * Returns the remaining acceptor lifetime in seconds (0 for an element that cannot accept,
     * Integer.MAX_VALUE for indefinite).
     */
    public int getAcceptLifetime() throws GSSException;

    /**
     * Tells whether this element can be used to initiate contexts.
     */
    public boolean isInitiatorCredential() throws GSSException;

    /**
     * Tells whether this element can be used to accept contexts.
     */
    public boolean isAcceptorCredential() throws GSSException;

    /**
     * Returns the OID of the mechanism this element belongs to.
     */
    public Oid getMechanism();
}
