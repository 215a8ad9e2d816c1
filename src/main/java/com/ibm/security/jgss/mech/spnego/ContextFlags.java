/*
 * Holds the context flags an SPNEGO initiator requests and converts them to and from their DER
 * form, the RFC 4178 ContextFlags BIT STRING. The array given to the constructor and read back
 * through get uses SPNEGOContext's order (0 anonymity, 1 confidentiality, 2 delegation, 3
 * integrity, 4 mutual authentication, 5 replay detection, 6 sequence detection); the encoding
 * uses the RFC bit numbers instead, and trailing zero bits are dropped as DER requires for a
 * named bit list.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

class ContextFlags {
	
	/*
	 *	ContextFlags ::= BIT STRING {
	 *			delegFlag		(0),
	 *			mutualFlag		(1),
	 *			replayFlag		(2),
	 *			sequenceFlag	(3),
	 *			anonFlag		(4),
	 *			confFlag		(5),
	 *			integFlag		(6)
	 *	}
	 */
	
	/**
	 * Number of flags, the length of SPNEGOContext's flag array.
	 */
	private static final int COUNT = 7;
	/**
	 * RFC 4178 bit number for each index of the flag array: anonymity is bit 4, confidentiality
	 * bit 5, delegation bit 0, integrity bit 6, mutual authentication bit 1, replay detection bit
	 * 2 and sequence detection bit 3.
	 */
	private static final int[] BIT = {4, 5, 0, 6, 1, 2, 3};
	
	private boolean[] flags = new boolean[COUNT];
	
	/**
	 * Copies the flags, indexed in SPNEGOContext's order; entries past the seventh are ignored
	 * and missing ones are false.
	 */
	public ContextFlags(boolean[] state) {
		System.arraycopy(state, 0, flags, 0, Math.min(state.length, COUNT));
	}
	
	/**
	 * Reads a ContextFlags BIT STRING. Bits above 6 are not defined by RFC 4178 and are ignored.
	 */
	public ContextFlags(DerInputStream data) throws IOException {
		boolean[] bits = data.getUnalignedBitString();
		for (int i = 0; i < COUNT; i++) {
			flags[i] = BIT[i] < bits.length && bits[BIT[i]];
		}
	}
	
	/**
	 * Returns the flag at index i of SPNEGOContext's order.
	 */
	public boolean get(int i) {
		return flags[i];
	}
	
	/**
	 * Encodes the flags as a BIT STRING that ends at the highest set bit, so no flags at all
	 * gives 03 01 00 and mutual authentication alone gives 03 02 06 40.
	 */
	public byte[] encode() throws IOException {
		boolean[] bits = new boolean[COUNT];
		int length = 0;
		for (int i = 0; i < COUNT; i++) {
			if (flags[i]) {
				bits[BIT[i]] = true;
				length = Math.max(length, BIT[i] + 1);
			}
		}
		boolean[] named = new boolean[length];
		System.arraycopy(bits, 0, named, 0, length);
		
		DerOutputStream dos = new DerOutputStream();
		dos.putUnalignedBitString(named);
		return dos.toByteArray();
	}
}
