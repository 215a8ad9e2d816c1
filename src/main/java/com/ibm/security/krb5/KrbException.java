/*
 * Carries a Kerberos failure as an integer return code and a text message, optionally with the
 * KRBError reply that caused it. Constructors fill the message in one of three ways: from the code
 * through errorMessage, from a resource key with optional format arguments, or from text passed in
 * directly. The protected overloads also replace the class name that toString prints. toString
 * formats the class name, code and message through the general resource. equals and hashCode look
 * only at the code and the attached KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * This exception is thrown whenever an error occurs during communication
 * with the KDC server. Typically, exceptions derived from the
 * KRBError class may be passed down to the client.
 * 
 * @see com.ibm.security.krb5.internal.KRBError
 */

public class KrbException extends Exception {
	private static final long serialVersionUID = 2128533996461728859L;
	/**
	 * Stays 0 when a constructor takes no code, such as the key-only and text-only constructors.
	 */
	private int returnCode;
	/**
	 * May be null: a null key, a null resource, or a code with no message key all leave it unset,
	 * and toString then switches to its shorter format.
	 */
	private String message;
    private KRBError krbError = null;
    /**
     * Printed as the first argument of toString; subclasses pass their own name through the
     * protected constructors, and a null name keeps this default.
     */
    private String className = "com.ibm.security.krb5.KrbException";
    
    /**
     * Each protected constructor delegates first and then overrides className, because this(...)
     * must be the first statement; the message is therefore already built when the name changes.
     */
    protected KrbException(String className, int returnCode) {
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String key, Object[] objs){
        this(key, objs);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, int rc,
            String key, Object[] objs) {
        this(rc, key, objs);
        if (className != null) {
            this.className = className;
        }
    }

    protected KrbException(String className, String msg, boolean i18nmsg) {
        this(msg, i18nmsg);
        if (className != null) {
            this.className = className;
        }
    }

    /**
	 * Constructs an KrbException object with a message looked up
	 * in the exception property resource.
	 * @param key          the key corresponding to the message
	 * @param objs        the message arguments, may be null
	 */
    public KrbException(String key, Object[] objs) {
    	// With a null key nothing is looked up, so message stays null and returnCode stays 0.
    	if (key != null) {
            PropertyResource epr = PropertyResource.getExceptionInstance();
            if (objs != null) {
                message = epr.getFormattedString(key, objs);
                
    		} else { // when the objs is NULL use the getString api
                message = epr.getString(key);
            }
        }        	
    }

	/**
	 * Constructs an KrbException object with a
	 * protocol specific code and a default message.
	 * @param code         the protocol specific error code
	 */
    public KrbException(int code) {
		// The message is derived from the code, so it is null when Krb5 has no message key for
		// this code.
		this.returnCode = code;
		// get the error message
		this.message = errorMessage(code);
    }
    
	/**
	 * Constructs an KrbException object with a
	 * protocol specific error and a copy of the original KRBError message.
	 * @param code         the protocol specific error code
     * @param krbErr        a KRBError message
	 */
    public KrbException(int code, KRBError krbErr) {
		this.returnCode = code;
		// get the error message
		this.message = errorMessage(code);		
		// The KRBError is kept as given and takes part in equals and hashCode.
		this.krbError = krbErr;
    }
    
	/**
	 * Constructs an KrbException object with a
	 * protocol specific code and message.
	 * @param returnCode   the protocol specific error code
	 * @param key          the key corresponding to the message
	 * @param objs        the message arguments, may be null
	 */
    public KrbException(int returnCode,   
            String key, Object[] objs) {
        
        // The message comes from the key, not from the code, so returnCodeMessage can return
        // different text than getMessage.
        this(key, objs);
        this.returnCode = returnCode;
    }

    /**
     * Constructs an KrbException object with a
     * protocol specific code and message. If i18nmsg is true the message
     * is the text provided, otherwise it is looked up in the exception
     * property resource.
     * @param returnCode   the protocol specific error code
     * @param msg          the message text or the key of the message
     * @param i18nmsg      true if msg is the message text itself
     */
	public KrbException(int returnCode, String msg, boolean i18nmsg) {	
		// With i18nmsg false, msg is a key and is looked up without format arguments; with true it
		// is stored verbatim, even if it is null.
		if (i18nmsg == true) {
			message = msg;
		} else {
			PropertyResource epr = PropertyResource.getExceptionInstance();
	        message = epr.getString(msg);
		}
		this.returnCode = returnCode;
    }
	
	/**
	 * Works like the previous constructor but leaves returnCode at 0.
	 */
	public KrbException(String msg, boolean i18nmsg) {	
		if (i18nmsg == true) {
			message = msg;
		} else {
			PropertyResource epr = PropertyResource.getExceptionInstance();
	        message = epr.getString(msg);
		}
    }
	
	    /**
     * This constructs a KrbException object with a message, and the epr
     * can be passed as a parameter. This epr is the same epr that is 
     * used for combining
     * parameters with the complete string representation of the exception.
     *
     * @param key          the key corresponding to the message
     * @param objs        the message arguments, may be null
     * @param epr          the epr that contains the messages
     */
    public KrbException(String key,
            Object[] objs,       
            I18NResource epr){
 
    	// If either argument is null, message stays null; unlike the two-argument key constructor,
    	// this one looks the key up in the resource the caller supplies.
    	if (key == null || epr == null) return;
        if (objs != null) {
            message = epr.getFormattedString(key, objs);	 
		} else { // when the objs is NULL use the getString api
            message = epr.getString(key);
        }
    }

    /**
     * This constructs a KrbException object with a
     * protocol specific code and message, and the epr can be
     * passed as a parameter. This epr is the same epr that is 
     * used for combining
     * parameters with the complete string representation of the exception.
     * @param returnCode   the protocol specific error code
     * @param key          the key corresponding to the message
     * @param objs        the message arguments, may be null
     * @param epr being used to get the exception message
     */
    public KrbException(int returnCode,
            String key, 
            Object[] objs,
            I18NResource epr){
        
        this(key, objs, epr);
		this.returnCode = returnCode;
    }

	 /**
     * Constructs an KrbException object with a
     * protocol specific code and its default message followed by
     * additional text.
     * @param className    the class name shown in the string representation
     * @param returnCode   the protocol specific error code
     * @param addMessage   the text appended to the message
     */
    protected KrbException(String className, int returnCode,   
            String addMessage) {
        
        this(returnCode);
        if (className != null) {
            this.className = className;
        }
        StringBuffer strBuf = new StringBuffer();
        // errorMessage may return null, and StringBuffer appends a null String as the text "null".
        // A code with no message key therefore yields "null", a space and then addMessage.
        strBuf.append(this.message).append(" ").append(addMessage);
        this.message = strBuf.toString();
		this.returnCode = returnCode;
    }

    /**
     * Get the return code resulting from the security exception.
     * @return return code indicating security failure
     */
    public int returnCode() {
		return returnCode;
    }

    /**
     * Get the message corresponding to the return code
     * for this security exception.
     * @return return code indicating security failure converted
     * to a readable String format
     */
    public String returnCodeMessage() {
        // Looks the text up again from the current code on every call instead of returning
        // message, so key-based messages and appended text do not show here.
        return errorMessage(returnCode);
    }

    /**
     * Convert an error code to an error message. If there is
     * no translation for it then return null.
     *
     * @param code protocol error code
     * @return the corresponding error message
     */
    public static String errorMessage(int code) {
    	PropertyResource epr = PropertyResource.getExceptionInstance();
        // Uses two lookups: Krb5 maps the code to a key, then the resource maps the key to text.
        // Only a missing key yields null; otherwise the resource result is returned as is.
        String msg = Krb5.getErrorMessageKey(code);
        if (msg != null) {            
            return epr.getString(msg);
        } else {
            return null;
        }
    }        

    /**
     * Create and produce a detailed message on the security exception.
     *
     * @return string containing detailed message.
     */
    public String toString() {	
    	PropertyResource gpr = PropertyResource.getGeneralInstance();
        // The general resource formats className, returnCode and message; a null message switches
        // to a two-argument format without it.
        if (message != null) {
            return gpr.getFormattedString("KrbException",
                    new Object[]{this.className, new Integer(returnCode), message});
    		
        } else {
            return gpr.getFormattedString("KrbExceptionNullMsg",
                    new Object[]{this.className, new Integer(returnCode)});
        }
    }

	/**
	 * Return the message of this KrbException.
	 */
	public String getMessage() {
        return message;
    }
    
    /**
     * Returns the protocol specific error message.
     *
     * @return KRBError the object that encapsulates the underlying error.
     */
    public KRBError getError() {
        return krbError;
    }

    /**
     * Uses only returnCode and krbError, matching equals; e.g. code 41 with no KRBError gives
     * 37*17+41 = 670.
     */
    public int hashCode() {
		int result = 17;		
        result = 37*result + this.returnCode;
        if (this.krbError != null)
        	result = 37*result + this.krbError.hashCode();
		return result;
		}
    
    /**
     * Message text and className are ignored. Two exceptions with the same code and no KRBError
     * are equal even if their messages differ, and a subclass instance can equal a KrbException.
     */
    public boolean equals(Object obj) {
		if (this == obj)
            return true;		
		if (!(obj instanceof KrbException))
            return false;		
		KrbException other = (KrbException)obj;
		if (this.returnCode != other.returnCode)
            return false;
		// A null KRBError equals only another null KRBError.
		if (this.krbError == null)
            return (other.krbError == null);
		return  this.krbError.equals(other.krbError);
    }
}
