/*
 * Represents a SPNEGO credential that holds only a name, a usage and two requested lifetimes, with
 * no key material. Lifetimes are counted in seconds from construction, and the getters report the
 * time left, with Integer.MAX_VALUE meaning indefinite. dispose clears the name and makes both
 * lifetime getters throw. That in turn makes toString fall back to a bare label.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class SPNEGOCredential implements GSSCredentialSpi {

	private SPNEGOName name;

	/**
	 * Requested initiator lifetime in seconds; Integer.MAX_VALUE is kept as indefinite and
	 * returned unchanged.
	 */
	private int initTime;

	private int acceptTime;

	private int usage;

	private Provider provider;

	private boolean disposed;

	/**
	 * Construction time in whole seconds since the epoch, used as the base for both
	 * remaining-lifetime counts.
	 */
	private long startTime = 0;

	private Debug debug = new Debug();

	public SPNEGOCredential(GSSNameSpi name, int initLifetime,
			int acceptLifetime, int usage) throws GSSException {

		// A missing name becomes an SPNEGO name with the text "default" and no name type, so the
		// instanceof check below always passes for null input.
		if( name == null )
			name = new SPNEGOName("default", null);

		if (!(name instanceof SPNEGOName))
			throw new GSSException(GSSException.BAD_NAME);
		// Lifetimes must be positive; zero or less is rejected rather than treated as a default or
		// as indefinite.
		if (initLifetime <= 0)
			throw new GSSException(GSSException.FAILURE, 0,
					"Desired initLifetime zero or less");
		if (acceptLifetime <= 0)
			throw new GSSException(GSSException.FAILURE, 0,
					"Desired acceptLifetime zero or less");
		if ((usage != GSSCredential.INITIATE_AND_ACCEPT)
				&& (usage != GSSCredential.ACCEPT_ONLY)
				&& (usage != GSSCredential.INITIATE_ONLY))
			throw new GSSException(GSSException.FAILURE, 0,
					"Improper value for usage");

		this.name = (SPNEGOName) name;
		this.initTime = initLifetime;
		this.acceptTime = acceptLifetime;
		this.usage = usage;

		startTime = System.currentTimeMillis() / 1000;

	}

	public Provider getProvider() {
		return provider;
	}

	/**
	 * Left null by the constructor; the factory sets it right after building the credential.
	 */
	void setProvider(Provider p) {
		provider = p;
	}

	public void dispose() throws GSSException {
		name = null;
		disposed = true;
	}

	public GSSNameSpi getName() throws GSSException {
		return name;
	}

	public int getInitLifetime() throws GSSException {
		if (disposed) {
			GSSException gssException = new GSSException(
					GSSException.UNAVAILABLE, 0, "Credential disposed of");
			throw gssException;
		} else if (!isInitiatorCredential()) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Not initiator cred");
			return 0;
		} else if (initTime == Integer.MAX_VALUE)
			return initTime;
		else {
			// Time left is start plus lifetime minus now, computed in long so the sum cannot
			// overflow, then clamped at zero. For example, start 1000, lifetime 3600 and now 2000
			// give 2600, while now 5000 gives 0.
			long remainder = startTime + initTime
					- System.currentTimeMillis() / 1000;
			if (remainder < 0)
				remainder = 0;
			return (int) remainder;
		}
	}

	public int getAcceptLifetime() throws GSSException {
		if (disposed) {
			GSSException gssException = new GSSException(
					GSSException.UNAVAILABLE, 0, "Credential disposed of");
			throw gssException;
		} else if (!isAcceptorCredential()) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Not acceptor cred");
			return 0;
		} else if (acceptTime == Integer.MAX_VALUE)
			return acceptTime;
		else {
			// Same computation as getInitLifetime, using the acceptor lifetime instead.
			long remainder = startTime + acceptTime
					- System.currentTimeMillis() / 1000;
			if (remainder < 0)
				remainder = 0;
			return (int) remainder;
		}
	}

	public boolean isInitiatorCredential() throws GSSException {
		if ((usage == GSSCredential.INITIATE_ONLY)
				|| (usage == GSSCredential.INITIATE_AND_ACCEPT))
			return true;
		else
			return false;
	}

	public boolean isAcceptorCredential() throws GSSException {
		if ((usage == GSSCredential.ACCEPT_ONLY)
				|| (usage == GSSCredential.INITIATE_AND_ACCEPT))
			return true;
		else
			return false;
	}

	public Oid getMechanism() {
		return GSSManagerImpl.MECH_TYPE_SPNEGO;
	}

	boolean isDisposed() {
		return disposed;
	}

	public String toString() {
		try {
			StringBuffer str = new StringBuffer("SPNEGOCredential\n");
			str.append("Owner:\t" + name + "\n");
			if (usage == GSSCredential.ACCEPT_ONLY)
				str.append("Usage:\tAccept Only\n");
			else if (usage == GSSCredential.INITIATE_ONLY)
				str.append("Usage:\tInitiate Only\n");
			else if (usage == GSSCredential.INITIATE_AND_ACCEPT)
				str.append("Usage:\tInitiate and Accept\n");

			String stime = null;
			SimpleDateFormat df = new SimpleDateFormat();

			if (startTime > 0)
				stime = df.format(new Date(startTime * 1000));
			else
				stime = "UNKNOWN";

			str.append("Start Time:\t" + stime + "\n");

			// After dispose this call throws, and the catch below then returns only the class
			// label.
			if (getInitLifetime() == Integer.MAX_VALUE)
				str.append("InitLifetime:\tINDEFINITE \n");
			else
				str.append("InitLifetime:\t" + getInitLifetime()
						+ " Seconds\n");

			if (getAcceptLifetime() == Integer.MAX_VALUE)
				str.append("AcceptLifetime:\tINDEFINITE \n");
			else
				str.append("AcceptLifetime:\t" + getAcceptLifetime()
						+ "Seconds\n");

			return str.toString();
		} catch (Exception exc) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL,
					"Exception in SPNEGOCredential.toString: " + exc.toString());
			return "SPNEGOCredential";
		}
	}
}
