/*
 * Holds what was parsed from a wrap header that carries an encryption type, a confidentiality
 * flag, flag bytes and the ec count, along with the raw header, sequence-number bytes and payload.
 * The constructor sets every field it takes, storing arrays by reference, and the getters return
 * them unchanged.
 */
package com.ibm.security.jgss.mech.krb5;

class DecodedWrapHeaderV2
{
	private int encryptionType = 0;
	private boolean confidentiality = false;
	private byte[] sequenceNumber = null;
	private byte[] payload = null;
	private byte[] header = null;
	private byte[] flags = null;
	private int ec = 0;
	private int rrc = 0;

	DecodedWrapHeaderV2(int encryptionType, byte[] header, byte[] sequenceNumber, byte[] payload, boolean confidentiality, byte[] flags, int ec)
	{
		this.encryptionType = encryptionType;
		this.confidentiality = confidentiality;
		this.header = header;
		this.sequenceNumber = sequenceNumber;
		this.payload = payload;
		this.flags = flags;
		this.ec = ec;
	}

	int encryptionType() { return encryptionType; }

	byte[] header() { return header; }

	boolean confidentiality() { return confidentiality; }

	byte[] sequenceNumber() { return sequenceNumber; }

	byte[] flags() { return flags; }

	byte[] payload() { return payload; }

	int getEC() { return ec; }
}
