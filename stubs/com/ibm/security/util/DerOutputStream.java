/*
 * Stand-in for the platform class com.ibm.security.util.DerOutputStream of the runtime this
 * library was written for, written for this project. Appends DER (X.690) encoded values to an
 * in-memory buffer: each put method writes one complete value (tag, minimal length, contents), and
 * write(tag, ...) wraps already encoded octets in a tag, which is how explicit tags and
 * SEQUENCEs are built.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
		super();
	}

	/**
	 * Writes one value with the given tag and contents octets.
	 */
	public void write(byte tag, byte[] contents) throws IOException {
		write(tag);
		DerValue.writeLength(this, contents.length);
		write(contents, 0, contents.length);
	}

	/**
	 * Writes one value with the given tag whose contents are everything written to contents so
	 * far.
	 */
	public void write(byte tag, DerOutputStream contents) throws IOException {
		write(tag, contents.toByteArray());
	}

	public void putInteger(int value) throws IOException {
		putInteger(BigInteger.valueOf(value));
	}

	/**
	 * Writes an INTEGER in minimal two's complement form.
	 */
	public void putInteger(BigInteger value) throws IOException {
		write(DerValue.tag_Integer, value.toByteArray());
	}

	public void putEnumerated(BigInteger value) throws IOException {
		write(DerValue.tag_Enumerated, value.toByteArray());
	}

	public void putOctetString(byte[] value) throws IOException {
		write(DerValue.tag_OctetString, value);
	}

	public void putOID(ObjectIdentifier oid) throws IOException {
		write(DerValue.tag_ObjectId, oid.contents());
	}

	/**
	 * Writes a SEQUENCE whose elements are the given values, in order.
	 */
	public void putSequence(DerValue[] values) throws IOException {
		DerOutputStream elements = new DerOutputStream();
		for (int i = 0; i < values.length; i++)
			elements.write(values[i].toByteArray());
		write(DerValue.tag_Sequence, elements);
	}

	/**
	 * Writes a BIT STRING of exactly bits.length bits, bit 0 first (the high bit of the first
	 * octet); the unused low bits of the last octet are zero.
	 */
	public void putUnalignedBitString(boolean[] bits) throws IOException {
		int octets = (bits.length + 7) / 8;
		byte[] contents = new byte[octets + 1];
		contents[0] = (byte) (octets * 8 - bits.length);
		for (int i = 0; i < bits.length; i++)
			if (bits[i])
				contents[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
		write(DerValue.tag_BitString, contents);
	}
}
