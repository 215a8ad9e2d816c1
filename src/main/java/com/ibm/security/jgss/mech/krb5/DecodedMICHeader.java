/*
 * Holds the fields parsed from a MIC token header: the integrity algorithm, the raw header, the
 * sequence-number bytes and the checksum; the arrays are kept as given, not copied.
 */
package com.ibm.security.jgss.mech.krb5;

class DecodedMICHeader
{
	private int integrity = 0;
	private byte[] sequenceNumber = null;
	private byte[] checksum = null;
	private byte[] header = null;

	DecodedMICHeader(int integrity, byte[] header, byte[] sequenceNumber, byte[] checksum)
	{
		this.integrity = integrity;
		this.header = header;
		this.sequenceNumber = sequenceNumber;
		this.checksum = checksum;
	}

	int integrity() { return integrity; }

	byte[] header() { return header; }

	byte[] sequenceNumber() { return sequenceNumber; }

	byte[] checksum() { return checksum; }
}
