/*
 * Gives the key-table prompts (whether to use the default key table, and the key-table file
 * name) their own TextInputCallback subtype, which Krb5CallbackHandler answers with one console
 * line.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

public class DefaultKeytabTextInputCallback extends TextInputCallback {

	private static final long serialVersionUID = 1L;

	public DefaultKeytabTextInputCallback(String prompt) {
		super(prompt);
	}
}
