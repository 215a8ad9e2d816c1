/*
 * Builds and checks RFC 4757 MIC tokens for RC4-HMAC and RC4-HMAC-EXP keys. The layout is that of
 * RFC 1964 (header 01 01, algorithm 11 00, filler, sealed sequence number, 8-byte checksum); the
 * checksum is the first 8 bytes of the HMAC-MD5 checksum (type -138) with message type 15 over the
 * header and the message, and the sequence number is sealed with RC4 under a key derived from that
 * checksum. In mode 1 encode builds the framed token from the message; in mode 2 decode parses a
 * received token into a mode-3 token, whose verifyChecksum compares the received checksum with one
 * recomputed over the caller's message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4MICToken extends MICToken
{
	/**
	 * RFC 4757 message types of the checksum: 15 in MIC tokens, 13 in wrap tokens.
	 */
	static final int MIC_USAGE = 15;
	static final int WRAP_USAGE = 13;

	/**
	 * In mode 1 the range of data is the message, in mode 2 the received token.
	 */
	Rc4MICToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		super(mode, data, offset, len, msgProp, seqNr, initiator, key, qop);
	}

	private Rc4MICToken(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		super(decoded, msgProp, seqNr, initiator, key, cksum, header, qop);
	}

	byte[] encode() throws GSSException
	{
		checkMode(1, GSSException.UNAVAILABLE);
		byte[] hdr = encodeHeader();
		byte[] checksum = checksum(key, MIC_USAGE, hdr, data, 0, data.length);
		return frame(concat(hdr, new SequenceNumber().encode(seqNr, initiator, checksum, key), checksum));
	}

	/**
	 * The mode-3 token keeps the received header and checksum for verifyChecksum, and the whole
	 * received token as its decoded bytes.
	 */
	Token decode(byte[] innerToken) throws GSSException
	{
		DecodedMICHeader h = decodeHeader(innerToken);
		int sequenceNr = new SequenceNumber().decode(h.sequenceNumber(), initiator, h.checksum(), key);
		return new Rc4MICToken(data, new MessageProp(0, false), sequenceNr, initiator, key,
			h.checksum(), h.header(), getQOP(h.integrity(), key));
	}

	void verifyChecksum(byte[] msg, int offset, int len) throws GSSException
	{
		checkMode(3, GSSException.UNAVAILABLE);
		byte[] computed = checksum(key, MIC_USAGE, header, msg, offset, len);
		if (!Arrays.equals(computed, cksum))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
	}

	/**
	 * SGN_CKSUM of RFC 4757: the first 8 bytes of the HMAC-MD5 checksum with the given message
	 * type over hdr followed by len bytes of msg from offset.
	 */
	static byte[] checksum(EncryptionKey key, int usage, byte[] hdr, byte[] msg, int offset, int len) throws GSSException
	{
		byte[] text = concat(hdr, copyOf(msg, offset, len));
		try
		{
			return Arrays.copyOf(new Checksum(Checksum.CKSUMTYPE_HMAC_MD5, text, key, usage).getBytes(), 8);
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "CksumCreationError",
				new String[] { exc.toString() });
		}
		return null;
	}
}
