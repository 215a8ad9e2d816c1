/*
 * Collects per-mechanism credential elements into one GSS-API credential, held in a Hashtable that
 * maps CredKey (mechanism plus usage) to GSSCredentialSpi. Each public constructor passes its
 * arguments to add, which turns the name into a mechanism name, asks the shared GSSManagerImpl for
 * a mechanism credential and stores it; the package constructor wraps an existing element through
 * the private add. Query methods first call preCallChecks, so every query fails with UNAVAILABLE
 * once dispose has run. They then pick elements by exact key, by mechanism, or by the
 * default-mechanism and latest-added rules in getCred().
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.util.Enumeration;
import java.util.Hashtable;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSCredentialImpl
	implements GSSCredential {

	/**
	 * Read once per instance from the manager's static default; used whenever a caller passes a
	 * null mechanism, and to choose the preferred element in getCred().
	 */
	private final Oid defaultMech = GSSManagerImpl.getDefaultMechOid();
	/**
	 * Set by dispose and checked by preCallChecks; nothing resets it, so disposal lasts for the
	 * life of this object.
	 */
	private boolean disposedOf = false;
	/**
	 * Holds at most one element per mechanism and usage pair, because both add methods reject a
	 * second one with DUPLICATE_ELEMENT.
	 */
	private Hashtable mechCreds = new Hashtable(4);
	private GSSManagerImpl manager = null;
	/**
	 * The last element stored by either add; getCred() falls back to it when there are several
	 * elements and none is for the default mechanism.
	 */
	private GSSCredentialSpi latestCred = null;
	private Debug debug = new Debug();

	public GSSCredentialImpl(GSSManagerImpl manager, 
		int usage) throws GSSException {
		this.manager = manager;
		// A null name and a null mechanism make add use no name and the default mechanism; the
		// factory receives 0 for both lifetimes.
		add(null, GSSCredential.DEFAULT_LIFETIME, GSSCredential.DEFAULT_LIFETIME, null, usage);
	}
	public GSSCredentialImpl(GSSManagerImpl manager,
	    GSSName name, int lifetime, Oid mech, int usage)
		throws GSSException {
		this.manager = manager;
		// The single lifetime is used as both the initiator and the acceptor lifetime.
		add(name, lifetime, lifetime, mech, usage);
	}
	public GSSCredentialImpl(GSSManagerImpl manager,
                                 GSSName name, int lifetime, Oid[] mechs, 
				 int usage)
           throws GSSException {
		// A null or empty array is rejected before the manager is stored, so no element is ever
		// created.
		if ((mechs == null) || (mechs.length <= 0)) {
		    I18NException.throwGSSException(GSSException.FAILURE,
			0, "NoMech");
		}

		this.manager = manager;
		// Each mechanism gets its own element with the same name, lifetime and usage; listing a
		// mechanism twice makes the second add throw DUPLICATE_ELEMENT, and any failure aborts
		// construction.
		for (int i = 0; i < mechs.length; i++) {
		    add(name, lifetime, lifetime, mechs[i], usage);
		}
	}

	/*
         * Adds a credential element to an existing credential object
         * causing each credential element to maintain its own mech type, init
         * lifetime, accept lifetime and usage.
         */
        public void add(org.ietf.jgss.GSSName name,
                        int initLifetime,
                        int acceptLifetime,
                        org.ietf.jgss.Oid mech,
                        int usage)
		throws org.ietf.jgss.GSSException {

		// set default mech if none provided
		if (mech == null) {
                    mech = defaultMech; 
                }
		/*
		 * Convert the name to the MechName for the specified mech.
		 * It is possible that the name has already been canonicalized.
		 * If so, find the corresponding MechName for this mech.
		 */
		GSSNameSpi mechName = null;
		// A null name reaches the factory as a null mechanism name, so the factory chooses the
		// default credentials for that mechanism.
		if (name != null) {
		    if (name instanceof GSSNameImpl) {
			// Reuses a mechanism name that the GSSNameImpl already holds for this mechanism;
			// otherwise the printable name and its type are parsed again by that mechanism's
			// factory.
			mechName = ((GSSNameImpl)name).getMechName(mech);
			if (mechName == null) {
			    debug.out(Debug.OPTS_CAT_CREDENTIAL, "Name is not canonicalized for mech " + mech.toString() + ", creating mech name");
			    mechName = manager.createMechName(name.toString(),
				    name.getStringNameType(), mech);	
			    if (mechName == null) {
                                Oid ntype = name.getStringNameType();
                                String ntypeStr = null;
                                if (ntype != null) {
                                    ntypeStr = ntype.toString();
                                }

				I18NException.throwGSSException(GSSException.BAD_NAME,
				    0, "NoMechName",
				    new String[] { mech.toString(), ntypeStr, name.toString() });
			    }
			}
		    }
		    else {
   		        // Only GSSNameImpl instances can be converted, since the lookup needs their
   		        // per-mechanism names.
   		        I18NException.throwGSSException(GSSException.BAD_NAME,
		        0, "NotGSSNameImpl");
		    }
		}
		// usageToString runs here, before any credential is created, so an unknown usage value
		// fails with FAILURE without contacting the mechanism.
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "Creating mech cred for " + mechName + ", mech " + mech + ", usage " + usageToString(usage));
		GSSCredentialSpi cred = null;
		// Locks the manager so that credential creation is serialised across every credential
		// object sharing this manager.
		synchronized (manager) {
		    cred = manager.createMechCredential(mechName,
			initLifetime, acceptLifetime, usage, mech);
		}
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.BAD_MECH,
			0,
			"CannotCreateMechCred", new String[] { mech.toString() });
		}

		/*
		 * Add the mech cred using a key that
		 * consists of <mech>.<usage>
		 */
		CredKey key = new CredKey(mech, usage);
		// The element has already been created by the time of this check, so a duplicate still
		// costs one factory call; the new element is then dropped, and the table and latestCred
		// stay unchanged.
		if (!mechCreds.containsKey(key)) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "Adding mech cred");
		    mechCreds.put(key, cred);
		    latestCred = cred;
		}
		else {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "Mech cred already exists");
		    I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT,
			0, "DuplicateMechCred",
			new String[] { key.toString() });
		}
	}

	/*
         * Adds a credential element to an existing credential object
         * causing each credential element to maintain its own mech type, init
         * lifetime, accept lifetime and usage.
	 * This method should only be used by GSSCredentialImpl constructors.
         */
        private void add(GSSCredentialSpi mechCred)
                throws org.ietf.jgss.GSSException {

		// Unlike the public add, the null check, the key lookup and the insertion all run while
		// the manager lock is held.
		synchronized (manager) {

		    if (mechCred == null) {
		    	I18NException.throwGSSException(GSSException.BAD_MECH,
				0, "NullMechCred");
		    }
		    // The usage comes from the element's own initiator and acceptor flags rather than from
		    // the caller, so the key matches what the element can do.
		    int usage = getMechCredUsage(mechCred);
		    Oid mech = mechCred.getMechanism();

		    /*
		     * Add the mech cred using a key that
		     * consists of <mech>.<usage>
		     */
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "Adding mech cred");
		    CredKey key = new CredKey(mech, usage);
		    if (!mechCreds.containsKey(key)) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Adding mech cred");
			mechCreds.put(key, mechCred);
			latestCred = mechCred;
		    }
		    else {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Mech cred already exists");
			I18NException.throwGSSException(GSSException.DUPLICATE_ELEMENT,
				0, "DuplicateMechCred",
				new String[] { key.toString() });
		    }
		}
        }
	
        /**
         * Releases sensitive information associated with this
         * GSSCredential object or one of its GSSCredential elements.
         */
        public void dispose() throws GSSException {
		/* 
		 * No need to release anything.
		 */
                disposedOf = true;
        }

        /**
         * Get the name associated with a GSSCredential.
         */
        public org.ietf.jgss.GSSName getName() throws GSSException {
		preCallChecks();
		// getCred() returns the only element, otherwise one for the default mechanism, otherwise
		// the latest added; an empty table yields null and so NO_CRED.
		GSSCredentialSpi cred = getCred();
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.NO_CRED,
			0, "NoCred");
		}
    		GSSNameSpi name = cred.getName();
		if (name == null) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "getName: no name");
		    // An element with no name yields a null GSSName rather than an error.
		    return null;
		}   
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "getName found name: " + name + ", mech=" + name.getMechanism());
	        // Wraps the mechanism name in a new GSSNameImpl through the manager.
	        return manager.createName(name);
        }

        /**
         * Get the name associated with a GSSCredential for a specific mech.
         */
        public org.ietf.jgss.GSSName getName(org.ietf.jgss.Oid mech) throws GSSException {
		preCallChecks();
		// Tries the initiate-only, then the accept-only, then the both-ways element for this
		// mechanism; a null mechanism means the default one.
		GSSCredentialSpi cred = getCred(mech);
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.NO_CRED,
			0, "NoMechCred",
			new String[] { String.valueOf(mech) });
		}
    		GSSNameSpi name = cred.getName();
		if (name == null) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "getName: no name for mech " + mech);
		    return null;
		}   
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "getName found name: " + name + ", mech=" + name.getMechanism());
	        return manager.createName(name);
        }

        /**
         * Returns the remaining lifetime in seconds of a GSSCredential.
         */
        public int getRemainingLifetime() throws GSSException {
		preCallChecks();
		// Starting at Integer.MAX_VALUE lets the first lifetime seen always become the minimum;
		// with no elements that value is returned unchanged.
		int retLifetime = Integer.MAX_VALUE;
		for (Enumeration keys = mechCreds.keys(); keys.hasMoreElements(); ) {
		    CredKey key = (CredKey)keys.nextElement();
		    GSSCredentialSpi cred = (GSSCredentialSpi)mechCreds.get(key);
		    if (cred == null) {
			continue;
		    }
		    /*
		     * Consider both the init and accept lifetime and
	 	     * return the smaller.
		     */
		    if (cred.isInitiatorCredential()) {
			// An element usable both ways contributes both of its lifetimes. For example, init
			// 3600 and accept 600 on one element plus an acceptor element of 1200 gives 600.
			int credLifetime = cred.getInitLifetime();
			retLifetime = Math.min(retLifetime, credLifetime);
		    }
		    if (cred.isAcceptorCredential()) {
			int credLifetime = cred.getAcceptLifetime();
			retLifetime = Math.min(retLifetime, credLifetime);
		    }
		}
		// A negative lifetime from a mechanism is clamped to 0.
		if (retLifetime < 0) {
		    retLifetime = 0;
		}
		return retLifetime;
        }

        /**
         * Get the remaining initiator lifetime for a specific mech.
         */
        public int getRemainingInitLifetime(org.ietf.jgss.Oid mech) throws GSSException {
		preCallChecks();
		// An initiate-only element is preferred, with a both-ways element as fallback; an
		// accept-only element is never used here.
		GSSCredentialSpi cred = getCred(mech, GSSCredential.INITIATE_ONLY);
		if (cred == null) {
		    cred = getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
		}
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.NO_CRED,
			0, "NoInitMechCred",
			new String[] { String.valueOf(mech) });
		}
		return cred.getInitLifetime();
        }

        /**
         * Returns the remaining acceptor lifetime for a specific mech.
         */
	public int getRemainingAcceptLifetime(org.ietf.jgss.Oid mech) throws GSSException {
		preCallChecks();
		// Mirrors the initiator lookup: accept-only first, then both-ways.
		GSSCredentialSpi cred = getCred(mech, GSSCredential.ACCEPT_ONLY);
		if (cred == null) {
		    cred = getCred(mech, GSSCredential.INITIATE_AND_ACCEPT);
		}
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.NO_CRED,
			0, "NoAcceptMechCred",
			new String[] { String.valueOf(mech) });
		}
		return cred.getAcceptLifetime();
        }

        /**
         * Returns the usage mode for the credential.
         */
	public int getUsage() throws GSSException {
		preCallChecks();
		boolean initUsage = false;
		boolean acceptUsage = false;
		for (Enumeration keys = mechCreds.keys(); keys.hasMoreElements(); ) {
		    // Stops scanning once both roles have been seen, because the answer can then only be
		    // INITIATE_AND_ACCEPT.
		    if ((initUsage == true) && (acceptUsage == true)) {
			break;
		    }
		    CredKey key = (CredKey)keys.nextElement();
		    GSSCredentialSpi cred = (GSSCredentialSpi)mechCreds.get(key);
		    if (cred == null) {
			continue;
		    }
		    int usage;
		    // A single both-ways element settles the answer at once.
		    if ((usage = getMechCredUsage(cred)) == GSSCredential.INITIATE_AND_ACCEPT) {
			return usage;
		    }
		    else if (usage == GSSCredential.INITIATE_ONLY) {
			initUsage = true;
		    }
		    else {
			// Any element that cannot initiate counts as an acceptor here, matching the default in
			// getMechCredUsage.
			acceptUsage = true;
		    }
		}
		// Combines the flags, so an initiate-only element plus an accept-only element report
		// INITIATE_AND_ACCEPT; with no elements neither flag is set and ACCEPT_ONLY is returned.
		if ((initUsage == true) && (acceptUsage == true)) {
		    return GSSCredential.INITIATE_AND_ACCEPT;
		}
		else if (initUsage == true) {
		    return GSSCredential.INITIATE_ONLY;
		}
		else {
		    return GSSCredential.ACCEPT_ONLY;
		}
	}
      
	public int getUsage(Oid mech) throws GSSException {
		preCallChecks();
	        GSSCredentialSpi cred = getCred(mech);
		if (cred == null) {
		    I18NException.throwGSSException(GSSException.NO_CRED,
			0, "NoMechCred",
			new String[] { String.valueOf(mech) });
		}
		return getMechCredUsage(cred);
	}

        /**
         * Returns an array of mechs supported by this GSSCredential object.
         */
	public Oid[] getMechs() throws GSSException {
		preCallChecks();
		int size = mechCreds.size();
		// An empty table gives null rather than an empty array.
		if (size <= 0) {
		    return null; 
		}
		Oid[] mechs = new Oid[size];

		int i = 0;
		// There is one slot per table entry, so a mechanism held under two usages appears twice.
		for (Enumeration keys = mechCreds.keys(); (i < size) && keys.hasMoreElements(); ) {
		    CredKey key = (CredKey)keys.nextElement();
		    GSSCredentialSpi cred = (GSSCredentialSpi)mechCreds.get(key);
		    if (cred == null) {
			continue;
		    }
		    mechs[i++] = cred.getMechanism();
		}
		// Null values are skipped and leave unused slots; the array is shrunk to the count
		// actually filled.
		if (mechs.length > i) {
		    /* 
			Fewer entries were filled than expected, so trim the
			array down to the filled size.
		    */
	 	    Oid[] temp = new Oid[i];
		    System.arraycopy(mechs, 0, temp, 0, i);
		    mechs = temp;
		}
		return mechs;	
	}

	public boolean equals(Object other) {
	    if (this == other) {
		return true;
	    }
	    if (other == null) {
		return false;
	    }
	    try {
	        GSSCredentialImpl another = (GSSCredentialImpl)other;
		// Equality depends only on hashCode, so two credentials with the same set of mechanism and
		// usage keys are equal whatever their elements' names or lifetimes.
		return (hashCode() == another.hashCode());
	    } catch (Exception exc) {
		return false;
	    }
	}
	public int hashCode() {
	    /* 
		Sum of the hash codes of all <mech>.<usage> keys.
	     */
	    long hcode = 0;
	    CredKey key = null;
	    for (Enumeration keys = mechCreds.keys(); keys.hasMoreElements(); ) {
		key = (CredKey)keys.nextElement();
		// The sum does not depend on order, so the Hashtable's enumeration order cannot change the
		// result.
		hcode += key.getComparisonString().hashCode();
	    }
	    // Summing in a long avoids int overflow before this reduction. For example, key hashes
	    // 2000000000 and 500000000 sum to 2500000000, which reduces to 352516353.
	    hcode = hcode % Integer.MAX_VALUE;
	    debug.out(Debug.OPTS_CAT_CREDENTIAL, "hashcode=" + (int)hcode);
	    return (int)hcode;
	}
	/*
         * Constructor used to create a credential directly from a mech
         * credential.
         */
        GSSCredentialImpl(GSSManagerImpl manager,
                                 GSSCredentialSpi mechCred)
                throws GSSException {
		// GSSExceptions pass through unchanged; any other exception, such as a
		// NullPointerException from a null mechCred at the getName call, is rethrown as a FAILURE
		// GSSException.
		try {
		    this.manager = manager;
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "GSSCredential: mech name is " + mechCred.getName());
		    add(mechCred);
		}
		catch (GSSException exc) {
		   throw(exc); 
		}
		catch (Exception exc) {
		    I18NException.throwGSSException(GSSException.FAILURE, 
			0,
			"GSSCredentialImplCreationError", 
			new String[] { exc.toString() });
		}

        }

	/**
	 * Runs first in every query method and in toString.
	 */
	private void preCallChecks() throws GSSException {

		if (disposedOf) {
		    I18NException.throwGSSException(GSSException.UNAVAILABLE,
			0, "CredNotUsable");
		}
	}

	/*
	 * Select best cred. Default mech, multiple creds.
	 */
	private GSSCredentialSpi getCred() throws GSSException {
		GSSCredentialSpi cred = null;
		Enumeration keys = mechCreds.keys();
		// When there is exactly one element, it is returned whatever its mechanism.
		if (mechCreds.size() == 1) {
		    CredKey key = (CredKey)keys.nextElement();
		    cred = (GSSCredentialSpi)mechCreds.get(key);
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "getCred: only one cred, returning it");
		    return cred;
		}

		/*
		 * If a cred exists for the default mech, use it.
		 */
		while (keys.hasMoreElements()) {
		    CredKey key = (CredKey)keys.nextElement();
		    cred = (GSSCredentialSpi)mechCreds.get(key);
		    // Hashtable enumeration order is unspecified, so when the default mechanism has
		    // several usage elements, which one is returned is not fixed.
		    if (key.mech.equals(defaultMech)) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "getCred: multiple creds, one is for default mech, returning it");
			return cred;
		    }
		}

		/*
		 * Else, just return latest credential added.
		 */
		if (latestCred != null) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "getCred: multiple creds, returning latest one");
		}
		// This is null only when the table is empty.
		return latestCred;
	}

	/*
	 * Find the appropriate mech cred and return it.
	 */
	private GSSCredentialSpi getCred(Oid mech) throws GSSException {

		if (mech == null) {
		    mech = defaultMech;
		}
		GSSCredentialSpi cred = null;
		// When several usage elements share a mechanism, the preference order is fixed:
		// initiate-only, then accept-only, then both-ways.
		CredKey key = new CredKey(mech, GSSCredential.INITIATE_ONLY);
		if ((cred = (GSSCredentialSpi)mechCreds.get(key)) != null) { 
		    return cred;
		}
		key = new CredKey(mech, GSSCredential.ACCEPT_ONLY);
		if ((cred = (GSSCredentialSpi)mechCreds.get(key)) != null) { 
		    return cred;
		}
		key = new CredKey(mech, GSSCredential.INITIATE_AND_ACCEPT);
		return (GSSCredentialSpi)mechCreds.get(key);
	}

        /*
         * Get mech cred for the mech specified by the oid.
         */
	public GSSCredentialSpi getCred(org.ietf.jgss.Oid mech, int usage) throws GSSException {

                if (mech == null) {
                    mech = defaultMech;
                }
		// Matches exactly, so asking for INITIATE_ONLY never returns a both-ways element.
		CredKey key = new CredKey(mech, usage);
                return (GSSCredentialSpi)mechCreds.get(key);
        }

	/*
	 * Return the mech cred usage 
	 */
	private int getMechCredUsage(GSSCredentialSpi cred) throws GSSException {

		// An element that reports neither role is treated as ACCEPT_ONLY.
		int usage = GSSCredential.ACCEPT_ONLY;
		if (cred.isInitiatorCredential()) {
		    if (cred.isAcceptorCredential()) {
			usage = GSSCredential.INITIATE_AND_ACCEPT;
		    }
		    else {
			usage = GSSCredential.INITIATE_ONLY;
		    }
		}
		return usage;
	}

	static String usageToString(int usage) throws GSSException {
		switch (usage) {
		case GSSCredential.INITIATE_AND_ACCEPT :
		    return "initiate and accept";
		case GSSCredential.INITIATE_ONLY :
		    return "initiate only";
		case GSSCredential.ACCEPT_ONLY :
		    return "accept only";
		// Any value other than the three GSSCredential constants raises FAILURE carrying that
		// number.
		default:
		    I18NException.throwGSSException(GSSException.FAILURE,
			0, "UnknownCredUsage",
			new Integer[] { new Integer(usage) });
		}
		return null;

	}

	/*
	 * Return string format of credential. Intended for debugging.
	 */
	public String toString() {
		try {
		    // On a disposed credential this throws, and the catch below returns the plain text
		    // "GSSCredential".
		    preCallChecks();
		    PropertyResource gpr = PropertyResource.getGeneralInstance();
		    int size = mechCreds.size();
		    StringBuffer str = new StringBuffer
			(gpr.getFormattedString("GSSCredentialImplStart",
                        new Integer[] { new Integer(size) }));
		    if (size <= 0) {
		 	str.append(gpr.getString("GSSCredentialImplEnd"));
			return str.toString();
		    }
		    int i = 1;
                    for (Enumeration keys = mechCreds.keys(); keys.hasMoreElements(); ) {
                        CredKey key = (CredKey)keys.nextElement();
                        GSSCredentialSpi cred = (GSSCredentialSpi)mechCreds.get(key);
			if (cred != null) {
			    try {
				// Lines are numbered from 1, and a null value still uses up a number. An element
				// whose toString throws leaves its "[n] " prefix in the buffer and skips the
				// increment, so the next element reuses that number.
				str.append("[" + i + "] ");
				str.append(cred.toString());
				str.append("\n");	
			    }
			    catch (Exception e) {
				continue;
			    }
			}
			++i;
		    }
		    str.append(gpr.getString("GSSCredentialImplEnd"));
		    return str.toString();
		}
		catch (Exception exc) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "Exception in GSSCredentialImpl.toString: " + exc.toString());
		    return("GSSCredential");
		}
	}
	/**
	 * Declared as an inner class so that equals can log through the enclosing instance's debug.
	 */
	class CredKey {
	    /*
	     * Key for a credential table that consists of <mech><usage> pairs.
	     */
	    Oid mech;
	    int usage;

	    CredKey(Oid mech, int usage) {
		// Rejecting a null mechanism means getComparisonString never dereferences null.
		if (mech == null) {
		    I18NException.throwIllegalArgumentException("NullCredKey");
		}
		this.mech = mech;
		this.usage = usage;
	    }

	    public boolean equals(Object entry) {
		try {
		    CredKey other = (CredKey)entry;
		    String thisCompStr = this.getComparisonString();
		    String otherCompStr = other.getComparisonString();
		    return thisCompStr.equals(otherCompStr);		    
		}
		catch (Exception exc) {
		    debug.out(Debug.OPTS_CAT_CREDENTIAL, "CredKey: exception in equals - " + exc);
		    return false;
		}
	    }
	    
	    public int hashCode() {
		return getComparisonString().hashCode();
	    }

	    public String toString() {
		try {
		    // Returns null when the usage is unknown, because usageToString throws.
		    return "CredKey: " + mech + "." + usageToString(usage);
		}
		catch (Exception exc) {
		    return null;
		}
	    }

	    private String getComparisonString() {
		return mech.toString() + "." + usage;
	    }

	}
    }
