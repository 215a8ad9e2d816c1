/*
 * Stand-in for the platform class com.ibm.security.util.Password of the runtime this library was
 * written for, written for this project. Reads one password line: from the console without echo
 * when the stream is System.in and a console exists, otherwise byte by byte from the stream (so
 * nothing after the line is consumed).
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class Password {

	private Password() {
	}

	/**
	 * Reads one line as a password, without its line terminator.
	 *
	 * @param in the stream to read; System.in is read through the console when there is one
	 * @return the password characters, or null if the stream ends before anything is read
	 * @throws IOException if reading fails
	 */
	public static char[] readPassword(InputStream in) throws IOException {
		Console console = System.console();
		if (in == System.in && console != null)
			return console.readPassword();

		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		boolean any = false;
		while ((b = in.read()) != -1) {
			any = true;
			if (b == '\n')
				break;
			line.write(b);
		}
		if (!any)
			return null;
		byte[] bytes = line.toByteArray();
		int len = bytes.length;
		if (len > 0 && bytes[len - 1] == '\r')
			len--;
		CharBuffer cb = Charset.defaultCharset().decode(ByteBuffer.wrap(bytes, 0, len));
		char[] pwd = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
		// Clear the copies made here for decoding.
		Arrays.fill(bytes, (byte) 0);
		Arrays.fill(cb.array(), ' ');
		return pwd;
	}
}
