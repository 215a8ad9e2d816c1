/*
 * The Kerberos V5 GSS-API context (RFC 1964, RFC 4121). An initiator asks the KDC for a service
 * ticket for its peer with its TGT (KrbTgsReq) and sends an AP-REQ in a ContextToken that carries
 * the requested flags, the channel-binding hash, its initial sequence number, a fresh subkey and,
 * when delegation is requested and the TGT is forwardable, a forwarded TGT in a KRB-CRED. With
 * mutual authentication it then reads the acceptor's AP-REP (or its KRB-ERROR, which becomes a
 * GSSException carrying the Kerberos code). An acceptor decrypts the ticket with its key of the
 * ticket's encryption type, checks the authenticator (client, clock skew, ticket times, checksum
 * and channel bindings), takes the flags and any delegated TGT from the checksum, keeps the
 * ticket's authorization data in the AuthZInfo store and answers an AP-REP when the initiator asks
 * for one. An acceptor that refuses an AP-REQ answers with a KRB-ERROR token when the initiator
 * waits for a reply, and throws otherwise. Once established, the per-message calls go to
 * MessageTokens with the context key: the acceptor's subkey, else the initiator's subkey, else the
 * ticket's session key; received sequence numbers go through MessageOrder as the replay and
 * sequence flags ask. Contexts cannot be exported or imported.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbError;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.crypto.Des;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class Krb5Context implements GSSContextSpi {

    /**
     * The context flags in the authenticator checksum (RFC 1964 section 1.1.1, RFC 4121 section
     * 4.1.1.1).
     */
    static final int GSS_C_DELEG_FLAG = 1;
    static final int GSS_C_MUTUAL_FLAG = 2;
    static final int GSS_C_REPLAY_FLAG = 4;
    static final int GSS_C_SEQUENCE_FLAG = 8;
    static final int GSS_C_CONF_FLAG = 16;
    static final int GSS_C_INTEG_FLAG = 32;

    private static final int STATE_NEW = 1;
    private static final int STATE_IN_PROCESS = 2;
    private static final int STATE_DONE = 3;
    private static final int STATE_FAILED = 4;
    private static final int STATE_DELETED = 5;

    private static final SecureRandom random = new SecureRandom();
    private static Debug debug = new Debug();

    private int state = STATE_NEW;
    private final boolean initiator;

    /**
     * Requested on an initiator before the first token; afterwards, on both sides, what the
     * context provides.
     */
    private boolean credDelegState = false;
    private boolean delegPolicyState = false;
    private boolean mutualAuthState = true;
    private boolean replayDetState = true;
    private boolean sequenceDetState = true;
    private boolean confState = true;
    private boolean integState = true;
    /**
     * Requested lifetime in seconds; 0 or INDEFINITE_LIFETIME leaves the ticket's end time to
     * the KDC.
     */
    private int lifetime;

    private Krb5Credential myCred;
    private Krb5Name myName;
    private Krb5Name peerName;
    private ChannelBinding channelBinding = null;
    private Krb5Credential delegatedCred = null;

    /**
     * The ticket's session key and the key per-message tokens use.
     */
    private EncryptionKey sessionKey;
    private EncryptionKey key;
    private boolean acceptorSubkey = false;
    private int mySeqNumber;
    private MessageOrder peerOrder;

    private TicketFlags ticketFlags;
    private KerberosTime authTime;
    private KerberosTime endTime;
    private AuthorizationData authorizationData = null;
    private AuthZInfo authzInfo = null;

    /**
     * The initiator's authenticator, which the AP-REP must echo.
     */
    private Authenticator authenticator;
    /**
     * The refusal of an acceptor that answered with a KRB-ERROR token; later calls throw it.
     */
    private GSSException failure;

    /**
     * Makes an initiator context.
     *
     * @param peer the acceptor's name
     * @param cred the initiator's credential, or null for the default one
     * @param lifetime the requested lifetime in seconds
     */
    Krb5Context(Krb5Name peer, Krb5Credential cred, int lifetime) throws GSSException {
        this.initiator = true;
        this.peerName = peer;
        this.lifetime = lifetime;
        this.myCred = (cred != null) ? cred : new Krb5Credential(GSSCaller.CALLER_UNKNOWN, null,
                lifetime, GSSCredential.DEFAULT_LIFETIME, GSSCredential.INITIATE_ONLY);
        this.myName = (Krb5Name) myCred.getName();
    }

    /**
     * Makes an acceptor context.
     *
     * @param cred the acceptor's credential, or null for the default one
     */
    Krb5Context(Krb5Credential cred) throws GSSException {
        this.initiator = false;
        this.myCred = (cred != null) ? cred : new Krb5Credential(GSSCaller.CALLER_UNKNOWN, null,
                GSSCredential.DEFAULT_LIFETIME, GSSCredential.DEFAULT_LIFETIME, GSSCredential.ACCEPT_ONLY);
    }

    /**
     * Makes an acceptor context for the given GSS-level context; the Kerberos context needs
     * nothing from it.
     */
    Krb5Context(Krb5Credential cred, GSSContext context) throws GSSException {
        this(cred);
    }

    /**
     * Context import is not available.
     */
    Krb5Context(byte[] exportedContext) throws GSSException {
        this.initiator = false;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "NotImplemented");
    }

    public Provider getProvider() {
        return Krb5MechFactory.provider();
    }

    // ---------------------------------------------------------------- requests before the first token

    public void requestLifetime(int lifetime) throws GSSException {
        if (initiator && state == STATE_NEW)
            this.lifetime = lifetime;
    }

    public void requestMutualAuth(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            mutualAuthState = state;
    }

    public void requestReplayDet(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            replayDetState = state;
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            sequenceDetState = state;
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            credDelegState = state;
    }

    public void requestDelegPolicy(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            delegPolicyState = state;
    }

    /**
     * Anonymous Kerberos is not supported: the request is ignored and the state stays false.
     */
    public void requestAnonymity(boolean state) throws GSSException {
    }

    public void requestConf(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            confState = state;
    }

    public void requestInteg(boolean state) throws GSSException {
        if (initiator && this.state == STATE_NEW)
            integState = state;
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        channelBinding = cb;
    }

    /**
     * Kerberos negotiates no mechanisms.
     */
    public void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "MethodUnavailable",
                new String[] { "setNegMechs" });
    }

    // ---------------------------------------------------------------- state inquiries

    public boolean getCredDelegState() {
        return credDelegState;
    }

    public boolean getDelegPolicyState() {
        return delegPolicyState;
    }

    public boolean getMutualAuthState() {
        return mutualAuthState;
    }

    public boolean getReplayDetState() {
        return replayDetState;
    }

    public boolean getSequenceDetState() {
        return sequenceDetState;
    }

    public boolean getAnonymityState() {
        return false;
    }

    public boolean getConfState() {
        return confState;
    }

    public boolean getIntegState() {
        return integState;
    }

    public boolean isTransferable() throws GSSException {
        return false;
    }

    public boolean isProtReady() {
        return state == STATE_DONE;
    }

    public boolean isEstablished() {
        return state == STATE_DONE;
    }

    /**
     * Seconds until the service ticket ends; both ends read the same ticket. Before
     * establishment the requested lifetime.
     */
    public int getLifetime() {
        if (endTime == null)
            return lifetime;
        long left = (endTime.getTime() - System.currentTimeMillis()) / 1000L;
        return (int) Math.max(0, Math.min(left, Integer.MAX_VALUE));
    }

    public Oid getMech() throws GSSException {
        return Krb5MechFactory.getMech();
    }

    public GSSNameSpi getSrcName() throws GSSException {
        return initiator ? myName : peerName;
    }

    public GSSNameSpi getTargName() throws GSSException {
        return initiator ? peerName : myName;
    }

    /**
     * The TGT the initiator delegated, as a credential that can initiate; null when none was.
     */
    public GSSCredentialSpi getDelegCred() throws GSSException {
        return delegatedCred;
    }

    // ---------------------------------------------------------------- context establishment

    public byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException {
        if (!initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "NotInitiator");
        if (state == STATE_NEW)
            return createApReq();
        if (state == STATE_IN_PROCESS) {
            readApRep(readToken(is, mechTokenSize));
            return null;
        }
        I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "BadContextState",
                new Integer[] { Integer.valueOf(state) });
        return null;
    }

    /**
     * Gets the service ticket and builds the AP-REQ token.
     */
    private byte[] createApReq() throws GSSException {
        Credentials tgt = myCred.getTGT();
        if (tgt == null)
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "NoCred");
        PrincipalName server = peerName.getKrb5PrincipalName();
        Credentials serviceCreds = null;
        KRBCred fwd = null;
        try {
            KerberosTime till = null;
            if (lifetime > 0 && lifetime != GSSContext.INDEFINITE_LIFETIME)
                till = new KerberosTime(System.currentTimeMillis() + lifetime * 1000L);
            serviceCreds = new KrbTgsReq(new KDCOptions(), tgt, server, null, till, null,
                    null, null, null, null, null).sendAndGetCreds();
            if (credDelegState) {
                if (!tgt.flags.get(TicketFlags.FORWARDABLE)
                        || (delegPolicyState && !serviceCreds.flags.get(TicketFlags.OK_AS_DELEGATE)))
                    credDelegState = false;
                else
                    fwd = forwardTgt(tgt, serviceCreds.getSessionKey());
            }
        } catch (KrbException exc) {
            I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "NoServiceTicket",
                    new String[] { server.toString(), exc.toString() });
        } catch (IOException exc) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "NoServiceTicket",
                    new String[] { server.toString(), exc.toString() });
        }

        sessionKey = serviceCreds.getSessionKey();
        key = newSubkey(sessionKey.getEType());
        mySeqNumber = random.nextInt() & 0x7fffffff;
        ticketFlags = serviceCreds.flags;
        authTime = serviceCreds.authTime;
        endTime = serviceCreds.endTime;

        int flags = (credDelegState ? GSS_C_DELEG_FLAG : 0) | (mutualAuthState ? GSS_C_MUTUAL_FLAG : 0)
                | (replayDetState ? GSS_C_REPLAY_FLAG : 0) | (sequenceDetState ? GSS_C_SEQUENCE_FLAG : 0)
                | (confState ? GSS_C_CONF_FLAG : 0) | (integState ? GSS_C_INTEG_FLAG : 0);
        APOptions apOptions = new APOptions();
        if (mutualAuthState)
            apOptions.set(APOptions.MUTUAL_REQUIRED, true);
        ContextToken token = new ContextToken(1, apOptions, serviceCreds, mySeqNumber,
                (channelBinding == null) ? null : new Krb5ChannelBinding(channelBinding),
                flags, fwd, key);
        byte[] out = token.encode();
        authenticator = token.getAuthenticator();

        if (mutualAuthState) {
            state = STATE_IN_PROCESS;
        } else {
            // without an AP-REP the acceptor starts from the initiator's sequence number
            peerOrder = new MessageOrder(mySeqNumber, replayDetState, sequenceDetState);
            state = STATE_DONE;
        }
        debug.out(Debug.OPTS_CAT_CONTEXT, "Krb5Context: AP-REQ for " + server + ", flags " + flags);
        return out;
    }

    /**
     * Asks the KDC for a forwarded copy of the TGT and puts it into a KRB-CRED encrypted in the
     * service ticket's session key. A KDC that does not mark the new ticket forwarded fails the
     * reply check (KRB_AP_ERR_MODIFIED); the copy is then asked for as merely forwardable, which
     * an address-less ticket needs no more than.
     */
    private static KRBCred forwardTgt(Credentials tgt, EncryptionKey key)
            throws KrbException, IOException {
        Credentials fwd = null;
        try {
            fwd = copyTgt(tgt, true);
        } catch (KrbApErrException exc) {
            if (exc.returnCode() != Krb5.KRB_AP_ERR_MODIFIED)
                throw exc;
            fwd = copyTgt(tgt, false);
        }
        KrbCredInfo info = new KrbCredInfo(fwd.key, fwd.client.getRealm(), fwd.client, fwd.flags,
                fwd.authTime, fwd.startTime, fwd.endTime, fwd.renewTill, fwd.server.getRealm(),
                fwd.server, fwd.cAddr);
        KerberosTime now = new KerberosTime(true);
        EncKrbCredPart part = new EncKrbCredPart(new KrbCredInfo[] { info }, null, now,
                Integer.valueOf(now.getMicroSeconds()), null, null);
        return new KRBCred(new Ticket[] { fwd.ticket },
                new EncryptedData(key, part.asn1Encode(), Krb5.KU_ENC_KRB_CRED_PART));
    }

    private static Credentials copyTgt(Credentials tgt, boolean forwarded)
            throws KrbException, IOException {
        KDCOptions options = new KDCOptions();
        options.set(KDCOptions.FORWARDED, forwarded);
        options.set(KDCOptions.FORWARDABLE, true);
        return new KrbTgsReq(options, tgt, tgt.getServer(), null, null, null,
                null, null, null, null, null).sendAndGetCreds();
    }

    /**
     * A random key of the session key's type: as many random bytes as the type's keys have, with
     * DES parity where the type needs it.
     */
    private static EncryptionKey newSubkey(int etype) throws GSSException {
        byte[] k = null;
        try {
            k = new byte[EType.getInstance(etype).keySize()];
        } catch (KrbException exc) {
            I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "Error",
                    new String[] { exc.toString() });
        }
        random.nextBytes(k);
        if (etype == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD || EncryptedData.isDesEncType(etype)) {
            for (int i = 0; i + 8 <= k.length; i += 8)
                Des.set_parity(k, i);
        }
        return new EncryptionKey(k, etype, null);
    }

    /**
     * Reads the acceptor's reply: an AP-REP that must echo the authenticator's time, or a
     * KRB-ERROR that ends the context with its code.
     */
    private void readApRep(byte[] tokenBytes) throws GSSException {
        ContextToken token = (ContextToken) new ContextToken(2, tokenBytes, 0, tokenBytes.length).decode();
        if (token.getType() == ContextToken.TYPE_ERROR) {
            KRBError err = token.getKRBError();
            state = STATE_FAILED;
            String text = (err.eText != null) ? err.eText : KrbException.errorMessage(err.errorCode);
            I18NException.throwGSSException(GSSException.FAILURE, err.errorCode, "KrbErrorReceived",
                    new Object[] { Integer.valueOf(err.errorCode), text });
        }
        APRep aprep = token.getAPRep();
        try {
            EncAPRepPart part = new EncAPRepPart(aprep.encPart.decrypt(sessionKey, Krb5.KU_ENC_AP_REP_PART));
            // the time travels in whole seconds, its microseconds in cusec
            if (part.ctime.getTime() / 1000 != authenticator.ctime.getTime() / 1000
                    || part.cusec != authenticator.cusec)
                throw new KrbApErrException(Krb5.KRB_AP_ERR_MUT_FAIL);
            if (part.subKey != null) {
                key = part.subKey;
                acceptorSubkey = true;
            }
            int peerSeq = (part.seqNumber != null) ? part.seqNumber.intValue() : 0;
            peerOrder = new MessageOrder(peerSeq, replayDetState, sequenceDetState);
        } catch (KrbException exc) {
            state = STATE_FAILED;
            I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "Error",
                    new String[] { exc.toString() });
        } catch (IOException exc) {
            state = STATE_FAILED;
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "Error",
                    new String[] { exc.toString() });
        }
        state = STATE_DONE;
    }

    public byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException {
        if (initiator)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "NotAcceptor");
        if (failure != null)
            throw failure;
        if (state != STATE_NEW)
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "BadContextState",
                    new Integer[] { Integer.valueOf(state) });

        byte[] tokenBytes = readToken(is, mechTokenSize);
        ContextToken token = (ContextToken) new ContextToken(2, tokenBytes, 0, tokenBytes.length).decode();
        if (token.getType() != ContextToken.TYPE_AP_REQ)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenTypeAPREQ",
                    new Integer[] { Integer.valueOf(token.getType()) });
        APReq apreq = token.getAPReq();
        boolean replyWanted = apreq.apOptions.get(APOptions.MUTUAL_REQUIRED);
        PrincipalName server = apreq.ticket.sname;
        PrincipalName client = null;
        int major = GSSException.FAILURE;
        try {
            // the ticket
            EncTicketPart ticket = new EncTicketPart(decryptTicket(apreq.ticket));
            client = ticket.cname;
            Authenticator auth = new Authenticator(
                    apreq.authenticator.decrypt(ticket.key, Krb5.KU_AP_REQ_AUTHENTICATOR));
            if (!auth.cname.equals(ticket.cname))
                throw new KrbApErrException(Krb5.KRB_AP_ERR_BADMATCH);
            if (!auth.ctime.inClockSkew())
                throw new KrbApErrException(Krb5.KRB_AP_ERR_SKEW);
            long now = System.currentTimeMillis();
            long skew = KerberosTime.getDefaultSkew() * 1000L;
            KerberosTime start = (ticket.starttime != null) ? ticket.starttime : ticket.authtime;
            if (start.getTime() - now > skew || ticket.flags.get(TicketFlags.INVALID))
                throw new KrbApErrException(Krb5.KRB_AP_ERR_TKT_NYV);
            if (now - ticket.endtime.getTime() > skew)
                throw new KrbApErrException(Krb5.KRB_AP_ERR_TKT_EXPIRED);

            // the GSS checksum: flags, channel bindings, delegated TGT
            Checksum cksum = auth.cksum;
            if (cksum == null || cksum.getType() != ContextToken.CKSUMTYPE_KRB)
                throw new KrbApErrException(Krb5.KRB_AP_ERR_INAPP_CKSUM);
            token.decodeCksum(cksum.getBytes());
            if (channelBinding != null && !Arrays.equals(token.getChannelBindingBytes(),
                    new Krb5ChannelBinding(channelBinding).hash())) {
                major = GSSException.BAD_BINDINGS;
                throw new KrbApErrException(Krb5.KRB_ERR_GENERIC, "ChannelBindingsDiffer", null);
            }
            int flags = token.getFlags();
            if ((flags & GSS_C_DELEG_FLAG) != 0 && token.getDelegCred() != null)
                delegatedCred = new Krb5Credential(readKrbCred(token.getDelegCred(), ticket.key));
            credDelegState = delegatedCred != null;
            mutualAuthState = (flags & GSS_C_MUTUAL_FLAG) != 0;
            replayDetState = (flags & GSS_C_REPLAY_FLAG) != 0;
            sequenceDetState = (flags & GSS_C_SEQUENCE_FLAG) != 0;
            confState = (flags & GSS_C_CONF_FLAG) != 0;
            integState = (flags & GSS_C_INTEG_FLAG) != 0;

            sessionKey = ticket.key;
            key = (auth.subKey != null) ? auth.subKey : ticket.key;
            int peerSeq = (auth.seqNumber != null) ? auth.seqNumber.intValue() : 0;
            peerOrder = new MessageOrder(peerSeq, replayDetState, sequenceDetState);
            peerName = new Krb5Name(ticket.cname);
            myName = new Krb5Name(server);
            ticketFlags = ticket.flags;
            authTime = ticket.authtime;
            endTime = ticket.endtime;
            keepAuthorizationData(ticket.authorizationData);

            byte[] out = null;
            if (replyWanted) {
                mySeqNumber = random.nextInt() & 0x7fffffff;
                EncAPRepPart part = new EncAPRepPart(auth.ctime, auth.cusec, null,
                        Integer.valueOf(mySeqNumber));
                APRep aprep = new APRep(new EncryptedData(ticket.key, part.asn1Encode(),
                        Krb5.KU_ENC_AP_REP_PART));
                out = new ContextToken(1, aprep).encode();
            } else {
                mySeqNumber = peerSeq;
            }
            state = STATE_DONE;
            debug.out(Debug.OPTS_CAT_CONTEXT, "Krb5Context: accepted " + peerName + " for " + myName
                    + ", flags " + flags);
            return out;
        } catch (KrbException exc) {
            return refuse(major, exc.returnCode(), exc.getMessage(), server, client, replyWanted);
        } catch (IOException exc) {
            return refuse(GSSException.DEFECTIVE_TOKEN, Krb5.KRB_ERR_GENERIC, exc.toString(),
                    server, client, replyWanted);
        }
    }

    /**
     * Decrypts a ticket with the acceptor's key of the ticket's encryption type, preferring the
     * key of the ticket's key version.
     */
    private byte[] decryptTicket(Ticket ticket) throws KrbException, GSSException {
        PrincipalName server = ticket.sname;
        if (myCred.getName() != null && !myCred.getName().toString().equals(server.toString()))
            throw new KrbApErrException(Krb5.KRB_AP_ERR_NOT_US);
        int etype = ticket.encPart.getEType();
        Integer kvno = ticket.encPart.getKeyVersionNumber();
        EncryptionKey[] keys = myCred.getServiceKeys(server);
        KrbException last = new KrbApErrException(Krb5.KRB_AP_ERR_NOKEY);
        // the key of the ticket's version first, then the other keys of its type
        for (int pass = 0; pass < 2; pass++) {
            for (EncryptionKey k : keys) {
                if (k.getEType() != etype)
                    continue;
                boolean sameVersion = kvno == null || kvno.equals(k.getKeyVersionNumber());
                if (sameVersion != (pass == 0))
                    continue;
                try {
                    return ticket.encPart.decrypt(k, Krb5.KU_TICKET);
                } catch (KrbException exc) {
                    last = exc;
                }
            }
        }
        throw last;
    }

    /**
     * Turns the delegated KRB-CRED into Credentials.
     */
    private static Credentials readKrbCred(KRBCred cred, EncryptionKey key)
            throws KrbException, IOException {
        EncKrbCredPart part = new EncKrbCredPart(cred.encPart.decrypt(key, Krb5.KU_ENC_KRB_CRED_PART));
        KrbCredInfo info = part.ticketInfo[0];
        return new Credentials(cred.tickets[0], info.pname, info.sname, info.key, info.flags,
                info.authtime, info.starttime, info.endtime, info.renewTill, info.caddr);
    }

    /**
     * Keeps the ticket's authorization data and puts it into the AuthZInfo store, keyed by
     * ad-type.
     */
    private void keepAuthorizationData(AuthorizationData data) {
        if (data == null)
            return;
        authorizationData = data;
        authzInfo = AuthZInfo.getReference();
        for (AuthorizationDataEntry entry : data.getEntries())
            authzInfo.put(Integer.valueOf(entry.adType), entry.adData);
    }

    /**
     * Ends an acceptor that refuses an AP-REQ. When the initiator waits for a reply the refusal
     * is answered with a KRB-ERROR token and kept for later calls; otherwise it is thrown.
     */
    private byte[] refuse(int major, int code, String text, PrincipalName server,
            PrincipalName client, boolean replyWanted) throws GSSException {
        state = STATE_FAILED;
        if (text == null)
            text = KrbException.errorMessage(code);
        debug.out(Debug.OPTS_CAT_CONTEXT, "Krb5Context: AP-REQ refused, Kerberos error " + code + ": " + text);
        failure = new GSSException(major, code, I18NException.epr.getFormattedString("APReqRefused",
                new Object[] { Integer.valueOf(code), text }));
        if (!replyWanted)
            throw failure;
        try {
            KRBError err = null;
            if (client != null) {
                err = new KRBError(new KrbError(server, client, code, text).getMessage());
            } else {
                // the client is not known before the ticket is decrypted
                KerberosTime now = new KerberosTime(true);
                err = new KRBError(null, null, null, now, Integer.valueOf(now.getMicroSeconds()),
                        code, null, null, server.getRealm(), server, text, null);
            }
            return new ContextToken(1, err).encode();
        } catch (KrbException exc) {
            throw failure;
        } catch (IOException exc) {
            throw failure;
        }
    }

    private static byte[] readToken(InputStream is, int len) throws GSSException {
        try {
            byte[] buf = is.readNBytes(len);
            if (buf.length == len)
                return buf;
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
                    new Integer[] { Integer.valueOf(buf.length), Integer.valueOf(len) });
        } catch (IOException exc) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError",
                    new String[] { exc.toString() });
        }
        return null;
    }

    // ---------------------------------------------------------------- inquiry, export, dispose

    /**
     * Answers KRB5_GET_SESSION_KEY with the context key as a javax EncryptionKey,
     * KRB5_GET_TKT_FLAGS with the ticket flags, KRB5_GET_AUTHZ_DATA (acceptor) with the entries
     * of the ticket's authorization data (null when the ticket carried none), and
     * KRB5_GET_AUTHTIME with the ticket's authentication time as a Date.
     */
    public Object inquireSecContext(InquireType type) throws GSSException {
        if (state != STATE_DONE)
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "ContextNotEstablished");
        switch (type) {
            case KRB5_GET_SESSION_KEY:
                return new javax.security.auth.kerberos.EncryptionKey(key.getBytes(), key.getEType());
            case KRB5_GET_TKT_FLAGS:
                return ticketFlags.toBooleanArray();
            case KRB5_GET_AUTHZ_DATA:
                if (initiator)
                    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "NotAcceptor");
                return (authorizationData == null) ? null : authorizationData.getEntries();
            default: // KRB5_GET_AUTHTIME
                return authTime.toDate();
        }
    }

    public byte[] export() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "NotImplemented");
        return null;
    }

    public void dispose() throws GSSException {
        state = STATE_DELETED;
        key = null;
        sessionKey = null;
        delegatedCred = null;
        if (authzInfo != null) {
            authzInfo.releaseReference();
            authzInfo = null;
        }
    }

    // ---------------------------------------------------------------- per-message calls

    private void checkEstablished() throws GSSException {
        if (state != STATE_DONE)
            I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "ContextNotEstablished");
    }

    private synchronized int nextSeqNumber() {
        return mySeqNumber++;
    }

    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize) throws GSSException {
        checkEstablished();
        return MessageTokens.getWrapOverhead(key, confReq);
    }

    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        return MessageTokens.wrap(key, initiator, acceptorSubkey, nextSeqNumber(),
                inBuf, offset, len, msgProp);
    }

    public int wrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException {
        byte[] token = wrap(inBuf, inOffset, len, msgProp);
        return copy(token, outBuf, outOffset);
    }

    public void wrap(byte[] inBuf, int offset, int len, OutputStream os, MessageProp msgProp)
            throws GSSException {
        write(os, wrap(inBuf, offset, len, msgProp));
    }

    public void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException {
        byte[] msg = readAll(is);
        write(os, wrap(msg, 0, msg.length, msgProp));
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        MICToken token = MessageTokens.unwrap(key, initiator, acceptorSubkey, inBuf, offset, len, msgProp);
        peerOrder.check(token.getSeqNr(), msgProp);
        return token.getDecoded();
    }

    public int unwrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException {
        return copy(unwrap(inBuf, inOffset, len, msgProp), outBuf, outOffset);
    }

    public int unwrap(InputStream is, byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {
        byte[] token = readAll(is);
        return copy(unwrap(token, 0, token.length, msgProp), outBuf, outOffset);
    }

    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException {
        byte[] token = readAll(is);
        write(os, unwrap(token, 0, token.length, msgProp));
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        return MessageTokens.getMIC(key, initiator, acceptorSubkey, nextSeqNumber(),
                inMsg, offset, len, msgProp);
    }

    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException {
        byte[] msg = readAll(is);
        write(os, getMIC(msg, 0, msg.length, msgProp));
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException {
        checkEstablished();
        MICToken token = MessageTokens.verifyMIC(key, initiator, acceptorSubkey, inTok, tokOffset,
                tokLen, inMsg, msgOffset, msgLen, msgProp);
        peerOrder.check(token.getSeqNr(), msgProp);
    }

    public void verifyMIC(InputStream is, InputStream msgStream, MessageProp msgProp)
            throws GSSException {
        byte[] token = readAll(is);
        byte[] msg = readAll(msgStream);
        verifyMIC(token, 0, token.length, msg, 0, msg.length, msgProp);
    }

    private static byte[] readAll(InputStream is) throws GSSException {
        try {
            return is.readAllBytes();
        } catch (IOException exc) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError",
                    new String[] { exc.toString() });
        }
        return null;
    }

    private static void write(OutputStream os, byte[] data) throws GSSException {
        try {
            os.write(data);
            os.flush();
        } catch (IOException exc) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "StreamWriteError",
                    new String[] { exc.toString() });
        }
    }

    private static int copy(byte[] data, byte[] outBuf, int outOffset) throws GSSException {
        if (outBuf.length - outOffset < data.length)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "BufferTooSmallOffset",
                    new Integer[] { Integer.valueOf(outBuf.length), Integer.valueOf(outOffset),
                        Integer.valueOf(data.length) });
        System.arraycopy(data, 0, outBuf, outOffset, data.length);
        return data.length;
    }
}
