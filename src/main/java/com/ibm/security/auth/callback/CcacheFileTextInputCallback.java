/*
 * Gives the credential-cache file-name prompt its own TextInputCallback subtype, which
 * Krb5CallbackHandler answers with one console line.
 */
package com.ibm.security.auth.callback;

import javax.security.auth.callback.TextInputCallback;

public class CcacheFileTextInputCallback extends TextInputCallback {

	private static final long serialVersionUID = 1L;

	public CcacheFileTextInputCallback(String prompt) {
		super(prompt);
	}
}
