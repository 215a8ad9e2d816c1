/*
 * Looks up localized text from one ResourceBundle that all instances share, with each instance
 * adding its own key prefix. The general and exception instances are singletons created on first
 * request. Because the bundle and locale are static, setLocale changes what every instance
 * returns.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class PropertyResource extends I18NResource {

	public static final String PROPERTIES_FILE = "com.ibm.security.jgss.i18n.ibmjgssi18n";
	private static PropertyResource generalInstance, exceptionInstance;

	/**
	 * Loaded during class initialization with the default locale; a missing bundle makes that
	 * initialization fail.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(PROPERTIES_FILE);
	private static Locale locale = bundle.getLocale();

	private String prefix;

	private PropertyResource() {}

	private PropertyResource(String prefix) {
		
		this.prefix = prefix;
	}

	public synchronized static void setLocale(Locale l) {
		
		if(l == null) throw new IllegalArgumentException("Null locale");
		// An equal locale skips reloading the bundle.
		if(locale.equals(l)) return;
		locale = l;
		bundle = ResourceBundle.getBundle(PROPERTIES_FILE, locale);
	}

	public synchronized static PropertyResource getGeneralInstance() {
		
		if(generalInstance != null) return generalInstance;
		generalInstance = new PropertyResource("com.ibm.security.jgss.i18n.general.");
		return generalInstance;
	}

	public synchronized static PropertyResource getExceptionInstance() {
		
		if(exceptionInstance != null) return exceptionInstance;
		exceptionInstance = new PropertyResource("com.ibm.security.jgss.i18n.exception.");
		return exceptionInstance;
	}

	public ResourceBundle getBundle() {

		return bundle;
	}

	public Locale getLocale() {
		
		return (Locale)locale.clone();
	}

	public String getPrefix() {
	
		return prefix;
	}
	
	public String getFile() {
	
		return PROPERTIES_FILE;
	}

	public String getString(String key) {
		
		// With the exception instance, the key NullToken is looked up as
		// com.ibm.security.jgss.i18n.exception.NullToken. A null key bypasses the prefix.
		if(prefix != null && key != null) return bundle.getString(prefix+key);
		return bundle.getString(key);
	}
	
	public String getFormattedString(String key, Object[] params) {
		
		if(prefix != null && key != null) key = prefix+key;
		String s = bundle.getString(key);
		// With null params the text is returned as stored, so MessageFormat never processes its
		// braces or apostrophes.
		if(params == null) return s;
		return MessageFormat.format(s, params);
	}
}
