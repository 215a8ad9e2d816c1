/*
 * Stand-in for the platform class com.ibm.misc.IOUtils of the runtime this library was written
 * for, written for this project. Stream helpers; readFully reads a known number of bytes, as the
 * Kerberos TCP client does for a length-prefixed KDC reply.
 */
package com.ibm.misc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class IOUtils {

	private IOUtils() {
	}

	/**
	 * Reads up to length bytes from the stream.
	 *
	 * @param is the stream to read
	 * @param length number of bytes wanted
	 * @param readAll if true, the stream must supply all length bytes
	 * @return the bytes read: exactly length of them, or fewer when the stream ends first and
	 *         readAll is false
	 * @throws EOFException if the stream ends before length bytes and readAll is true
	 * @throws IOException if reading fails or length is negative
	 */
	public static byte[] readFully(InputStream is, int length, boolean readAll) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length " + length);
		// Grow the buffer as data arrives rather than trusting a length taken off the wire.
		byte[] buf = new byte[Math.min(length, 8192)];
		int pos = 0;
		while (pos < length) {
			if (pos == buf.length)
				buf = Arrays.copyOf(buf, Math.min(length, buf.length * 2));
			int n = is.read(buf, pos, buf.length - pos);
			if (n < 0) {
				if (readAll)
					throw new EOFException("Expected " + length + " bytes, stream ended after " + pos);
				break;
			}
			pos += n;
		}
		return pos == buf.length ? buf : Arrays.copyOf(buf, pos);
	}
}
