/*
 * Builds and opens RFC 1964 wrap tokens for single-DES keys (DES MAC MD5 checksum, DES sealing)
 * and triple-DES keys (HMAC SHA1 DES3-KD checksum, DES3-KD sealing). In mode 1, encode puts a
 * random confounder in front of the message and pads it to whole 8-byte blocks, checksums the
 * header and that plaintext, seals the sequence number with the checksum, encrypts the plaintext
 * when the message properties ask for privacy and frames the result. In mode 2, decode unframes,
 * decrypts, checks the checksum and returns a mode-3 token whose getDecoded gives the message.
 * DES sealing uses DES CBC with a zero IV under the session key XORed with F0 (RFC 1964 section
 * 1.2.2.3); DES3 sealing uses triple-DES CBC with a zero IV under the session key itself, as other
 * implementations of these tokens do (only the checksum uses a derived key).
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class DesWrapToken extends MICToken
{
	static final int BLOCK_SIZE = 8;

	/**
	 * In mode 1 the range of data is the message to wrap, in mode 2 the received token.
	 */
	DesWrapToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		super(mode, data, offset, len, msgProp, seqNr, initiator, key, qop);
	}

	private DesWrapToken(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		super(decoded, msgProp, seqNr, initiator, key, cksum, header, qop);
	}

	byte[] encode() throws GSSException
	{
		checkMode(1, GSSException.UNAVAILABLE);
		boolean conf = msgProp != null && msgProp.getPrivacy();
		// As in DesMICToken, the checksum must exist before the sequence number can be sealed.
		byte[] hdr = encodeWrapHeader(conf);
		byte[] plain = confounderAndPad(data, 0, data.length, BLOCK_SIZE);
		byte[] checksum = new Cksum(hdr, plain, key, qop.getIntegrity(), true).encode();
		byte[] seq = new SequenceNumber().encode(seqNr, initiator, checksum, key);
		return frame(concat(hdr, seq, checksum, conf ? seal(plain, true) : plain));
	}

	/**
	 * A checksum that does not match the decrypted plaintext gives BAD_MIC.
	 */
	Token decode(byte[] innerToken) throws GSSException
	{
		DecodedWrapHeader h = decodeWrapHeader(innerToken, BLOCK_SIZE);
		int sequenceNr = new SequenceNumber().decode(h.sequenceNumber(), initiator, h.checksum(), key);
		boolean conf = h.confidentiality() != QOP.GSS_KRB5_CONF_C_QOP_NONE;
		byte[] plain = conf ? seal(h.payload(), false) : h.payload();
		Cksum computed = new Cksum(h.header(), plain, key, h.integrity(), true).compute();
		if (!computed.equals(h.checksum()))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
		return new DesWrapToken(stripConfounderAndPad(plain, BLOCK_SIZE), new MessageProp(0, conf),
			sequenceNr, initiator, key, h.checksum(), h.header(), getQOP(h.integrity(), key));
	}

	/**
	 * Encrypts or decrypts whole blocks with the sealing key of the session key's type.
	 */
	private byte[] seal(byte[] text, boolean encrypt) throws GSSException
	{
		byte[] sealKey = null;
		try
		{
			byte[] iv = new byte[BLOCK_SIZE];
			if (key.getEType() == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD)
				return Des3EType.des3encrypt(text, iv, key.getBytes(), encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
			sealKey = key.getBytes().clone();
			for (int i = 0; i < sealKey.length; i++)
				sealKey[i] ^= (byte)0xf0;
			return Des.cbc(text, sealKey, iv, encrypt);
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "MethodError",
				new String[] { "seal", exc.toString() });
		}
		finally
		{
			if (sealKey != null)
				Arrays.fill(sealKey, (byte)0);
		}
		return null;
	}
}
