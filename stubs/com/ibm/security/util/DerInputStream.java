/*
 * Stand-in for the platform class com.ibm.security.util.DerInputStream of the runtime this library
 * was written for, written for this project. Reads DER (X.690) values one after another from a
 * byte range. Each typed read takes the next whole value, checks its tag and returns the decoded
 * content; on a wrong tag or short data it throws IOException and leaves the position unchanged.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

public class DerInputStream {

	private final byte[] buf;
	private int pos;
	private final int end;

	/**
	 * Reads from the whole array, which is not copied and must not change while it is read.
	 */
	public DerInputStream(byte[] data) {
		this(data, 0, data.length);
	}

	/**
	 * Reads from len octets of buf starting at offset.
	 */
	public DerInputStream(byte[] buf, int offset, int len) {
		if (offset < 0 || len < 0 || offset + len > buf.length)
			throw new IllegalArgumentException("Bad offset or length");
		this.buf = buf;
		this.pos = offset;
		this.end = offset + len;
	}

	/**
	 * Reads the next value, whatever its tag.
	 */
	public DerValue getDerValue() throws IOException {
		if (pos >= end)
			throw new IOException("DER: no more data");
		int p = pos;
		byte tag = buf[p++];
		if ((tag & 0x1F) == 0x1F)
			throw new IOException("DER: multi-octet tag numbers are not supported");
		if (p >= end)
			throw new IOException("DER: data ends before the length");
		int first = buf[p++] & 0xFF;
		int len;
		if (first < 0x80) {
			len = first;
		} else {
			int n = first & 0x7F;
			DerValue.checkLengthOctetCount(n);
			if (end - p < n)
				throw new IOException("DER: data ends inside the length");
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (buf[p++] & 0xFF);
			DerValue.checkLongLength(len);
		}
		if (end - p < len)
			throw new IOException("DER: value is truncated, expected " + len
					+ " contents octets, found " + (end - p));
		byte[] contents = new byte[len];
		System.arraycopy(buf, p, contents, 0, len);
		pos = p + len;
		return new DerValue(tag, contents, true);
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

	public int getInteger() throws IOException {
		return read(DerValue::getInteger);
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

	public Date getGeneralizedTime() throws IOException {
		return read(DerValue::getGeneralizedTime);
	}

	public String getGeneralString() throws IOException {
		return read(DerValue::getGeneralString);
	}

	public byte[] getBitString() throws IOException {
		return read(DerValue::getBitString);
	}

	public boolean[] getUnalignedBitString() throws IOException {
		return read(DerValue::getUnalignedBitString);
	}

	public boolean getBoolean() throws IOException {
		return read(DerValue::getBoolean);
	}

	/**
	 * Number of octets not yet read.
	 */
	public int available() {
		return end - pos;
	}

	/**
	 * Returns the next octet (normally a tag) without consuming it.
	 *
	 * @throws IOException if no data is left
	 */
	public int peekByte() throws IOException {
		if (pos >= end)
			throw new IOException("DER: no more data");
		return buf[pos] & 0xFF;
	}
}
