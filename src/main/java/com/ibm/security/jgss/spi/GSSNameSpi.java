/*
 * The mechanism side of a GSS name: one name element (a mechanism name, MN) that a
 * MechanismFactory builds from a string or from bytes. GSSNameImpl keeps one element per
 * mechanism and asks it for its text (toString), name type, mechanism, anonymity and its exported
 * form, which GSSNameImpl wraps in the RFC 2743 exported-name token.
 */
package com.ibm.security.jgss.spi;

import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * A name element of one mechanism.
 */
public interface GSSNameSpi {

    /**
     * Returns the provider of the mechanism that created this name (may be null).
     */
    public Provider getProvider();

    /**
     * Tells whether this name and another element denote the same entity; an element of another
     * mechanism is never equal.
     */
    public boolean equals(GSSNameSpi name) throws GSSException;

    /**
     * Returns the mechanism-specific bytes of this name, the part that follows the mechanism OID
     * in an exported name token; the factory's getNameElement(byte[], NT_EXPORT_NAME) reads them
     * back.
     */
    public byte[] export() throws GSSException;

    /**
     * Returns the OID of the mechanism this name belongs to.
     */
    public Oid getMechanism();

    /**
     * Returns the printable form of this name.
     */
    public String toString();

    /**
     * Returns the name type of the printable form given by toString().
     */
    public Oid getStringNameType();

    /**
     * Tells whether this is an anonymous name.
     */
    public boolean isAnonymousName();
}
