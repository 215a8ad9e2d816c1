/*
 * Defines the security provider that makes the SPNEGO mechanism discoverable. Its constructor
 * registers the class name of the factory that builds this mechanism's names, credentials and
 * contexts, under a key made from the SPNEGO mechanism OID.
 */
package com.ibm.security.jgss.mech.spnego;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class IBMSPNEGO extends Provider {
	
	private static final String PRODUCTNAME = new String(
			"Product Name:        IBMSPNEGO");
	private static String info = 
			"IBMSPNEGO Provider implements Simple and Protected GSS-API Negotiation Mechanism"; 
		
	private static final String FILEDESCRIPTION = new String(
			"File Description:    IBMSPNEGO Provider");

	private static final String LEGALCOPYRIGHT = new String(
	"Legal Copyright:     Copyright z 2001");
	
	private static final String COMPANYNAME = new String(
			"Company Name:        Example Vendor");
		
	private static final String LANGUAGE = new String(
			"Language:            English (United States)");
	
	public IBMSPNEGO() {
		super("IBMSPNEGO", 1.0, info);

		// Provider.put runs inside doPrivileged so registration still works when the calling code
		// lacks the permission a security manager requires for changing provider properties.
		AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						put("GssApiMechanism." + SPNEGOMechOID.MechOID,
								"com.ibm.security.jgss.mech.spnego.SPNEGOMechFactory");
						return null;
					};
				});
	}
	
}
