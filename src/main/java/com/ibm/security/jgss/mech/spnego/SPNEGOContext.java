/*
 * Implements a negotiating GSS-API context that agrees on a mechanism with the peer and then hands
 * every security service to an inner mechanism context held in the field context. On the initiator
 * side, the first initSecContext call builds an outer token listing mechTypes (createInitToken),
 * and each later call feeds the target's reply to processTargToken. On the acceptor side,
 * acceptSecContext parses each incoming token and processInitToken answers it. createContext
 * builds the inner context for one OID from negCreds, so setNegMechs must be called before the
 * first token is made or parsed. Requested flags live in reqFlagsState until establishment; after
 * that, all state queries and per-message calls go to the inner context.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.ExtendedGSSContext;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSCredentialImpl;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Holds the negotiation state for one side of one exchange. The constructor used fixes the role
 * recorded in initiator, and that role decides which of the init or accept paths may run.
 */
public class SPNEGOContext implements GSSContextSpi {
    /**
     * Returned by getProvider. It stays null until the package-private setProvider is called.
     */
    private Provider provider;
    private GSSNameSpi target;
    private GSSCredentialSpi cred;
    /**
     * Lifetime in seconds counted from starttime. Before establishment getLifetime reports it as
     * is; afterwards it caps the inner context's lifetime.
     */
    private int desiredLifetime;
    /**
     * Creation time in whole seconds since the epoch, so it can be added to desiredLifetime and
     * compared with the current time in seconds.
     */
    private long starttime;
    private boolean initiator;

    private boolean disposed;
    private boolean established;
    /**
     * Cleared by the first initSecContext or acceptSecContext call, even if that call fails. The
     * request methods only succeed while it is still true.
     */
    private boolean beforeCallSecContext = true;

    private static Debug debug = new Debug();
    /**
     * Compared as a string against the first OID an initiator proposes. When it matches, the
     * acceptor builds its inner context for 1.2.840.113554.1.2.2 instead and sets msToken.
     */
    private final String msKrbOid = "1.2.840.48018.1.2.2";
    private final String mitKrbOid = "1.2.840.113554.1.2.2";
    private boolean DEBUG;
    /**
     * Requested flags, indexed as the request methods set them: 0 anonymity, 1 confidentiality, 2
     * delegation, 3 integrity, 4 mutual authentication, 5 replay detection, 6 sequence detection.
     * checkFlags uses the same order, and ContextFlags objects are built from this array.
     */
    private boolean[] reqFlagsState = new boolean[7];
    /**
     * Copy of reqFlagsState taken at the start of createInitToken, before checkFlags can clear
     * flags the inner mechanism refuses. A retry, or a switch to a mechanism the target selected,
     * restarts from this copy.
     */
    private boolean[] origFlagsState = new boolean[7];
    /**
     * OIDs to negotiate, in preference order. createInitToken moves the chosen one to index 0, and
     * both getMIC and verifyMIC encode this array, so the order at encoding time matters.
     */
    private Oid[] mechTypes;

    // peer's msg
    private MechTypeList list;

    // myself
    private GSSCredential negCreds;

    /**
     * Created on the first createContext call using caller, then reused for every later inner
     * context.
     */
    private GSSManagerImpl manager;
    /**
     * Inner mechanism context. Every createContext call replaces it, and dispose releases it. It
     * can be null before negotiation and after a reject or dispose.
     */
    private GSSContextSpi context;
    /**
     * Mechanism agreed by the negotiation. getMech reports it only once established, and
     * processTargToken requires it to equal mechTypes[0] when the target completes.
     */
    private Oid supportedMech;
    /**
     * Set by the acceptor once the initiator's first OID matched msKrbOid. From then on, reply
     * tokens get headers naming 1.2.840.113554.1.2.2, and later incoming tokens have their header
     * stripped before the inner call.
     */
    private boolean msToken = false;
    /**
     * Outer context passed to the manager whenever an acceptor inner context is built. It stays
     * null when the single-argument acceptor constructor is used.
     */
    private GSSContext ctx;
    /**
     * Passed to the GSSManagerImpl constructor when createContext first needs a manager, so it
     * must be set before the first token is processed to have any effect.
     */
    private GSSCaller caller = GSSCaller.CALLER_UNKNOWN;

    // for delegation policy
    private boolean delegPolicyState = false;

    /**
     * Builds an acceptor context. The credential must be non-null, have a positive accept lifetime
     * and not be an initiator credential, checked in that order; its accept lifetime becomes
     * desiredLifetime.
     */
    public SPNEGOContext(GSSCredentialSpi acceptCred) throws GSSException {
        DEBUG = debug.on(Debug.OPTS_CAT_CONTEXT);
        if (acceptCred == null) {
            throw new GSSException(GSSException.NO_CRED);
        }
        if (acceptCred.getAcceptLifetime() <= 0) {
            throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
        }
        if (acceptCred.isInitiatorCredential()) {
            throw new GSSException(GSSException.NO_CRED, 0, "Not an acceptor credential");
        } else {
            cred = acceptCred;
            initiator = false;
            desiredLifetime = acceptCred.getAcceptLifetime();
            starttime = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Acceptor constructor that also records ctx. createContext passes it on whenever it builds
     * the inner acceptor context.
     */
    public SPNEGOContext(GSSCredentialSpi acceptCred, GSSContext ctx)
            throws GSSException {
        this(acceptCred);
        this.ctx = ctx;
    }

    /**
     * Builds an initiator context for peer. The credential must be non-null, have a positive init
     * lifetime and be an initiator credential. desiredLifetime comes from the lifetime argument,
     * not from the credential.
     */
    public SPNEGOContext(GSSNameSpi peer,
                         GSSCredentialSpi initCred, int lifetime)
            throws GSSException {
        DEBUG = debug.on(Debug.OPTS_CAT_CONTEXT);
        if (peer == null) {
            throw new GSSException(GSSException.BAD_NAME, 0,
                    "GSS peer name can not be null");
        }

        if (initCred != null) {
            cred = initCred;
            if (initCred.getInitLifetime() <= 0) {
                throw new GSSException(GSSException.CREDENTIALS_EXPIRED);
            }
            if (!cred.isInitiatorCredential()) {
                throw new GSSException(GSSException.NO_CRED, 0, "Not an initiator credential");
            } else {
                target = peer;
                desiredLifetime = lifetime;
                starttime = System.currentTimeMillis() / 1000;
                initiator = true;
            }
        } else {
            throw new GSSException(GSSException.NO_CRED);
        }
    }

    public SPNEGOContext(byte[] interProcessToken) throws GSSException {
        DEBUG = debug.on(Debug.OPTS_CAT_CONTEXT);
        throw new GSSException(GSSException.UNAVAILABLE, 0, "Not implemented");
    }

    public void setCaller(GSSCaller caller) {
        this.caller = caller;
    }

    public Provider getProvider() {
        return provider;
    }

    /**
     * Each request method stores one flag at a fixed index of reqFlagsState. It succeeds only on
     * the initiator before the first initSecContext call and throws otherwise. The flags reach the
     * inner context later, through checkFlags.
     */
    public void requestMutualAuth(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[4] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestReplayDet(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[5] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestSequenceDet(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[6] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestCredDeleg(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[2] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestAnonymity(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[0] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestConf(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[1] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void requestInteg(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            reqFlagsState[3] = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * Same precondition as the flag requests. The value becomes desiredLifetime, which
     * createContext passes on through getLifetime when it builds the inner context.
     */
    public void requestLifetime(int lifetime) throws GSSException {
        if (initiator && beforeCallSecContext) {
            desiredLifetime = lifetime;
        } else {
            throw new GSSException(GSSException.UNAUTHORIZED);
        }
    }

    public void setChannelBinding(ChannelBinding cb) throws GSSException {
        if (!established) {
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Not implemented");
        } else {
            // lowerlevel will check the support of channel binding
            context.setChannelBinding(cb);
        }
    }

    /**
     * Copies the array, so the reordering done in createInitToken never touches the caller's
     * array; the credential is stored as given. A null mechTypes fails here with a
     * NullPointerException from clone.
     */
    public void setNegMechs(Oid[] mechTypes, GSSCredential credential)
            throws GSSException {
        this.mechTypes = mechTypes.clone();
        negCreds = credential;
    }

    /**
     * Before establishment each flag query reports the requested value from reqFlagsState;
     * afterwards it asks the inner context, which may have granted less than was requested.
     */
    public boolean getCredDelegState() {
        return !established ? reqFlagsState[2] : context.getCredDelegState();
    }

    public boolean getMutualAuthState() {
        return !established ? reqFlagsState[4] : context.getMutualAuthState();
    }

    public boolean getReplayDetState() {
        return !established ? reqFlagsState[5] : context.getReplayDetState();
    }

    public boolean getSequenceDetState() {
        return !established ? reqFlagsState[6] : context.getSequenceDetState();
    }

    public boolean getAnonymityState() {
        return !established ? reqFlagsState[0] : context.getAnonymityState();
    }

    /**
     * Transferability and protection readiness are reported as false until the inner context
     * exists and is established.
     */
    public boolean isTransferable() throws GSSException {
        if (!established) {
            return false;
        }
        return context.isTransferable();
    }

    public boolean isProtReady() {
        if (!established) {
            return false;
        }
        return context.isProtReady();
    }

    public boolean getConfState() {
        return !established ? reqFlagsState[1] : context.getConfState();
    }

    public boolean getIntegState() {
        return !established ? reqFlagsState[3] : context.getIntegState();
    }

    /**
     * After establishment, returns the smaller of the inner lifetime and what remains of
     * desiredLifetime. Example: starttime 1000, desiredLifetime 3600 and a current time of 1600
     * leave 3000 seconds; if the inner context reports 5000, the result is 3000.
     */
    public int getLifetime() {
        return !established ? desiredLifetime : Math.min(context.getLifetime(),

                (int) (starttime + desiredLifetime - System.currentTimeMillis() / 1000));
    }

    public boolean isEstablished() {
        return established;
    }

    /**
     * Before establishment the acceptor does not know the peer yet and throws, while the initiator
     * reports its own credential's name.
     */
    public GSSNameSpi getSrcName() throws GSSException {
        if (established) {
            return context.getSrcName();
        }
        if (!initiator) {
            throw new GSSException(GSSException.FAILURE);
        }
        return cred.getName();
    }

    /**
     * Before establishment the initiator reports the peer given to its constructor, and the
     * acceptor reports its own credential's name.
     */
    public GSSNameSpi getTargName() throws GSSException {
        if (established) {
            return context.getTargName();
        }
        if (initiator) {
            return target;
        }
        return cred.getName();
    }

    /**
     * Reports the negotiating mechanism itself until established, then the OID that was agreed.
     */
    public Oid getMech() throws GSSException {
        if (established) {
            return supportedMech;
        }
        return GSSManagerImpl.MECH_TYPE_SPNEGO;
    }

    /**
     * Only an established acceptor can hold a delegated credential; every other case throws.
     */
    public GSSCredentialSpi getDelegCred() throws GSSException {
        if (!established || initiator) {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
        return context.getDelegCred();
    }

    /**
     * Initiates context establishment. The very first invokation by the
     * initiator should have a null token passed to this function. The
     * successful return of this call signifies that the
     * SecurityContext is ready for use.
     */
    public byte[] initSecContext(InputStream is, int mechTokenSize)
            throws GSSException {
        // The request phase ends here, before any checks, so no flag can change once the first
        // token has been attempted.
        beforeCallSecContext = false;
        // A null stream marks the first call. Only a live initiator may build the outer init
        // token; a disposed context or an acceptor fails.
        if (is == null) {
            // first time call, context is created fresh
            if (initiator && !disposed) {
                try {
                    return createInitToken();
                } catch (IOException ex) {
                    throw new GSSException(GSSException.FAILURE, 0, ex.getMessage());
                } catch (GSSException ex) {
                    throw ex;
                }
            } else {
                throw new GSSException(GSSException.NO_CONTEXT);
            }
        } else {
            // first token has been processed, continue on
            byte[] targToken = null;
            try {
                // Later rounds read the whole reply into memory. mechTokenSize only serves as a
                // lower bound on how many bytes had to be read.
                targToken = getTotalBytes(is);
            } catch (IOException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Error reading input stream");
            }
            if (targToken.length < mechTokenSize) {
                throw new GSSException(GSSException.FAILURE, 0,
                                "Length of input stream read does not match size of the inner context token");
            }
            try {
                return processTargToken(targToken);
            } catch (IOException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Error reading input stream");
            } catch (GSSException ex) {
                throw ex;
            }
        }
    }

    public byte[] acceptSecContext(InputStream is, int mechTokenSize)
            throws GSSException {
        // An acceptor must never have been disposed; the flag is cleared first so that flag
        // requests fail from now on.
        beforeCallSecContext = false;
        if (initiator || disposed) {
            throw new GSSException(GSSException.NO_CONTEXT);
        }

        byte[] initToken = null;
        try {
            initToken = getTotalBytes(is);
        } catch (IOException ex) {
            throw new GSSException(GSSException.FAILURE, 0, "Error reading input stream");
        }
        if (initToken.length < mechTokenSize) {
            throw new GSSException(GSSException.FAILURE, 0,
                            "Length of input stream read does not match size of the inner context token");
        }
        try {
            // The outer token's tag number, its low five bits, must be 0, the number
            // createInitToken writes; the InitNegToken is parsed from the tag's contents.
            DerValue der = new DerValue(initToken);
            if ((der.getTag() & 0x1f) != 0) {
                throw new GSSException(GSSException.FAILURE, 0, "Invalid token tag");
            }
            InitNegToken itoken = new InitNegToken(der.getData());
            return processInitToken(itoken);
        } catch (IOException ex) {
            throw new GSSException(GSSException.FAILURE, 0, "Error reading input stream");
        } catch (GSSException ex) {
            throw ex;
        }
    }

    /**
     * This and the per-message calls below delegate unchanged to the inner context once
     * established, and throw before that.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokSize)
            throws GSSException {
        if (established) {
            return context.getWrapSizeLimit(qop, confReq, maxTokSize);
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void wrap(InputStream is, OutputStream os,
            MessageProp msgProp) throws GSSException {
        if (established) {
            context.wrap(is, os, msgProp);
            return;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public byte[] wrap(byte[] inBuf, int offset, int len,
            MessageProp msgProp) throws GSSException {
        if (established) {
            return context.wrap(inBuf, offset, len, msgProp);
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * Copies the inner wrap result into outBuf at outOffset and returns its length. The free space
     * is checked first: a 100-byte buffer at offset 80 cannot take a 30-byte token. A null result
     * or a null buffer yields 0 without copying.
     */
    public int wrap(byte[] inBuf, int inOffset, int len,
                    byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {
        if (established) {
            debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGO: message wrap");
            byte[] temp = context.wrap(inBuf, inOffset, len, msgProp);
            if ((temp != null) && (outBuf != null)) {
                if ((outBuf.length - outOffset) < temp.length) {
                    throw new GSSException(GSSException.FAILURE, 0,
                                    "Result (len=" + temp.length + ") will not fit "
                                    + "into provided buffer");
                }
                System.arraycopy(temp, 0, outBuf, outOffset, temp.length);
                return temp.length;
            } else {
                debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGO: wrap result is null");
                return 0;
            }
        }

        throw new GSSException(GSSException.UNAVAILABLE, 0, "Not implemented");
    }

    /**
     * Writes the whole wrapped token to os and flushes it. A null result or a null stream writes
     * nothing, and a write error becomes a GSSException.
     */
    public void wrap(byte[] inBuf, int offset, int len, OutputStream os,
            MessageProp msgProp) throws GSSException {
        if (!established) {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
        byte[] temp = context.wrap(inBuf, offset, len, msgProp);
        if ((temp != null) && (os != null)) {
            try {
                os.write(temp);
                os.flush();
            } catch (IOException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Error in wrap: " + ex.toString());
            }
        }
    }

    public void unwrap(InputStream is, OutputStream os,
            MessageProp msgProp) throws GSSException {
        if (established) {
            context.unwrap(is, os, msgProp);
            return;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public byte[] unwrap(byte[] inBuf, int offset, int len,
            MessageProp msgProp) throws GSSException {
        if (established) {
            return context.unwrap(inBuf, offset, len, msgProp);
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * Same copy rule as the byte-array wrap: the space after outOffset must hold the whole result,
     * and a null result or buffer returns 0.
     */
    public int unwrap(byte[] inBuf, int inOffset, int len,
                      byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException {
        if (established) {
            byte[] temp = context.unwrap(inBuf, inOffset, len, msgProp);
            if ((temp != null) && (outBuf != null)) {
                if ((outBuf.length - outOffset) < temp.length) {
                    throw new GSSException(GSSException.FAILURE, 0,
                                    "Result (len=" + temp.length + ") will not fit "
                                    + "into provided buffer");
                }
                System.arraycopy(temp, 0, outBuf, outOffset, temp.length);
                return temp.length;
            } else {
                return 0;
            }
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * Reads the whole input stream and unwraps it with the
     * underlying mechanism.
     */
    public int unwrap(InputStream is, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException {
        // Reads all of is first, then uses the byte-array unwrap, so the same size check and copy
        // into outBuf apply.
        if (established) {
            byte[] inputBuf = null;

            try {
                inputBuf = getTotalBytes(is);
            } catch (IOException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Error parsing input stream");
            }
            return unwrap(inputBuf, 0, inputBuf.length, outBuf, outOffset, msgProp);
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void getMIC(InputStream is, OutputStream os,
            MessageProp msgProp) throws GSSException {
        if (established) {
            context.getMIC(is, os, msgProp);
            return;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public byte[] getMIC(byte[] inMsg, int offset, int len,
            MessageProp msgProp) throws GSSException {
        if (established) {
            return context.getMIC(inMsg, offset, len, msgProp);
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void verifyMIC(InputStream is, InputStream msgStr,
            MessageProp mProp) throws GSSException {
        if (established) {
            context.verifyMIC(is, msgStr, mProp);
            return;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen,
            byte[] inMsg, int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException {
        if (established) {
            context.verifyMIC(inTok, tokOffset, tokLen, inMsg, msgOffset,
                    msgLen, msgProp);
            return;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }

    /**
     * Only an established inner context can be exported; the export format is the inner
     * mechanism's own.
     */
    public byte[] export() throws GSSException {
        if (established) {
            return context.export();
        } else {
            throw new GSSException(GSSException.UNAVAILABLE, 0, "Unsupported function");
        }

    }

    /**
     * Marks the context disposed so no later init or accept call succeeds. It also drops the
     * credential and peer and releases any inner context. Clearing established makes every
     * delegating method throw afterwards.
     */
    public void dispose() throws GSSException {
        disposed = true;
        cred = null;
        target = null;
        established = false;
        if (context != null) {
            context.dispose();
            context = null;
        }
    }

    /**
     * Package-private, so only code in this package can attach the provider reported by
     * getProvider.
     */
    void setProvider(Provider p) {
        provider = p;
    }

    /**
     * Reads in 8192-byte chunks until end of stream and returns everything read. A 10000-byte
     * stream takes two reads, of 8192 and 1808 bytes; an empty stream gives an empty array.
     */
    private byte[] getTotalBytes(InputStream is) throws IOException {
        byte nextBytes[] = new byte[8192];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        int readBytes = 0;
        baos.reset();
        while ((readBytes = is.read(nextBytes, 0, nextBytes.length)) != -1) {
            baos.write(nextBytes, 0, readBytes);
        }
        return baos.toByteArray();
    }

    /**
     * Builds a fresh inner context for one OID from negCreds, for this side's role. It tries
     * negCreds' elements by usage, then a newly created mechanism credential, and throws when none
     * gives a context.
     */
    private void createContext(Oid mech) throws GSSException {
        // The manager is made once and reused; any failure to construct it is reported as one
        // GSSException.
        if (manager == null) {
            try {
                manager = new GSSManagerImpl(caller);
            } catch (ClassCastException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "IBM GSSManager not found");
            } catch (Exception ex) {
                throw new GSSException(GSSException.FAILURE, 0, "IBM GSSManager not found");
            }
        }

        // Any earlier inner context is released first, because each call builds a new one for the
        // given OID, for example when the target selects another mechanism.
        if (context != null) {
            context.dispose();
            context = null;
        }

        // negCreds must be the manager's credential implementation, or a failure is thrown here; a
        // null negCreds passes this cast.
        GSSCredentialImpl credImpl = null;
        try {
            credImpl = (GSSCredentialImpl) negCreds;
        } catch (ClassCastException ex) {
            throw new GSSException(GSSException.FAILURE, 0, "IBM GSSCredential not found");
        }

        GSSCredentialSpi credSpi = null;
        GSSNameImpl targImpl = null;
        // The initiator needs the target as a mechanism name for this OID; canonicalize runs only
        // when no such name exists yet.
        if (initiator) {
            try {
                targImpl = manager.createName(target);
                if (targImpl.getMechName(mech) == null) {
                    targImpl.canonicalize(mech);
                }
            } catch (GSSException ex) {
                throw new GSSException(GSSException.FAILURE, 1,
                                "Can not create target name for specified mechanism");
            }

            // the credential of INITIATE_ONLY should be used first
            // while we are context initiator
            try {
                // Credential elements are tried by usage in order: first one limited to this
                // side's role, then one usable both ways. A GSSException from either lookup just
                // moves on to the next option.
                credSpi = credImpl.getCred(mech,
                        GSSCredential.INITIATE_ONLY);
                if (credSpi != null) {
                    context = manager.createMechContext(
                            targImpl.getMechName(mech), credSpi,
                            getLifetime(), mech);
                    return;
                }
            } catch (GSSException ex) {
                credSpi = null;
            }

            // the credential of INITIATE_AND_ACCEPT should be used secondly
            try {
                if (credSpi == null) {
                    credSpi = credImpl.getCred(mech,
                            GSSCredential.INITIATE_AND_ACCEPT);
                    if (credSpi != null) {
                        context = manager.createMechContext(
                                targImpl.getMechName(mech), credSpi,
                                getLifetime(), mech);
                        return;
                    }
                }
            } catch (GSSException ex) {
                credSpi = null;
            }
        } else {
            // the credential of ACCEPT_ONLY should be used first
            // while we are context acceptor
            try {
                // The acceptor follows the same order, preferring an accept-only element. The
                // three-argument factory call is used only when ctx was supplied.
                credSpi = credImpl.getCred(mech,
                        GSSCredential.ACCEPT_ONLY);
                if (credSpi != null) {
                    if (ctx != null) {
                        context = manager.createMechContext(credSpi,
                                mech, ctx);
                    } else {
                        context = manager.createMechContext(credSpi,
                                mech);
                    }
                    return;
                }
            } catch (GSSException ex) {
                credSpi = null;
            }

            // the credential of INITIATE_AND_ACCEPT should be used secondly
            // while we are context acceptor
            try {
                if (credSpi == null) {
                    credSpi = credImpl.getCred(mech,
                            GSSCredential.INITIATE_AND_ACCEPT);
                    if (credSpi != null) {
                        if (ctx != null) {
                            context = manager.createMechContext(credSpi,
                                    mech, ctx);
                        } else {
                            context = manager.createMechContext(credSpi,
                                    mech);
                        }
                        return;
                    }
                }
            } catch (GSSException ex) {
                credSpi = null;
            }
        }

        // the given credential does not support the requested mechanism,
        // when we reach here
        if (credSpi == null) {
            // Reached when negCreds offered no usable element for this OID. createCredSpi then
            // builds a new mechanism credential from the credential's name.
            credSpi = createCredSpi(manager, mech);
        }

        if (credSpi != null) {
            if (initiator) {
                context = manager.createMechContext(targImpl.getMechName(mech),
                        credSpi, getLifetime(), mech);
                return;
            } else {
                if (ctx != null) {
                    context = manager.createMechContext(credSpi, mech, ctx);
                } else {
                    context = manager.createMechContext(credSpi, mech);
                }
                return;
            }
        } else {
            throw new GSSException(GSSException.FAILURE, 0, "Unable to create context");
        }
    }

    /**
     * First uses the name negCreds holds for mech. If that throws, it takes the name for the first
     * mechanism negCreds lists and canonicalizes it for mech. An error in that second attempt is
     * rethrown, so only the first listed mechanism is ever tried there.
     */
    private GSSCredentialSpi createCredSpi(GSSManagerImpl manager, Oid mech)
            throws GSSException {
        // create the right mech credential
        GSSCredentialSpi credSpi = null;
        GSSNameSpi credName = null;

        try {
            try {
                // first try the credential's name for the requested mechanism
                credName = ((GSSNameImpl) negCreds.getName(mech)).getMechName(mech);
                credSpi = createCredSpi(manager, credName, mech);
                return credSpi;
            } catch (GSSException ex) {
                credName = null;
            }

            if (credName == null) {
                Oid[] mechTypes = negCreds.getMechs();
                for (int i = 0; i < mechTypes.length; i++) {
                    try {
                        credName = ((GSSNameImpl)negCreds.getName(mechTypes[i]).
                                canonicalize(mech)).
                                getMechName(mech);
                        credSpi = createCredSpi(manager, credName, mech);
                        return credSpi;
                    } catch (GSSException ex) {
                        throw ex;
                    }
                }
            }
        } catch (ClassCastException ex) {
            throw new GSSException(GSSException.FAILURE, 0, "IBM GSSName not found");
        }
        // Reached only when the first attempt failed and negCreds lists no mechanisms.
        throw new GSSException(GSSException.FAILURE, 0, "Unable to create mechanism credential element");
    }

    /**
     * Requests a new mechanism credential whose init and accept times both come from getLifetime,
     * with a usage matching this side's role.
     */
    private GSSCredentialSpi createCredSpi(GSSManagerImpl manager,
            GSSNameSpi credNameSpi, Oid mech) throws GSSException {
        GSSCredentialSpi credSpi = null;
        int initTime = getLifetime();
        int acceptTime = getLifetime();
        if (initiator) {
            credSpi = manager.createMechCredential(
                    credNameSpi, initTime, acceptTime, GSSCredential.INITIATE_ONLY, mech);
        } else {
            credSpi = manager.createMechCredential(
                    credNameSpi, initTime, acceptTime, GSSCredential.ACCEPT_ONLY, mech);
        }

        return credSpi;
    }

    private void createMechContext(GSSManagerImpl manager, Oid mech, GSSCredentialSpi credSpi)
            throws GSSException {
        if (initiator) {
            GSSNameImpl targImpl = null;
            try {
                targImpl = manager.createName(target);
                if (targImpl.getMechName(mech) == null) {
                    targImpl.canonicalize(mech);
                }
            } catch (GSSException ex) {
                throw new GSSException(GSSException.FAILURE, 1,
                                "Can not create target name for specified mechanism");
            }
            try {
                context = manager.createMechContext(targImpl.getMechName(mech),
                        credSpi,
                        getLifetime(), mech);
            } catch (GSSException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Failed to create context");
            }
        } else {
            try {
                context = manager.createMechContext(credSpi, mech);
            } catch (GSSException ex) {
                throw new GSSException(GSSException.FAILURE, 0, "Failed to create context");
            }
        }
    }

    /**
     * Builds the initiator's first outer token. It picks the first usable mechanism, moves it to
     * the front of mechTypes, applies the flags, asks the inner context for its first token, and
     * adds a mechListMIC if the inner context is already complete. A failing round moves on to the
     * next mechanism.
     */
    private byte[] createInitToken() throws GSSException, IOException {
        byte[] mechListMIC = null;
        byte[] mechToken = null;
        boolean exception = false;
        DerValue der = null;
        int index = -1;

        // The original request is saved before checkFlags can clear flags, so each retry and a
        // later switch in processTargToken start from it.
        origFlagsState = reqFlagsState.clone();
        boolean changed = false;

        // Each round restores the flags if the previous round cleared some. It then resumes the
        // mechanism search after the last index tried, so each mechanism is tried at most once
        // before failing.
        do {
            exception = false;
            if (changed) {
                reqFlagsState = origFlagsState.clone();
            }
            // With mechTypes [A, B, C], if only B gives a context, index is 1 and the list becomes
            // [B, A, C], so the list sent names the chosen mechanism first.
            index = getPreferredMech(index + 1);
            if (index == -1) {
                throw new GSSException(GSSException.FAILURE, 0, "Failed to set up context");
            } else if (index > 0) {
                // swap it to the top of the list
                Oid temp = mechTypes[index];
                mechTypes[index] = mechTypes[0];
                mechTypes[0] = temp;
            }
            // else, do nothing since the context is already created and
            // the spi is ready for initialization

            // set the flags before all the negotiations take place
            changed = checkFlags(reqFlagsState);

            try {
                // Null input asks the inner context for its first token. The token is prefixed
                // with a header naming mechTypes[0], so the peer knows which mechanism it is for;
                // a failure marks the round for retry.
                mechToken = context.initSecContext(null, 0);
                if (mechToken != null) {
                    mechToken = new TokenHeader(mechTypes[0], mechToken).asn1Encode();
                }
            } catch (GSSException ex) {
                exception = true;
            }

            ContextFlags reqFlags = new ContextFlags(reqFlagsState);
            // Encoded after the swap, so the list sent matches the one getMIC and verifyMIC encode
            // later from mechTypes.
            MechTypeList list = new MechTypeList(mechTypes);

            // A mechListMIC can only be made here when the inner context is already complete after
            // its first token and integrity is available.
            if (context.isEstablished()) {
                if (getIntegState()) {
                    mechListMIC = getMIC();
                }
            }

            try {
                InitNegToken token = new InitNegToken(list, reqFlags, mechToken, mechListMIC);
                // Wraps the token in a constructed context-specific tag with number 0, the number
                // acceptSecContext requires.
                der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), token.encode());
            } catch (IOException ex) {
                exception = true;
            }
        } while (exception);

        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
            StringBuffer sb = new StringBuffer();
            sb.append("Negotiation mech list: ");
            for (int i = 0; i < mechTypes.length; i++) {
                sb.append("\n\t\t" + mechTypes[i].toString());
            }
            debug.out(Debug.OPTS_CAT_CONTEXT, sb.toString());
        }
        return der.toByteArray();
    }

    /**
     * Iterates through the mech list
     *
     * @param start A number signifying the next mech type to try
     *
     * @return the index of the most preferred mechanism
     */
    private int getPreferredMech(int start) {
        // Tries createContext for each OID from start on and returns the first index that works,
        // leaving context built for it. With [A, B, C] and start 0, if A fails and B works it
        // returns 1; if all fail it returns -1.
        int index = -1;
        for (int i = start; i < mechTypes.length; i++) {
            try {
                createContext(mechTypes[i]);
                index = i;
                break;
            } catch (GSSException ex) {
                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                    ex.printStackTrace();
                }
            }
        }
        return index;
    }

    /**
     * Answers one initiator token on the acceptor side. The first token carries the initiator's
     * mechanism list, and the acceptor picks a shared mechanism and replies with a result of 0
     * complete, 1 incomplete or 2 reject. Later tokens carry no list and only continue the inner
     * exchange for the mechanism already chosen.
     */
    private byte[] processInitToken(InitNegToken token)
            throws IOException, GSSException {
        // generate targToken
        byte[] initMechToken = token.getMechToken();    // token for inner ctx's accept
        byte[] MIC = token.getMechListMIC();            // accepted mech list's MIC
        byte[] responseToken = null;
        byte[] responseMIC = null;

        // set the required flags from the token
        ContextFlags flags = token.getReqFlags();
        MechTypeList list = token.getMechTypes();
        // Flags from the token replace this side's state, so flag queries before establishment
        // report what the initiator asked for.
        if (flags != null) {
            for (int i = 0; i < reqFlagsState.length; i++) {
                reqFlagsState[i] = flags.get(i);
            }
        }

        // Only the first token carries a list; the list is saved in the field so later rounds
        // compute and check MICs over exactly what the initiator sent.
        if (list != null) {
            this.list = list;
            Oid[] initOids = list.getMechs();
            if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: Acceptor side's mech list");
                for (int i = 0; i < mechTypes.length; i++) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, mechTypes[i].toString());
                }
                debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: received mech list");
                for (int i = 0; i < initOids.length; i++) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, initOids[i].toString());
                }
            }

            int index = -1;

            // Each pass searches for a shared mechanism from the position after the last match.
            while (index < initOids.length) {
                // position to start the search from
                int start = index + 1;
                index = -1;

                // Check to see if the mech list matches.
                List mlist = Arrays.asList(mechTypes);
                // On the first pass only, an initiator whose first OID equals msKrbOid counts as a
                // match at index 0, without consulting the acceptor's list.
                if (initOids[0].toString().equals(msKrbOid) && start == 0) {
                    if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: Get krb v5 legacy oid");
                    }
                    index = 0;
                } else {
                    // check first match
                    for (int i = start; i < initOids.length; i++) {
                        if (mlist.contains(initOids[i]) &&
                            !initOids[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
                            index = i;
                            break;
                        }
                    }
                }

                // Index 0 means the initiator's first choice is shared, so any optimistic
                // mechanism token it sent belongs to this mechanism and can be processed now.
                if (index == 0) {
                    // mech in common, process invocation
                    responseToken = null;
                    responseMIC = null;
                    try {
                        // setting up context
                        if (initOids[0].toString().equals(msKrbOid)) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: Map to standard krb oid");
                            msToken = true;
                            createContext(new Oid(mitKrbOid));
                        } else {
                            createContext(initOids[0]);
                        }

                        // process mech level token
                        if (initMechToken == null) {
                            try {
                                // when mech needs preprocess for
                                // the ctx acctor
                                responseToken = context.acceptSecContext(null, 0);
                                if (responseToken != null) {
                                    if (msToken) {
                                        responseToken = new TokenHeader(
                                                new Oid(mitKrbOid),
                                                responseToken).asn1Encode();
                                    } else {
                                        responseToken = new TokenHeader(
                                                initOids[0], responseToken).asn1Encode();
                                    }
                                }
                            } catch (GSSException ex) {
                                if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                    ex.printStackTrace();
                                }
                                if (ex.getMajor() == GSSException.DEFECTIVE_TOKEN ||
                                    ex.getMajor() == GSSException.FAILURE) {
                                    index = -1;
                                }
                                responseToken = null;
                            }
                        } else {
                            // drop the gss token, get mech token
                            byte[] realMechToken = new TokenHeader(
                                    initMechToken, true).getMechToken();
                            debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: convert the gss token to the mech specific token");

                            responseToken = context.acceptSecContext(
                                    new ByteArrayInputStream(realMechToken),
                                    realMechToken.length);

                            // send mech token with spnego header back
                            debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: wrap the response data to a gss token");
                            if (responseToken != null) {
                                if (msToken) {
                                    responseToken = new TokenHeader(
                                            new Oid(mitKrbOid),
                                            responseToken).asn1Encode();
                                } else {
                                    responseToken = new TokenHeader(
                                            initOids[0], responseToken).asn1Encode();
                                }
                            } else {
                                debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: no response token");
                            }
                        }

                        // set the current mech we are negotiating
                        supportedMech = initOids[0];
                    } catch (GSSException ex) {
                        if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                            ex.printStackTrace();
                        }
                        // Other errors repeat the search from the position after the current
                        // index; defective-token and failure errors lead to a reject, as the
                        // search then starts past the last mechanism and finds none.
                        if (ex.getMajor() != GSSException.DEFECTIVE_TOKEN &&
                            ex.getMajor() != GSSException.FAILURE) {
                            continue;
                        }
                        index = initOids.length - 1;
                        continue;
                    }

                    // Once the inner context completes with integrity, the list received from the
                    // initiator is protected. A MIC from the initiator is verified; otherwise the
                    // acceptor makes one for its reply.
                    if (context.isEstablished()) {
                        if (context.getIntegState()) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: integState flag is on.");
                            byte[] encoded = list.encode();
                            if (MIC != null) {
                                // verify the MIC
                                try {
                                    context.verifyMIC(MIC, 0, MIC.length,
                                            encoded, 0, encoded.length,
                                            new MessageProp(true));
                                } catch (GSSException ex) {
                                    if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                        ex.printStackTrace();
                                    }
                                    if (ex.getMajor() == GSSException.DEFECTIVE_TOKEN ||
                                        ex.getMajor() == GSSException.FAILURE) {
                                        index = initOids.length - 1;    // reject
                                    }
                                    continue;
                                }

                            } else {
                                // generate a MIC
                                try {
                                    responseMIC = context.getMIC(encoded, 0, encoded.length,
                                            null);
                                } catch (Exception ex) {
                                    if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
                                        ex.printStackTrace();
                                    }
                                    continue;
                                }
                            }
                        }
                        established = true;
                    }

                    // send response
                    int decision = TargNegToken.ACCEPT_COMPLETED;
                    // Result 0 tells the initiator the exchange is complete, and 1 that more
                    // tokens are needed.
                    if (established) {
                        debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: target accept completd");
                        decision = TargNegToken.ACCEPT_COMPLETED;
                    } else {
                        debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: target accept incomplete");
                        decision = TargNegToken.ACCEPT_INCOMPLETE;
                    }

                    byte[] result = null;
                    try {
                        // The reply names initOids[0] even when msToken is set, so the initiator
                        // sees the OID it proposed itself.
                        result = (new TargNegToken(new Integer(decision), initOids[0],
                                responseToken, responseMIC)).encode();

                        // Target replies use tag number 1, which processTargToken requires.
                        DerValue der = new DerValue(DerValue.createTag(
                                DerValue.TAG_CONTEXT, true, (byte) 1), result);
                        debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: target select preferred mechanism");

                        return der.toByteArray();
                    } catch (IOException ex) {
                        continue;
                    }

                } else if (index > 0) {
                    // common mech is not the most preferred for accpeting side
                    try {
                        // The initiator's optimistic token was made for another mechanism and is
                        // ignored. A new inner context for the shared mechanism may still produce
                        // a first token, and the reply always reports result 1 so the initiator
                        // restarts with that mechanism.
                        createContext(initOids[index]);
                        byte[] response = null;

                        try {
                            // when mech needs preprocess for
                            // the ctx acctor
                            response = context.acceptSecContext(null, 0);
                            if ((response != null) && msToken) {
                                response = new TokenHeader(
                                        new Oid(mitKrbOid),
                                        response).asn1Encode();
                            }
                        } catch (GSSException ex) {
                            response = null;
                        }

                        byte[] result = (new TargNegToken(new Integer(TargNegToken.ACCEPT_INCOMPLETE), initOids[index],
                                response, null)).encode();

                        DerValue der = new DerValue(DerValue.createTag(
                                DerValue.TAG_CONTEXT, true, (byte) 1), result);
                        // Recorded only after the reply encoded, so a failure here leaves the
                        // search to go on without a chosen mechanism.
                        supportedMech = initOids[index];
                        debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: acceptor chooses mechanism " + initOids[index]);
                        return der.toByteArray();
                    } catch (Exception ex) {
                        continue;
                    }
                } else if (index == -1) {
                    // No shared mechanism: the reply has result 2 and no mechanism, and any inner
                    // context is dropped so this context stays unestablished.
                    byte[] result = (new TargNegToken(new Integer(TargNegToken.REJECT), null, null, null)).encode();
                    DerValue der = new DerValue(DerValue.createTag(
                            DerValue.TAG_CONTEXT, true, (byte) 1), result);
                    supportedMech = null;
                    if (context != null) {
                        context.dispose();
                        context = null;
                    }
                    established = false;
                    debug.out(Debug.OPTS_CAT_CONTEXT, ">>SPNEGO: target rejects all mechanism");
                    return der.toByteArray();
                }
            }

            return null;
        } else {
            // with no mechlist
            if (supportedMech == null) {
                // A continuation token can only be processed for a mechanism chosen in an earlier
                // round.
                throw new GSSException(GSSException.FAILURE, 0,
                                "Initial token does not include required data");
            }

            responseToken = null;
            responseMIC = null;

            // With msToken set, the header is stripped before the inner call and added again
            // afterwards; otherwise the token goes to the inner context as received.
            if (msToken) {
                byte[] realMechToken = new TokenHeader(
                        initMechToken, true).getMechToken();

                byte[] temp = context.acceptSecContext(
                        new ByteArrayInputStream(realMechToken),
                        realMechToken.length);
                responseToken = new TokenHeader(
                        new Oid(mitKrbOid),
                        temp).asn1Encode();
            } else {
                responseToken = context.acceptSecContext(
                        new ByteArrayInputStream(initMechToken),
                        initMechToken.length);
            }

            if (context.isEstablished()) {
                if (context.getIntegState()) {
                    // A MIC from the initiator is verified over the saved list, and the exchange
                    // ends with no reply. Without one, the acceptor makes a MIC for its reply.
                    if (MIC != null) {
                        byte[] encoded = this.list.encode();
                        context.verifyMIC(MIC, 0, MIC.length, encoded, 0,
                                encoded.length,
                                new MessageProp(true));
                        established = true;
                        return null;
                    } else {
                        byte[] encoded = this.list.encode();
                        responseMIC = context.getMIC(encoded, 0,
                                encoded.length, null);
                    }
                }
                established = true;
            }

            // Replies in this branch carry no result or mechanism field; null means there is
            // nothing left to send.
            if ((responseToken != null) || (responseMIC != null)) {
                DerValue der = new DerValue(DerValue.createTag(
                        DerValue.TAG_CONTEXT, true, (byte) 1),
                        (new TargNegToken(null, null,
                        responseToken, responseMIC)).encode());
                return der.toByteArray();
            } else {
                return null;
            }
        }
    }

    /**
     * Handles one target reply on the initiator side. The reply's result field decides the
     * outcome: complete, continue (possibly with a mechanism the target switched to), or reject. A
     * reply without a result only continues the inner exchange or carries a final MIC.
     */
    private byte[] processTargToken(byte[] targToken)
            throws IOException, GSSException {
        byte[] response = null;
        DerValue derValue = new DerValue(targToken);
        // The reply's tag number must be 1; anything else fails to parse.
        if ((derValue.getTag() & 0x1f) != 1) {
            throw new IOException("Invalid tag. Failed to parse data");
        }
        DerInputStream dis = derValue.getData();
        TargNegToken token = new TargNegToken(dis);

        response = token.getResponse();

        byte[] mechToken = null;
        byte[] mechListMIC = null;
        Integer result = null;

        if ((result = token.getResult()) != null) {
            switch (result.intValue()) {
                // Accept complete: the selected mechanism must be listed and be the initiator's
                // first choice, since only that mechanism's inner context exists here.
                case TargNegToken.ACCEPT_COMPLETED:
                    // accept completed, checking validity of the reply
                    checkSupportedMech(token.getSelectedMech());
                    if (!supportedMech.equals(mechTypes[0])) {
                        throw new GSSException(GSSException.FAILURE, 0,
                                "Invalid result from target");
                    }

                    // A final mechanism token must complete the inner context. With integrity
                    // available, the target's mechListMIC is then checked over mechTypes.
                    if (response != null) {
                        byte[] realMechToken = new TokenHeader(response, true).
                                getMechToken();

                        context.initSecContext(new ByteArrayInputStream(realMechToken),
                                realMechToken.length);
                        if (!context.isEstablished()) {
                            throw new GSSException(GSSException.FAILURE, 0,
                                            "Unable to set up the context");
                        }

                        if (getIntegState()) {
                            debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGO: verifying MIC from target" + token);
                            verifyMIC(token.getMIC());
                        }

                        debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGO: target accept completed, initiator context established");
                        established = true;
                    } else {
                        established = true;
                    }

                    return null;
                // Accept incomplete: if the target chose another listed mechanism, a new inner
                // context is built for it with the original flags and starts over; otherwise the
                // target's response continues the current inner context.
                case TargNegToken.ACCEPT_INCOMPLETE:
                    // accept incompleted
                    // set the token and send back
                    ContextFlags cflags = null;
                    checkSupportedMech(token.getSelectedMech());
                    if (!supportedMech.equals(mechTypes[0])) {
                        createContext(supportedMech);
                        // reset the mech flags
                        reqFlagsState = origFlagsState.clone();
                        // Flags are sent in this token only when the new mechanism could not grant
                        // every original request.
                        if (checkFlags(reqFlagsState)) {
                            cflags = new ContextFlags(reqFlagsState);
                        }

                        mechToken = context.initSecContext(null, 0);
                    } else {
                        response = new TokenHeader(response, true).getMechToken();
                        mechToken = context.initSecContext(new ByteArrayInputStream(response),
                                response.length);
                    }

                    if (context.isEstablished()) {
                        if (getIntegState()) {
                            mechListMIC = getMIC();
                        }
                    }

                    // Continuation tokens from the initiator reuse tag number 0 and carry no
                    // mechanism list.
                    DerValue der = new DerValue(DerValue.createTag(
                            DerValue.TAG_CONTEXT, true, (byte) 0),
                            (new InitNegToken(null, cflags, mechToken, mechListMIC)).encode());
                    return der.toByteArray();
                // Reject: the target shares none of the proposed mechanisms.
                case TargNegToken.REJECT:
                    // accept rejected, throw exception
                    throw new GSSException(GSSException.FAILURE, 0,
                            "Target rejects all the proposed mechanisms");
                default:
                    // Any other result value is an invalid reply.
                    throw new GSSException(GSSException.BAD_STATUS, 0, "Invalid response from target");
            } // end of switch statement
        } else {
            // didn't sepcify accept-completed or accept-incompleted
            if (response != null) {
                // Without a result, the reply continues the inner exchange. If the inner context
                // has more to send, it goes out in a new init token, with a MIC once established
                // and integrity is available.
                mechToken = context.initSecContext(new ByteArrayInputStream(response),
                        response.length);
                if (mechToken != null) {
                    if (context.isEstablished()) {
                        if (getIntegState()) {
                            mechListMIC = getMIC();
                        }
                    }

                    DerValue der = new DerValue(DerValue.createTag(
                            DerValue.TAG_CONTEXT, true, (byte) 0),
                            (new InitNegToken(null, null, mechToken, mechListMIC)).encode());
                    return der.toByteArray();
                } else {
                    // When nothing is left to send, the inner context must be complete. With
                    // integrity, a MIC from the target is required.
                    if (context.isEstablished()) {
                        if (getIntegState()) {
                            mechListMIC = token.getMIC();
                            if (mechListMIC != null) {
                                verifyMIC(mechListMIC);
                            } else {
                                throw new GSSException(GSSException.FAILURE, 0,
                                        "Data integrity can not be determined");
                            }
                        }
                        established = true;
                        return null;
                    } else {
                        throw new GSSException(GSSException.FAILURE, 0,
                                        "Unable to set up the context");
                    }
                }
            } else {
                // A reply with neither result nor response carries at most a MIC; verifyMIC
                // decides whether a missing one is accepted.
                verifyMIC(token.getMIC());
                established = true;
                return null;
            }
        }
    }

    /**
     * Checks the target's mechListMIC over the DER encoding of mechTypes. A missing MIC is
     * rejected only when the agreed mechanism is not the initiator's first choice and the inner
     * context offers integrity, because then only the MIC protects that choice; otherwise it is
     * allowed.
     */
    private void verifyMIC(byte[] MIC) throws GSSException {
        if (MIC == null) {
            // a mechanism other than the most preferred one requires the
            // mechListMIC to protect the negotiation
            if (supportedMech != null && mechTypes != null && mechTypes.length > 0
                    && !supportedMech.equals(mechTypes[0])
                    && context != null && context.getIntegState()) {
                throw new GSSException(GSSException.FAILURE, 0,
                        "Data integrity can not be determined");
            }
            if (DEBUG) {
                debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGOContext: no MIC token validation");
            }
        } else {
            // An inner context without integrity cannot check a MIC, so the MIC is skipped.
            if (!context.getIntegState()) {
                if (DEBUG) {
                    debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGOContext: no MIC token validation - mechanism does not support integrity");
                }
                return;
            }

            byte[] message = null;
            try {
                message = (new MechTypeList(mechTypes)).encode();
            } catch (IOException ex) {
                throw new GSSException(GSSException.FAILURE, 0, ex.toString());
            }

            context.verifyMIC(MIC, 0, MIC.length,
                    message, 0, message.length,
                    new MessageProp(true));
        }
    }

    /**
     * Makes this side's mechListMIC with the inner context over the DER encoding of mechTypes,
     * passing a null MessageProp.
     */
    private byte[] getMIC() throws GSSException {
        byte[] message = null;
        try {
            message = (new MechTypeList(mechTypes)).encode();
        } catch (IOException ex) {
            throw new GSSException(GSSException.FAILURE, 0, ex.toString());
        }
        return context.getMIC(message, 0, message.length, null);
    }

    /**
     * Passes each requested flag to the inner context. When a request throws while its flag was
     * true, the flag is cleared in state and reported as changed. A refused request to turn a flag
     * off changes nothing.
     */
    private boolean checkFlags(boolean[] state) {
        // whether a requested flag had to be turned off
        boolean changed = false;
        try {
            context.requestAnonymity(state[0]);
        } catch (GSSException ex) {
            if (state[0]) {
                state[0] = false;
                changed = true;
            }
        }

        try {
            context.requestConf(state[1]);
        } catch (GSSException ex) {
            if (state[1]) {
                state[1] = false;
                changed = true;
            }
        }

        try {
            context.requestCredDeleg(state[2]);
        } catch (GSSException ex) {
            if (state[2]) {
                state[2] = false;
                changed = true;
            }
        }

        try {
            context.requestInteg(state[3]);
        } catch (GSSException ex) {
            if (state[3]) {
                state[3] = false;
                changed = true;
            }
        }

        try {
            context.requestMutualAuth(state[4]);
        } catch (GSSException ex) {
            if (state[4]) {
                state[4] = false;
                changed = true;
            }
        }

        try {
            context.requestReplayDet(state[5]);
        } catch (GSSException ex) {
            if (state[5]) {
                state[5] = false;
                changed = true;
            }
        }

        try {
            context.requestSequenceDet(state[6]);
        } catch (GSSException ex) {
            if (state[6]) {
                state[6] = false;
                changed = true;
            }
        }

        // The delegation policy is passed on as is; a refusal only prints a stack trace and does
        // not count as a change.
        try {
            context.requestDelegPolicy(delegPolicyState);
        } catch (GSSException e) {
                e.printStackTrace();
        }

        return changed;
    }

    /**
     * Stores the mechanism before validating it, so the field holds the target's choice even when
     * this throws. It must be non-null and present in mechTypes.
     */
    private void checkSupportedMech(Oid mech) throws GSSException {
        supportedMech = mech;
        if (supportedMech == null) {
            throw new GSSException(GSSException.FAILURE, 0,
                            "Returned token did not specify supported mechanism");
        }
        if (!(new ArrayList(Arrays.asList(mechTypes))).contains(supportedMech)) {
            throw new GSSException(GSSException.BAD_MECH, 0,
                            "Invalid selected mechanism from target");
        }
    }

    /**
     * Before establishment, reports the stored request; afterwards, the inner context's own state.
     */
    public boolean getDelegPolicyState() {
        return !established ? delegPolicyState : context.getDelegPolicyState();
    }

    /**
     * Needs an inner context that supports extended inquiries; the inner context need not be
     * established.
     */
    public Object inquireSecContext(InquireType type) throws GSSException {
        if(context == null) {
            throw new GSSException(GSSException.NO_CONTEXT,
                    -1, "Underlying mech not established.");
        }
        if(context instanceof ExtendedGSSContext) {
            return ((ExtendedGSSContext) context).inquireSecContext(type);
        } else {
            throw new GSSException(GSSException.BAD_MECH,
                    -1, "inquireSecContext not supported by underlying mech.");
        }
    }

    /**
     * Same precondition as the flag requests. checkFlags later passes the stored value to the
     * inner context.
     */
    public void requestDelegPolicy(boolean state) throws GSSException {
        if (initiator && beforeCallSecContext) {
            delegPolicyState = state;
        } else {
            throw new GSSException(GSSException.UNAVAILABLE);
        }
    }
}
