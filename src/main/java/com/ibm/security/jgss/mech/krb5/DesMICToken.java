/*
 * Builds and checks MIC tokens. In mode 1, encode checksums the message, seals the sequence number
 * with that checksum and the key, and ASN.1-wraps the header, sequence number and checksum. In
 * mode 2, decode unwraps and parses such a token into a new mode-3 token. The mode-3 token keeps
 * the received checksum and header, and verifyChecksum compares them against a checksum recomputed
 * over the caller's message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class DesMICToken extends MICToken
{
	private byte[] data, decoded;
	private int offset, len;
	protected DesMICToken(int mode, byte[] data, int offset, int len, 
		MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, QOP qop)  throws GSSException
	{
		super(mode, msgProp, seqNr, initiator, key, qop);
		init(data, offset, len);
	}

	protected DesMICToken(int mode, MessageProp msgProp, int seqNr, 
		boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		super(mode, msgProp, seqNr, initiator, key, qop);
	}

	private DesMICToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		super(mode, msgProp, seqNr, initiator, key, cksum, header, qop);
		init(data, offset, len);
	}

	/**
	 * Rejects a null buffer or one with fewer than len bytes after offset; in mode 3 it also keeps
	 * its own copy of that range as the decoded bytes.
	 */
	private void init(byte[] data, int offset, int len) throws GSSException
	{
		if (data == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "NoData");
		if (data.length - offset < len)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BufferTooSmallOffset",
				new Integer[] { new Integer(data.length), new Integer(offset), new Integer(len) });
		this.data = data;
		this.offset = offset;
		this.len = len;
		if (mode == 3)
		{
			decoded = new byte[len];
			System.arraycopy(data, offset, decoded, 0, len);
		}
	}

	byte[] encode() throws GSSException
	{
		if (mode != 1)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The header is written first and also feeds the checksum, and the checksum is needed
			// to encode the sequence number. The steps must run in this order even though the
			// sequence number comes before the checksum in the output.
			byte[] hdr = encodeHeader();
			os.write(hdr);
			int integAlg = qop.getIntegrity();
			Cksum cksum = new Cksum(hdr, copyOf(data, offset, len), key, integAlg, true);
			byte[] checksum = cksum.encode();
			byte[] seq = new SequenceNumber().encode(seqNr, initiator, checksum, key);
			os.write(seq);
			os.write(checksum);
			return asn1Encode(os.toByteArray());
		}
		catch (GSSException exc) { throw exc; }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenEncodingError", new String[] { exc.toString() }); }
		return null;
	}

	Token decode() throws GSSException
	{
		if (mode != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		byte[] innerToken = asn1Decode(data, offset, len);
		return decode(innerToken);
	}
	
	/**
	 * Accepts only integrity values 2 and 5 and reports others as BAD_QOP. The received checksum
	 * and header are carried into the returned token so that verifyChecksum can use them.
	 */
	protected Token decode(byte[] innerToken) throws GSSException
	{
		try
		{
			DecodedMICHeader header = decodeHeader(innerToken);
			int integrity = header.integrity();
			if (!(integrity == QOP.GSS_KRB5_INTEG_C_QOP_DES_MD5 ||
					integrity == QOP.GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3
				))
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, "IntegrityAlgNoSupp", new Integer[] { new Integer(integrity) });
			SequenceNumber sn = new SequenceNumber();
			int sequenceNr = sn.decode(header.sequenceNumber(), initiator, header.checksum(), key);
			// The returned message properties report no confidentiality.
			MessageProp mp = new MessageProp(false);
			return new DesMICToken(3, data, offset, len, mp, sequenceNr,
				initiator, key, header.checksum(), header.header(), getQOP(integrity, key));
		}
		catch (GSSException exc) { throw exc; }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenDecodingError", new String[] { exc.toString() }); }
		return null;
	}

	/**
	 * Recomputes the checksum over the stored header and the len bytes of msg from offset, using
	 * the token's key and integrity algorithm; any difference gives BAD_MIC.
	 */
	void verifyChecksum(byte[] msg, int offset, int len) throws GSSException
	{
		if (mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		byte[] buffer = new byte[len];
		System.arraycopy(msg, offset, buffer, 0, len);
		Cksum checksum = new Cksum(header, buffer, key, qop.getIntegrity(), true);
		Cksum computed = checksum.compute();
		if (!computed.equals(cksum))
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
	}

	/**
	 * Only a mode-3 token, made by decode, holds decoded bytes.
	 */
	byte[] getDecoded() throws GSSException
	{
		if (mode == 3)
			return decoded;
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		return null;
	}
}
