/*
 * Models the target's reply in SPNEGO negotiation, with all four fields optional. One constructor
 * takes field values and copies the byte arrays; the other decodes a DER sequence of
 * context-tagged fields. encode writes the fields back in tag order 0 to 3, skipping absent ones.
 * GSSUtil.useMSInterop changes both directions: decoding ignores field 3, and encoding repeats the
 * response token in field 3 when no MIC is set.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken {
	
	/*
	 *  NegotiationToken ::= CHOICE {
	 *				negTokenTarg		[1] NegTokenTarg,
	 * 				negTokenInit		[0] NegTokenInit
	 *	}
	 *	NegTokenTarg ::= SEQUENCE {
	 * 			negResult      		[0] ENUMERATED {accept_completed(0),
	 *                        				    accept_incomplete(1),
	 *                                          reject(2)                  } OPTIONAL,
	 *    		supportedMech   	[1] MechType OPTIONAL,
	 *     		responseToken   	[2] OCTET STRING OPTIONAL,
	 *     		mechListMIC     	[3] OCTET STRING OPTIONAL
	 *     		. . .                          
	 *    }	 
	 */
	
	private Integer negResult;
	/**
	 * Values negResult takes, matching the ENUMERATED in the ASN.1 above.
	 */
	public static final int ACCEPT_COMPLETED = 0;
	public static final int ACCEPT_INCOMPLETE = 1;
	public static final int REJECT = 2;
	private static Debug debug = new Debug();
	/**
	 * Read once per instance; it guards building hex dumps when the context debug category is off.
	 */
	private boolean DEBUG = debug.on(Debug.OPTS_CAT_CONTEXT);
	private static HexDumpEncoder hde = new HexDumpEncoder();
	
	private Oid supportedMech;
	private byte[] responseToken;
	private byte[] mechListMIC;
	
	public TargNegToken(Integer result, Oid mech, byte[] response, byte[] MIC) {
		negResult = result;
		supportedMech = mech;		
		if (response != null)
			responseToken = response.clone();
		if (MIC != null)
			mechListMIC = MIC.clone();
	}
	
	public TargNegToken(DerInputStream data) throws IOException, GSSException {
		decode(data);
	}

	private void decode(DerInputStream data) throws IOException, GSSException {
		
		// The argument 3 is only an initial size, and an empty sequence leaves every field null.
		DerValue[] ders = data.getSequence(3);		
		
		if (ders.length <= 0) return;
		for (int i=0; i < ders.length;i++) {
			// Only the low five bits, the tag number, are kept, so the class and constructed bits
			// are ignored. For example, 0xA1 gives 1 and selects supportedMech.
			int tag = ders[i].getTag() & 0x1F;
			
			switch (tag) {
			case 0:
				negResult = new Integer(ders[i].getData().getEnumerated().intValue());
				break;
			case 1:
				supportedMech = new Oid(ders[i].getData().getOID().toString());
				break;
			case 2:
				responseToken = ders[i].getData().getOctetString();
				break;
			case 3:
				// With useMSInterop on, a received field 3 is skipped, so getMIC returns null for
				// such tokens.
				if (!GSSUtil.useMSInterop()) {		//MS interop: discard 3rd token
					mechListMIC = ders[i].getData().getOctetString();
					if (DEBUG) 
						debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGOToken TargNegToken: MechListMIC Token = " + getHexBytes(mechListMIC));
				}
				break;
			default:
				// Any tag number above 3 fails the whole decode with IOException.
				throw new IOException("Invalid tag number");
			}
		}
	}

	public byte[] encode() throws IOException {

		ArrayList list = new ArrayList();		

		if (negResult != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putEnumerated(new BigInteger(negResult.toString()));
			// createTag(0x80, true, n) builds the constructed context-specific tag [n], 0xA0 plus
			// n. It wraps the full inner encoding, which is the explicit tagging that decode
			// unwraps through getData.
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x0), dos.toByteArray()); 
			list.add(der);		
		}
		
		if (supportedMech != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putOID(new ObjectIdentifier(supportedMech.toString()));
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x1), dos.toByteArray()); 
			list.add(der);	
		}
				
		if (responseToken != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putOctetString(responseToken);
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x2), dos.toByteArray());  
			list.add(der);			
		}
		
		if (mechListMIC != null) {
			DerOutputStream dos = new DerOutputStream();
			dos.putOctetString(mechListMIC);
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x3), dos.toByteArray());
			list.add(der);		
		}
		else if (GSSUtil.useMSInterop() && responseToken != null) {	//send again for MS interop
			if (DEBUG) debug.out(Debug.OPTS_CAT_CONTEXT, "SPNEGOToken TargNegToken: sending additional token for MS Interop");
			DerOutputStream dos = new DerOutputStream();
			dos.putOctetString(responseToken);
			DerValue der = new DerValue(DerValue.createTag(DerValue.TAG_CONTEXT,true,(byte) 0x3), dos.toByteArray());  
			list.add(der);
		}
		
		DerValue[] ders = new DerValue[list.size()];
		list.toArray(ders);
		
		DerOutputStream dos = new DerOutputStream();
		// The tagged fields are wrapped in an outer SEQUENCE; with every field null this is an
		// empty sequence.
		dos.putSequence(ders);
		
		return dos.toByteArray();
	}

	public Integer getResult() {
		return negResult;
	}

	public Oid getSelectedMech() {
		return supportedMech;
	}

	/**
	 * Returns the stored array without copying, unlike the constructor, which copies its inputs.
	 */
	public byte[] getResponse() {
		return responseToken;
	}

	public byte[] getMIC() {
		return mechListMIC;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();	
		sb.append("TargNegToken: [");
		if (negResult != null)
			sb.append("\n\tnegResult:" + negResult.toString());
		if (supportedMech != null)
			sb.append("\n\tsupportedMech: " + supportedMech.toString());
		if(responseToken != null)
			sb.append("\n\tresponseToken: " + getHexBytes(responseToken));
		if (mechListMIC != null)
			sb.append("\n\tmechListMIC: " + getHexBytes(mechListMIC));
		sb.append("\n]");
		
		return sb.toString();
	}
	
	private String getHexBytes(byte[] bytes) {
		return hde.encode(bytes).toString();
	}
}
