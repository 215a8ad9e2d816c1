/*
 * Models the initiator's token in SPNEGO negotiation, with all four fields optional: the first
 * token carries the mechanism list, and later ones usually only a mechanism token or a MIC. One
 * constructor takes field values and copies the byte arrays; the other decodes a DER sequence of
 * context-tagged fields. encode writes the fields back in tag order 0 to 3, skipping absent ones,
 * and returns the bare SEQUENCE; the caller adds the [0] CHOICE tag of NegotiationToken.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;

class InitNegToken {
	
	/*
	 *  NegotiationToken ::= CHOICE {
	 *				negTokenInit		[0] NegTokenInit,
	 *				negTokenResp		[1] NegTokenResp
	 *	}
	 *	NegTokenInit ::= SEQUENCE {
	 *			mechTypes			[0] MechTypeList,
	 *			reqFlags			[1] ContextFlags  OPTIONAL,
	 *			mechToken			[2] OCTET STRING  OPTIONAL,
	 *			mechListMIC			[3] OCTET STRING  OPTIONAL,
	 *			. . .
	 *	}
	 *
	 * mechTypes is treated as optional too, because continuation tokens from SPNEGOContext carry
	 * no mechanism list.
	 */
	
	private MechTypeList mechTypes;
	private ContextFlags reqFlags;
	private byte[] mechToken;
	private byte[] mechListMIC;
	
	public InitNegToken(MechTypeList mechs, ContextFlags flags, byte[] token, byte[] MIC) {
		mechTypes = mechs;
		reqFlags = flags;
		if (token != null)
			mechToken = token.clone();
		if (MIC != null)
			mechListMIC = MIC.clone();
	}
	
	/**
	 * Decodes from a stream positioned at the NegTokenInit SEQUENCE, that is, the contents of the
	 * [0] CHOICE tag.
	 */
	public InitNegToken(DerInputStream data) throws IOException, GSSException {
		decode(data);
	}
	
	private void decode(DerInputStream data) throws IOException, GSSException {
		
		// The argument 4 is only an initial size, and an empty sequence leaves every field null.
		DerValue[] ders = data.getSequence(4);
		
		for (int i=0; i < ders.length; i++) {
			// Only the tag number is kept, as in TargNegToken; each field is an explicit tag whose
			// contents getData reads.
			int tag = ders[i].getTag() & 0x1F;
			
			switch (tag) {
			case 0:
				mechTypes = new MechTypeList(ders[i].getData());
				break;
			case 1:
				reqFlags = new ContextFlags(ders[i].getData());
				break;
			case 2:
				mechToken = ders[i].getData().getOctetString();
				break;
			case 3:
				mechListMIC = ders[i].getData().getOctetString();
				break;
			default:
				// Any tag number above 3 fails the whole decode with IOException.
				throw new IOException("Invalid tag number");
			}
		}
	}
	
	public byte[] encode() throws IOException {
		
		ArrayList<DerValue> list = new ArrayList<DerValue>();
		
		if (mechTypes != null) {
			// MechTypeList.encode already gives the SEQUENCE OF OID, which the explicit [0] wraps.
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x0), mechTypes.encode());
			list.add(der);
		}
		
		if (reqFlags != null) {
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x1), reqFlags.encode());
			list.add(der);
		}
		
		if (mechToken != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putOctetString(mechToken);
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x2), dos.toByteArray());
			list.add(der);
		}
		
		if (mechListMIC != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putOctetString(mechListMIC);
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x3), dos.toByteArray());
			list.add(der);
		}
		
		DerValue[] ders = new DerValue[list.size()];
		list.toArray(ders);
		
		DerOutputStream dos = new DerOutputStream();
		dos.putSequence(ders);
		
		return dos.toByteArray();
	}
	
	/**
	 * Null when the token carries no mechanism list, as continuation tokens do.
	 */
	public MechTypeList getMechTypes() {
		return mechTypes;
	}
	
	public ContextFlags getReqFlags() {
		return reqFlags;
	}
	
	/**
	 * Returns the stored array without copying, unlike the constructor, which copies its inputs.
	 */
	public byte[] getMechToken() {
		return mechToken;
	}
	
	public byte[] getMechListMIC() {
		return mechListMIC;
	}
}
