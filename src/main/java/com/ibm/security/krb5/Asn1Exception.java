/*
 * Signals an ASN.1 encoding or decoding failure as a KrbException, tagging the given error code
 * with this class's fully qualified name.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {

	//---------------------------------------------------------------------------------------------
	//-- CONSTRUCTORS     
	//---------------------------------------------------------------------------------------------
	public Asn1Exception(int code) { 
		super("com.ibm.security.krb5.Asn1Exception", code); 
	}
	
	private static final long serialVersionUID = -1976048972908891791L;
}
