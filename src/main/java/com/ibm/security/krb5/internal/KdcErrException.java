/*
 * Reports an error a KDC returned or would return (RFC 4120 codes such as KDC_ERR_ETYPE_NOSUPP),
 * as a KrbException whose toString names this class. The message comes from the code's resource
 * key.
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
}
