/*
 * An AS request (RFC 4120 section 5.4.1, AS-REQ ::= [APPLICATION 10] KDC-REQ), sent by
 * KrbAsReqBuilder to get an initial ticket.
 */
package com.ibm.security.krb5.internal;

/**
 * An AS-REQ message.
 */
public class ASReq extends KDCReq {

    /**
     * Creates an AS request.
     *
     * @param padata  the pre-authentication data, may be null
     * @param reqBody the request body
     */
    public ASReq(PAData[] padata, KDCReqBody reqBody) {
        super(padata, reqBody, Krb5.KRB_AS_REQ);
    }
}
