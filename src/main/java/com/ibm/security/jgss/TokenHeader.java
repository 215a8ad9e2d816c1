/*
 * Parses and builds the GSS-API initial context token framing: a 0x60 application tag, a DER
 * length, the DER-encoded mechanism OID, then the mechanism-specific bytes. The decoding
 * constructors pass a byte array or stream to decode, which reads the tag, length and OID, and
 * they can optionally read the remaining inner token. Otherwise the stream is left positioned at
 * the inner token for the caller. The Oid-and-bytes constructor is the encoding side; asn1Encode
 * joins the OID and the inner token and wraps them in the tag. mechTokenLen is set only by
 * decoding, and encodedLength only by encoding.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class TokenHeader {
	
	// Useful defines
	private static final byte TAG = (byte)0x60; //bits 8 and 7 = 01 (application), bits 6-1 = value 0, bit 6 = constructed
	/**
	 * Combined with class 0x40 in asn1Encode to form the outer tag, so the tag number is 0.
	 */
	private static final byte GSS_MSG_TAG = (byte)0x00; //bits 8-1 = value 0

	// The mechanism oid, as opposed to the full token oid 
	private Oid mechOid = null;
	// The inner token
	private byte[] innerToken = null;
	// Holds the length of the mechanism specific token
	private int mechTokenLen = 0;
	// Holds the DER encoded length, which may be used outside of this class.
	private int encodedLength = 0;
	// Debug utility
	private Debug debug = new Debug();
	
	public TokenHeader(byte[] token) throws GSSException {
		if (token == null) I18NException.throwGSSException(
			GSSException.FAILURE, 0, "NullToken");
		ByteArrayInputStream is = new ByteArrayInputStream(token);
		// Only the header is parsed, so getMechToken returns null for objects built this way.
		decodeToken(is, false);
	}
	
	public TokenHeader(byte[] token, boolean readInnerToken) throws GSSException {
		if (token == null) I18NException.throwGSSException(
			GSSException.FAILURE, 0, "NullToken");
		ByteArrayInputStream is = new ByteArrayInputStream(token);
		decodeToken(is, readInnerToken);
	}
	
	/**
	 * A null stream is rejected inside decode with DEFECTIVE_TOKEN, while the byte-array forms
	 * report FAILURE.
	 */
	public TokenHeader(InputStream inStream) throws GSSException {
		decodeToken(inStream, false);
	}
	
	public TokenHeader(InputStream inStream, boolean readInnerToken) throws GSSException {
		decodeToken(inStream, readInnerToken);
	}
	
	private void decodeToken(InputStream is, boolean readInnerToken) throws GSSException {
		decode(is);
		// Must follow decode, because readInnerToken uses the mechTokenLen that decode sets and
		// expects the stream to sit right after the OID.
		if (readInnerToken) {
			readInnerToken(is);
		}
	}
	
	// Accepts information for use in encoding the Mech token. Note that
	// here we are grabbing references to the parameters rather than 
	// copying them.
	public TokenHeader(Oid mech, byte[] innerToken) throws GSSException {
		this.mechOid = mech;
		this.innerToken = innerToken;
	}

	public void asn1Encode(OutputStream outStream) throws GSSException {
	
		if (outStream == null) I18NException.throwGSSException(
			GSSException.FAILURE, 0, "NullStream");
		// The whole token is built in memory first, so nothing is written to the stream if
		// encoding fails.
		byte[] token = asn1Encode();
		if (token != null) {
			try {
				encodedLength = token.length;
				outStream.write(token);
				outStream.flush();
			} catch (Exception exc) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
					"StreamWriteError", new String[] {exc.toString()});
			} 
		}
	} 
	
	public byte[] asn1Encode() throws GSSException {

		byte[] token = null;
		if (mechOid == null) throw new GSSException(GSSException.FAILURE, 0, "MissingMechOid");
		if (innerToken == null) throw new GSSException(GSSException.FAILURE, 0, "MissingMechToken");
		try {
			// get the DER value of the mechanism
			byte[] mech = mechOid.getDER();
			debug.out(Debug.OPTS_CAT_MARSHAL, "mech DER=");
			debug.out(Debug.OPTS_CAT_MARSHAL, mech);
			debug.out(Debug.OPTS_CAT_MARSHAL, "inner token=");
			debug.out(Debug.OPTS_CAT_MARSHAL, innerToken);

			// Now we wrap the mechanism specific token with the 
			// mechanism and token headers.
			// Set up token
			// Assemble the above binary value into a mech specific token.
			// For ease of operation, we position them as a byte array
			token = new byte[innerToken.length + mech.length];
			
			// Copy arrays
			int offset = 0;
			// Oid.getDER already includes the OID's own tag and length, so the inner token follows
			// it with no separator.
			System.arraycopy(mech, 0, token, offset, mech.length);
			offset += mech.length;
			System.arraycopy(innerToken, 0, token, offset, innerToken.length);

			// ASN.1 encode it as [APPLICATION 0] (0x40 = application class)
			DerOutputStream bytes = new DerOutputStream();	
			// DerOutputStream writes the tag, a DER length for token.length and then the bytes,
			// which is the layout that getSizeForEncoding predicts and the same tag that decode
			// checks for.
			bytes.write(DerValue.createTag(DerValue.TAG_APPLICATION, true, GSS_MSG_TAG), token);
			token = bytes.toByteArray();
			debug.out(Debug.OPTS_CAT_MARSHAL, "asn1Encoded token="); 
			debug.out(Debug.OPTS_CAT_MARSHAL, token); 
			encodedLength = token.length;
			return token;
		} catch (Exception exc) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					"EncodingError", new String[] {exc.toString()});
		}
		// Reached only after throwGSSException, which always throws; the return keeps Java's flow
		// analysis satisfied.
		return null;
	} 	
	
	public Oid getMechanism() {
		return mechOid;
	}
	
	/**
	 * Valid after decoding even when the inner token was not read, so callers can read exactly
	 * that many bytes from the stream themselves.
	 */
	public int getMechTokenLen() {
		return mechTokenLen;
	}
	
	public byte[] getMechToken() {
		return innerToken;	
	}

	/**
	 * Predicts the output size of asn1Encode as the OID DER plus the inner length, plus the length
	 * octets, plus one tag byte. An 11-byte OID with a 100-byte inner token gives 111, which needs
	 * one length octet, for 113. With 200 inner bytes the sum is 211, which needs two octets, for
	 * 214.
	 */
	static int getSizeForEncoding(Oid mech, int innerTokenLen) throws GSSException {
		// Size of {tag} {length} {mech} {token}
		int mechDerSize = mech.getDER().length;
		int size = mechDerSize + innerTokenLen;
		size += getDerLenSize(size);
		return size + 1;
	}

	// Number of octets needed to DER encode a length
	private static int getDerLenSize(int len) {
		// Short form covers 0 to 127; larger values take one 0x8n prefix octet plus n octets, so
		// 300 needs 0x82 0x01 0x2C, three octets.
		if (len < (1<<7)) {
			return 1;
		} else if (len < (1<<8)) {
			return 2;
		} else if (len < (1<<16)) {
			return 3;
		} else if (len < (1<<24)) {
			return 4;
		} else {
			return 5;
		}
	}

	private void decode(InputStream istream) throws GSSException {
		// ======================================================================
		// Here we parse the following BNF
		// ======================================================================
		// 
		// InitialContextToken ::=
		// [APPLICATION 0] IMPLICIT SEQUENCE {
		//        thisMech MechType
		//        -- MechType is OID
		//        -- Data follows defined by MechType --
		//     }
		// 
		// UNIVERSAL 0 - Reserved
		// UNIVERSAL 6 - Object Identifier
		// APPLICATION 0 - GSSAPI Token
		// CONTEXT-SPECIFIC 1 - ApplicationContext
		// PRIVATE 2 - Reserved 
		// ======================================================================

		// (1) Do we have a stream to read from? If so, jump in. 
		if (istream == null) I18NException.throwGSSException(
			GSSException.DEFECTIVE_TOKEN, 0, "NullStream");
		try {
			// (2) Check the tag byte - Is it an application 0 token?  
			// 0110 0000 = 0x60  bits: 8=0,7=1 (meaning we're application) bits 6-1=0 
			byte tag = (byte)istream.read();
			// At end of stream read returns -1, which casts to 0xFF and so fails this check as
			// BadTokenTag.
			if (tag != TAG) I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN, 0, "BadTokenTag", 
					new String[] {Byte.toString(tag)});
			// (3) Slurp: Get the DERValue length 
			int len = getLength(istream);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, "Real token len " + len);
			// A negative length comes either from the indefinite form 0x80, which getLength maps
			// to -1, or from a four-octet length whose top bit is set.
			if (len < 0) I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN, 0, "BadDEREncoding",
					new Integer[] {new Integer(len)});
			// (4) Now we need the mech OID - read it as a DER value and 
			// build the Oid from its encoding. 
			DerValue val = new DerValue(istream);
			// Oid(byte[]) takes the full encoding with tag and length, so the size of these bytes
			// is exactly the share of the outer length that the OID uses.
			byte[] mechOidBytes = val.toByteArray();
			this.mechOid = new Oid(mechOidBytes);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, "Token oid " + this.mechOid);
			// For an outer length of 32 and an 11-byte OID encoding, 21 bytes remain for the inner
			// token. A result below zero means the outer length cannot even hold the OID.
			this.mechTokenLen = len - mechOidBytes.length;
			debug.out(Debug.OPTS_CAT_UNMARSHAL, "inner token len " + mechTokenLen);
			if (this.mechTokenLen < 0) I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN, 0, "BadDEREncoding",
					new Integer[] {new Integer(len)});
		} catch (GSSException exc) {
			// Rethrown unchanged so the specific key is kept rather than being rewrapped as
			// StreamReadError below.
			throw exc;
		} catch (Exception exc) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError", 
					new String[] {exc.toString()});
		} 
		// Now just rest of the mech token remains - which should be left on the stream.
	}
	
	private void readInnerToken(InputStream is) throws GSSException {
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Read in chunks so that buffering follows the data actually present
			byte[] buf = new byte[Math.min(mechTokenLen, 8192)];
			while (len < mechTokenLen) {
				int n = is.read(buf, 0, Math.min(buf.length, mechTokenLen - len));
				// End of stream stops the loop early; the length check after the try then reports
				// the shortfall.
				if (n < 0) break;
				bos.write(buf, 0, n);
				len += n;
			}
			innerToken = bos.toByteArray();
		} catch (Exception exc) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError",
				new String[] {exc.toString()});
		}
		// If the declared length is 21 but the stream ends after 15 bytes, StreamDataLenMismatch
		// is thrown with 21 and 15.
		if (len != mechTokenLen) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamDataLenMismatch", 
				new Integer[] {new Integer(mechTokenLen), new Integer(len)});
		}
		debug.out(Debug.OPTS_CAT_MARSHAL, "inner token=");
		debug.out(Debug.OPTS_CAT_MARSHAL, innerToken);
	}
	
	private int getLength(InputStream in) throws GSSException {
		try {
			// At end of stream read returns -1, whose low bits look like long form with 127
			// octets, so getLength rejects it as BadDEREncoding.
			return getLength(in.read(), in);
		} catch (GSSException exc) {
			throw exc;
		} catch (Exception exc) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError", 
				new String[] {exc.toString()});
		}
		return -1;
	}

	private int getLength(int lenByte, InputStream in) throws GSSException {

		// Short Format (Definite Length) case 
		int value = -1;
		int tmp = -1;

		tmp = lenByte;
		// If bit 8 is zero then this is the short form 
		if ((tmp & 0x080) == 0x00) { 
			// A first octet of 0x05 is short form and yields 5 directly.
			value = tmp; 
		} else {
			
			// Long Form (Definite Length) case 
			// bit 8 is one, and bits 7-1 contain number of subsequent length octets. 
			// Mask out bit 8, we already know it's one.  This leaves the count of subsequent
			// length octets. 

			tmp = tmp & 0x07f;

			// The special case of "indefinite" form not permitted for the DER format 
			if (tmp == 0) return -1; 

			// More than 4 subsequent length octets is treated as bad DER encoding. 
			
			if (tmp < 0 || tmp > 4) I18NException.throwGSSException(
				GSSException.DEFECTIVE_TOKEN, 0, "BadDEREncoding",  new Integer[] {new Integer(tmp)});

			// Get the subsequent length octets as specified by tmp 
			try {
				// Octets accumulate big-endian: 0x82 0x01 0x2C reads two octets, giving 0x01 and
				// then 0x012C, which is 300. Four octets with the top bit set overflow the int to
				// a negative value, which decode rejects.
				value = 0;
				int i = tmp;
				while (i > 0) {
					// move previously read lower order bits to higher order 
					value <<= 8;

					// Mask in the new lower order bits 
					value += 0x0ff & in.read();

					// decrement loop counter 
					i--;
				}
			} catch (Exception exc) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "StreamReadError",
						new String[] {exc.toString()});
			} 
		}	
		return value;
	}	
	
	/**
	 * Zero until one of the asn1Encode methods succeeds.
	 */
	public int getEncodedLength() {
		return encodedLength;
	}
	
}
