/*
 * Stand-in for the platform class com.ibm.misc.HexDumpEncoder of the runtime this library was
 * written for, written for this project. Formats bytes as a classic hex dump for debug output:
 * each line holds a four-digit hex offset, up to 16 bytes in hex (an extra space after the
 * eighth) and the same bytes as printable ASCII, with '.' for anything else.
 */
package com.ibm.misc;

public class HexDumpEncoder {

	private static final int BYTES_PER_LINE = 16;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public HexDumpEncoder() {
	}

	/**
	 * Returns the dump with lines separated by newlines and no newline after the last line.
	 */
	public String encode(byte[] buf) {
		String dump = encodeBuffer(buf);
		return dump.endsWith("\n") ? dump.substring(0, dump.length() - 1) : dump;
	}

	/**
	 * Returns the dump with every line, the last one included, ended by a newline.
	 */
	public String encodeBuffer(byte[] buf) {
		StringBuilder sb = new StringBuilder((buf.length / BYTES_PER_LINE + 1) * 75);
		for (int off = 0; off < buf.length; off += BYTES_PER_LINE) {
			int n = Math.min(BYTES_PER_LINE, buf.length - off);
			appendOffset(sb, off);
			sb.append(": ");
			for (int i = 0; i < BYTES_PER_LINE; i++) {
				if (i == 8)
					sb.append(' ');
				if (i < n) {
					int b = buf[off + i] & 0xFF;
					sb.append(HEX[b >>> 4]).append(HEX[b & 0x0F]).append(' ');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ');
			for (int i = 0; i < n; i++) {
				int b = buf[off + i] & 0xFF;
				sb.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	// Offset as four hex digits (more when the dump passes 64 KB).
	private static void appendOffset(StringBuilder sb, int off) {
		String h = Integer.toHexString(off).toUpperCase();
		for (int i = h.length(); i < 4; i++)
			sb.append('0');
		sb.append(h);
	}
}
