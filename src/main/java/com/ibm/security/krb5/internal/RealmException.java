/*
 * Reports a problem with a Kerberos realm, such as a missing or malformed realm name, as a
 * KrbException whose toString names this class. The message comes from a resource key with
 * format arguments.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown when a realm name is missing or invalid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    private static final String className = "com.ibm.security.krb5.internal.RealmException";

    /**
     * Constructs the exception with a message looked up in the exception resource.
     *
     * @param key  the key of the message
     * @param objs the message arguments, may be null
     */
    public RealmException(String key, Object[] objs) {
        super(className, key, objs);
    }
}
