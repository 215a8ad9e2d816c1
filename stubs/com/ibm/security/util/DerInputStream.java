/*
 * Stand-in for the platform class com.ibm.security.util.DerInputStream of the runtime this library
 * was written for, written for this project. Reads DER (X.690) values one after another from a
 * byte array. Each typed read takes the next whole value, checks its tag and returns the decoded
 * content; on a wrong tag or short data it throws IOException and leaves the position unchanged.
 */
package com.ibm.security.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

public class DerInputStream {

	private final byte[] buf;
	private int pos;

	/**
	 * Reads from the whole array, which is not copied and must not change while it is read.
	 */
	public DerInputStream(byte[] data) {
		this.buf = data;
	}

	/**
	 * Reads the next value, whatever its tag.
	 */
	public DerValue getDerValue() throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(buf, pos, buf.length - pos);
		DerValue value = new DerValue(in);
		pos = buf.length - in.available();
		return value;
	}

	/**
	 * Reads a SEQUENCE and returns its elements.
	 *
	 * @param sizeHint expected number of elements (an initial capacity only)
	 */
	public DerValue[] getSequence(int sizeHint) throws IOException {
		int start = pos;
		DerValue seq = getDerValue();
		if (seq.getTag() != DerValue.tag_Sequence) {
			pos = start;
			throw new IOException("DER: expected SEQUENCE (tag 0x30), found tag 0x"
					+ DerValue.hex(seq.getTag()));
		}
		DerInputStream in = seq.getData();
		ArrayList<DerValue> list = new ArrayList<DerValue>(Math.max(sizeHint, 1));
		try {
			while (in.available() > 0)
				list.add(in.getDerValue());
		} catch (IOException e) {
			pos = start;
			throw e;
		}
		return list.toArray(new DerValue[list.size()]);
	}

	// The typed reads below restore the position when the value is not of the expected type.
	private interface Reader<T> {
		T read(DerValue v) throws IOException;
	}

	private <T> T read(Reader<T> r) throws IOException {
		int start = pos;
		try {
			return r.read(getDerValue());
		} catch (IOException e) {
			pos = start;
			throw e;
		}
	}

	public BigInteger getBigInteger() throws IOException {
		return read(DerValue::getBigInteger);
	}

	public BigInteger getEnumerated() throws IOException {
		return read(DerValue::getEnumerated);
	}

	public byte[] getOctetString() throws IOException {
		return read(DerValue::getOctetString);
	}

	public ObjectIdentifier getOID() throws IOException {
		return read(DerValue::getOID);
	}

	public boolean[] getUnalignedBitString() throws IOException {
		return read(DerValue::getUnalignedBitString);
	}

	/**
	 * Number of octets not yet read.
	 */
	public int available() {
		return buf.length - pos;
	}

	/**
	 * Returns the next octet (normally a tag) without consuming it.
	 *
	 * @throws IOException if no data is left
	 */
	public int peekByte() throws IOException {
		if (pos >= buf.length)
			throw new IOException("DER: no more data");
		return buf[pos] & 0xFF;
	}
}
