/*
 * Wraps a mechanism-specific context (GSSContextSpi) behind the generic GSS context API, acting as
 * either initiator or acceptor. For an initiator, construction picks or creates a credential,
 * resolves the per-mechanism credential and target name, and builds the mech context at once. An
 * acceptor waits until the first incoming token header names the mechanism. The token exchange
 * methods read and write the GSS token header (mechanism OID plus length) around mech tokens,
 * except for SPNEGO tokens without RFC 2478 behavior after the first. Other operations pass
 * preMechCallChecks and then delegate to the mech context; expiry is tracked locally in seconds
 * from startTime.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Implements the GSSContext and ExtendedGSSContext interface.
 */
public class GSSContextImpl implements ExtendedGSSContext 
{

	/**
	 * The caller's credential, or a default one created in init; it supplies the per-mechanism
	 * credential and the default list of negotiable mechanisms.
	 */
	private GSSCredentialImpl  myCred       = null;
	/**
	 * The element of myCred for the chosen mechanism: an initiator prefers INITIATE_ONLY, an
	 * acceptor ACCEPT_ONLY, and both fall back to INITIATE_AND_ACCEPT.
	 */
	private GSSCredentialSpi   myMechCred   = null;
	/**
	 * The peer name converted to a name for this mechanism; only the initiator path sets it.
	 */
	private GSSNameSpi         targetMechName = null;
	private GSSManagerImpl     manager	= null;
	/**
	 * Null for an acceptor until its first acceptSecContext call and after dispose;
	 * preMechCallChecks reports UNAVAILABLE while it is null.
	 */
	private GSSContextSpi      mechContext  = null;
	/**
	 * Used only on the acceptor side: it is applied when the mech context is created on the first
	 * accepted token, so it must be set before that call to take effect.
	 */
	private ChannelBinding     channelBind  = null;
	/**
	 * Context lifetime in seconds; Integer.MAX_VALUE means indefinite. It stays -1 for an acceptor
	 * until the first token is accepted.
	 */
	private int	           lifetime     = -1;
	/**
	 * Seconds since the epoch when init finished; together with lifetime it gives the local expiry
	 * time.
	 */
	private long               startTime    = 0;
	/**
	 * For an initiator, the requested or default OID; for an acceptor, null until the first token
	 * header supplies it.
	 */
	private Oid	           mech	        = null;
	private final Oid          defaultMech  = GSSManagerImpl.getDefaultMechOid();
	private boolean	           initiator    = true;
	/**
	 * Set only by dispose; afterwards preMechCallChecks and isInitiator throw UNAVAILABLE.
	 */
	private boolean	           disposedOf   = false;

	// localState keeps track of whether this GSSContextImpl has set up
	// its mech context, which could be different than the state its
	// mech token is in
	private final int          UNINITIALIZED= 0;
	private final int          INITIALIZED  = 1;
	/**
	 * An initiator becomes INITIALIZED at the end of init, an acceptor on its first
	 * acceptSecContext. That method uses the value to choose between creating the mech context and
	 * checking the token's OID against it.
	 */
	private int                localState   = UNINITIALIZED;

	private static Debug	   debug        = new Debug();

	/**
	 * Set by setNegMechs and handed to the mech context on the first initSecContext or first
	 * acceptSecContext; while null, the list from fullMechList is used.
	 */
	private GSSCredential negCred;
	private Oid[] negMechs;

	// keeps track of the number of times init sec context has been called
	private int initCount = 0;

	// Basic constructor for initiators
	GSSContextImpl(GSSManagerImpl manager, GSSName peer, Oid mech, 
			GSSCredential cred, int lifetime)
		throws GSSException {
		// defaultMech is a field initializer, so it is already set when this body runs.
		if (mech == null)
			mech = defaultMech;
		init(manager, true, peer, mech, cred, lifetime);
	}

	// Basic constructor for acceptors
	GSSContextImpl(GSSManagerImpl manager, GSSCredential cred)
		throws GSSException {
		// Peer and mechanism are null here because the acceptor learns the mechanism from the
		// first token header; the lifetime argument has no effect on this path.
		init(manager, false, null, null, cred, GSSContext.DEFAULT_LIFETIME);
	}

	// Constructor for context import, shared by init and accept sides
	GSSContextImpl(GSSManagerImpl manager, byte[] interProcessToken)
		throws GSSException {
		// Always throws UNAVAILABLE, so this constructor never yields a usable context.
		I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotImplemented");
	}

	/**
	 * Validates or creates the credential for the role. For an initiator it also fixes the mech
	 * credential, lifetime, target mech name and mech context; an acceptor only gets its
	 * credential here.
	 */
	private void init(GSSManagerImpl manager, boolean initiator, 
				GSSName peer, Oid mech, GSSCredential cred,
				int lifetime)
			throws GSSException {

		this.manager = manager;
		debug.out(Debug.OPTS_CAT_CONTEXT, "Creating context, initiator = " + 
				((initiator)?"yes":"no") + ", input cred = " +
				((cred != null)? "not null" : "null"));

		// A default credential is created with a usage that matches the role, so the name and
		// usage checks below apply only to credentials the caller supplies.
		if (cred == null) {
			if (initiator) {
				debug.out(Debug.OPTS_CAT_CONTEXT, "Creating default initiator creds");
				cred = manager.createCredential(
						null, lifetime, mech, GSSCredential.INITIATE_ONLY);
			} else {
				debug.out(Debug.OPTS_CAT_CONTEXT, "Creating default acceptor creds");
				cred = manager.createCredential(GSSCredential.ACCEPT_ONLY);
			}
			myCred = (GSSCredentialImpl) cred;
		} else {
			// make sure it's a GSSCredentialImpl
			if (!(cred instanceof GSSCredentialImpl))
				I18NException.throwGSSException(
					GSSException.DEFECTIVE_CREDENTIAL, 0, "NotGSSCredentialImpl");
			myCred = (GSSCredentialImpl) cred;

			// make sure it has a GSSName
			if (myCred.getName() == null)
				I18NException.throwGSSException(
					GSSException.DEFECTIVE_CREDENTIAL, 0, "CredHasNoName");

			// A credential with INITIATE_AND_ACCEPT passes both checks; only the opposite
			// single-role usage is rejected.
			int usage = myCred.getUsage();

			// check for correct use
			if (initiator && usage == GSSCredential.ACCEPT_ONLY)
				I18NException.throwGSSException(
					GSSException.DEFECTIVE_CREDENTIAL, 0, "CredIsAcceptOnly");
			if (!initiator && usage == GSSCredential.INITIATE_ONLY)
				I18NException.throwGSSException(
					GSSException.DEFECTIVE_CREDENTIAL, 0, "CredIsInitiateOnly");
		}
		debug.out(Debug.OPTS_CAT_CONTEXT, "Creating context, cred usage = " + 
				myCred.getUsage());

		if (initiator) {
			// If neither the INITIATE_ONLY nor the dual-use element exists for mech, NO_CRED is
			// thrown naming the OID.
			myMechCred = myCred.getCred(mech, GSSCredential.INITIATE_ONLY);
			if (myMechCred == null)
				myMechCred = myCred.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
			if (myMechCred == null)
				I18NException.throwGSSException(
						GSSException.NO_CRED, 0, "NoMechCred", new String[] {mech.toString()});
			// A remaining lifetime of zero or less counts as expired.
			int remainingCredLifetime = myMechCred.getInitLifetime();
			if (remainingCredLifetime <= 0)
				I18NException.throwGSSException(
						GSSException.CREDENTIALS_EXPIRED, 0, "CredExpired");
			// Example: a requested 3600 with 1800 seconds left on the credential gives 1800; a
			// requested 0 also gives 1800.
			this.lifetime = getLifetime(lifetime, remainingCredLifetime);

			// convert the given peer name to a mech name
			if (peer == null)
				I18NException.throwGSSException(
						GSSException.BAD_NAME, 0, "NullPeerName");
			// A mech name the peer already holds for this mechanism is reused; otherwise (no
			// GSSNameImpl, or a null result) the name is rebuilt through the manager below.
			if (peer instanceof GSSNameImpl) {
				targetMechName = ((GSSNameImpl) peer).getMechName(mech);
			}

			if (targetMechName == null) {
				GSSNameImpl name = null;
				String nstr = peer.toString();
				Oid ntype = peer.getStringNameType();
				debug.out(Debug.OPTS_CAT_CONTEXT, "Converting peer name [" + 
					nstr + ", " + ntype + "] to mech name, mech=" + mech);

				if (ntype == null) {
					// no name type, create it from the mech
					name = (GSSNameImpl) manager.createName(nstr, ntype, mech);
				} else if (ntype.equals(GSSName.NT_EXPORT_NAME)) {
					// An exported name is rebuilt from its exported bytes rather than its string
					// form, because NT_EXPORT_NAME marks a binary encoding.
					byte[] nbytes = peer.export();
					name = (GSSNameImpl) manager.createName(nbytes, ntype, mech);
				} else {
					// all others, convert based on type
					name = (GSSNameImpl) manager.createName(nstr, ntype, mech);
				}
				targetMechName = name.getMechName(mech);
			}

			mechContext = 
				manager.createMechContext(
						targetMechName, myMechCred, this.lifetime, mech);
			if (mechContext == null)
				I18NException.throwGSSException(
					GSSException.NO_CONTEXT, 0, "NoMechContext", new String[] {mech.toString()});
			// failures here are ignored, the mech may not support negotiation
			try {
			    // The default list has the credential's mechanisms first, then any other installed
			    // mechanism, with SPNEGO left out.
			    mechContext.setNegMechs(fullMechList(myCred), myCred);
			} catch (GSSException ex) {
			}
			localState = INITIALIZED;
		}

		this.mech = mech;
		// Stored in whole seconds. An acceptor also gets its start time here, although its
		// lifetime is set only when it accepts the first token.
		this.startTime = System.currentTimeMillis() / 1000L;
		this.initiator = initiator;
	}


	/**
	 * Initiate the context
	 */
	public byte[] initSecContext(byte[] inputBuf, int offset, int len)
			throws GSSException {

        	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		ByteArrayInputStream inStream = null;

        	// A null buffer or zero length means no peer token, as on the first call; inStream
        	// then stays null.
        	if ((inputBuf != null) && (len > 0)) {
			// Example: a 10-byte array with offset 4 and len 8 leaves 6 bytes, which is less than
			// 8, so DEFECTIVE_TOKEN is thrown.
			if ((inputBuf.length-offset) < len)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 
					0, "BufferTooSmallOffset", new Integer[] { new Integer(inputBuf.length), 
						new Integer(offset), new Integer(len) });
			debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext input buffer: (len=" +
				len + ", offset=" + offset + ")");
			debug.out(Debug.OPTS_CAT_CONTEXT, inputBuf);

			inStream = new ByteArrayInputStream(inputBuf, offset, len);
		}
        	initSecContext(inStream, outStream);
		// An empty stream means the mech produced no token; that is returned as null, not as an
		// empty array.
		if (outStream.size() > 0) {
			byte[] ret = outStream.toByteArray();
			debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext: returning " +
				"buffer, len=" + ret.length);
			return ret;
		}
		debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext: returning null");
		return null;
	}


	/**
	 * Initiate the context
	 */
	public int initSecContext(InputStream inStream, OutputStream outStream)
			throws GSSException {
		preMechCallChecks(false);

		// make sure we are the initiator
		if (!initiator)
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0, "NotInitiator");

		byte[] mechToken = null;
		boolean firstTime = false;

		// The test and increment run under the lock, so only one call is treated as the first even
		// with concurrent callers. initCount never goes above 1, so every later call takes the
		// else branch.
		synchronized(this) {
			if (initCount == 0) {
				initCount++;
				firstTime = true;
			}
		}

		debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext: first time? " + firstTime);

		if (firstTime) {
			// Mechanisms from setNegMechs replace the default list set in init; they only count if
			// setNegMechs ran before this first call.
			if (negMechs != null) {
				try {
				    mechContext.setNegMechs(negMechs, negCred);
				} catch (GSSException ex) {
				}
			}
			// The first call ignores inStream and passes null with length 0, because the initiator
			// sends first.
			mechToken = mechContext.initSecContext(null, 0);
		} else {
			int len = 0;

			// the incoming token starts with a token header unless the
			// mech is SPNEGO without RFC 2478 behavior
			if (!GSSUtil.isSpNegoMech(mech) ||
			  (GSSUtil.isSpNegoMech(mech) && GSSUtil.is2478Behavior())) {
				// Reading the header consumes the OID and length from inStream, leaving the stream
				// at the mech token; when no header is read, len stays 0.
				TokenHeader header = new TokenHeader(inStream);
				Oid mechOid = header.getMechanism();
				if (!mechOid.equals(mech))
					I18NException.throwGSSException(
						GSSException.BAD_MECH,
						0, "MismatchedMechs", 
						new String[] {mechOid.toString(), mech.toString()});
				len = header.getMechTokenLen();
			}
			mechToken = mechContext.initSecContext(inStream, len);
		}

		if (mechToken != null) {
			debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext: received token " +
					"from mech, len=" + mechToken.length);
			// an SPNEGO token without RFC 2478 behavior is not wrapped
			// again after the first call
			if (firstTime || !GSSUtil.isSpNegoMech(mech) || 
			  (GSSUtil.isSpNegoMech(mech) && GSSUtil.is2478Behavior())) {
				// The first token is always wrapped, even for SPNEGO without RFC 2478 behavior;
				// the returned count includes the header bytes.
				TokenHeader header = new TokenHeader(mech, mechToken);
				header.asn1Encode(outStream);
				return header.getEncodedLength();
			} else {
				try {
					outStream.write(mechToken, 0, 
							mechToken.length);
					outStream.flush();
				} catch (Exception e) {
					I18NException.throwGSSException(
						GSSException.FAILURE, 0, 
						"StreamWriteError", 
							new String[] {e.toString()});
				}
				return mechToken.length;
			}
		} else {
			debug.out(Debug.OPTS_CAT_CONTEXT, "initSecContext: no token " + 
					"received from mech");
			// Zero means nothing was written; the byte-array overload then returns null.
			return 0;
		}
	}


	/**
	 * Accept the context
	 */
	public byte[] acceptSecContext(byte[] inToken, int offset, int len)
			throws GSSException {

		// Unlike initSecContext, a null token is rejected here, since the acceptor always needs a
		// token from the initiator.
		if (inToken == null)
			I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN, 0, "NullToken");
		if ((inToken.length-offset) < len)
			I18NException.throwGSSException(
				GSSException.DEFECTIVE_TOKEN, 0, 
				"BufferTooSmallOffset", 
				new Integer[] { new Integer(inToken.length), 
					new Integer(offset), new Integer(len) });

		ByteArrayInputStream inStream = 
			new ByteArrayInputStream(inToken, offset, len);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		acceptSecContext(inStream, outStream);
		if (outStream.size() > 0) {
			return outStream.toByteArray();
		} else {
			return null;
		}
	}


	/**
	 * Accept the context
	 */
	public void acceptSecContext(InputStream inStream, 
			OutputStream outStream) throws GSSException {

		// make sure we are the acceptor
		if (initiator)
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0, "NotAcceptor");

		// Every incoming token is read as starting with a token header, including SPNEGO tokens
		// without RFC 2478 behavior, unlike on the initiator side.
		TokenHeader header = new TokenHeader(inStream);
		Oid mechOid = header.getMechanism();

		// On the first call the mechanism comes from the initiator's header, so the credential
		// element, lifetime and mech context are chosen only now.
		if (localState == UNINITIALIZED) {
			mech = mechOid;
			myMechCred = myCred.getCred(mech, GSSCredential.ACCEPT_ONLY);
			if (myMechCred == null)
				myMechCred = myCred.getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
			if (myMechCred == null)
				I18NException.throwGSSException(
						GSSException.NO_CRED, 0, "NoMechCred", new String[] {mech.toString()});
			int remainingCredLifetime = myMechCred.getAcceptLifetime();
			if (remainingCredLifetime <= 0)
				I18NException.throwGSSException(
						GSSException.CREDENTIALS_EXPIRED, 0, "CredExpired");
			// A desired lifetime of 0 takes the credential's remaining accept lifetime unchanged;
			// for example, 7200 seconds left gives 7200.
			lifetime = getLifetime(GSSContext.DEFAULT_LIFETIME, remainingCredLifetime);
			mechContext = manager.createMechContext(myMechCred, mech, this);
			if (mechContext == null)
				I18NException.throwGSSException(
					GSSException.NO_CRED, 0, "NoMechContext", new String[] {mech.toString()});
			try {
				// Mechanisms from setNegMechs win; otherwise the default union list from
				// fullMechList is used.
				if (negMechs != null) {
					mechContext.setNegMechs(negMechs, negCred);
				} else {
					mechContext.setNegMechs(fullMechList(myCred), myCred);
				}
			} catch (GSSException ex) {
				// presumably, mech doesn't support negotiation
			}
			try { 
				if (channelBind != null)
					mechContext.setChannelBinding(channelBind);
			} catch (GSSException ex) {
				// presumably, mech doesn't support channel bindings
			}
			localState = INITIALIZED;
		} else {
			// Disposal and expiry are checked only on later calls, and each later token must name
			// the same mechanism as the first one.
			preMechCallChecks(false);
			if (!mechOid.equals(mech))
				I18NException.throwGSSException(
					GSSException.BAD_MECH,
					0,"MismatchedMechs", 
					new String[] {mechOid.toString(), mech.toString()});
		}

		// The length from the header tells the mech how many bytes of this token follow in
		// inStream.
		byte[] mechToken = mechContext.acceptSecContext(inStream, header.getMechTokenLen());
		if (mechToken != null) {   // mech wants to send a token
			if (!GSSUtil.isSpNegoMech(mech) || 
			  (GSSUtil.isSpNegoMech(mech) && GSSUtil.is2478Behavior())) {
				// we need to wrap it with a token header
				header = new TokenHeader(mechOid, mechToken);
				header.asn1Encode(outStream);
			} else {
				// an SPNEGO token without RFC 2478 behavior is written as is
				try {
					outStream.write(mechToken);
					outStream.flush();
				} catch (Exception e) {
					I18NException.throwGSSException(
						GSSException.FAILURE, 0, 
						"StreamWriteError", 
							new String[] {e.toString()});
				}
			}
		}
	}


	/**
	 * Is the context established?
	 */
	public boolean isEstablished() {
		// Any failed check (disposed, no mech context, expired) reports false instead of throwing,
		// so an expired context reads as not established.
		try {
			preMechCallChecks(false);
		} catch (Exception exc) {
			return false;
		}

		return mechContext.isEstablished();
	}


	/**
	 * Dispose of any system resources.
	 */
	public void dispose() throws GSSException {
		// The flag is set before the mech dispose call, so the context is unusable even if that
		// call throws.
		disposedOf = true;
		if (mechContext != null) {
			mechContext.dispose();
			mechContext = null;
		}
		manager     = null;
		mech        = null;
		myCred      = null;
		myMechCred  = null;
		targetMechName   = null;
		negCred = null;
		negMechs = null;
	}


	/**
	 * Get the number of bytes the output token will add to the input message.
	 */
	public int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
		throws GSSException {
		// A disposed, missing or expired context is rejected before the mech is asked.
		preMechCallChecks(false);
		int mechSize = mechContext.getWrapSizeLimit(qop, confReq, maxTokenSize);

		// we are going to return a token header around the mechSize, so we need
		// the size of that token.
		int size = TokenHeader.getSizeForEncoding(mech, mechSize);
		// check to make sure we are not getting a mechSize larger than what
		// we were given
		if (maxTokenSize < size)
			I18NException.throwGSSException(
				GSSException.FAILURE, 0, "TokenSizeLimitMismatch", 
				new Object[] {new Integer(maxTokenSize), new Integer(size)});
		// The result is maxTokenSize minus the encoded size TokenHeader reports for mechSize under
		// this mechanism. For example, 1000 and a size of 980 give 20, while a size of 1020 throws
		// FAILURE.
		return (maxTokenSize - size);
	}


	/**
	 * Wrap a byte array into a token.
	 */
	public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
			throws GSSException {
		// Per-message tokens go to and from the mech as they are; no token header is added or
		// removed here, unlike during context setup.
		preMechCallChecks(false);
		return mechContext.wrap(inBuf, offset, len, msgProp);
	}


	/**
	 * Wrap an InputStream into an OutputStream.
	 */
	public void wrap(InputStream inStream, OutputStream outStream, 
			MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		mechContext.wrap(inStream, outStream, msgProp);
	}


	/**
	 * Unwrap a token to get a byte array.
	 */
	public byte[] unwrap(byte[] inBuf, int offset, int len,
				MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		debug.out(Debug.OPTS_CAT_WRAP, "GSSContextImpl.unwrap buffer " +
				"(len=" + len + ", offset=" + offset + "):");
		debug.out(Debug.OPTS_CAT_WRAP, inBuf);
		return mechContext.unwrap(inBuf, offset, len, msgProp);
	}


	/**
	 * Unwrap a token to get an InputStream.
	 */
	public void unwrap(InputStream inStream, OutputStream outStream, 
				MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		mechContext.unwrap(inStream, outStream, msgProp);
	}


	/**
	 * Get a MIC byte array for an input byte array
	 */
	public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
			throws GSSException {
		// Like wrap, the MIC calls require a live context that has not expired.
		preMechCallChecks(false);
		return mechContext.getMIC(inMsg, offset, len, msgProp);
	}


	/**
	 * Get a MIC byte array for an input InputStream
	 */
	public void getMIC(InputStream inStream, OutputStream outStream, 
			MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		mechContext.getMIC(inStream, outStream, msgProp);
	}


	/**
	 * Verify MIC on byte arrays
	 */
	public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, 
			byte[] inMsg, int msgOffset, int msgLen, 
			MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		mechContext.verifyMIC(inTok, tokOffset, tokLen, inMsg, 
					msgOffset, msgLen, msgProp);
	}


	/**
	 * Verify MIC on InputStreams
	 */
	public void verifyMIC(InputStream tokStream, InputStream msgStream, 
				MessageProp msgProp) throws GSSException {
		preMechCallChecks(false);
		mechContext.verifyMIC(tokStream, msgStream, msgProp);
	}


	/**
	 * Export the completely established context (not yet implemented)
	 */
	public byte[] export() throws GSSException {
		// throwGSSException is an ordinary call as far as the compiler knows, so a return is still
		// needed, even though the exception is always thrown first.
		I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotImplemented");
		return null;
	}


	// context request options, send to the mech as well
	public void requestMutualAuth(boolean state) throws GSSException {
		// preMechCallChecks runs first, so a disposed or expired context throws before the role
		// check; on the initiator the mech context always exists after construction.
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestMutualAuth(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestReplayDet(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestReplayDet(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestSequenceDet(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestSequenceDet(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestCredDeleg(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestCredDeleg(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestAnonymity(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestAnonymity(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestConf(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestConf(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	public void requestInteg(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestInteg(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	/**
	 * Only the mech context sees this value; the local lifetime that preMechCallChecks tests is
	 * not changed.
	 */
	public void requestLifetime(int lifetime) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestLifetime(lifetime);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}

	/**
	 * An initiator passes the binding to the mech at once; an acceptor keeps it until the mech
	 * context is created on the first accepted token.
	 */
	public void setChannelBinding(ChannelBinding cb) throws GSSException {
		if (initiator)
			mechContext.setChannelBinding(cb);
		else
			channelBind = cb;
	}


	/**
	 * set the desired negotiable mechanisms.
	 */
	public void setNegMechs(Oid[] mechTypes, GSSCredential cred)
		throws GSSException {
		if (mechTypes == null || mechTypes.length == 0) {
			I18NException.throwGSSException(
				GSSException.FAILURE, 0,"BadMechTypes");
		}

		// if it's only SPNEGO, ignore it
		if (mechTypes.length == 1 &&
			mechTypes[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
			return;
		}

		LinkedList myList = new LinkedList();
                Oid[] mechs = null;

		// Every requested OID, SPNEGO included, must be among this credential's mechanisms, or
		// FAILURE is thrown before anything is stored.
		if (cred == null)
                	mechs = myCred.getMechs();
		else
                	mechs = cred.getMechs();

		List list = Arrays.asList(mechs);

		for (int i = 0; i < mechTypes.length; i++) {
		    if (!list.contains(mechTypes[i])) {
		    	I18NException.throwGSSException(
				GSSException.FAILURE, 0,"MechTypesNotSupported");
		    } else /* make sure that no duplicate and NO SPNEGO OID */ {
			// SPNEGO and repeats are dropped and first-seen order is kept; for example, A, SPNEGO,
			// A, B gives A, B.
			if (!mechTypes[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO) &&
				!myList.contains(mechTypes[i])) { 
			    myList.addLast(mechTypes[i]);
			}
		    }
		}
		
		// Fields change only after all entries pass, so a failing call leaves the previous
		// settings in place.
		negMechs = new Oid[myList.size()];
		myList.toArray(negMechs);
		if (cred != null) {
			negCred = cred;
		} else {
			negCred = myCred;
		}
	}	

	// context request state inquiry
	public boolean getCredDelegState() {
		// Inquiries skip the expiry test, so an expired context that has not been disposed still
		// reports its flags; any failure maps to false.
		try {
			preMechCallChecks(true);
			return mechContext.getCredDelegState();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getMutualAuthState() {
		try {
			preMechCallChecks(true);
			return mechContext.getMutualAuthState();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getReplayDetState() {
		try {
			preMechCallChecks(true);
			return mechContext.getReplayDetState();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getSequenceDetState() {
		try {
			preMechCallChecks(true);
			return mechContext.getSequenceDetState();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getAnonymityState() {
		try {
			preMechCallChecks(true);
			return mechContext.getAnonymityState();
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * Unlike the other flag inquiries, this one throws on failure instead of returning false.
	 */
	public boolean isTransferable() throws GSSException {
		preMechCallChecks(true);
		return mechContext.isTransferable();
	}

	public boolean isProtReady() {
		try {
			preMechCallChecks(true);
			return mechContext.isProtReady();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getConfState() {
		try {
			preMechCallChecks(true);
			return mechContext.getConfState();
		} catch (Exception exc) {
			return false;
		}
	}

	public boolean getIntegState() {
		try {
			preMechCallChecks(true);
			return mechContext.getIntegState();
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * The lifetime comes from the mech context, not from the local lifetime field; any failure
	 * gives 0.
	 */
	public int getLifetime() {
		try {
			preMechCallChecks(true);
			return mechContext.getLifetime();
		} catch (Exception exc) {
			return 0;
		}
	}

	/**
	 * The mech name is turned into a GSSName through the manager; a mech with no source name gives
	 * BAD_NAME.
	 */
	public GSSName getSrcName() throws GSSException {
		preMechCallChecks(true);
		GSSNameSpi mechName = mechContext.getSrcName();
		if (mechName == null)
			I18NException.throwGSSException(
					GSSException.BAD_NAME, 0, "NoSourceName");
		return manager.createName(mechName);
	}

	public GSSName getTargName() throws GSSException {
		preMechCallChecks(true);
		GSSNameSpi mechName = mechContext.getTargName();
		if (mechName == null)
			I18NException.throwGSSException(
					GSSException.BAD_NAME, 0, "NoTargetName");
		return manager.createName(mechName);
	}

	/**
	 * The OID comes from the mech context, which for an acceptor exists only after the first
	 * token.
	 */
	public Oid getMech() throws GSSException {
		preMechCallChecks(true);
		return mechContext.getMech();
	}

	/**
	 * The list is built from the credential alone, with SPNEGO left out; mechanisms chosen through
	 * setNegMechs are not included.
	 */
	public Oid[] getNegMechs(GSSCredential cred) throws GSSException {
		List   list  = null;
		Oid[]  oids = null;

		if (cred == null) {
			list = getMechList(myCred);
		} else {
			list = getMechList(cred);
		}

		oids = new Oid[list.size()];
		list.toArray(oids);

		return oids;
	}


	/**
	 * Only an acceptor may ask; null means the mech holds no delegated credential.
	 */
	public GSSCredential getDelegCred() throws GSSException {
		if (initiator)
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotAcceptor");
		preMechCallChecks(true);
		GSSCredentialSpi mdCred = mechContext.getDelegCred();
		if (mdCred == null)
			return null;
		return manager.createCredential(mdCred);
	}

	/**
	 * Only disposal is checked, so this works before an acceptor has a mech context.
	 */
	public boolean isInitiator() throws GSSException {
		if (disposedOf)
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0, "ContextNotUsable");
		return initiator;
	}

	private boolean expired() {
		return (getRemainingLifetime() <= 0);
	}

	// Does all those checks which should be made before forwarding
	// a GSS operation to the corresponding desired mechanism.
	private void preMechCallChecks(boolean inquiry) throws GSSException {
		// Disposal is tested first because dispose also nulls mechContext; this way a disposed
		// context reports ContextNotUsable rather than MechContextNotFound.
		if (disposedOf)
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0, "ContextNotUsable");
		if (mechContext == null)
			I18NException.throwGSSException(
					GSSException.UNAVAILABLE, 0, "MechContextNotFound");
		// Inquiries pass true and skip the expiry test; all other operations fail with
		// CONTEXT_EXPIRED once no lifetime remains.
		if (!inquiry && expired())
			I18NException.throwGSSException(
					GSSException.CONTEXT_EXPIRED, 0, "ContextExpired");
	}

	/**
	 * Chooses the lifetime appropriately.
	 *
	 * @param desiredLifetime the desired lifetime, 0 for the default
	 * @param remainingCredLifetime the remaining credential lifetime
	 * @return the appropriate lifetime.
	 */
	private int getLifetime(int desiredLifetime, int remainingCredLifetime)
			throws GSSException {

		if (desiredLifetime == GSSContext.DEFAULT_LIFETIME) {
			return remainingCredLifetime;
		}

		// A negative request such as -1 throws FAILURE; any positive value is capped at the
		// credential's remaining lifetime.
		if (desiredLifetime < 0) {
			I18NException.throwGSSException(
					GSSException.FAILURE, 0, "BadLifetime");
		}

		return Math.min(desiredLifetime, remainingCredLifetime);
	}

	/**
	 * Returns an estimate of the remaining lifetime.
	 */
	private int getRemainingLifetime() {
		// An indefinite lifetime never counts down, so it is returned unchanged.
		if (lifetime == Integer.MAX_VALUE)
			return Integer.MAX_VALUE;
		// Example: startTime 1000 and lifetime 300 give 50 at second 1250, and 0 after clamping at
		// second 1400. An acceptor's lifetime of -1 before its first token also gives 0.
		long remainder = (startTime+lifetime) - (System.currentTimeMillis() / 1000L);
		if (remainder < 0)
			remainder = 0;
		return (int) remainder;
	}

	@Override
	public String toString() {
		// Builds a localized summary. Each inquiry either returns false on its own or is caught
		// here, and any other failure falls back to the fixed text "GSSContext".
		String str = null;
		try {
			PropertyResource gpr = PropertyResource.getGeneralInstance();
			String unknown = gpr.getString("Unknown");

			String owner = null;
			if (myCred != null)
				owner = myCred.getName().toString();
			else
				owner = unknown;

			String peer = null;
			GSSName target = null;
			try {
				target = getTargName();
			} catch (Exception exc) {
				target = null;
			}
			if (target != null)
				peer = target.toString();
			else
				peer = unknown;

			String state = null;
			if (isEstablished())
				state = gpr.getString("Established");
			else if (localState  == INITIALIZED)
				state = gpr.getString("Initialized");
			else
				state = gpr.getString("Uninitialized");

			String ltime = null;
			// This uses the stored lifetime, not the remaining one; zero or a negative value, as
			// for an acceptor before its first token, shows as ExpiredOrUnknown.
			if (lifetime == Integer.MAX_VALUE)
				ltime = gpr.getString("Indefinite");
			else if (lifetime > 0)
				ltime = gpr.getFormattedString(
					"Seconds", new Integer[] {new Integer(lifetime)});
			else
				ltime = gpr.getString("ExpiredOrUnknown");

			String ready = null;
			if (isProtReady())
				ready = gpr.getString("Yes");
			else
				ready = gpr.getString("No");

			String on  = gpr.getString("On");
			String off = gpr.getString("Off");

			String confidentiality = null;
			if (getConfState())
				confidentiality = on;
			else
				confidentiality = off;

			String delegation = null;
			if (getCredDelegState())
				delegation = on;
			else
				delegation = off;

			String integrity = null;
			if (getIntegState())
				integrity = on;
			else
				integrity = off;

			String mutual = null;
			if (getMutualAuthState())
				mutual = on;
			else
				mutual = off;

			String replay = null;
			if (getReplayDetState())
				replay = on;
			else
				replay = off;

			String sequence = null;
			if (getSequenceDetState())
				sequence = on;
			else
				sequence = off;

			String deleg = null;
			// getDelegCred throws for an initiator, so an initiator always shows the unknown text
			// here.
			try {
				GSSCredential delegatedCred = getDelegCred();
				if (delegatedCred != null)
					deleg = delegatedCred.toString();
				if (deleg == null)
					deleg = gpr.getString("None");
			} catch (Exception exc) {
				deleg = unknown;
			}

			// The message is split over two format resources: the first takes ten values, the
			// second the sequence flag and the delegated credential.
			str = gpr.getFormattedString("GSSContextImpl1", 
				new Object[] { owner, peer, state, ltime, ready,
				confidentiality, delegation, integrity, mutual,
				replay });
			str = str +
				gpr.getFormattedString("GSSContextImpl2", 
					new Object[] {sequence, deleg});
		} catch (Exception exc) {
			debug.out(Debug.OPTS_CAT_CONTEXT, 
				"Exception in GSSContextImpl.toString: " +
				exc.toString());
			exc.printStackTrace();
			str = "GSSContext";
		}
		return str;
	}

	/*
	 * Returns all the mechs contained in a GSSCredential as a linked list,
	 * leaving out SPNEGO.
	 */
	private LinkedList getMechList(GSSCredential cred) throws GSSException {
		// Keeps the credential's order; a null mechanism array gives an empty list instead of an
		// error.
		LinkedList list = new LinkedList();
		Oid[] oids = null;

		try {
			oids = cred.getMechs();
		} catch (GSSException ex) {
			throw ex;
		}
		if (oids != null) {
			for (int i = 0; i < oids.length; i++) {
				if (!oids[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)) {
					list.addLast(oids[i]);
				}
			}
		}
		return list;
	}

	/*
	 * Returns a union of mechs contained in a GSSCredential 
	 * and all supported/installed mechanisms
	 * while preserving the order.
	 */
	private Oid[] fullMechList(GSSCredential cred) throws GSSException {
		// Example: a credential with B and installed mechanisms A, B and SPNEGO give B, A, so the
		// credential's mechanisms lead the list.
		LinkedList list = getMechList(cred);
		Oid[] oids = null;

		oids = manager.getMechs();
		if (oids != null) {
			for (int i = 0; i < oids.length; i++) {
				if (!list.contains(oids[i]) &&
					!(oids[i].equals(
					      GSSManagerImpl.MECH_TYPE_SPNEGO))) {
					list.addLast(oids[i]);
				}
			}
		}
		oids = new Oid[list.size()];
		// An empty list yields a zero-length array.
		if (oids.length > 0)
			list.toArray(oids);

		// The text is built only when debug level 4 is on, so it costs nothing otherwise.
		if (debug.on(Debug.OPTS_CAT_CONTEXT)) {
			StringBuffer sb = new StringBuffer();
			sb.append("Default list of negotiable mechs:\n ");
			for (int i = 0; i < oids.length; i++) {
				sb.append("\t\t" + oids[i].toString() + "\n");
			}
			debug.out(Debug.OPTS_CAT_CONTEXT, sb.toString());
		}
                return oids;
	}

	public boolean getDelegPolicyState() {
		try {
			preMechCallChecks(true);
			return mechContext.getDelegPolicyState();
		} catch (Exception exc) {
			return false;
		}
	}

	/**
	 * The permission, named after the inquire type, is checked first, so a caller without it fails
	 * even when no mech context exists. Only a null mech context is refused after that; disposal
	 * and expiry are not checked.
	 */
	public Object inquireSecContext(InquireType type) throws GSSException {

		SecurityManager security = System.getSecurityManager();
		if (security != null)
			security.checkPermission(new InquireSecContextPermission(type.toString()));

		if (mechContext == null)
			I18NException.throwGSSException( 
				GSSException.NO_CONTEXT, 0,
				"NoMechContext", new String[] {String.valueOf(mech)});

		return mechContext.inquireSecContext(type);

	}

	/**
	 * Like the other request options, this is allowed only on an initiator whose context has not
	 * been disposed or expired.
	 */
	public void requestDelegPolicy(boolean state) throws GSSException {
		preMechCallChecks(false);
		if (initiator)
			mechContext.requestDelegPolicy(state);
		else
			I18NException.throwGSSException(
				GSSException.UNAVAILABLE, 0, "NotInitiator");
	}
}
