/*
 * Processes the KDC's reply to a KrbTgsReq: decodes the TGS-REP, decrypts its encrypted part with
 * the session key of the ticket that authenticated the request (key usage 8), checks it against
 * the request (KrbKdcRep.check, then the nonce) and makes the new ticket and its session key into
 * Credentials. A KRB-ERROR reply never gets here: KdcComm throws it as a KrbException.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.TGSRep;

import java.io.IOException;

/**
 * The reply to a TGS request.
 */
public class KrbTgsRep extends KrbKdcRep {

    private final Credentials creds;

    /**
     * Processes a TGS reply.
     *
     * @param ibuf   the encoded reply
     * @param tgsReq the request it answers
     * @exception KrbException if the reply cannot be decrypted or does not match the request
     * @exception IOException if the reply cannot be decoded
     */
    KrbTgsRep(byte[] ibuf, KrbTgsReq tgsReq) throws KrbException, IOException {
        TGSRep rep = new TGSRep(ibuf);
        byte[] plain = rep.encPart.decrypt(tgsReq.tgsReqKey, Krb5.KU_ENC_TGS_REP_PART_SESSKEY);
        rep.encKDCRepPart = new EncKDCRepPart(plain);
        check(tgsReq.getMessage(), rep);
        if (rep.encKDCRepPart.nonce != tgsReq.getMessage().getRequestBody().getNonce()) {
            debug.out(Krb5Debug.TGS, ">>> KrbTgsRep: nonce does not match the request");
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }
        creds = new Credentials(rep);
    }

    /**
     * Returns the credentials of the reply: the new ticket and its session key.
     */
    public Credentials getCreds() {
        return creds;
    }
}
