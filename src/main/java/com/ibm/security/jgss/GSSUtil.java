/*
 * Collects shared helpers: mechanism Oid constants with predicates for recognizing them, readers
 * for boolean system and security properties, and a JAAS login that picks a callback handler based
 * on the caller type. An HttpCaller steers both login and useSubjectCredsOnly toward the HTTP
 * Negotiate path.
 */
package com.ibm.security.jgss;

import com.ibm.security.auth.callback.Krb5CallbackHandler;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

import sun.net.www.protocol.http.HttpCallerInfo;
import sun.net.www.protocol.http.spnego.NegotiateCallbackHandler;
import sun.security.action.GetPropertyAction;

public class GSSUtil {
    private static com.ibm.security.jgss.Debug debug = new Debug();

    // Public GSS Mechanism Oids - shared by client and server

    public static final Oid GSS_KRB5_MECH_OID = createOid("1.2.840.113554.1.2.2");
    /**
     * Built through createOid, so an OID string that fails to parse leaves the constant null
     * instead of failing class initialization.
     */
    public static final Oid GSS_KRB5_MECH_OID2 = createOid("1.3.5.1.5.2");
    public static final Oid GSS_SPNEGO_MECH_OID = createOid("1.3.6.1.5.5.2");

    private static final String DEFAULT_HANDLER = "auth.login.defaultCallbackHandler";
    
    /**
     * Factory method to concentrate logic for converting OID strings to Oids.
     * Catches invalid OIDs and logs why the OID is being excluded.
     */
    public static Oid createOid(String oidStr) {
        try {
            return new Oid(oidStr);
        } catch (GSSException e) {
            debug.out(Debug.OPTS_CAT_CONTEXT, "Ignored invalid OID: " + oidStr);
            return null;
        }
    }

    /**
     * Determine if this is the expected SPNEGO MechOid.
     * @return If this is the expected SPNEGO MechOid.
     */
    public static boolean isSpNegoMech(Oid oid) {
        // Calling equals on the constant means a null argument gives false.
        return GSS_SPNEGO_MECH_OID.equals(oid);

    }

    /**
     * Determine if this is a Kerberos MechOid.
     * @return If this is a Kerberos MechOid.
     */
    public static boolean isKerberosMech(Oid oid) {
        // Either of the two Kerberos Oids counts as Kerberos.
        return (GSS_KRB5_MECH_OID.equals(oid) || GSS_KRB5_MECH_OID2.equals(oid));
    }

    /**
     * Determines whether the SPNEGO behavior selected by the system property
     * com.ibm.security.jgss.spnego2478 is enabled (default "false").
     */
    public static boolean is2478Behavior() {
        // The property is read on every call, inside doPrivileged so callers without property
        // permission can still read it; an unset property or any value other than "true", ignoring
        // case, gives false.
        String prop = (String)AccessController.doPrivileged(
                new PrivilegedAction()
                {
                    public Object run()
                    { 
                        return System.getProperty("com.ibm.security.jgss.spnego2478", "false");
                    }
                });
        
        debug.out(Debug.OPTS_CAT_CONTEXT, "com.ibm.security.jgss.spnego2478 = " + prop);
        
        return prop.equalsIgnoreCase("true");
    }

    public static Subject login(GSSCaller caller, Oid mech) throws LoginException {
        CallbackHandler handler = null;
        // HTTP callers get a Negotiate handler built from their request information.
        if (caller instanceof HttpCaller) {
            HttpCallerInfo hci = ((HttpCaller)caller).info();
            handler = new NegotiateCallbackHandler(hci);
        } else {
            String loginHandler = Security.getProperty(DEFAULT_HANDLER);
            // Is the default JAAS login handler configured?
            if (loginHandler == null || loginHandler.length() == 0) {
                handler = new Krb5CallbackHandler();
            }
        }

        // The LoginConfigImpl built from the caller and mechanism supplies the login configuration
        // for the empty application name, instead of the system-wide configuration.
        LoginContext lc = new LoginContext("", null, handler,
                new LoginConfigImpl(caller, mech));
        lc.login();
        debug.out(Debug.OPTS_CAT_CONTEXT,"JAAS login performed:");
        // The returned Subject holds whatever credentials the login modules added.
        return lc.getSubject();
    }

    public static boolean useSubjectCredsOnly()
    {
        return GSSManagerImpl.useSubjectCredsOnly();
    }

    public static boolean useSubjectCredsOnly(GSSCaller caller)
    {
        // HttpCallerInfo gss context uses the LoginConfigImpl config
        if (caller instanceof HttpCaller) {
            // HTTP callers report false regardless of the manager-wide setting.
            return false;
        } else {
            return useSubjectCredsOnly();
        }
    }

    /**
     * @return false if and only if the property
     *  com.ibm.security.spnego.msinterop is "false" (ignoring case)
     */
    public static boolean useMSInterop()
    {
        final String propValue = 
            AccessController.doPrivileged(new GetPropertyAction("com.ibm.security.spnego.msinterop", "true"));
        // An unset property reads as "true", so the result is true unless the property is
        // explicitly set to false.
        return !propValue.equalsIgnoreCase("false");
    }
}
