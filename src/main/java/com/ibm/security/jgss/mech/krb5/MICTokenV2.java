/*
 * Builds and checks RFC 4121 MIC tokens, used for the keys that RFC 1964 and RFC 4757 do not cover
 * (AES128 and AES256). The token is a 16-byte header (token ID 04 04, flags, five 0xFF filler
 * bytes, the 64-bit big-endian sequence number) followed by the etype checksum (HMAC-SHA1-96 for
 * AES) over the message and then the header, keyed with usage 25 when the initiator sends and 23
 * when the acceptor sends. RFC 4121 tokens carry no RFC 2743 framing. In mode 1 encode builds the
 * token from the message; in mode 2 decode parses a received token, checks that its flags name
 * the peer as sender and the expected key, and returns a mode-3 token whose verifyChecksum checks
 * the checksum over the caller's message. The flag and key-usage constants and the header helpers
 * here also serve WrapTokenV2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class MICTokenV2 extends MICToken
{
	/**
	 * Bits of the RFC 4121 flags byte.
	 */
	static final int FLAG_SENT_BY_ACCEPTOR = 0x01;
	static final int FLAG_SEALED = 0x02;
	static final int FLAG_ACCEPTOR_SUBKEY = 0x04;

	/**
	 * RFC 4121 key usages.
	 */
	static final int KG_USAGE_ACCEPTOR_SEAL = 22;
	static final int KG_USAGE_ACCEPTOR_SIGN = 23;
	static final int KG_USAGE_INITIATOR_SEAL = 24;
	static final int KG_USAGE_INITIATOR_SIGN = 25;

	static final int HEADER_SIZE_V2 = 16;

	private boolean acceptorSubkey;

	/**
	 * In mode 1 the range of data is the message, in mode 2 the received token. acceptorSubkey
	 * tells whether key is the acceptor's subkey; it sets the flag on sent tokens and must match
	 * the flag of received ones.
	 */
	MICTokenV2(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, boolean acceptorSubkey, EncryptionKey key) throws GSSException
	{
		super(mode, data, offset, len, msgProp, seqNr, initiator, key, null);
		this.acceptorSubkey = acceptorSubkey;
	}

	private MICTokenV2(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		boolean acceptorSubkey, EncryptionKey key, byte[] cksum, byte[] header) throws GSSException
	{
		super(decoded, msgProp, seqNr, initiator, key, cksum, header, null);
		this.acceptorSubkey = acceptorSubkey;
	}

	byte[] encode() throws GSSException
	{
		checkMode(1, GSSException.UNAVAILABLE);
		byte[] hdr = new byte[HEADER_SIZE_V2];
		System.arraycopy(MIC_TOK_ID_V2, 0, hdr, 0, 2);
		hdr[2] = (byte)flags(initiator, false, acceptorSubkey);
		for (int i = 3; i < 8; i++)
			hdr[i] = (byte)0xff;
		intToBytesBE(seqNr, hdr, 12, 4);
		byte[] checksum = new CksumV2(hdr, data, key, false, signUsage(initiator)).encode();
		return concat(hdr, checksum);
	}

	Token decode(byte[] token) throws GSSException
	{
		DecodedMICHeaderV2 h = decodeHeaderV2(token);
		checkFlags(h.flags()[0], initiator, acceptorSubkey);
		int sequenceNr = bytesToIntBE(h.sequenceNumber(), 4, 4);
		return new MICTokenV2(token, new MessageProp(0, false), sequenceNr, initiator, acceptorSubkey,
			key, h.checksum(), h.header());
	}

	/**
	 * The checksum was made by the peer, so it is recomputed with the peer's signing usage.
	 */
	void verifyChecksum(byte[] msg, int offset, int len) throws GSSException
	{
		checkMode(3, GSSException.UNAVAILABLE);
		CksumV2 computed = new CksumV2(header, copyOf(msg, offset, len), key, false, signUsage(!initiator)).compute();
		if (!computed.equals(cksum))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
	}

	/**
	 * Splits a MIC token into header, sequence number and checksum after checking token ID,
	 * filler and a length of header plus a 12-byte checksum.
	 */
	private DecodedMICHeaderV2 decodeHeaderV2(byte[] token) throws GSSException
	{
		int expected = HEADER_SIZE_V2 + 12;
		if (token.length != expected)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenLength",
				new Integer[] { new Integer(token.length), new Integer(expected) });
		checkTokenId(token, MIC_TOK_ID_V2);
		checkFiller(token, 3, 8);
		return new DecodedMICHeaderV2(key.getEType(), Arrays.copyOf(token, HEADER_SIZE_V2),
			Arrays.copyOfRange(token, 8, HEADER_SIZE_V2), Arrays.copyOfRange(token, HEADER_SIZE_V2, token.length),
			new byte[] { token[2] });
	}

	/**
	 * The flags byte of a token this side sends.
	 */
	static int flags(boolean initiator, boolean sealed, boolean acceptorSubkey)
	{
		return (initiator ? 0 : FLAG_SENT_BY_ACCEPTOR) | (sealed ? FLAG_SEALED : 0)
			| (acceptorSubkey ? FLAG_ACCEPTOR_SUBKEY : 0);
	}

	/**
	 * A received token must come from the peer (SentByAcceptor set exactly when this side is the
	 * initiator) and use the key this side expects (AcceptorSubkey as given); other bits are
	 * ignored. A mismatch gives DEFECTIVE_TOKEN.
	 */
	static void checkFlags(byte flags, boolean initiator, boolean acceptorSubkey) throws GSSException
	{
		boolean sentByAcceptor = (flags & FLAG_SENT_BY_ACCEPTOR) != 0;
		boolean subkey = (flags & FLAG_ACCEPTOR_SUBKEY) != 0;
		if (sentByAcceptor != initiator || subkey != acceptorSubkey)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenFlags",
				new Integer[] { new Integer(flags & 0xff) });
	}

	static int signUsage(boolean sentByInitiator)
	{
		return sentByInitiator ? KG_USAGE_INITIATOR_SIGN : KG_USAGE_ACCEPTOR_SIGN;
	}

	static int sealUsage(boolean sentByInitiator)
	{
		return sentByInitiator ? KG_USAGE_INITIATOR_SEAL : KG_USAGE_ACCEPTOR_SEAL;
	}
}
