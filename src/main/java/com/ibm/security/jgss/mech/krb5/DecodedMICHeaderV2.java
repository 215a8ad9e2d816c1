/*
 * Holds the fields parsed from a MIC header that carries an encryption type and flag bytes,
 * alongside the raw header, sequence-number bytes and checksum; the arrays are stored as given,
 * not copied.
 */
package com.ibm.security.jgss.mech.krb5;

class DecodedMICHeaderV2
{
	private int encryptionType = 0;
	private byte[] sequenceNumber = null;
	private byte[] checksum = null;
	private byte[] header = null;
	private byte[] flags = null;

	DecodedMICHeaderV2(int encryptionType, byte[] header, byte[] sequenceNumber, byte[] checksum, byte[] flags)
	{
		this.encryptionType = encryptionType;
		this.header = header;
		this.sequenceNumber = sequenceNumber;
		this.checksum = checksum;
		this.flags = flags;
	}

	int encryptionType(){ return encryptionType; }

	byte[] header() { return header; }

	byte[] sequenceNumber() { return sequenceNumber; }

	byte[] checksum() { return checksum; }

	byte[] flags() { return flags; }
}
