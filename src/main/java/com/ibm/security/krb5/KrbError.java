/*
 * Wraps a Kerberos KRB-ERROR message in both directions. The first constructor builds one from
 * server and client principals, an error code and text, stamps it with a server time and
 * microseconds, and ASN.1-encodes it into obuf. The second decodes received bytes and copies out
 * the times, code and text for the getters.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.util.Date;

public class KrbError {
	private int eCode;
	private String eString;
	private PrincipalName server;
	private PrincipalName client;
	private KerberosTime sTime;
	private Integer suSec;
	private KerberosTime cTime;
	private Integer cuSec;
	private byte[] obuf = null;
	private KRBError message = null;

	public KrbError(PrincipalName server, PrincipalName client, int eCode,
			String eString) throws KrbException, IOException {
		this.server = server;
		this.client = client;
		this.eCode = eCode;
		this.eString = eString;
		sTime = new KerberosTime(true);
		suSec = new Integer(sTime.getMicroSeconds());
		// Both principals must be non-null because their realms are read here; the client time
		// fields stay null, so getClientTime returns null.
		message =
				new KRBError(null, null, null, sTime, suSec, eCode, client
						.getRealm(), client, server.getRealm(), server, eString,
						null);
		obuf = message.asn1Encode();
	}

	public KrbError(byte[] asn1Message) throws KrbException, IOException {
		// Decoding leaves server, client and obuf unset, so getMessage and the principal getters
		// return null for a received error.
		message = new KRBError(asn1Message);
		sTime = message.getServerTime();
		suSec = message.getServerMicroSeconds();
		cTime = message.getClientTime();
		cuSec = message.getClientMicroSeconds();
		eCode = message.getErrorCode();
		eString = message.getErrorString();
	}

	public int getErrorCode() {
		return eCode;
	}

	public String getErrorString() {
		return eString;
	}

	public PrincipalName getServerPrincipal() {
		return server;
	}

	public PrincipalName getClientPrincipal() {
		return client;
	}

	public Date getServerTime() {
		return sTime.toDate();
	}

	public Date getClientTime() {
		return (cTime != null ? cTime.toDate() : null);
	}

	public Integer getServerMicroSeconds() {
		return suSec;
	}

	public Integer getClientMicroSeconds() {
		return cuSec;
	}

	public byte[] getMessage() {
		return obuf;
	}
}
