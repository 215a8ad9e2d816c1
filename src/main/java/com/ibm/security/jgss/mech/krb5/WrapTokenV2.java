/*
 * Builds and opens RFC 4121 wrap tokens (AES128, AES256). The 16-byte header holds token ID
 * 05 04, the flags, one 0xFF filler byte, EC and RRC (2 bytes each, big-endian) and the 64-bit
 * big-endian sequence number; the key usage is 24 when the initiator sends and 22 when the
 * acceptor sends. With privacy, the etype encryption of message | header (EC = 0 filler bytes,
 * RRC = 0) follows the header. Without privacy the message follows, then the etype checksum over
 * message and header with EC and RRC set to 0, and EC gives the checksum length. Tokens are sent
 * with RRC 0; received ones are rotated left by their RRC first. In mode 1 encode builds the
 * token; in mode 2 decode checks and opens a received token and returns a mode-3 token whose
 * getDecoded gives the message.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.EType;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapTokenV2 extends MICToken
{
	static final int HEADER_SIZE_V2 = MICTokenV2.HEADER_SIZE_V2;

	private boolean acceptorSubkey;

	/**
	 * In mode 1 the range of data is the message to wrap, in mode 2 the received token.
	 * acceptorSubkey is as for MICTokenV2.
	 */
	WrapTokenV2(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr,
		boolean initiator, boolean acceptorSubkey, EncryptionKey key) throws GSSException
	{
		super(mode, data, offset, len, msgProp, seqNr, initiator, key, null);
		this.acceptorSubkey = acceptorSubkey;
	}

	private WrapTokenV2(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator,
		boolean acceptorSubkey, EncryptionKey key, byte[] cksum, byte[] header) throws GSSException
	{
		super(decoded, msgProp, seqNr, initiator, key, cksum, header, null);
		this.acceptorSubkey = acceptorSubkey;
	}

	byte[] encode() throws GSSException
	{
		checkMode(1, GSSException.UNAVAILABLE);
		boolean conf = msgProp != null && msgProp.getPrivacy();
		int usage = MICTokenV2.sealUsage(initiator);
		byte[] hdr = encodeHeaderV2(MICTokenV2.flags(initiator, conf, acceptorSubkey), 0, seqNr);
		byte[] body;
		if (conf)
		{
			// The encrypted copy of the header is the one sent, EC and RRC both 0.
			try
			{
				body = EType.getInstance(key.getEType()).encrypt(concat(data, hdr), key.getBytes(), usage);
			}
			catch (Exception exc)
			{
				I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenEncodingError", new String[] { exc.toString() });
				return null;
			}
		}
		else
		{
			byte[] checksum = new CksumV2(hdr, data, key, false, usage).encode();
			hdr = encodeHeaderV2(MICTokenV2.flags(initiator, false, acceptorSubkey), checksum.length, seqNr);
			body = concat(data, checksum);
		}
		return concat(hdr, body);
	}

	/**
	 * A failed integrity check, of the encryption or of the checksum, gives BAD_MIC; an encrypted
	 * header copy that differs from the header gives DEFECTIVE_TOKEN.
	 */
	Token decode(byte[] token) throws GSSException
	{
		DecodedWrapHeaderV2 h = decodeHeaderV2(token);
		MICTokenV2.checkFlags(h.flags()[0], initiator, acceptorSubkey);
		int usage = MICTokenV2.sealUsage(!initiator);
		byte[] payload = h.payload();
		byte[] msg;
		byte[] checksum = null;
		int ec = h.getEC();
		if (h.confidentiality())
		{
			byte[] plain = null;
			try
			{
				EType etype = EType.getInstance(key.getEType());
				etype.decrypt(payload, key.getBytes(), usage);
				plain = etype.decryptedData(payload);
			}
			catch (Exception exc)
			{
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, "TokenDecodingError", new String[] { exc.toString() });
			}
			if (plain.length < ec + HEADER_SIZE_V2)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
					new Integer[] { new Integer(plain.length), new Integer(ec + HEADER_SIZE_V2) });
			// The copy is compared without its RRC field, which the sender may have set after
			// encrypting.
			int copy = plain.length - HEADER_SIZE_V2;
			for (int i = 0; i < HEADER_SIZE_V2; i++)
				if ((i < 6 || i > 7) && plain[copy + i] != h.header()[i])
					I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "WrapHeaderMismatch");
			msg = Arrays.copyOf(plain, plain.length - ec - HEADER_SIZE_V2);
		}
		else
		{
			if (ec > payload.length)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
					new Integer[] { new Integer(token.length), new Integer(HEADER_SIZE_V2 + ec) });
			msg = Arrays.copyOf(payload, payload.length - ec);
			checksum = Arrays.copyOfRange(payload, payload.length - ec, payload.length);
			byte[] hdr = h.header().clone();
			Arrays.fill(hdr, 4, 8, (byte)0);
			if (!new CksumV2(hdr, msg, key, false, usage).compute().equals(checksum))
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, "CksumError");
		}
		return new WrapTokenV2(msg, new MessageProp(0, h.confidentiality()), bytesToIntBE(h.sequenceNumber(), 4, 4),
			initiator, acceptorSubkey, key, checksum, h.header());
	}

	private static byte[] encodeHeaderV2(int flags, int ec, int seqNr)
	{
		byte[] hdr = new byte[HEADER_SIZE_V2];
		System.arraycopy(WRAP_TOK_ID_V2, 0, hdr, 0, 2);
		hdr[2] = (byte)flags;
		hdr[3] = (byte)0xff;
		intToBytesBE(ec, hdr, 4, 2);
		intToBytesBE(seqNr, hdr, 12, 4);
		return hdr;
	}

	/**
	 * Checks token ID and filler, reads flags, EC and RRC, and undoes the RRC rotation of the
	 * data after the header.
	 */
	private DecodedWrapHeaderV2 decodeHeaderV2(byte[] token) throws GSSException
	{
		if (token.length < HEADER_SIZE_V2)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
				new Integer[] { new Integer(token.length), new Integer(HEADER_SIZE_V2) });
		checkTokenId(token, WRAP_TOK_ID_V2);
		checkFiller(token, 3, 4);
		int ec = bytesToIntBE(token, 4, 2);
		int rrc = bytesToIntBE(token, 6, 2);
		int payloadLen = token.length - HEADER_SIZE_V2;
		byte[] payload = new byte[payloadLen];
		// Rotating right by RRC moved the last RRC bytes to the front; put them back at the end.
		int shift = payloadLen == 0 ? 0 : rrc % payloadLen;
		System.arraycopy(token, HEADER_SIZE_V2 + shift, payload, 0, payloadLen - shift);
		System.arraycopy(token, HEADER_SIZE_V2, payload, payloadLen - shift, shift);
		byte[] hdr = Arrays.copyOf(token, HEADER_SIZE_V2);
		byte[] seq = Arrays.copyOfRange(token, 8, HEADER_SIZE_V2);
		boolean sealed = (token[2] & MICTokenV2.FLAG_SEALED) != 0;
		return new DecodedWrapHeaderV2(key.getEType(), hdr, seq, payload, sealed, new byte[] { token[2] }, ec);
	}
}
