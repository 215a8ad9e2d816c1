/*
 * Holds a privately owned array of mechanism OIDs and converts it to and from its DER form, a
 * SEQUENCE of OBJECT IDENTIFIERs. A list can be built from Oid objects, from dotted OID strings or
 * by decoding a DER stream. encode produces the byte form, and getMechs hands out a copy of the
 * array.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class MechTypeList {
	
	private Oid[] list;
	
	public MechTypeList(Oid[] Oids) {
		if (Oids == null || Oids.length == 0) 
			throw new IllegalArgumentException("OIDs must not be null or empty");
		
		// Cloning keeps later changes to the caller's array out of this list, and getMechs clones
		// again on the way out.
		list = Oids.clone();
	}
	
	public MechTypeList(String[] OIDs) throws IllegalArgumentException {
		if (OIDs == null || OIDs.length == 0) 
			throw new IllegalArgumentException("OIDs must not be null or empty");
		
		list = new Oid[OIDs.length];
		for (int i=0; i < OIDs.length; i++) {
			try {
				list[i] = new Oid(OIDs[i]);
			} catch (Exception ex) {
				// A parse failure in any entry becomes the same IllegalArgumentException, with no
				// index or cause kept.
				throw new IllegalArgumentException("Invalid OID string");
			}		
		}
	}
	
	public MechTypeList(DerInputStream dis) throws GSSException, IOException {
		decode(dis);
	}
	
	private void decode(DerInputStream input) throws GSSException, IOException {
		// An empty encoded sequence yields an empty list, because only the array constructors
		// reject emptiness.
		DerValue[] ders = input.getSequence(3); //sequence of oids
		list = new Oid[ders.length];
		for (int i=0; i < ders.length; i++) {
			// Each element is re-encoded whole and then parsed again as a standalone OID.
			ObjectIdentifier oid = new ObjectIdentifier(new DerInputStream(ders[i].toByteArray()));
			list[i] = new Oid(oid.toString());
		}
	}
	
	/**
	 * Encodes the MechList. The encoding would be a sequence of 
	 * mech oid identifer value. 
	 */
	public byte[] encode() throws IOException {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		for (int i=0; i < list.length; i++) {
			ObjectIdentifier oid = new ObjectIdentifier(list[i].toString());
			DerOutputStream temp = new DerOutputStream();
			temp.putOID(oid);
			bos.write(temp.toByteArray());
		}
		
		// The OID encodings are concatenated and wrapped under tag 0x30, SEQUENCE. For two OIDs
		// the result is 0x30, a length, then two 0x06 OID fields.
		DerValue der  = new DerValue(DerValue.tag_SequenceOf, bos.toByteArray());	//seq of oid tag
		bos.close();
		return der.toByteArray();
	}
	
	public Oid[] getMechs(){
		return list.clone();
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MechTypeList:[");
		for (int i=0; i < list.length; i++) {
			sb.append(list[i] + "\n");
		}
		sb.append("]");
		return sb.toString();
	}
}
