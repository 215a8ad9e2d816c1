/*
 * Derives a key from a Kerberos session key for a given message type: an intermediate key is made
 * from the session key and message type, then used as an HMAC-MD5 key over the supplied data. The
 * result is kept with the session key's type until destroy zeroes it.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Rc4HMac;
import com.ibm.security.krb5.internal.crypto.Rc4HMacExp;

import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;

class Rc4HMacKey {
	byte[] key; // key created from session encryption key and type
	int keyType; // key type

	// Create RC4-HMAC key for specified encryption type.
	Rc4HMacKey(EncryptionKey key, byte[] data, int messageType)
			throws GSSException {

		// The null check comes before key.getBytes so a missing key is reported as an illegal
		// argument rather than a NullPointerException.
		if (key == null) {
			I18NException.throwIllegalArgumentException("NullKey");
		}
		byte[] k = key.getBytes();
		this.keyType = key.getKeyType();

		try {
			// Create MAC utility with MD5 hash
			Mac mac = Mac.getInstance("HMacMD5");

			// Derive the key based on encryption type and key
			byte[] kprime;
			if (keyType == EncryptedData.ETYPE_ARCFOUR_HMAC_EXP) { // exportable RC4-HMAC
				kprime = Rc4HMacExp.makeKey(mac, k, messageType, true);
			} else {
				kprime = Rc4HMac.makeKey(mac, k, messageType);
			}

			// HMAC the result with the data, which will result in
			// a 16-byte value pointed to by <key>
			this.key = Rc4HMac.hmacMd5Digest(mac, kprime, data);

		} catch (Exception exc) {
			// Failures from Mac.getInstance or from key derivation are reported as a GSSException
			// FAILURE that carries the original exception's text.
			I18NException.throwGSSException(GSSException.FAILURE,
					0, "Error",
					new String[] { exc.toString() });
		}
	}

	// Get the key data
	byte[] getKey() {
		// The field itself is returned, not a copy, so destroy also wipes any array a caller got
		// from here.
		return this.key;
	}

	// Return the key type
	int getKeyType() {
		return this.keyType;
	}

	// Destroy the key
	void destroy() {
		if (this.key != null) {
			Arrays.fill(this.key, (byte) 0x0);
		}
	}
}
