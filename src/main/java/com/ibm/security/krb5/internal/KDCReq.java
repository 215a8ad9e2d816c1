/*
 * A KDC request (RFC 4120 section 5.4.1, KDC-REQ): protocol version 5, the message type
 * (AS-REQ 10 or TGS-REQ 12), optional pre-authentication data and the request body. ASReq and
 * TGSReq fix the message type; asn1Encode wraps the SEQUENCE in the [APPLICATION msg-type] tag.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An AS or TGS request.
 */
public class KDCReq {

    private final int msgType;
    private final PAData[] pAData;
    private final KDCReqBody reqBody;

    /**
     * Creates a request.
     *
     * @param padata  the pre-authentication data, may be null
     * @param reqBody the request body
     * @param msgType Krb5.KRB_AS_REQ or Krb5.KRB_TGS_REQ
     */
    public KDCReq(PAData[] padata, KDCReqBody reqBody, int msgType) {
        this.pAData = (padata == null) ? null : padata.clone();
        this.reqBody = reqBody;
        this.msgType = msgType;
    }

    /**
     * Returns the DER encoding of the request.
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        DerOutputStream out = new DerOutputStream();
        KrbAsn1.put(out, 1, KrbAsn1.integer(Krb5.PVNO));
        KrbAsn1.put(out, 2, KrbAsn1.integer(msgType));
        if (pAData != null && pAData.length > 0) {
            DerOutputStream padata = new DerOutputStream();
            for (PAData p : pAData) {
                padata.write(p.asn1Encode());
            }
            DerOutputStream seq = new DerOutputStream();
            seq.write(DerValue.tag_SequenceOf, padata);
            KrbAsn1.put(out, 3, seq.toByteArray());
        }
        KrbAsn1.put(out, 4, reqBody.asn1Encode(msgType));
        return KrbAsn1.sequence(out, msgType);
    }

    /** Returns the request body. */
    public KDCReqBody getRequestBody() {
        return reqBody;
    }
}
