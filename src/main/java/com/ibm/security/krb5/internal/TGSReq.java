/*
 * A TGS request (RFC 4120 section 5.4.1, TGS-REQ ::= [APPLICATION 12] KDC-REQ), built by
 * KrbTgsReq with the PA-TGS-REQ (the AP-REQ that authenticates the request) as its padata.
 */
package com.ibm.security.krb5.internal;

/**
 * A TGS-REQ message.
 */
public class TGSReq extends KDCReq {

    /**
     * Creates a TGS request.
     *
     * @param padata  the pre-authentication data, holding the PA-TGS-REQ
     * @param reqBody the request body
     */
    public TGSReq(PAData[] padata, KDCReqBody reqBody) {
        super(padata, reqBody, Krb5.KRB_TGS_REQ);
    }
}
