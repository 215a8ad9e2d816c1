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

import java.io.ByteArrayOutputStream;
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

	private byte[] data, decoded;
	private int offset, len;

	/**
	 * In mode 1 the range of data is the message, in mode 2 the received token.
	 */
	Rc4MICToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		super(mode, msgProp, seqNr, initiator, key, qop);
		this.data = copyOf(data, offset, len);
		this.offset = 0;
		this.len = len;
	}

	private Rc4MICToken(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		super(3, msgProp, seqNr, initiator, key, cksum, header, qop);
		this.decoded = decoded;
	}

	byte[] encode() throws GSSException
	{
		if (mode != 1)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		try
		{
			byte[] hdr = encodeHeader();
			byte[] checksum = checksum(key, MIC_USAGE, hdr, data, offset, len);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(hdr);
			os.write(new SequenceNumber().encode(seqNr, initiator, checksum, key));
			os.write(checksum);
			return asn1Encode(os.toByteArray());
		}
		catch (GSSException exc) { throw exc; }
		catch (Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenEncodingError", new String[] { exc.toString() }); }
		return null;
	}

	Token decode() throws GSSException
	{
		if (mode != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		return decode(asn1Decode(data, offset, len));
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
		if (mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		byte[] computed = checksum(key, MIC_USAGE, header, msg, offset, len);
		if (!Arrays.equals(computed, cksum))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
	}

	byte[] getDecoded() throws GSSException
	{
		if (mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		return decoded;
	}

	/**
	 * SGN_CKSUM of RFC 4757: the first 8 bytes of the HMAC-MD5 checksum with the given message
	 * type over hdr followed by len bytes of msg from offset.
	 */
	static byte[] checksum(EncryptionKey key, int usage, byte[] hdr, byte[] msg, int offset, int len) throws GSSException
	{
		byte[] text = new byte[hdr.length + len];
		System.arraycopy(hdr, 0, text, 0, hdr.length);
		System.arraycopy(copyOf(msg, offset, len), 0, text, hdr.length, len);
		try
		{
			byte[] sum = new Checksum(Checksum.CKSUMTYPE_HMAC_MD5, text, key, usage).getBytes();
			byte[] result = new byte[8];
			System.arraycopy(sum, 0, result, 0, result.length);
			return result;
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "CksumCreationError",
				new String[] { exc.toString() });
		}
		return null;
	}
}
