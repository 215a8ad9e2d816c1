/*
 * Holds what was parsed from a wrap token: the integrity and confidentiality values, the raw
 * header, the sequence-number bytes, the checksum and the payload. Every array is kept by
 * reference as passed in, so caller and holder share the same bytes.
 */
package com.ibm.security.jgss.mech.krb5;

class DecodedWrapHeader
{
	private int integrity = 0;
	private int confidentiality = 0;
	private byte[] sequenceNumber = null;
	private byte[] checksum = null;
	private byte[] payload = null;
	private byte[] header = null;

	DecodedWrapHeader(int integrity, int confidentiality, byte[] header, 
		byte[] sequenceNumber, byte[] checksum, byte[] payload)
	{
		this.integrity = integrity;
		this.confidentiality = confidentiality;
		this.header = header;
		this.sequenceNumber = sequenceNumber;
		this.checksum = checksum;
		this.payload = payload;
	}

	int integrity() { return integrity; }

	int confidentiality() { return confidentiality; }

	byte[] header() { return header; }

	byte[] sequenceNumber() { return sequenceNumber; }

	byte[] checksum() { return checksum; }

	byte[] payload() { return payload; }
}
