/*
 * Builds and opens RFC 4757 wrap tokens for RC4-HMAC and RC4-HMAC-EXP keys (header 02 01,
 * algorithms 11 00 and 10 00, or FF FF without privacy). In mode 1, encode puts an 8-byte
 * confounder in front of the message and one pad byte 01 after it, computes the HMAC-MD5 checksum
 * with message type 13 over the header and that plaintext, seals the sequence number with the
 * checksum and, when privacy is asked for, encrypts confounder, message and pad as one RC4 stream.
 * The RC4 key is HMAC(HMAC(Klocal, 0), sequence number) with Klocal the session key XORed with F0
 * and the sequence number big-endian (RFC 4757 section 7.3); Rc4HMacKey derives it, including the
 * 40-bit reduction for RC4-HMAC-EXP. In mode 2, decode unframes, decrypts, checks the checksum and
 * returns a mode-3 token whose getDecoded gives the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Rc4HMac;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Rc4WrapToken extends MICToken
{
	/**
	 * RC4 needs no padding, so one pad byte is added; received tokens may carry up to 8, as
	 * RFC 1964 allows.
	 */
	static final int PAD_BLOCK = 1;
	static final int MAX_PAD = 8;

	/**
	 * In mode 1 the range of data is the message to wrap, in mode 2 the received token.
	 */
	Rc4WrapToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		super(mode, data, offset, len, msgProp, seqNr, initiator, key, qop);
	}

	private Rc4WrapToken(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		super(decoded, msgProp, seqNr, initiator, key, cksum, header, qop);
	}

	byte[] encode() throws GSSException
	{
		checkMode(1, GSSException.UNAVAILABLE);
		boolean conf = msgProp != null && msgProp.getPrivacy();
		byte[] hdr = encodeWrapHeader(conf);
		byte[] plain = confounderAndPad(data, 0, data.length, PAD_BLOCK);
		byte[] checksum = Rc4MICToken.checksum(key, Rc4MICToken.WRAP_USAGE, hdr, plain, 0, plain.length);
		byte[] seq = new SequenceNumber().encode(seqNr, initiator, checksum, key);
		return frame(concat(hdr, seq, checksum, conf ? rc4(plain, seqNr) : plain));
	}

	/**
	 * The sequence number is unsealed first because the RC4 key depends on it; a checksum that
	 * does not match the decrypted plaintext gives BAD_MIC.
	 */
	Token decode(byte[] innerToken) throws GSSException
	{
		DecodedWrapHeader h = decodeWrapHeader(innerToken, PAD_BLOCK);
		int sequenceNr = new SequenceNumber().decode(h.sequenceNumber(), initiator, h.checksum(), key);
		boolean conf = h.confidentiality() != QOP.GSS_KRB5_CONF_C_QOP_NONE;
		byte[] plain = conf ? rc4(h.payload(), sequenceNr) : h.payload();
		byte[] computed = Rc4MICToken.checksum(key, Rc4MICToken.WRAP_USAGE, h.header(), plain, 0, plain.length);
		if (!Arrays.equals(computed, h.checksum()))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
		return new Rc4WrapToken(stripConfounderAndPad(plain, MAX_PAD), new MessageProp(0, conf),
			sequenceNr, initiator, key, h.checksum(), h.header(), getQOP(h.integrity(), key));
	}

	/**
	 * Runs text through RC4 under Kcrypt for the sequence number; RC4 is its own inverse.
	 */
	private byte[] rc4(byte[] text, int sequenceNr) throws GSSException
	{
		byte[] local = key.getBytes().clone();
		for (int i = 0; i < local.length; i++)
			local[i] ^= (byte)0xf0;
		byte[] seq = new byte[4];
		intToBytesBE(sequenceNr, seq, 0, 4);
		EncryptionKey localKey = new EncryptionKey(local, key.getEType(), null);
		Arrays.fill(local, (byte)0);
		Rc4HMacKey kcrypt = new Rc4HMacKey(localKey, seq, 0);
		try
		{
			return Rc4HMac.rc4Encipher(kcrypt.getKey(), text, true);
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "MethodError",
				new String[] { "rc4", exc.toString() });
		}
		finally
		{
			kcrypt.destroy();
			localKey.destroy();
		}
		return null;
	}
}
