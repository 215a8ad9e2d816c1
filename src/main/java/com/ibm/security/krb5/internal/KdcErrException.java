/*
 * Reports an error a KDC returned or would return (RFC 4120 codes such as KDC_ERR_ETYPE_NOSUPP),
 * as a KrbException whose toString names this class. The message comes from the code's resource
 * key, or from an explicit key with format arguments.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown for KDC errors, identified by their RFC 4120 error code.
 */
public class KdcErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    private static final String className = "com.ibm.security.krb5.internal.KdcErrException";

    /**
     * Constructs the exception with the default message of the error code.
     *
     * @param code the Kerberos error code
     */
    public KdcErrException(int code) {
        super(className, code);
    }

    /**
     * Constructs the exception with a message looked up in the exception resource.
     *
     * @param code the Kerberos error code
     * @param key  the key of the message
     * @param objs the message arguments, may be null
     */
    public KdcErrException(int code, String key, Object[] objs) {
        super(className, code, key, objs);
    }
}
