/*
 * Base of the Kerberos mechanism's tokens: the context tokens (ContextToken) and the per-message
 * tokens (MICToken and its subclasses), each with its own encode, decode and getDecoded. The
 * static helpers convert between ints and the little-endian byte fields of RFC 1964 and RFC 4121
 * (the authenticator checksum of a context token), between ints and the big-endian fields of
 * RFC 4121 and RFC 4757, make JCE DES keys from raw key bytes, and add or remove the RFC 2743
 * framing (0x60 tag, DER length, Kerberos mechanism OID) that RFC 1964 and RFC 4757 tokens carry.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayInputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

abstract class Token
{
	/**
	 * The Kerberos V5 mechanism OID that frames RFC 1964 and RFC 4757 tokens.
	 */
	static final Oid KRB5_MECH_OID = krb5MechOid();

	/**
	 * Returns value as 4 little-endian bytes.
	 */
	static byte[] intToBytes(int value)
	{
		return intToBytes(value, 4);
	}

	/**
	 * Returns the low count bytes of value, least significant byte first; for example 0x0102 with
	 * count 2 gives {0x02, 0x01}.
	 */
	static byte[] intToBytes(int value, int count)
	{
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++)
			bytes[i] = (byte)(value >>> (8 * i));
		return bytes;
	}

	/**
	 * Reads the first 4 bytes of bytes as a little-endian int.
	 */
	static int bytesToInt(byte[] bytes)
	{
		return bytesToInt(bytes, 4);
	}

	/**
	 * Reads the first count bytes of bytes, least significant byte first; for example {0x02, 0x01}
	 * with count 2 gives 0x0102.
	 */
	static int bytesToInt(byte[] bytes, int count)
	{
		int value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (bytes[i] & 0xff);
		return value;
	}

	/**
	 * Writes the low count bytes of value into buffer at offset, most significant byte first.
	 */
	static void intToBytesBE(int value, byte[] buffer, int offset, int count)
	{
		for (int i = 0; i < count; i++)
			buffer[offset + i] = (byte)(value >>> (8 * (count - 1 - i)));
	}

	/**
	 * Reads count bytes of buffer from offset, most significant byte first.
	 */
	static int bytesToIntBE(byte[] buffer, int offset, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	/**
	 * Makes a JCE DES key from the first 8 bytes of key; the parity bits are taken as they are.
	 */
	static SecretKey getDESSecretKey(byte[] key) throws GSSException
	{
		if (key == null)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "NullKey");
		try
		{
			return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "KeyCreationError",
				new String[] { exc.toString() });
		}
		return null;
	}

	/**
	 * Wraps an inner token in the RFC 2743 framing with the Kerberos mechanism OID.
	 */
	static byte[] frame(byte[] innerToken) throws GSSException
	{
		return new TokenHeader(KRB5_MECH_OID, innerToken).asn1Encode();
	}

	/**
	 * Removes the RFC 2743 framing from len bytes of data at offset and returns the inner token.
	 * A wrong tag, a length that disagrees with len or another mechanism's OID gives
	 * DEFECTIVE_TOKEN.
	 */
	static byte[] unframe(byte[] data, int offset, int len) throws GSSException
	{
		if (data == null)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "NullToken");
		if (offset < 0 || len < 0 || data.length - offset < len)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BufferTooSmallOffset",
				new Integer[] { new Integer(data.length), new Integer(offset), new Integer(len) });
		ByteArrayInputStream is = new ByteArrayInputStream(data, offset, len);
		TokenHeader header = new TokenHeader(is, true);
		if (!header.getMechanism().equals(KRB5_MECH_OID))
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "MismatchedMechs",
				new String[] { header.getMechanism().toString(), KRB5_MECH_OID.toString() });
		// Bytes after the framed token would belong to no token; a short token already failed in
		// TokenHeader.
		if (is.available() != 0)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamDataLenMismatch",
				new Integer[] { new Integer(len), new Integer(len - is.available()) });
		return header.getMechToken();
	}

	private static Oid krb5MechOid()
	{
		try
		{
			return new Oid("1.2.840.113554.1.2.2");
		}
		catch (GSSException exc)
		{
			// The string is a valid OID, so this cannot happen.
			throw new IllegalStateException(exc.toString());
		}
	}
}
