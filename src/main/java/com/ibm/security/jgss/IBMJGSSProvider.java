/*
 * Registers a security provider that maps the Kerberos V5 and SPNEGO mechanism Oids to the factory
 * classes implementing them, under GssApiMechanism property keys. Only the constructor does real
 * work; the static helpers return fixed class names and the default Kerberos Oid.
 */
package com.ibm.security.jgss;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.ietf.jgss.Oid;

public final class IBMJGSSProvider extends Provider {

    private static final String className = getClassName();
    private static final String info = "IBMJGSSProvider supports Kerberos V5 Mechanism";
    private static final String spnegoFactoryClassName = "com.ibm.security.jgss.mech.spnego.SPNEGOMechFactory";
    private static final String krb5FactoryClassName = getDefaultFactoryClassName();
    private static final double version = 7.0;

    private static final long serialVersionUID = 6437681802234928047L;

    public IBMJGSSProvider() {
        super("IBMJGSSProvider", version, info);

        // Provider.put checks provider-property permissions under a security manager, so the
        // entries are added inside doPrivileged.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // The key is the prefix followed by the Oid's dotted string form.
                put("GssApiMechanism." + GSSManagerImpl.MECH_TYPE_KRB5,
                        krb5FactoryClassName);
                put("GssApiMechanism." + GSSManagerImpl.MECH_TYPE_SPNEGO,
                        spnegoFactoryClassName);
                return null;
            }
        });

        new Debug().out(Debug.OPTS_CAT_PROVIDER, "IBMJGSSProvider (version " + version
                + ") loaded");
    }

    static final String getDefaultFactoryClassName() {
        return "com.ibm.security.jgss.mech.krb5.Krb5MechFactory";
    }

    /**
     * Returns the default (Kerberos V5) mechanism Oid.
     */
    static final Oid getDefaultMechanism() {
        return GSSManagerImpl.MECH_TYPE_KRB5;
    }

    static String getClassName() {
        return "com.ibm.security.jgss.IBMJGSSProvider";
    }
}
