/*
 * Decodes a Kerberos context token once, at construction. If it is a KRB-ERROR token, it copies
 * out the error code, text and data for the getters; for any other token type these stay at -1,
 * null and null.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
	static final int DECODE_MODE = 2;

	private  ContextToken ctxToken = null;
	private KRBError error = null;

    public int errorCode = -1;
    public String eText = null;
    public byte[] eData = null;
	private boolean isError = false;

	//construct its parameter Token
	//decode the token
	//to check if it is a error token, if yes, then get its error code, error string text and error data
	public Krb5TokenErrorUtil (byte[] token, int offset, int len) throws Exception {
			try {
				// Passing in the TOKEN to be decoded
				this.ctxToken = new ContextToken (DECODE_MODE, token, offset, len);
				// Any exception from building or decoding the token is caught below and reported
				// through a generic Error message that carries the original exception's text.
				ContextToken decoded = (ContextToken) this.ctxToken.decode();
				int type = decoded.getType ();
				if (type == ContextToken.TYPE_ERROR) { // KRB-ERROR token
					this.error = decoded.getKRBError ();
					this.isError = true;
			    	this.errorCode = this.error.errorCode;
			    	this.eText = this.error.eText;
			    	this.eData = this.error.eData;

				}
				else
					 this.isError = false;

			  } catch (Exception exc) {
				  I18NException.throwException("Error", new String[] { exc.toString() });
			  }
	}


	//if the given token is a error token
	public final boolean isErrorToken () {
		   return this.isError;
	}

	//get the error code
	public final int getErrorCode  () {
		   return this.errorCode;
	}

	//get the error string text
	public final String  getErrorString  () {
		   return this.eText;
	}

	//get the error data
	public final byte[]  getEData  () {
		   return this.eData;
	}

}//end of Krb5TokenErrorUtil class
