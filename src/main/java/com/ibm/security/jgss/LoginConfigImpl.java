/*
 * The JAAS configuration GSSUtil.login logs in with when a mechanism has to obtain Kerberos
 * credentials itself. It holds one REQUIRED entry for com.ibm.security.auth.module.Krb5LoginModule,
 * given for whatever application name is asked (GSSUtil asks for ""), for the Kerberos mechanisms
 * and for SPNEGO, which negotiates Kerberos here; for any other mechanism there is no entry, so
 * the login fails.
 *
 * The caller tells the role: an HttpCaller (an HTTP Negotiate client, which only initiates) and
 * CALLER_INITIATE get credsType=initiator, CALLER_ACCEPT credsType=acceptor, any other caller
 * credsType=both. No cache or key table option is set, so the module asks GSSUtil's callback
 * handler whether to use a credential cache or key table, and otherwise prompts for name and
 * password.
 */
package com.ibm.security.jgss;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.ietf.jgss.Oid;

/**
 * The login configuration of one GSS login.
 */
public final class LoginConfigImpl extends Configuration {

    private static final String KRB5_LOGIN_MODULE = "com.ibm.security.auth.module.Krb5LoginModule";

    /**
     * The one entry, or null when the mechanism is not Kerberos based.
     */
    private final AppConfigurationEntry entry;

    /**
     * Builds the configuration for a caller and the mechanism that needs credentials.
     *
     * @param caller the caller kind; an HttpCaller logs in as initiator only
     * @param mech the mechanism; only the Kerberos mechanisms and SPNEGO get an entry
     */
    public LoginConfigImpl(GSSCaller caller, Oid mech) {
        if (GSSUtil.isKerberosMech(mech) || GSSUtil.isSpNegoMech(mech)) {
            Map<String, String> options = new HashMap<String, String>();
            options.put("credsType", (caller instanceof HttpCaller || caller == GSSCaller.CALLER_INITIATE)
                    ? "initiator" : (caller == GSSCaller.CALLER_ACCEPT) ? "acceptor" : "both");
            entry = new AppConfigurationEntry(KRB5_LOGIN_MODULE,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        } else {
            entry = null;
        }
    }

    /**
     * Returns the Krb5LoginModule entry whatever the name, or null for a mechanism that is not
     * Kerberos based.
     */
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return (entry == null) ? null : new AppConfigurationEntry[] { entry };
    }
}
