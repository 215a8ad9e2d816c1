/*
 * The base of the message sources that the JGSS and Kerberos classes read their text from. A source
 * answers a key with its plain text, or with the text formatted with arguments. PropertyResource is
 * the source backed by the ibmjgssi18n resource bundle.
 */
package com.ibm.security.jgss.i18n;

public abstract class I18NResource {

	/**
	 * Returns the text stored under the key.
	 *
	 * @param key the message key
	 */
	public abstract String getString(String key);

	/**
	 * Returns the text stored under the key, with {n} replaced by the n-th parameter.
	 *
	 * @param key the message key
	 * @param params the message arguments, may be null
	 */
	public abstract String getFormattedString(String key, Object[] params);
}
