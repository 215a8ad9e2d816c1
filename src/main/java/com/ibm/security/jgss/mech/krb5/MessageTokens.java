/*
 * Entry point of the per-message services for Krb5Context: getMIC, verifyMIC, wrap, unwrap and
 * the wrap overhead. The token format follows the type of the context key: RFC 1964 tokens for
 * single DES (DesMICToken, DesWrapToken with DES MAC MD5 and DES sealing) and triple DES (the same
 * classes with HMAC SHA1 DES3-KD and DES3-KD sealing), RFC 4757 tokens for RC4-HMAC and
 * RC4-HMAC-EXP (Rc4MICToken, Rc4WrapToken), and RFC 4121 tokens for every other type, that is
 * AES128 and AES256 (MICTokenV2, WrapTokenV2). The message properties carry the privacy request
 * and the QOP in, and the privacy state and QOP of the token out; replay and sequence checks are
 * left to the caller, which gets the peer's sequence number from the returned token (see
 * MessageOrder).
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.EType;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

final class MessageTokens
{
	private static final int RFC1964 = 1;
	private static final int RFC4757 = 2;
	private static final int RFC4121 = 3;

	/**
	 * A DER length takes up to 5 octets; GSSContextImpl counts one for the framing of the
	 * overhead alone.
	 */
	private static final int EXTRA_LENGTH_OCTETS = 4;

	private static final Debug debug = new Debug();

	private MessageTokens()
	{
	}

	/**
	 * Returns a MIC token for len bytes of msg from offset. key is the context key, initiator
	 * whether this side initiated the context, acceptorSubkey whether key is the acceptor's
	 * subkey (RFC 4121 only) and seqNr this side's sequence number for the token.
	 */
	static byte[] getMIC(EncryptionKey key, boolean initiator, boolean acceptorSubkey, int seqNr,
		byte[] msg, int offset, int len, MessageProp msgProp) throws GSSException
	{
		MessageProp prop = msgProp != null ? msgProp : new MessageProp(0, false);
		QOP qop = checkQOP(key, prop);
		byte[] token;
		switch (format(key))
		{
			case RFC1964:
				token = new DesMICToken(1, msg, offset, len, prop, seqNr, initiator, key, qop).encode();
				break;
			case RFC4757:
				token = new Rc4MICToken(1, msg, offset, len, prop, seqNr, initiator, key, qop).encode();
				break;
			default:
				token = new MICTokenV2(1, msg, offset, len, prop, seqNr, initiator, acceptorSubkey, key).encode();
		}
		debug.out(Debug.OPTS_CAT_MIC, "getMIC: etype " + key.getEType() + ", seq " + seqNr + ", token length " + token.length);
		prop.setPrivacy(false);
		prop.setQOP(0);
		return token;
	}

	/**
	 * Checks a MIC token the peer made over len bytes of msg from offset and returns the decoded
	 * token, whose getSeqNr is the peer's sequence number. A checksum that does not match gives
	 * BAD_MIC.
	 */
	static MICToken verifyMIC(EncryptionKey key, boolean initiator, boolean acceptorSubkey,
		byte[] token, int tokOffset, int tokLen, byte[] msg, int msgOffset, int msgLen,
		MessageProp msgProp) throws GSSException
	{
		MICToken.copyOf(msg, msgOffset, msgLen);	// rejects a bad message range before any parsing
		MessageProp prop = msgProp != null ? msgProp : new MessageProp(0, false);
		MICToken received;
		switch (format(key))
		{
			case RFC1964:
				received = (MICToken)new DesMICToken(2, token, tokOffset, tokLen, prop, 0, initiator, key, null).decode();
				break;
			case RFC4757:
				received = (MICToken)new Rc4MICToken(2, token, tokOffset, tokLen, prop, 0, initiator, key, null).decode();
				break;
			default:
				received = (MICToken)new MICTokenV2(2, token, tokOffset, tokLen, prop, 0, initiator, acceptorSubkey, key).decode();
		}
		received.verifyChecksum(msg, msgOffset, msgLen);
		debug.out(Debug.OPTS_CAT_MIC, "verifyMIC: etype " + key.getEType() + ", peer seq " + received.getSeqNr());
		prop.setPrivacy(false);
		prop.setQOP(0);
		return received;
	}

	/**
	 * Returns a wrap token for len bytes of msg from offset, encrypted when msgProp asks for
	 * privacy; the other arguments are as for getMIC.
	 */
	static byte[] wrap(EncryptionKey key, boolean initiator, boolean acceptorSubkey, int seqNr,
		byte[] msg, int offset, int len, MessageProp msgProp) throws GSSException
	{
		MessageProp prop = msgProp != null ? msgProp : new MessageProp(0, true);
		QOP qop = checkQOP(key, prop);
		byte[] token;
		switch (format(key))
		{
			case RFC1964:
				token = new DesWrapToken(1, msg, offset, len, prop, seqNr, initiator, key, qop).encode();
				break;
			case RFC4757:
				token = new Rc4WrapToken(1, msg, offset, len, prop, seqNr, initiator, key, qop).encode();
				break;
			default:
				token = new WrapTokenV2(1, msg, offset, len, prop, seqNr, initiator, acceptorSubkey, key).encode();
		}
		debug.out(Debug.OPTS_CAT_WRAP, "wrap: etype " + key.getEType() + ", privacy " + prop.getPrivacy()
			+ ", seq " + seqNr + ", token length " + token.length);
		prop.setQOP(0);
		return token;
	}

	/**
	 * Opens a wrap token the peer made and returns the decoded token: getDecoded is the message
	 * and getSeqNr the peer's sequence number. msgProp is set to the token's privacy state.
	 */
	static MICToken unwrap(EncryptionKey key, boolean initiator, boolean acceptorSubkey,
		byte[] token, int offset, int len, MessageProp msgProp) throws GSSException
	{
		MICToken received;
		switch (format(key))
		{
			case RFC1964:
				received = (MICToken)new DesWrapToken(2, token, offset, len, msgProp, 0, initiator, key, null).decode();
				break;
			case RFC4757:
				received = (MICToken)new Rc4WrapToken(2, token, offset, len, msgProp, 0, initiator, key, null).decode();
				break;
			default:
				received = (MICToken)new WrapTokenV2(2, token, offset, len, msgProp, 0, initiator, acceptorSubkey, key).decode();
		}
		debug.out(Debug.OPTS_CAT_WRAP, "unwrap: etype " + key.getEType() + ", privacy "
			+ received.msgProp.getPrivacy() + ", peer seq " + received.getSeqNr());
		if (msgProp != null)
		{
			msgProp.setPrivacy(received.msgProp.getPrivacy());
			msgProp.setQOP(0);
		}
		return received;
	}

	/**
	 * The most bytes a wrap token under key adds to a message, apart from the part of the RFC 2743
	 * framing that GSSContextImpl.getWrapSizeLimit adds itself (tag, OID and one length octet):
	 * header, sealed sequence number, checksum, confounder, the largest pad and the up to four
	 * further length octets of a long framed token for RFC 1964 and RFC 4757; header and
	 * checksum, plus confounder and encrypted header copy with privacy, for RFC 4121.
	 */
	static int getWrapOverhead(EncryptionKey key, boolean confReq) throws GSSException
	{
		switch (format(key))
		{
			case RFC1964:
				return MICToken.HEADER_SIZE + MICToken.SEQ_SIZE + MICToken.cksumSize(MICToken.integrityFor(key))
					+ MICToken.CONFOUNDER_SIZE + DesWrapToken.BLOCK_SIZE + EXTRA_LENGTH_OCTETS;
			case RFC4757:
				return MICToken.HEADER_SIZE + MICToken.SEQ_SIZE + 8 + MICToken.CONFOUNDER_SIZE + Rc4WrapToken.PAD_BLOCK
					+ EXTRA_LENGTH_OCTETS;
			default:
				try
				{
					EType etype = EType.getInstance(key.getEType());
					int overhead = MICTokenV2.HEADER_SIZE_V2 + etype.checksumSize();
					if (confReq)
						overhead += etype.confounderSize() + MICTokenV2.HEADER_SIZE_V2;
					return overhead;
				}
				catch (Exception exc)
				{
					I18NException.throwGSSException(GSSException.BAD_QOP, 0, "ConfidentialityAlgNoSupp",
						new Integer[] { new Integer(key.getEType()) });
				}
		}
		return -1;
	}

	private static int format(EncryptionKey key) throws GSSException
	{
		if (key == null)
			I18NException.throwGSSException(GSSException.NO_CONTEXT, 0, "NullKey");
		switch (key.getEType())
		{
			case EncryptedData.ETYPE_DES_CBC_CRC: case EncryptedData.ETYPE_DES_CBC_MD4: case EncryptedData.ETYPE_DES_CBC_MD5:
			case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
				return RFC1964;
			case EncryptedData.ETYPE_ARCFOUR_HMAC: case EncryptedData.ETYPE_ARCFOUR_HMAC_EXP:
				return RFC4757;
			default:
				return RFC4121;
		}
	}

	/**
	 * A requested QOP must be 0 (the default) or the integrity algorithm of the key; RFC 4121
	 * tokens offer no choice. Returns the QOP of the RFC 1964 / RFC 4757 token, null for RFC 4121.
	 */
	private static QOP checkQOP(EncryptionKey key, MessageProp prop) throws GSSException
	{
		int requested = prop.getQOP();
		if (format(key) == RFC4121)
		{
			if (requested != 0)
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, "IntegrityAlgNoSupp",
					new Integer[] { new Integer(requested) });
			return null;
		}
		int integrity = MICToken.integrityFor(key);
		if (requested != 0 && requested != integrity)
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, "IntegrityAlgNoSupp",
				new Integer[] { new Integer(requested) });
		return new QOP(integrity, MICToken.confidentialityFor(key));
	}
}
