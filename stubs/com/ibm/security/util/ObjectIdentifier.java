/*
 * Stand-in for the platform class com.ibm.security.util.ObjectIdentifier of the runtime this
 * library was written for, written for this project. An ASN.1 OBJECT IDENTIFIER, kept as its DER
 * contents octets (X.690 8.19: the first two arcs joined as 40 * first + second, each arc in
 * base-128 with the high bit set on all but the last octet) together with its dotted form.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class ObjectIdentifier {

	private static final BigInteger FORTY = BigInteger.valueOf(40);
	private static final BigInteger EIGHTY = BigInteger.valueOf(80);

	// DER contents octets (without tag and length)
	private final byte[] encoding;
	private final String dotted;

	/**
	 * Parses a dotted OID such as "1.3.6.1.5.5.2".
	 *
	 * @throws IOException if the string is not a valid OID (fewer than two arcs, a first arc
	 *         above 2, a second arc above 39 under arcs 0 and 1, or a non-numeric arc)
	 */
	public ObjectIdentifier(String dotted) throws IOException {
		if (dotted == null)
			throw new IOException("OID: null string");
		String[] parts = dotted.split("\\.", -1);
		if (parts.length < 2)
			throw new IOException("OID: \"" + dotted + "\" needs at least two arcs");
		BigInteger[] arcs = new BigInteger[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (p.isEmpty() || (p.length() > 1 && p.charAt(0) == '0'))
				throw new IOException("OID: bad arc \"" + p + "\" in \"" + dotted + "\"");
			for (int j = 0; j < p.length(); j++)
				if (p.charAt(j) < '0' || p.charAt(j) > '9')
					throw new IOException("OID: bad arc \"" + p + "\" in \"" + dotted + "\"");
			arcs[i] = new BigInteger(p);
		}
		if (arcs[0].compareTo(BigInteger.TWO) > 0)
			throw new IOException("OID: first arc of \"" + dotted + "\" must be 0, 1 or 2");
		if (arcs[0].compareTo(BigInteger.TWO) < 0 && arcs[1].compareTo(FORTY) >= 0)
			throw new IOException("OID: second arc of \"" + dotted + "\" must be below 40");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeArc(out, arcs[0].multiply(FORTY).add(arcs[1]));
		for (int i = 2; i < arcs.length; i++)
			writeArc(out, arcs[i]);
		this.encoding = out.toByteArray();
		this.dotted = toDotted(arcs);
	}

	/**
	 * Reads an OBJECT IDENTIFIER value from the stream.
	 */
	public ObjectIdentifier(DerInputStream in) throws IOException {
		ObjectIdentifier oid = in.getOID();
		this.encoding = oid.encoding;
		this.dotted = oid.dotted;
	}

	/**
	 * Package-private: decodes DER contents octets, which are kept without copying.
	 */
	ObjectIdentifier(byte[] contents) throws IOException {
		if (contents.length == 0)
			throw new IOException("OID: empty encoding");
		if (contents[contents.length - 1] < 0)
			throw new IOException("OID: encoding is truncated inside an arc");
		java.util.List<BigInteger> arcs = new java.util.ArrayList<BigInteger>();
		int i = 0;
		while (i < contents.length) {
			if ((contents[i] & 0xFF) == 0x80)
				throw new IOException("OID: arc has a leading 0x80 octet");
			BigInteger v = BigInteger.ZERO;
			int b;
			do {
				b = contents[i++] & 0xFF;
				v = v.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			} while ((b & 0x80) != 0);
			if (arcs.isEmpty()) {
				if (v.compareTo(EIGHTY) >= 0) {
					arcs.add(BigInteger.TWO);
					arcs.add(v.subtract(EIGHTY));
				} else {
					BigInteger[] qr = v.divideAndRemainder(FORTY);
					arcs.add(qr[0]);
					arcs.add(qr[1]);
				}
			} else {
				arcs.add(v);
			}
		}
		this.encoding = contents;
		this.dotted = toDotted(arcs.toArray(new BigInteger[arcs.size()]));
	}

	// Base 128, most significant group first, high bit set on every octet but the last.
	private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int g = groups - 1; g >= 0; g--) {
			int b = arc.shiftRight(g * 7).intValue() & 0x7F;
			out.write(g > 0 ? (b | 0x80) : b);
		}
	}

	private static String toDotted(BigInteger[] arcs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arcs.length; i++) {
			if (i > 0)
				sb.append('.');
			sb.append(arcs[i]);
		}
		return sb.toString();
	}

	/**
	 * Package-private: the DER contents octets (not a copy).
	 */
	byte[] contents() {
		return encoding;
	}

	/**
	 * Returns the dotted form, e.g. "1.2.840.113554.1.2.2".
	 */
	public String toString() {
		return dotted;
	}

	public boolean equals(Object other) {
		return other instanceof ObjectIdentifier
				&& Arrays.equals(encoding, ((ObjectIdentifier) other).encoding);
	}

	public int hashCode() {
		return Arrays.hashCode(encoding);
	}
}
