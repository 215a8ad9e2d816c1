/*
 * Stores a SPNEGO name as plain text plus an optional name type, without parsing or
 * canonicalising. Byte input is decoded as UTF-8 and export encodes as UTF-8. An exported name fed
 * back through the byte constructor therefore yields the same text.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.util.Objects;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class SPNEGOName implements GSSNameSpi {
	
	private Provider provider;
	
    private  String name;
    
    private  Oid nameType;
    
    public SPNEGOName(String name, Oid nameType) throws GSSException{
    	
    	init(name, nameType);
    }
    
    public SPNEGOName(byte[] name, Oid nameType) throws GSSException{
    	
    	try {
	    	init(new String(name,"UTF-8"), nameType);	    	
		} catch (UnsupportedEncodingException ex) {
			throw new GSSException(GSSException.FAILURE, 0, "Unsupported encoding");
		}    	        	
    }

	/**
	 * Stores the values as given; a null name or name type is accepted here.
	 */
	private void init(String name, Oid nameType) throws GSSException {
		
		this.name = name;
		this.nameType = nameType;
	}
	
	public Provider getProvider() {
		return provider;
	}
	
	public boolean equals(GSSNameSpi name) throws GSSException {

		if (!(name instanceof SPNEGOName))
			return false;
		
		// Equality needs both the text and the name type to match, and a name from another
		// mechanism is never equal.
		if(!Objects.equals(this.name, ((SPNEGOName) name).name))
			return false;
	
		if(!Objects.equals(this.nameType, ((SPNEGOName) name).nameType))
			return false;
		
		return true;
	}

	public byte[] export() throws GSSException {
		try {
			return name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new GSSException(GSSException.FAILURE, 0, "Unsupported encoding");
		}

	}

    public Oid getMechanism() {
    	
    	return GSSManagerImpl.MECH_TYPE_SPNEGO;
    }

	public String toString() {
		// A null name prints as the empty string.
		if (name != null) {
			return name;
		} else {
			return "";
		}
	}

	public Oid getStringNameType() {
		return nameType;
	}
	
	public boolean isAnonymousName() {
		// Comparing from the constant's side means a null name type gives false rather than an
		// exception.
		if (GSSName.NT_ANONYMOUS.equals(nameType)) return true;
		else
			return false;
	}


	void setProvider(Provider p) {
		provider = p;	
	}
	
}
