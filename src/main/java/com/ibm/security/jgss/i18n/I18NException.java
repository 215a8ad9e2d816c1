/*
 * Static helpers that turn a message key into localized text through a PropertyResource and throw
 * it as a given exception type. Every method ends by throwing, so a caller that needs a value
 * afterward still writes a dummy return. Overloads without a PropertyResource use the shared
 * exception instance, which adds its prefix to each key. The overloads that take one let a caller
 * look keys up under another prefix.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSException;

public final class I18NException {

	/**
	 * Created when this class loads. Any key missing from the bundle makes ResourceBundle throw
	 * MissingResourceException in place of the intended exception.
	 */
	public static final PropertyResource epr = PropertyResource.getExceptionInstance();
	

	/**
	 * The text is wrapped in a plain checked Exception, so callers must declare or catch
	 * Exception.
	 */
	public static void throwException(String key, Object[] params) throws Exception {
		throw new Exception(epr.getFormattedString(key, params));
	}

	public static void throwException(String key) throws Exception {
		throw new Exception(epr.getString(key));
	}

	public static void throwException(PropertyResource propertyResource, String key,
		Object[] params) throws Exception {
		throw new Exception(propertyResource.getFormattedString(key, params));
	}

	public static void throwException(PropertyResource propertyResource, String key)
		throws Exception {
		throw new Exception(propertyResource.getString(key));
	}
	
	/**
	 * The params fill MessageFormat placeholders such as {0}, for example the caught exception's
	 * toString for StreamReadError. Null params yields the unformatted text.
	 */
	public static void throwGSSException(int major, int minor, String key,
		Object[] params) throws GSSException {
		throw new GSSException(major, minor, epr.getFormattedString(key, params));
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throw new GSSException(major, minor, epr.getString(key));
	}

	/**
	 * Used with getGeneralInstance or another PropertyResource to look keys up under that
	 * resource's prefix rather than the exception prefix.
	 */
	public static void throwGSSException(PropertyResource propertyResource, int major, int minor, String key,
		Object[] params) throws GSSException {
		throw new GSSException(major, minor, propertyResource.getFormattedString(key, params));
	}

	public static void throwGSSException(PropertyResource propertyResource, int major, int minor, String key)
		throws GSSException {
		throw new GSSException(major, minor, propertyResource.getString(key));
	}

	public static void throwGSSException(int major, int minor, String phrase, boolean literal) 
		throws GSSException {
		// When literal is true the phrase itself becomes the message and no lookup happens; when
		// false it is treated as a key.
		if (literal) throw new GSSException(major, minor, phrase);
		else throwGSSException(major, minor, phrase);
	}
	public static void throwIllegalArgumentException(String key)
		throws IllegalArgumentException {
		throw new IllegalArgumentException(epr.getString(key));
	}

	public static void throwIllegalArgumentException(String key, Object[] params)
		throws IllegalArgumentException {
		// A null params array skips formatting and uses the plain looked-up text.
		if (params != null) {
			throw new IllegalArgumentException(epr.getFormattedString(key, params));
		} else {
			throw new IllegalArgumentException(epr.getString(key));
		}
	}

	public static void throwIllegalArgumentException(PropertyResource propertyResource, 
		String key, Object[] params) throws IllegalArgumentException {
		if (params != null) {
			throw new IllegalArgumentException(propertyResource.getFormattedString(key, params));
		} else {
			throw new IllegalArgumentException(propertyResource.getString(key));
		}
	}

	public static void throwIllegalArgumentException(PropertyResource propertyResource, String key)
		throws IllegalArgumentException {
		throw new IllegalArgumentException(propertyResource.getString(key));
	}

	public static void throwSecurityException(String key)
		throws SecurityException {
		throw new SecurityException(epr.getString(key));
	}

	public static void throwLoginException(String key)
		throws LoginException {
		throw new LoginException(epr.getString(key));
	}

	public static void throwLoginException(String key, Object[] params)
		throws LoginException {
		if (params != null) {
			throw new LoginException(epr.getFormattedString(key, params));
		} else {
			throw new LoginException(epr.getString(key));
		}
	}	

	public static void throwFailedLoginException(String key)
		throws FailedLoginException {
		throw new FailedLoginException(epr.getString(key));
	}

	public static void throwFailedLoginException(String key, Object[] params)
		throws FailedLoginException {
		if (params != null) {
			throw new FailedLoginException(epr.getFormattedString(key, params));
		} else {
			throw new FailedLoginException(epr.getString(key));
		}
	}

	public static void throwNumberFormatException(String key)
		throws NumberFormatException {
		throw new NumberFormatException(epr.getString(key));
	}

	public static void throwUnsupportedOperationException(String key)
		throws UnsupportedOperationException {
		throw new UnsupportedOperationException(epr.getString(key));
	}

	public static void throwIOException(String key)
		throws IOException {
		throw new IOException(epr.getString(key));
	}
	
	public static void throwIOException(String key, Object[] params)
		throws IOException {
		if (params != null) {
			throw new IOException(epr.getFormattedString(key, params));
		} else {
			throw new IOException(epr.getString(key));
		}
	} 
	/**
	 * Unchecked, so callers need no throws clause; the message still comes from the exception
	 * prefix.
	 */
	public static void throwRuntimeException(String key) {
		throw new RuntimeException(epr.getString(key));
	}


}
