/*
 * Gets an initial ticket (by default the TGT of the client's realm) in an AS exchange (RFC 4120
 * section 3.1), authenticating with a password or with the keys of a key table. The request asks
 * for the encryption types of default_tkt_enctypes and, with the zero time as till, for the
 * longest lifetime the KDC grants. action() first sends the AS-REQ without pre-authentication.
 * When the KDC answers KDC_ERR_PREAUTH_REQUIRED, the encryption types, salts and string-to-key
 * parameters it lists in the ETYPE-INFO2 (or ETYPE-INFO) of the error's e-data select the client
 * key, which encrypts the current time into a PA-ENC-TIMESTAMP, and the request is sent once
 * more. The key that decrypts the AS-REP is the client key of the reply's encryption type, made
 * with the salt the reply or the error named (else the default salt of the principal). The
 * decrypted reply passes KrbKdcRep.check and the nonce check before its session key goes into
 * the Credentials that getCreds() returns.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASRep;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ETypeInfo2;
import com.ibm.security.krb5.internal.EncKDCRepPart;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

/**
 * Builds and sends an AS request and processes its reply.
 */
public class KrbAsReqBuilder {

    private static Krb5Debug debug = new Krb5Debug("KrbAsReqBuilder: ");

    private final PrincipalName cname;
    /** The password (a copy that destroy() clears); null when keys come from a key table. */
    private char[] password;
    /** The keys of the key table for cname; null with a password. */
    private EncryptionKey[] keys;
    private KDCOptions options = new KDCOptions();
    private PrincipalName sname;
    private Credentials creds;

    /**
     * Prepares an AS exchange authenticated with a password.
     *
     * @param cname    the client
     * @param password the password (copied)
     */
    public KrbAsReqBuilder(PrincipalName cname, char[] password) {
        this.cname = cname;
        this.password = password.clone();
    }

    /**
     * Prepares an AS exchange authenticated with the keys a key table holds for the client.
     *
     * @param cname the client
     * @param ktab  the key table
     */
    public KrbAsReqBuilder(PrincipalName cname, KeyTab ktab) {
        this.cname = cname;
        KerberosKey[] kkeys = ktab.getKeys(new KerberosPrincipal(cname.toString()));
        keys = new EncryptionKey[kkeys.length];
        for (int i = 0; i < kkeys.length; i++) {
            keys[i] = new EncryptionKey(kkeys[i].getEncoded(), kkeys[i].getKeyType(),
                    Integer.valueOf(kkeys[i].getVersionNumber()));
            try {
                kkeys[i].destroy();
            } catch (DestroyFailedException e) {
                // the copy in keys is what matters
            }
        }
    }

    /**
     * Sets the KDC options of the request (default: none).
     *
     * @param options the options
     */
    public void setOptions(KDCOptions options) {
        this.options = options;
    }

    /**
     * Sets the server the ticket is for (default: krbtgt/REALM@REALM of the client's realm).
     *
     * @param sname the server
     */
    public void setTarget(PrincipalName sname) {
        this.sname = sname;
    }

    /**
     * Runs the AS exchange.
     *
     * @return this builder, whose getCreds() then returns the ticket
     * @exception KrbException if the KDC refuses (the code is the KDC's error code), no key fits
     *            or the reply is not valid
     * @exception IOException if no KDC answers
     */
    public KrbAsReqBuilder action() throws KrbException, IOException {
        String realmName = cname.getRealmString();
        if (realmName == null) {
            realmName = Config.getInstance().getDefaultRealm();
        }
        Realm realm = new Realm(realmName);
        PrincipalName server = sname;
        if (server == null) {
            server = new PrincipalName(new String[] { "krbtgt", realmName },
                    PrincipalName.KRB_NT_SRV_INST, realm);
        }
        int[] etypes = requestEtypes();
        KdcComm comm = new KdcComm(realmName);
        PAData[] padata = null;
        ETypeInfo2[] hints = null;
        while (true) {
            KDCReqBody body = new KDCReqBody(options, cname, realm, server, null,
                    new KerberosTime(0L), null, Nonce.value(), etypes, null, null, null);
            ASReq req = new ASReq(padata, body);
            byte[] reply;
            try {
                reply = comm.send(req.asn1Encode());
            } catch (KrbException e) {
                KRBError err = e.getError();
                if (padata != null || e.returnCode() != Krb5.KDC_ERR_PREAUTH_REQUIRED
                        || err == null) {
                    throw e;
                }
                // Pre-authentication required: answer with an encrypted timestamp.
                hints = etypeHints((err.eData == null) ? null : PAData.parseMethodData(err.eData));
                ETypeInfo2 hint = chooseHint(hints, etypes);
                int etype = (hint == null) ? etypes[0] : hint.etype;
                EncryptionKey key = clientKey(etype, (hint == null) ? null : hint.salt,
                        (hint == null) ? null : hint.s2kparams);
                debug.out(Krb5Debug.AS, ">>> KrbAsReqBuilder: pre-authenticating with "
                        + EncryptedData.encTypeToString(etype));
                EncryptedData ts = new EncryptedData(key, new PAEncTSEnc().asn1Encode(),
                        Krb5.KU_PA_ENC_TS);
                if (password != null) {
                    key.destroy();
                }
                padata = new PAData[] { new PAData(Krb5.PA_ENC_TIMESTAMP, ts.asn1Encode()) };
                continue;
            }
            creds = processReply(reply, req, hints);
            return this;
        }
    }

    /**
     * Returns the encryption types to request: default_tkt_enctypes, and with a key table only
     * those it has keys of (all its supported ones when none of them is configured).
     */
    private int[] requestEtypes() throws KrbException {
        int[] configured;
        try {
            configured = Config.getInstance().defaultEtype("default_tkt_enctypes");
        } catch (KrbException e) {
            configured = EType.getBuiltInDefaults();
        }
        if (keys == null) {
            return configured;
        }
        List<Integer> have = new ArrayList<Integer>();
        for (EncryptionKey k : keys) {
            if (EType.isSupported(k.getEType()) && !have.contains(k.getEType())) {
                have.add(k.getEType());
            }
        }
        List<Integer> wanted = new ArrayList<Integer>();
        for (int e : configured) {
            if (have.contains(e)) {
                wanted.add(e);
            }
        }
        if (wanted.isEmpty()) {
            wanted = have;
        }
        if (wanted.isEmpty()) {
            throw new KrbException("NoKeyForEtype", new Object[] { cname, "any" });
        }
        int[] result = new int[wanted.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = wanted.get(i).intValue();
        }
        return result;
    }

    /**
     * Collects the salt hints of padata: ETYPE-INFO2 entries, else ETYPE-INFO entries, and a
     * PW-SALT as a salt for every etype. Returns null when there are none.
     */
    private static ETypeInfo2[] etypeHints(PAData[] padata) throws KrbException, IOException {
        if (padata == null) {
            return null;
        }
        ETypeInfo2[] info = null;
        for (PAData p : padata) {
            if (p.getType() == Krb5.PA_ETYPE_INFO2) {
                info = ETypeInfo2.parse(Krb5.PA_ETYPE_INFO2, p.getValue());
                break;
            }
            if (p.getType() == Krb5.PA_ETYPE_INFO && info == null) {
                info = ETypeInfo2.parse(Krb5.PA_ETYPE_INFO, p.getValue());
            }
        }
        if (info == null) {
            for (PAData p : padata) {
                if (p.getType() == Krb5.PA_PW_SALT) {
                    info = new ETypeInfo2[] { new ETypeInfo2(0,
                            new String(p.getValue(), StandardCharsets.UTF_8), null) };
                }
            }
        }
        return info;
    }

    /**
     * Returns the first hint (in the KDC's order) for an etype this request offered, a PW-SALT
     * hint (etype 0) made concrete for the first requested etype, or null.
     */
    private static ETypeInfo2 chooseHint(ETypeInfo2[] hints, int[] etypes) {
        if (hints == null) {
            return null;
        }
        for (ETypeInfo2 h : hints) {
            if (h.etype == 0) {
                return new ETypeInfo2(etypes[0], h.salt, null);
            }
            for (int e : etypes) {
                if (h.etype == e) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * Returns the client key of an etype: from the password with the given salt (the default
     * salt when null) and string-to-key parameters, or from the key table.
     */
    private EncryptionKey clientKey(int etype, String salt, byte[] s2kparams) throws KrbException {
        if (password != null) {
            return EncryptionKey.acquireSecretKeys(password,
                    (salt == null) ? cname.getSalt() : salt, etype, s2kparams)[0];
        }
        for (EncryptionKey k : keys) {
            if (k.getEType() == etype) {
                return k;
            }
        }
        throw new KrbException("NoKeyForEtype",
                new Object[] { cname, EncryptedData.encTypeToString(etype) });
    }

    /**
     * Decrypts and checks an AS reply and returns its credentials.
     */
    private Credentials processReply(byte[] reply, ASReq req, ETypeInfo2[] errorHints)
            throws KrbException, IOException {
        ASRep rep = new ASRep(reply);
        int etype = rep.encPart.getEType();
        ETypeInfo2 hint = chooseHint(etypeHints(rep.pAData), new int[] { etype });
        if (hint == null) {
            hint = chooseHint(errorHints, new int[] { etype });
        }
        EncryptionKey key = clientKey(etype, (hint == null) ? null : hint.salt,
                (hint == null) ? null : hint.s2kparams);
        byte[] plain = rep.encPart.decrypt(key, Krb5.KU_ENC_AS_REP_PART);
        if (password != null) {
            key.destroy();
        }
        rep.encKDCRepPart = new EncKDCRepPart(plain);
        Arrays.fill(plain, (byte) 0);
        KrbKdcRep.check(req, rep);
        if (rep.encKDCRepPart.nonce != req.getRequestBody().getNonce()) {
            debug.out(Krb5Debug.AS, ">>> KrbAsReqBuilder: nonce does not match the request");
            rep.encKDCRepPart.key.destroy();
            throw new KrbApErrException(Krb5.KRB_AP_ERR_MODIFIED);
        }
        debug.out(Krb5Debug.AS, ">>> KrbAsReqBuilder: got ticket for " + rep.encKDCRepPart.sname
                + ", session key " + EncryptedData.encTypeToString(rep.encKDCRepPart.key.getEType()));
        return new Credentials(rep);
    }

    /**
     * Returns the credentials action() obtained.
     *
     * @return the credentials, or null before action() succeeded
     */
    public Credentials getCreds() {
        return creds;
    }

    /**
     * Clears the password and the key-table keys this builder holds.
     */
    public void destroy() {
        if (password != null) {
            Arrays.fill(password, '\0');
        }
        if (keys != null) {
            for (EncryptionKey k : keys) {
                k.destroy();
            }
        }
    }
}
