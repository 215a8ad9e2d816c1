/*
 * Validates a KDC reply against the request that produced it before the reply's session key is
 * used. check compares client and server names, the realm, addresses, a range of ticket flags and
 * the requested times. Any mismatch goes through failCheck, which destroys the reply's session key
 * before throwing. Only the start-time clock-skew case throws a different code, and it also
 * destroys the key first. The class holds no state apart from a shared debug channel.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KDCReq;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.TicketFlags;

abstract class KrbKdcRep {
    /**
     * Initialized once when the class loads, so the thread name in the prefix is that of the
     * thread that loaded the class, not of later callers.
     */
    static Krb5Debug debug = new Krb5Debug("KrbKdcRep:" + Thread.currentThread().getName() + ": ");

    static void check(KDCReq req, KDCRep rep)
    throws KrbApErrException {

        KDCReqBody reqBody = req.getRequestBody();
        if (reqBody == null) {
            // A null body is reported as an illegal argument before any field of the reply is
            // read.
            I18NException.throwIllegalArgumentException("NullRequestBody");
        }
        PrincipalName reqClient = reqBody.getClient();
        PrincipalName repClient = rep.cname;
        // Names are compared without realm; the realm check below uses only the server realm from
        // the encrypted part.
        if (!reqClient.equalsWithoutRealm(repClient)) {
            debug.out(Krb5Debug.KDC,
                      ">>> KrbKdcRep client name does not match: " +
                      reqClient + " - " + repClient);
            failCheck(rep);
        }
        PrincipalName reqServer = reqBody.getServer();
        PrincipalName repServer = rep.encKDCRepPart.sname;
        if (!reqServer.equalsWithoutRealm(repServer)) {
            debug.out(Krb5Debug.KDC,
                      ">>> KrbKdcRep server name does not match: " +
                      reqServer + " - " + repServer);
            failCheck(rep);
        }
        Realm reqRealm = reqBody.getRealm();
        Realm repRealm = rep.encKDCRepPart.srealm;
        if (!reqRealm.equals(repRealm)) {
            debug.out(Krb5Debug.KDC,
                      ">>> KrbKdcRep realm does not match: " +
                      reqRealm + " - " + repRealm);
            failCheck(rep);
        }
        HostAddresses reqAddr = reqBody.getAddresses();
        HostAddresses repAddr = rep.encKDCRepPart.caddr;
        // Addresses are compared only when both request and reply carry them; if either is null,
        // the check is skipped.
        if (reqAddr != null && repAddr != null) {
            if (!reqAddr.equals(repAddr)) {
                debug.out(Krb5Debug.KDC,
                          ">>> KrbKdcRep addresses does not match.");
                failCheck(rep);
            }
        }
        KDCOptions options = reqBody.getOptions();
        // Flag bits 1 through 5 of the request options must equal the same bits of the reply
        // ticket flags; bit 8 is checked separately below.
        for (int i = 1; i < 6; i++) {
            boolean reqOption = options.get(i);
            boolean repOption = rep.encKDCRepPart.flags.get(i);
                if (reqOption != repOption) {
                debug.out(Krb5Debug.KDC,
                          ">>> KrbKdcRep option " + i +
                          " does not match: " + reqOption + " - " + repOption);
                failCheck(rep);
            }
        }
        boolean reqRenewable = options.get(KDCOptions.RENEWABLE);
        boolean repRenewable = rep.encKDCRepPart.flags.get(TicketFlags.RENEWABLE);
        if (reqRenewable != repRenewable) {
            debug.out(Krb5Debug.KDC,
                      ">>> KrbKdcRep renewable option does not match: " +
                      reqRenewable + " - " + repRenewable);
            failCheck(rep);
        }
        // A null or zero value counts as no requested start time.
        KerberosTime starttime = reqBody.getStartTime();
        // Without a requested start time, a start time in the reply
        // must lie within the clock skew.
        if ((starttime != null && !starttime.isZero()) ||
                rep.encKDCRepPart.starttime == null ||
                rep.encKDCRepPart.starttime.inClockSkew()) {
            // A requested start time must exactly equal the reply start time whenever the reply
            // has one.
            if (starttime != null && !starttime.isZero() &&
                    rep.encKDCRepPart.starttime != null &&
                    !starttime.equals(rep.encKDCRepPart.starttime)) {
                failCheck(rep);
            }
            KerberosTime endtime = reqBody.getEndTime();
            // KrbTgsReq sends KerberosTime(0L) when no end time was given, so a zero end time
            // means no upper bound and the check is skipped. Otherwise the reply end time may not
            // be later than the requested one.
            if (!endtime.isZero() &&
                    rep.encKDCRepPart.endtime.greaterThan(endtime)) {
                failCheck(rep);
            }
            KerberosTime renewTillTime = reqBody.getRenewableTillTime();
            // Only when renewable was requested with a nonzero renew-till time must the reply
            // carry a renew-till no later than that time.
            if (options.get(KDCOptions.RENEWABLE) &&
            renewTillTime != null && !renewTillTime.isZero()) {
                if (rep.encKDCRepPart.renewTill == null || 
                        rep.encKDCRepPart.renewTill.greaterThan(renewTillTime)) {
                    failCheck(rep);
                }
            }
            // With request option 27 set and a renewable reply, the reply renew-till may not
            // exceed the requested end time.
            if (options.get(27) &&
                    rep.encKDCRepPart.flags.get(TicketFlags.RENEWABLE) && !endtime.isZero()) {
                if (rep.encKDCRepPart.renewTill == null || 
                        rep.encKDCRepPart.renewTill.greaterThan(endtime)) {
                    failCheck(rep);
                }
            }
        } else {
            // Reached only when no start time was requested and the reply carries a start time
            // that inClockSkew rejects. This case throws 37 instead of 41, still after destroying
            // the key.
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_SKEW);
        }
    }

    private static void failCheck(KDCRep rep) throws KrbApErrException {

        // The key is destroyed before throwing so a rejected reply leaves no usable session key
        // behind; every other mismatch above ends here with code 41.
        rep.encKDCRepPart.key.destroy();
        throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);        
    }
}
