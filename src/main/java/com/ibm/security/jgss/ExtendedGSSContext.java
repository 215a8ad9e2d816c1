/*
 * Extends the standard GSS-API context interface with inquiring mechanism-specific information of
 * an established context, which GSSContextImpl offers. SPNEGO asks its inner context for this
 * interface before inquiring it.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * A GSSContext with context inquiry.
 */
public interface ExtendedGSSContext extends GSSContext {

    /**
     * Returns the information of the given kind about the established context; the caller needs
     * the InquireSecContextPermission named after the kind when a security manager is installed.
     *
     * @param type the kind of information
     * @return the information; its class depends on the kind
     * @throws GSSException NO_CONTEXT when there is no mechanism context, or the mechanism's
     *         error when it cannot answer
     */
    public Object inquireSecContext(InquireType type) throws GSSException;
}
