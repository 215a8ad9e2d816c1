/*
 * The mechanism side of a GSS security context. GSSContextImpl keeps one element for the chosen
 * mechanism and hands it, after the GSS token header has been written or read, the
 * mechanism-specific token bytes; every option request, state query and per-message call is passed
 * on unchanged. The SPNEGO context uses the same interface for its inner mechanism context.
 */
package com.ibm.security.jgss.spi;

import com.ibm.security.jgss.InquireType;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A security context element of one mechanism. Methods mirror org.ietf.jgss.GSSContext; the
 * request methods may only be called on an initiator before the first token.
 */
public interface GSSContextSpi {

    /**
     * Returns the provider of this mechanism (may be null).
     */
    public Provider getProvider();

    /**
     * Requests mutual authentication.
     */
    public void requestMutualAuth(boolean state) throws GSSException;

    /**
     * Requests replay detection for per-message tokens.
     */
    public void requestReplayDet(boolean state) throws GSSException;

    /**
     * Requests sequence checking for per-message tokens.
     */
    public void requestSequenceDet(boolean state) throws GSSException;

    /**
     * Requests delegation of the initiator's credentials to the acceptor.
     */
    public void requestCredDeleg(boolean state) throws GSSException;

    /**
     * Requests that the initiator's identity not be disclosed.
     */
    public void requestAnonymity(boolean state) throws GSSException;

    /**
     * Requests confidentiality (wrap with encryption).
     */
    public void requestConf(boolean state) throws GSSException;

    /**
     * Requests integrity (MICs and wrap tokens).
     */
    public void requestInteg(boolean state) throws GSSException;

    /**
     * Requests a context lifetime in seconds.
     */
    public void requestLifetime(int lifetime) throws GSSException;

    /**
     * Sets the channel bindings to use while the context is being established.
     */
    public void setChannelBinding(ChannelBinding cb) throws GSSException;

    /**
     * Sets the mechanisms a negotiating context may offer or accept, with the credential that
     * holds their elements.
     */
    public void setNegMechs(Oid[] mechTypes, GSSCredential credential) throws GSSException;

    /**
     * Tells whether credentials are (to be) delegated.
     */
    public boolean getCredDelegState();

    /**
     * Tells whether mutual authentication is (to be) done.
     */
    public boolean getMutualAuthState();

    /**
     * Tells whether replay detection is (to be) on.
     */
    public boolean getReplayDetState();

    /**
     * Tells whether sequence checking is (to be) on.
     */
    public boolean getSequenceDetState();

    /**
     * Tells whether the initiator is (to be) anonymous.
     */
    public boolean getAnonymityState();

    /**
     * Tells whether the context can be exported.
     */
    public boolean isTransferable() throws GSSException;

    /**
     * Tells whether per-message services are available before the context is fully established.
     */
    public boolean isProtReady();

    /**
     * Tells whether confidentiality is (to be) available.
     */
    public boolean getConfState();

    /**
     * Tells whether integrity is (to be) available.
     */
    public boolean getIntegState();

    /**
     * Returns the remaining context lifetime in seconds.
     */
    public int getLifetime();

    /**
     * Tells whether context establishment has finished.
     */
    public boolean isEstablished();

    /**
     * Returns the initiator's name.
     */
    public GSSNameSpi getSrcName() throws GSSException;

    /**
     * Returns the acceptor's name.
     */
    public GSSNameSpi getTargName() throws GSSException;

    /**
     * Returns the OID of the mechanism actually used.
     */
    public Oid getMech() throws GSSException;

    /**
     * Returns the credential element delegated by the initiator (acceptor side).
     */
    public GSSCredentialSpi getDelegCred() throws GSSException;

    /**
     * Processes the peer's mechanism token (null or no bytes on the first call) of
     * mechTokenSize bytes from the stream and returns the next mechanism token to send, or null
     * when none is needed.
     */
    public byte[] initSecContext(InputStream is, int mechTokenSize) throws GSSException;

    /**
     * Processes the initiator's mechanism token of mechTokenSize bytes from the stream and
     * returns the token to send back, or null when none is needed.
     */
    public byte[] acceptSecContext(InputStream is, int mechTokenSize) throws GSSException;

    /**
     * Returns the largest message whose wrap token fits into maxTokSize bytes.
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int maxTokSize) throws GSSException;

    /**
     * Wraps the message read from the stream and writes the token.
     */
    public void wrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    /**
     * Wraps len bytes at offset and returns the token.
     */
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    /**
     * Wraps len bytes at inOffset into outBuf at outOffset and returns the token length.
     */
    public int wrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException;

    /**
     * Wraps len bytes at offset and writes the token to the stream.
     */
    public void wrap(byte[] inBuf, int offset, int len, OutputStream os, MessageProp msgProp)
            throws GSSException;

    /**
     * Unwraps the token read from the stream and writes the message.
     */
    public void unwrap(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    /**
     * Unwraps the token of len bytes at offset and returns the message.
     */
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    /**
     * Unwraps the token of len bytes at inOffset into outBuf at outOffset and returns the message
     * length.
     */
    public int unwrap(byte[] inBuf, int inOffset, int len, byte[] outBuf, int outOffset,
            MessageProp msgProp) throws GSSException;

    /**
     * Unwraps the token read from the stream into outBuf at outOffset and returns the message
     * length.
     */
    public int unwrap(InputStream is, byte[] outBuf, int outOffset, MessageProp msgProp)
            throws GSSException;

    /**
     * Computes the MIC of the message read from the stream and writes it.
     */
    public void getMIC(InputStream is, OutputStream os, MessageProp msgProp) throws GSSException;

    /**
     * Returns the MIC of len bytes at offset.
     */
    public byte[] getMIC(byte[] inMsg, int offset, int len, MessageProp msgProp)
            throws GSSException;

    /**
     * Verifies the MIC token read from the first stream over the message read from the second.
     */
    public void verifyMIC(InputStream is, InputStream msgStr, MessageProp mProp)
            throws GSSException;

    /**
     * Verifies the MIC token of tokLen bytes at tokOffset over msgLen bytes at msgOffset.
     */
    public void verifyMIC(byte[] inTok, int tokOffset, int tokLen, byte[] inMsg, int msgOffset,
            int msgLen, MessageProp msgProp) throws GSSException;

    /**
     * Returns an inter-process token from which the factory can re-create this context.
     */
    public byte[] export() throws GSSException;

    /**
     * Releases the context and the secrets it holds.
     */
    public void dispose() throws GSSException;

    /**
     * Tells whether delegation is (to be) allowed only when the KDC policy permits it.
     */
    public boolean getDelegPolicyState();

    /**
     * Returns the context information of the given kind (see InquireType).
     */
    public Object inquireSecContext(InquireType type) throws GSSException;

    /**
     * Requests that delegation follow the KDC policy (ok-as-delegate).
     */
    public void requestDelegPolicy(boolean state) throws GSSException;
}
