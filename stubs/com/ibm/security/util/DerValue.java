/*
 * Stand-in for the platform class com.ibm.security.util.DerValue of the runtime this library was
 * written for, written for this project. One DER (X.690) value: a single-octet tag and its
 * contents octets. Values are built from a tag and contents, decoded from a complete encoding or
 * read from a stream, and give typed access to the universal types the GSS and Kerberos code uses.
 * getData returns one stream over the contents that is shared by all callers, so successive
 * getData().getDerValue() calls walk through the elements of a constructed value.
 */
package com.ibm.security.util;

import com.ibm.misc.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DerValue {

	// Universal tags (with the constructed bit where the type is always constructed)
	public static final byte tag_Integer = 0x02;
	public static final byte tag_BitString = 0x03;
	public static final byte tag_OctetString = 0x04;
	public static final byte tag_ObjectId = 0x06;
	public static final byte tag_Enumerated = 0x0A;
	public static final byte tag_GeneralizedTime = 0x18;
	public static final byte tag_GeneralString = 0x1B;
	public static final byte tag_Sequence = 0x30;
	public static final byte tag_SequenceOf = 0x30;

	// Tag classes (bits 8 and 7 of the tag octet)
	public static final byte TAG_APPLICATION = 0x40;
	public static final byte TAG_CONTEXT = (byte) 0x80;

	private static final int CONSTRUCTED = 0x20;
	private static final int CLASS_MASK = 0xC0;
	private static final int NUMBER_MASK = 0x1F;

	private final byte tag;
	private final byte[] data;
	// Created on the first getData call and then handed to every caller.
	private DerInputStream stream;

	/**
	 * Builds a value from a tag and its contents octets; the contents are copied.
	 */
	public DerValue(byte tag, byte[] contents) {
		this.tag = tag;
		this.data = contents == null ? new byte[0] : contents.clone();
	}

	/**
	 * Decodes a complete encoding holding exactly one value.
	 *
	 * @throws IOException if the encoding is truncated, not DER, or followed by extra octets
	 */
	public DerValue(byte[] encoding) throws IOException {
		if (encoding == null)
			throw new IOException("DER: null encoding");
		DerInputStream in = new DerInputStream(encoding);
		DerValue v = in.getDerValue();
		if (in.available() != 0)
			throw new IOException("DER: " + in.available() + " extra octets after the value");
		this.tag = v.tag;
		this.data = v.data;
	}

	/**
	 * Reads one value (tag, length and contents) from the stream, leaving the stream right after
	 * it.
	 *
	 * @throws IOException if the stream ends inside the value or the length is not DER
	 */
	public DerValue(InputStream in) throws IOException {
		int t = in.read();
		if (t < 0)
			throw new EOFException("DER: end of stream before the tag");
		if ((t & NUMBER_MASK) == NUMBER_MASK)
			throw new IOException("DER: multi-octet tag numbers are not supported");
		int first = in.read();
		if (first < 0)
			throw new EOFException("DER: end of stream before the length");
		int len;
		if (first < 0x80) {
			len = first;
		} else {
			int n = first & 0x7F;
			if (n == 0)
				throw new IOException("DER: indefinite length is not allowed");
			if (n > 4)
				throw new IOException("DER: length of " + n + " octets is too large");
			len = 0;
			for (int i = 0; i < n; i++) {
				int b = in.read();
				if (b < 0)
					throw new EOFException("DER: end of stream inside the length");
				len = (len << 8) | b;
			}
			// Non-minimal long forms are accepted (liberal in what is received); only lengths
			// that overflow an int are refused.
			if (len < 0)
				throw new IOException("DER: length is too large");
		}
		// readFully grows its buffer as data arrives, so a bogus length cannot force a huge
		// allocation, and it throws EOFException when the stream ends early.
		this.tag = (byte) t;
		this.data = IOUtils.readFully(in, len, true);
	}

	/**
	 * Builds a single-octet tag, e.g. (TAG_CONTEXT, true, 1) gives 0xA1.
	 *
	 * @param tagClass 0 (universal), TAG_APPLICATION, TAG_CONTEXT or 0xC0 (private)
	 * @param constructed whether the constructed bit is set
	 * @param number tag number, 0 to 30
	 */
	public static byte createTag(byte tagClass, boolean constructed, byte number) {
		int t = (tagClass & CLASS_MASK) | (number & NUMBER_MASK);
		if (constructed)
			t |= CONSTRUCTED;
		return (byte) t;
	}

	public byte getTag() {
		return tag;
	}

	/**
	 * Returns the stream over the contents octets. Every call returns the same stream, so what
	 * one caller reads is consumed for the next.
	 */
	public DerInputStream getData() {
		if (stream == null)
			stream = new DerInputStream(data);
		return stream;
	}

	/**
	 * Returns a copy of the contents octets.
	 */
	public byte[] getDataBytes() {
		return data.clone();
	}

	/**
	 * Returns the whole encoding: tag, DER length and contents.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 6);
		out.write(tag);
		writeLength(out, data.length);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	// Writes a DER length: short form below 128, otherwise 0x8n and n big-endian octets.
	static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
			return;
		}
		int n = 1;
		while (n < 4 && (len >>> (n * 8)) != 0)
			n++;
		out.write(0x80 | n);
		for (int i = n - 1; i >= 0; i--)
			out.write(len >>> (i * 8));
	}

	private void expectTag(byte expected, String name) throws IOException {
		if (tag != expected)
			throw new IOException("DER: expected " + name + " (tag 0x" + hex(expected)
					+ "), found tag 0x" + hex(tag));
	}

	static String hex(byte b) {
		return Integer.toHexString((b & 0xFF) | 0x100).substring(1);
	}

	public BigInteger getBigInteger() throws IOException {
		expectTag(tag_Integer, "INTEGER");
		return integerValue("INTEGER");
	}

	/**
	 * Returns an ENUMERATED value.
	 */
	BigInteger getEnumerated() throws IOException {
		expectTag(tag_Enumerated, "ENUMERATED");
		return integerValue("ENUMERATED");
	}

	// Two's complement contents; redundant leading octets are tolerated when reading.
	private BigInteger integerValue(String name) throws IOException {
		if (data.length == 0)
			throw new IOException("DER: empty " + name);
		return new BigInteger(data);
	}

	public byte[] getOctetString() throws IOException {
		expectTag(tag_OctetString, "OCTET STRING");
		return data.clone();
	}

	public ObjectIdentifier getOID() throws IOException {
		expectTag(tag_ObjectId, "OBJECT IDENTIFIER");
		return new ObjectIdentifier(data);
	}

	/**
	 * Returns a BIT STRING as one boolean per bit, the first bit at index 0.
	 */
	public boolean[] getUnalignedBitString() throws IOException {
		expectTag(tag_BitString, "BIT STRING");
		if (data.length == 0)
			throw new IOException("DER: BIT STRING without the unused-bits octet");
		if (data[0] < 0 || data[0] > 7 || (data.length == 1 && data[0] != 0))
			throw new IOException("DER: bad unused-bits count " + data[0] + " in BIT STRING");
		int count = (data.length - 1) * 8 - data[0];
		boolean[] bits = new boolean[count];
		for (int i = 0; i < count; i++)
			bits[i] = (data[1 + i / 8] & (0x80 >>> (i % 8))) != 0;
		return bits;
	}

	public String toString() {
		return "DerValue[tag=0x" + hex(tag) + ", length=" + data.length + "]";
	}
}
