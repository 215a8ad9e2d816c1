/*
 * Tells the framework on whose behalf a GSSManagerImpl works. The manager passes its caller to its
 * ProviderList, which hands it to every mechanism factory; mechanisms pass it on to GSSUtil when
 * they need credentials: an HttpCaller (HTTP Negotiate) gets the Negotiate callback handler at
 * login and never uses only the Subject's credentials, while any other caller follows the
 * javax.security.auth.useSubjectCredsOnly property. A credential that has to log in itself tells
 * the login its role through CALLER_INITIATE or CALLER_ACCEPT.
 */
package com.ibm.security.jgss;

/**
 * The kind of caller a GSS manager is made for. Subclasses (HttpCaller) carry what their kind
 * needs.
 */
public class GSSCaller {

    /**
     * A caller of no particular kind: the one a GSSManagerImpl made without a caller uses.
     */
    public static final GSSCaller CALLER_UNKNOWN = new GSSCaller();

    /**
     * A caller that logs in for initiating only; its login gets the Kerberos ticket.
     */
    public static final GSSCaller CALLER_INITIATE = new GSSCaller();

    /**
     * A caller that logs in for accepting only; its login gets the Kerberos keys.
     */
    public static final GSSCaller CALLER_ACCEPT = new GSSCaller();

    /**
     * Only this class and its subclasses create caller kinds.
     */
    protected GSSCaller() {
    }
}
