/*
 * Base of the per-message tokens: the MIC and wrap tokens of RFC 1964 (DES, DES3), RFC 4757
 * (RC4-HMAC) and RFC 4121 (AES). It keeps what every such token needs: the mode (1 = built from a
 * message for encode, 2 = received bytes for decode, 3 = the parsed result of decode), the QOP,
 * the key, the sequence number, whether the local side initiated the context, and the received
 * header and checksum of a mode-3 token, and for every subclass but DesMICToken the data and
 * decoded bytes with the decode and getDecoded built on them. It also holds the RFC 1964 style
 * helpers the subclasses share: the RFC 2743 framing, the 8-byte MIC header, the per-key choice of
 * integrity and confidentiality algorithm, and the padding and confounder handling of wrap tokens.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Confounder;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class MICToken extends Token
{
	/**
	 * Token identifiers of RFC 1964 and RFC 4757 (MIC and wrap) and of RFC 4121.
	 */
	static final byte[] MIC_TOK_ID = { 0x01, 0x01 };
	static final byte[] WRAP_TOK_ID = { 0x02, 0x01 };
	static final byte[] MIC_TOK_ID_V2 = { 0x04, 0x04 };
	static final byte[] WRAP_TOK_ID_V2 = { 0x05, 0x04 };

	/**
	 * Sizes of the RFC 1964 header (token ID, algorithms, filler) and of the sealed sequence
	 * number, and the confounder of RFC 1964 and RFC 4757 wrap tokens.
	 */
	static final int HEADER_SIZE = 8;
	static final int SEQ_SIZE = 8;
	static final int CONFOUNDER_SIZE = 8;

	/**
	 * header and cksum are set only on a mode-3 token, to the received ones.
	 */
	int mode;
	QOP qop;
	EncryptionKey key;
	int seqNr;
	boolean initiator;
	byte[] header;
	byte[] cksum;
	/**
	 * In mode 1 the caller's request (privacy); on a mode-3 token what the token carried.
	 */
	MessageProp msgProp;
	/**
	 * In modes 1 and 2 a copy of the message or of the received token, in mode 3 what getDecoded
	 * gives; DesMICToken keeps its own.
	 */
	byte[] data, decoded;

	MICToken(int mode, MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		if (mode != 1 && mode != 2 && mode != 3)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		if (key == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "NullKey");
		this.mode = mode;
		this.msgProp = msgProp;
		this.seqNr = seqNr;
		this.initiator = initiator;
		this.key = key;
		this.qop = qop;
	}

	MICToken(int mode, MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		this(mode, msgProp, seqNr, initiator, key, qop);
		this.cksum = cksum;
		this.header = header;
	}

	/**
	 * A mode-1 or mode-2 token over a copy of len bytes of data from offset: in mode 1 the
	 * message, in mode 2 the received token.
	 */
	MICToken(int mode, byte[] data, int offset, int len, MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, QOP qop) throws GSSException
	{
		this(mode, msgProp, seqNr, initiator, key, qop);
		this.data = copyOf(data, offset, len);
	}

	/**
	 * A mode-3 token whose getDecoded gives decoded.
	 */
	MICToken(byte[] decoded, MessageProp msgProp, int seqNr, boolean initiator, EncryptionKey key, byte[] cksum, byte[] header, QOP qop) throws GSSException
	{
		this(3, msgProp, seqNr, initiator, key, cksum, header, qop);
		this.decoded = decoded;
	}

	/**
	 * Parses the received token of a mode-2 token; RFC 1964 and RFC 4757 tokens are framed, the
	 * RFC 4121 ones of MICTokenV2 and WrapTokenV2 are not.
	 */
	Token decode() throws GSSException
	{
		checkMode(2, GSSException.FAILURE);
		boolean v2 = this instanceof MICTokenV2 || this instanceof WrapTokenV2;
		return decode(v2 ? data : unframe(data, 0, data.length));
	}

	/**
	 * On a mode-3 token the message of a wrap token or the whole received MIC token.
	 */
	byte[] getDecoded() throws GSSException
	{
		checkMode(3, GSSException.UNAVAILABLE);
		return decoded;
	}

	/**
	 * Gives major with BadTokenMode unless this token is in the given mode.
	 */
	void checkMode(int wanted, int major) throws GSSException
	{
		if (mode != wanted)
			I18NException.throwGSSException(major, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
	}

	/**
	 * Returns the given arrays one after the other.
	 */
	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (byte[] part : parts)
			os.write(part, 0, part.length);
		return os.toByteArray();
	}

	/**
	 * Parses the inner token (the bytes after the framing) into a mode-3 token.
	 */
	abstract Token decode(byte[] innerToken) throws GSSException;

	/**
	 * Checks the received checksum of a mode-3 MIC token against len bytes of msg from offset.
	 * Wrap tokens check their checksum while decoding, so for them this is unavailable.
	 */
	void verifyChecksum(byte[] msg, int offset, int len) throws GSSException
	{
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "MethodUnavailable",
			new String[] { "verifyChecksum" });
	}

	/**
	 * The sender's sequence number; on a mode-3 token the one read from the token.
	 */
	int getSeqNr()
	{
		return seqNr;
	}

	byte[] asn1Encode(byte[] innerToken) throws GSSException
	{
		return frame(innerToken);
	}

	byte[] asn1Decode(byte[] data, int offset, int len) throws GSSException
	{
		return unframe(data, offset, len);
	}

	/**
	 * The 8-byte RFC 1964 / RFC 4757 MIC header: token ID 01 01, the integrity algorithm of the
	 * QOP and four 0xFF filler bytes.
	 */
	byte[] encodeHeader() throws GSSException
	{
		byte[] hdr = new byte[HEADER_SIZE];
		System.arraycopy(MIC_TOK_ID, 0, hdr, 0, 2);
		System.arraycopy(qop.encodeInteg(), 0, hdr, 2, QOP.INTEG_SIZE);
		for (int i = 4; i < HEADER_SIZE; i++)
			hdr[i] = (byte)0xff;
		return hdr;
	}

	/**
	 * Splits an inner MIC token into header, sealed sequence number and checksum. The token ID,
	 * the filler and the integrity algorithm, which must be the one of this token's key, are
	 * checked, and the checksum must have the algorithm's length.
	 */
	DecodedMICHeader decodeHeader(byte[] innerToken) throws GSSException
	{
		if (innerToken.length < HEADER_SIZE + SEQ_SIZE)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
				new Integer[] { new Integer(innerToken.length), new Integer(HEADER_SIZE + SEQ_SIZE) });
		checkTokenId(innerToken, MIC_TOK_ID);
		byte[] alg = { innerToken[2], innerToken[3] };
		int integrity = QOP.decodeInteg(alg);
		checkIntegrity(integrity, key);
		checkFiller(innerToken, 4, HEADER_SIZE);
		int cksumLen = cksumSize(integrity);
		if (innerToken.length != HEADER_SIZE + SEQ_SIZE + cksumLen)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenLength",
				new Integer[] { new Integer(innerToken.length), new Integer(HEADER_SIZE + SEQ_SIZE + cksumLen) });
		return new DecodedMICHeader(integrity, Arrays.copyOf(innerToken, HEADER_SIZE),
			Arrays.copyOfRange(innerToken, HEADER_SIZE, HEADER_SIZE + SEQ_SIZE),
			Arrays.copyOfRange(innerToken, HEADER_SIZE + SEQ_SIZE, innerToken.length));
	}

	/**
	 * The 8-byte RFC 1964 / RFC 4757 wrap header: token ID 02 01, the integrity algorithm, the
	 * sealing algorithm of the QOP (FF FF when the data is not encrypted) and two 0xFF filler
	 * bytes.
	 */
	byte[] encodeWrapHeader(boolean conf) throws GSSException
	{
		byte[] hdr = new byte[HEADER_SIZE];
		System.arraycopy(WRAP_TOK_ID, 0, hdr, 0, 2);
		System.arraycopy(qop.encodeInteg(), 0, hdr, 2, QOP.INTEG_SIZE);
		if (conf)
			System.arraycopy(qop.encodeConf(), 0, hdr, 4, QOP.CONF_SIZE);
		else
			hdr[4] = hdr[5] = (byte)0xff;
		hdr[6] = hdr[7] = (byte)0xff;
		return hdr;
	}

	/**
	 * Splits an inner wrap token into header, sealed sequence number, checksum and payload (the
	 * confounder, data and pad, encrypted or not). Token ID, filler and the algorithms, which must
	 * be those of this token's key (or no sealing), are checked; the payload must hold the
	 * confounder and at least one pad byte, in whole blocks of blockSize.
	 */
	DecodedWrapHeader decodeWrapHeader(byte[] innerToken, int blockSize) throws GSSException
	{
		if (innerToken.length < HEADER_SIZE)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
				new Integer[] { new Integer(innerToken.length), new Integer(HEADER_SIZE) });
		checkTokenId(innerToken, WRAP_TOK_ID);
		int integrity = QOP.decodeInteg(new byte[] { innerToken[2], innerToken[3] });
		checkIntegrity(integrity, key);
		int conf = QOP.decodeConf(new byte[] { innerToken[4], innerToken[5] });
		if (conf != QOP.GSS_KRB5_CONF_C_QOP_NONE && conf != confidentialityFor(key))
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, "ConfidentialityAlgNoSupp",
				new Integer[] { new Integer(conf) });
		checkFiller(innerToken, 6, HEADER_SIZE);
		int cksumLen = cksumSize(integrity);
		int payloadLen = innerToken.length - HEADER_SIZE - SEQ_SIZE - cksumLen;
		int minPayload = CONFOUNDER_SIZE + blockSize;
		if (payloadLen < minPayload)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort",
				new Integer[] { new Integer(innerToken.length), new Integer(innerToken.length - payloadLen + minPayload) });
		if (payloadLen % blockSize != 0)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadBufferSize",
				new Integer[] { new Integer(payloadLen), new Integer(blockSize) });
		int payloadStart = HEADER_SIZE + SEQ_SIZE + cksumLen;
		return new DecodedWrapHeader(integrity, conf, Arrays.copyOf(innerToken, HEADER_SIZE),
			Arrays.copyOfRange(innerToken, HEADER_SIZE, HEADER_SIZE + SEQ_SIZE),
			Arrays.copyOfRange(innerToken, HEADER_SIZE + SEQ_SIZE, payloadStart),
			Arrays.copyOfRange(innerToken, payloadStart, innerToken.length));
	}

	/**
	 * The QOP of a token with the given integrity algorithm under key: the integrity algorithm
	 * and the key's confidentiality algorithm.
	 */
	QOP getQOP(int integrity, EncryptionKey key) throws GSSException
	{
		return new QOP(integrity, confidentialityFor(key));
	}

	/**
	 * The RFC 1964 / RFC 4757 integrity algorithm of a session key: DES MAC MD5 for single DES,
	 * HMAC SHA1 DES3-KD for triple DES and HMAC MD5 for RC4-HMAC. Other keys (AES) use RFC 4121
	 * tokens, which name no algorithm, and give BAD_QOP.
	 */
	static int integrityFor(EncryptionKey key) throws GSSException
	{
		switch (key.getEType())
		{
			case EncryptedData.ETYPE_DES_CBC_CRC: case EncryptedData.ETYPE_DES_CBC_MD4: case EncryptedData.ETYPE_DES_CBC_MD5:
				return QOP.GSS_KRB5_INTEG_C_QOP_DES_MD5;
			case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
				return QOP.GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3;
			case EncryptedData.ETYPE_ARCFOUR_HMAC: case EncryptedData.ETYPE_ARCFOUR_HMAC_EXP:
				return QOP.GSS_KRB5_INTEG_C_QOP_HMAC_MD5;
			default:
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, "IntegrityAlgNoSupp",
					new Integer[] { new Integer(key.getEType()) });
		}
		return -1;
	}

	/**
	 * The sealing algorithm that goes with integrityFor(key): DES, DES3-KD or RC4.
	 */
	static int confidentialityFor(EncryptionKey key) throws GSSException
	{
		switch (integrityFor(key))
		{
			case QOP.GSS_KRB5_INTEG_C_QOP_DES_MD5:
				return QOP.GSS_KRB5_CONF_C_QOP_DES;
			case QOP.GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3:
				return QOP.GSS_KRB5_CONF_C_QOP_DES3;
			default:
				return QOP.GSS_KRB5_CONF_C_QOP_RC4_HMAC;
		}
	}

	/**
	 * A received token must use the algorithm of the context key; anything else cannot have come
	 * from the peer and gives BAD_QOP.
	 */
	static void checkIntegrity(int integrity, EncryptionKey key) throws GSSException
	{
		if (integrity != integrityFor(key))
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, "IntegrityAlgNoSupp",
				new Integer[] { new Integer(integrity) });
	}

	/**
	 * Checksum length of an integrity algorithm: 20 bytes for HMAC SHA1 DES3-KD, else 8.
	 */
	static int cksumSize(int integrity)
	{
		return integrity == QOP.GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3 ? 20 : 8;
	}

	/**
	 * Requires token to start with the two-byte token ID id; another gives DEFECTIVE_TOKEN.
	 */
	static void checkTokenId(byte[] token, byte[] id) throws GSSException
	{
		if (token[0] != id[0] || token[1] != id[1])
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenType",
				new String[] { Byte.toString(token[0]) + Byte.toString(token[1]) });
	}

	/**
	 * Requires bytes from..to-1 of token to be 0xFF filler.
	 */
	static void checkFiller(byte[] token, int from, int to) throws GSSException
	{
		for (int i = from; i < to; i++)
			if (token[i] != (byte)0xff)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenFiller",
					new Integer[] { new Integer(i) });
	}

	/**
	 * Returns confounder | msg | pad, with 1 to blockSize pad bytes that each hold the pad
	 * length, as RFC 1964 section 1.2.2.3 pads (RC4 with block size 1 adds a single 0x01).
	 */
	static byte[] confounderAndPad(byte[] msg, int offset, int len, int blockSize) throws GSSException
	{
		if (msg == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "NoData");
		if (offset < 0 || len < 0 || msg.length - offset < len)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BufferTooSmallOffset",
				new Integer[] { new Integer(msg.length), new Integer(offset), new Integer(len) });
		int pad = blockSize - (len % blockSize);
		byte[] plain = new byte[CONFOUNDER_SIZE + len + pad];
		System.arraycopy(Confounder.bytes(CONFOUNDER_SIZE), 0, plain, 0, CONFOUNDER_SIZE);
		System.arraycopy(msg, offset, plain, CONFOUNDER_SIZE, len);
		for (int i = CONFOUNDER_SIZE + len; i < plain.length; i++)
			plain[i] = (byte)pad;
		return plain;
	}

	/**
	 * Undoes confounderAndPad: drops the confounder and the pad, whose length the last byte
	 * gives. A pad length outside 1..blockSize or one that does not fit gives DEFECTIVE_TOKEN.
	 */
	static byte[] stripConfounderAndPad(byte[] plain, int blockSize) throws GSSException
	{
		int pad = plain.length > CONFOUNDER_SIZE ? plain[plain.length - 1] & 0xff : 0;
		if (pad < 1 || pad > blockSize || plain.length - CONFOUNDER_SIZE < pad)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadPadding",
				new Integer[] { new Integer(pad) });
		byte[] msg = new byte[plain.length - CONFOUNDER_SIZE - pad];
		System.arraycopy(plain, CONFOUNDER_SIZE, msg, 0, msg.length);
		return msg;
	}

	/**
	 * Copies len bytes of data from offset, rejecting a null buffer or a range outside it.
	 */
	static byte[] copyOf(byte[] data, int offset, int len) throws GSSException
	{
		if (data == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "NoData");
		if (offset < 0 || len < 0 || data.length - offset < len)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BufferTooSmallOffset",
				new Integer[] { new Integer(data.length), new Integer(offset), new Integer(len) });
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		return copy;
	}
}
