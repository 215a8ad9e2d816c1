/*
 * Turns GSS channel bindings into the 16 Bnd bytes of the Kerberos authenticator checksum
 * (RFC 1964 section 1.1.1, RFC 4121 section 4.1.1.2): the MD5 digest of the initiator address
 * type and address, the acceptor address type and address, and the application data, each
 * address and the data preceded by its length, all counts as 4 little-endian bytes. Address types
 * are those of RFC 2744: 2 for IPv4, 24 for IPv6, and 255 (GSS_C_AF_NULLADDR, with no address
 * bytes) when no address is given. Without channel bindings the field is 16 zero bytes
 * (encodeNull).
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.MessageDigest;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class Krb5ChannelBinding
{
	static final int GSS_C_AF_INET = 2;
	static final int GSS_C_AF_INET6 = 24;
	static final int GSS_C_AF_NULLADDR = 255;

	private final ChannelBinding binding;
	private byte[] encoded = null;

	Krb5ChannelBinding(ChannelBinding binding) throws GSSException
	{
		if (binding == null)
			I18NException.throwGSSException(GSSException.BAD_BINDINGS, 0, "NullBindings");
		this.binding = binding;
	}

	/**
	 * Builds and keeps the byte string that hash digests.
	 */
	byte[] encode() throws GSSException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		putAddress(os, binding.getInitiatorAddress());
		putAddress(os, binding.getAcceptorAddress());
		putData(os, binding.getApplicationData());
		encoded = os.toByteArray();
		return encoded;
	}

	/**
	 * The MD5 digest of the encoding, encoding first if encode has not run.
	 */
	byte[] hash() throws GSSException
	{
		if (encoded == null)
			encode();
		try
		{
			return MessageDigest.getInstance("MD5").digest(encoded);
		}
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "MethodError",
				new String[] { "hash", exc.toString() });
		}
		return null;
	}

	/**
	 * The Bnd field of a checksum without channel bindings.
	 */
	static byte[] encodeNull()
	{
		return new byte[ContextToken.CB_SIZE];
	}

	private static void putAddress(ByteArrayOutputStream os, InetAddress address)
	{
		int type = GSS_C_AF_NULLADDR;
		byte[] bytes = null;
		if (address != null)
		{
			type = address instanceof Inet6Address ? GSS_C_AF_INET6 : GSS_C_AF_INET;
			bytes = address.getAddress();
		}
		os.write(Token.intToBytes(type), 0, 4);
		putData(os, bytes);
	}

	private static void putData(ByteArrayOutputStream os, byte[] data)
	{
		int len = data == null ? 0 : data.length;
		os.write(Token.intToBytes(len), 0, 4);
		if (len > 0)
			os.write(data, 0, len);
	}
}
