/*
 * Extends the standard GSS-API context interface with the operations GSSContextImpl offers beyond
 * it: inquiring mechanism-specific information of an established context and the delegation
 * policy request. SPNEGO asks its inner context for this interface before inquiring it.
 */
package com.ibm.security.jgss;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * A GSSContext with context inquiry and delegation policy.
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

    /**
     * Requests, on an initiator before the first token, that credentials be delegated only when
     * the KDC policy allows it (the ticket's ok-as-delegate flag).
     *
     * @param state true to follow the KDC policy
     * @throws GSSException when the context is not an initiator or can no longer change options
     */
    public void requestDelegPolicy(boolean state) throws GSSException;

    /**
     * Tells whether delegation follows the KDC policy.
     *
     * @return the requested state before establishment, the actual one afterwards
     */
    public boolean getDelegPolicyState();
}
