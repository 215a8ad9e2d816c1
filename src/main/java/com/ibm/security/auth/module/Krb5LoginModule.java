/*
 * Implements a JAAS login module that authenticates a Kerberos principal and, on commit, adds the
 * principal, its ticket, a key table and keys to the Subject. initialize stores the Subject,
 * callback handler, shared state and options. login then parses and validates the options and runs
 * doLogin, which picks a path by credsType. An initiator takes a TGT from a credential cache or
 * asks the KDC with a password; an acceptor reads service keys from a key table or derives them
 * from a password; "both" combines the two. Callbacks fill in the name, the password and any cache
 * or key-table choices the options leave open, and the expected call order is initialize, login,
 * then commit or abort, and finally logout.
 */
package com.ibm.security.auth.module;

import com.ibm.security.auth.callback.CcacheFileTextInputCallback;
import com.ibm.security.auth.callback.DefaultCcacheTextInputCallback;
import com.ibm.security.auth.callback.DefaultKeytabTextInputCallback;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSCredential;

/**
 * Per-attempt results live in instance fields: login fills them, commit copies them into the
 * Subject, and reset or logout clears them, so one instance serves one login sequence at a time.
 */
public class Krb5LoginModule implements LoginModule {

	/** Password key used in shared state **/
	private static final String passwordKey = "javax.security.auth.login.password";

	/** Username key used in shared state **/
	private static final String nameKey = "javax.security.auth.login.name";
	
	/** Kerberos Principal key used in shared state **/
	private static final String principalKey = "javax.security.auth.kerberos.KerberosPrincipal";
	
	/** Kerberos Key key used in shared state **/
	private static final String keysKey = "javax.security.auth.kerberos.KerberosKey";

	/** Kerberos Ticket key used in shared state **/
	private static final String ticketKey = "javax.security.auth.kerberos.KerberosTicket";
	
	/** List of KRB5 login module options. */
	@SuppressWarnings("rawtypes")
	private static HashMap<String, Object> supportedOptions = new HashMap<String, Object>(20);	
	/**
	 * Only keys listed here pass checkForUnsupportedOptions. Values are null because only the
	 * presence of a key is tested, so a new option must be added here or login rejects it.
	 */
	static
	{
		supportedOptions.put("principal", null);
		supportedOptions.put("credsType", null);
		supportedOptions.put("forwardable", null);
		supportedOptions.put("noAddress", null);
		supportedOptions.put("proxiable", null);
		supportedOptions.put("useDefaultCcache", null);
		supportedOptions.put("useCcache", null);
		supportedOptions.put("useKeytab", null);
		supportedOptions.put("useDefaultKeytab", null);
		supportedOptions.put("debug", null);
		supportedOptions.put("moduleBanner", null);
		supportedOptions.put("tryFirstPass", null);
		supportedOptions.put("useFirstPass", null);
		supportedOptions.put("renewTGT", null);
		supportedOptions.put("refreshKrb5Config", null);
		supportedOptions.put("renewable", null);
		// renewTGT, refreshKrb5Config and storeSharedStateCredentials are read in initialize;
		// every other option is read in parseJAASConfigOptions on each login.
		supportedOptions.put("storeSharedStateCredentials", null);
	}	
	
	/** JAAS requirement: Subject to be authenticated. **/
	private Subject subject;
	
	/** JAAS requirement: CallbackHandler for communicating with the end user (i.e. prompting for usernames and passwords, etc). */
	private CallbackHandler callbackHandler;

	/** JAAS requirement: Shared state, available to all configured login modules. */
	@SuppressWarnings("rawtypes")
	private Map<String, Object> sharedState;

	/** JAAS requirement: Options that specified in the login Configuration. */
	@SuppressWarnings("rawtypes")
	private Map options;	
		
	/** KRB5 KDC Options to use in the Kerberos requests. **/
	private KDCOptions koptions;
	
	/** KRB5 Principal Name of the entity the KRB5 Login Module will authenticate. */
	private String principal = null;

	/** The KRB5 Principal Name of the entity the KRB5 Login Module will authenticate. */
	private PrincipalName kprincName;
	
	/** Password of the principal. */
	private char[] password = null;
	
	/** Location of KRB5 Credential Cache to use. */
	private String useCcache;
	
	/** InputStream description of the KRB5 Credential Cache to use. 
	 * 
	 * Only valid if useCcache is not null. 
	 */
	private InputStream ccacheInputStream;

	/** Location of KRB5 Key Table to use. */
	private String useKeytab;

	/** Current callbacks. */
	private Callback callbacks[];
	
	/** The KRB5 Key for the principal. */
	private KerberosKey[] kkeys;

	/** The KRB5 Key Tab for the principal. */
	private KeyTab ktab = null;
	
	/** KRB5 TGT. */
	private KerberosTicket kticket;

	/** KRB5 Principal. */
	private KerberosPrincipal kprincipal;

	/** Debug flag. */
	private Debug debug = new Debug();

	/** Flag to indicate if a login succeeded. */
	private boolean loginSucceeded = false;
	
	/** Flag to indicate if a commit succeeded. */
	private boolean commitSucceeded = false;

	/** Flag which determines if any user input is required. */
	private boolean interactiveLogin = true;
	
	/** Flag to indicate to use the default credential cache. */
	private boolean useDefaultCcache = false;

	/** Flag to indicate to use the default keytab. */
	private boolean useDefaultKeytab = false;

	/** Flag to indicate storing of credentials into shared state. */
	private boolean storeSharedStateCredentials = false;
	
	/** Is the TGT to be Forwardable. */
	private boolean forwardable = false;

	/** Is the TGT to be Proxiable. */
	private boolean proxiable = false;

	/** Is the TGT to be Renewable. */
	private boolean renewable = false;
		
	/** 
	 * 	Type of Credentials/Subject to be acquired as follows:<br>
	 * 	0 - Both Initiator and Acceptor
	 *  1 - Initiator Only
	 *  2 - Acceptor Only
	 */
	private int credsType = GSSCredential.INITIATE_ONLY;

	/** Flag which determines if krb5.conf should be refreshed. */
	private boolean refreshKrb5Config = false;
	
	/** Flag which determines if the TGT should be renewed. */
	private boolean renewTGT = false;

	/** Retry with prompting if the name/password from the shared state fail. */
	boolean tryFirstPass;

	/** Use the name/password from the shared state. */
	boolean useFirstPass;

	/** Display the module banner through the callback handler. */
	boolean moduleBanner;

	/** A password was taken from the shared state, so a second login attempt is possible. */
	boolean retry;
	
	// KRB5LoginModule options
	//	Acceptable options values are as follows:
	//		credsType - both, initiator_and_acceptor, initiator, acceptor
	//			"both" is equivalent to "initiator_and_acceptor" in credential type
	//		forwardable - true(yes), false(no)
	//		noAddress - accepted but not used
	//		proxiable - true(yes), false(no)
	//		renewable - true(yes), false(no)
	//		useDefaultCcache - true(yes), false(no)
	//		useCcache - URL
	//		useKeytab - filename
	//		useDefaultKeytab - true(yes), false(no)
	//		debug - true(yes), false(no)
	//		moduleBanner - true(yes), false(no)
	//		tryFirstPass - true(yes), false(no)
	//		useFirstPass - true(yes), false(no)
	//		renewTGT, refreshKrb5Config, storeSharedStateCredentials - true
	//		--- Illegal Combinations of Options ---
	//		unless credsType is "both", a credential cache cannot be used together with a key table
	//		cannot use a key table with credsType="initiator"
	//		cannot use a credential cache with credsType="acceptor"
	//		cannot use useCcache together with useDefaultCcache=true
	//		cannot use useKeytab together with useDefaultKeytab=true
	//		renewTGT=true requires useCcache or useDefaultCcache=true
	//		cannot use forwardable, proxiable or renewable with a credential cache or with credsType="acceptor"
	//		cannot use useFirstPass=true with useCcache, useKeytab, useDefaultCcache=true, or useDefaultKeytab=true
		
	/** Constructor for a new Krb5Login Module with the default configuration options. */
	public Krb5LoginModule() {
		// All setup happens in initialize, which JAAS calls before login.
		; // do nothing at this time
	}

	/**
	 * Initialize this LoginModule.
	 *
	 * @param subject - the Subject to be authenticated.
	 * @param callbackHandler - a CallbackHandler for communicating with the end user (prompting for usernames and passwords, for example).
	 * @param sharedState - shared LoginModule state.
	 * @param options - options specified in the login Configuration for this particular LoginModule.
	 */
	@SuppressWarnings("rawtypes")
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {

		// clean up member data in case 'login' was called more than once prior to 'commit'
		this.reset();
		// initialize LoginModule specific data
		this.subject = subject;
		// reset has already run at this point, so leftover keys, ticket and password from an
		// earlier attempt are destroyed before the new handler and options take effect.
		this.callbackHandler = callbackHandler;
		// A null sharedState leaves the field as it was, which is null on a fresh instance. login
		// reads it without a check when tryFirstPass or useFirstPass is set, and doLogin does the
		// same when storeSharedStateCredentials is true.
		if (sharedState != null) {
			this.sharedState = sharedState;
		}
		this.options = options;

		// These three flags accept only "true", in any case. A missing option gives false because
		// equalsIgnoreCase returns false for a null argument. reset does not clear them, so they
		// stay fixed until the next initialize.
		this.refreshKrb5Config = "true".equalsIgnoreCase((String) options.get("refreshKrb5Config"));
		this.renewTGT = "true".equalsIgnoreCase((String) options.get("renewTGT"));
		this.storeSharedStateCredentials = "true".equalsIgnoreCase((String) options.get("storeSharedStateCredentials"));
	}

	/**
	 * Gets credentials for the configured role and turns them into the javax Kerberos objects that
	 * commit needs. It returns false when no credentials were obtained and throws LoginException
	 * on hard failures. login may call it a second time for tryFirstPass.
	 */
	private boolean doLogin() throws LoginException {
		Credentials creds = null;

		// The codes are 0 for both roles, 1 for initiator and 2 for acceptor, as set by
		// parseJAASConfigOptions or left at 1 by reset.
		switch (this.credsType) {
			case GSSCredential.INITIATE_AND_ACCEPT: { // initiate and accept
				creds = null;
				// A non-interactive login reads service keys from a key table. getCredsFromKeytab
				// returns null straight away for an interactive one, which then derives the keys
				// from a password through createServiceKey.
				Credentials serviceCreds = null;
				// get the service keys from the key table
				serviceCreds = getCredsFromKeytab(GSSCredential.INITIATE_AND_ACCEPT, interactiveLogin);
				// if no service credential entry,
				// (interactive login or an exception occurred)
				if (interactiveLogin && creds == null) {
					// create a new service key
					serviceCreds = createServiceKey();
				}
				// Both roles need service keys, so without them the login stops before any cache
				// or KDC access.
				if (serviceCreds == null) {
					if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
						String msg = (interactiveLogin ?
								"Cannot create service key" :
									"No service key in keytab");
						debug.out(Debug.OPTS_CAT_CREDENTIAL, msg + "; login failed");
					}
					loginSucceeded = false;
					return false;
				}

				// The initiator side tries the cache first. It asks the KDC only when no cache
				// option was set, authenticating with the password if there is one and with the
				// key table otherwise.
				creds = getCredsFromCcache();
				if ((useCcache == null) && !useDefaultCcache && (creds == null)) {
					creds = kerberosLogin(serviceCreds);
				}
				if (creds != null) {
					try {
						// The service keys are attached to the TGT credentials so that the shared
						// code below can build both the ticket and the KerberosKeys from a single
						// Credentials object.
						creds.setServiceKeys(serviceCreds.getServiceKeys());
					} catch (Exception exc) {
						I18NException.throwLoginException("ServiceKeyCredError", new String[] { exc.toString() });
					}
				}
			} break;

			// A cache miss falls back to a password login only when interactiveLogin is true. With
			// a cache configured interactiveLogin is false, so a miss ends in failure below.
			case GSSCredential.INITIATE_ONLY: { // initiator only
				// this code retrieves the creds from the cache
				creds = getCredsFromCcache();
				
				// get the creds from the KDC
				if(interactiveLogin && creds == null)
					creds = kerberosLogin();
			} break;

			// When a key table is configured, getCredsFromKeytab returns null even though keys
			// exist. The keys stay in ktab and are added to the Subject at commit rather than
			// copied here.
			case GSSCredential.ACCEPT_ONLY: // acceptor only
				// get the service keys from the key table
				creds = getCredsFromKeytab(GSSCredential.ACCEPT_ONLY, interactiveLogin);	// No need to check for null here.
							
				if (interactiveLogin && creds == null) {
					// create a new service key
					creds = createServiceKey();	// No need to check for null here.
				}
				break;

			default:
				// Only reachable if credsType holds something other than 0, 1 or 2.
				I18NException.throwLoginException("BadCredType", new Integer[] { new Integer(credsType) });
		}

		// no credentials obtained or created
		if (creds == null && this.credsType != GSSCredential.ACCEPT_ONLY) {
			// Acceptors are exempt from this check because the key-table acceptor path
			// legitimately ends with null creds.
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "No creds, login failed");
			}
			return false;
		}

		// Any exception while building the javax objects becomes a FailedLoginException that
		// carries the exception's text.
		try {
			// setup the Kerberos classes
			if (credsType == GSSCredential.INITIATE_ONLY || credsType == GSSCredential.INITIATE_AND_ACCEPT) {
				// The ticket fields are copied one by one from the krb5 Credentials. The session
				// key bytes and their etype come from the same key object.
				kprincipal = new KerberosPrincipal(creds.getClient().toString());
				// and generate the ticket object 
				this.kticket = new KerberosTicket(creds.getEncoded(), this.kprincipal, 
						new KerberosPrincipal(creds.getServer().toString()), 
						creds.getSessionKey().getBytes(), creds.getSessionKey().getEType(), 
						creds.getFlags(), creds.getAuthTime(), creds.getStartTime(), 
						creds.getEndTime(), creds.getRenewTill(), 
						creds.getClientAddresses());
			}

			// Keys are copied out of creds when they were derived from a password (an acceptor
			// without ktab) or when both roles are requested; a key-table acceptor keeps its keys
			// in ktab instead.
			if ((ktab == null && this.credsType == GSSCredential.ACCEPT_ONLY) || (this.credsType == GSSCredential.INITIATE_AND_ACCEPT)) {
				// retrieve the service keys and store them in the kerberos keys
				EncryptionKey skeys[] = creds.getServiceKeys();

				// A Credentials without service keys cannot serve an acceptor, so the login fails
				// here rather than committing a Subject with no keys.
				if (skeys == null) {
					I18NException.throwFailedLoginException("LoginNoKeys");
				}
				this.kkeys = new KerberosKey[skeys.length];
				for (int i = 0; i < skeys.length; i++) {
					// When getKeyVersionNumber returns null the KerberosKey gets version 0. For
					// example, a key with no kvno becomes version 0, and one with kvno 3 stays 3.
					Integer kvno = skeys[i].getKeyVersionNumber();
					this.kkeys[i] = new KerberosKey(this.kprincipal, skeys[i].getBytes(), skeys[i].getEType(),
							((kvno != null) ? kvno
									: 0));
				}
			}

			// store the kerberos credential objects in the shared state
			if (storeSharedStateCredentials) {
				// Later modules in the stack can read these objects from shared state. reset
				// removes all three keys again.
				sharedState.put(Krb5LoginModule.principalKey, kprincipal);
				if( this.kkeys != null)
					sharedState.put(Krb5LoginModule.keysKey, this.kkeys);
				if( this.kticket != null)
					sharedState.put(Krb5LoginModule.ticketKey, this.kticket);
				if( this.kprincipal != null)
					sharedState.put(Krb5LoginModule.principalKey, this.kprincipal);
			}

		} catch (Exception exc) {
			I18NException.throwFailedLoginException("Error", new String[] { exc.toString() });
		}

		// On success with tryFirstPass, principal takes the name reported by the
		// KerberosPrincipal, and login later saves this form into shared state.
		if (tryFirstPass)
			this.principal = kprincipal.getName();
		return true;
	}

	/** Attempt Authentication by obtaining the Kerberos Credentials. */
	public boolean login() throws LoginException {

		// if principal property specified in the command line,
		// add principal to internal  principal list.
		String principalProperty = System.getProperty("com.ibm.security.krb5.principal");
		// The system property fills principal only when it is still empty. Because
		// parseJAASConfigOptions also fills only an empty principal, the property wins over the
		// "principal" option.
		if (principalProperty != null) {
			if (this.principal == null)
				this.principal = (new StringBuffer(principalProperty)).toString();
		}

		// Options are parsed again on every login call, which also repeats any callbacks that ask
		// about caches and key tables.
		parseJAASConfigOptions(options);

		if( this.refreshKrb5Config )
		{
			try {
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: refreshKrb5Config = true");
				}
				// The refresh runs after option parsing and before any credential lookup, so the
				// reloaded configuration applies to this attempt. A failure aborts login with the
				// Kerberos message.
				com.ibm.security.krb5.internal.Config.refresh();
			} catch (KrbException ke) {
				throw new LoginException(ke.getMessage());
			}
		}
		
		// The name and password in shared state are consulted only with tryFirstPass or
		// useFirstPass. The name is taken only when neither the property nor the options supplied
		// one.
		if (useFirstPass || tryFirstPass) {

			// check if a name is provided.
			if (this.principal == null || "".equals(this.principal.trim())) {
				// get name from shared state
				this.principal = (String)sharedState.get(nameKey);
				if (this.principal == null || "".equals(this.principal.trim())) {
						; // name variable is left null in the private state
				} else {
					// create Kerberos name
					try {
						// A name that cannot be parsed leaves kprincName unset while principal
						// keeps the string. doCallbacks rebuilds kprincName from principal later
						// anyway.
						kprincName = new PrincipalName(this.principal);
					} catch (RealmException e) {
							; // name is left null in the private state
					}
				}
			} else {
				// ignore name from shared state
			}

			// check if a password is provided.
			Object pswd = sharedState.get(passwordKey);
			// With no shared password, password stays null and retry stays false, so doCallbacks
			// prompts and no second attempt follows a failure.
			if (pswd == null) {
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "No password in shared state");
			} else if (pswd instanceof char[]) {
				// A char[] is cloned so that destroyPassword wipes this module's copy and not the
				// array owned by shared state. retry records that a second, prompted attempt is
				// possible.
				this.password = ((char []) pswd).clone();
				retry = true;
			} else if (pswd instanceof String) {
				// A String password is converted into a new char array. The String itself stays in
				// shared state untouched.
				this.password = ((String) pswd).toCharArray();
				retry = true;
			} else if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "Password in shared state: neither char[] nor String, ignoring it");
		}

		// attempt login once
		try {
			// The first attempt uses whatever name and password came from shared state, and
			// doCallbacks prompts only for what is still missing.
			this.loginSucceeded = doLogin();
		} catch (LoginException exc) {
			// If trying first pass and it fails, try retry.
			if (tryFirstPass && retry) {
				// With tryFirstPass and a shared password, a LoginException is absorbed so that
				// the retry below can run with a freshly prompted password.
				this.loginSucceeded = false;
			} else {
				// error - pass exception up
				this.destroyPassword();
				throw exc;
			}
		} catch (Exception exc) {
			// Reset password, pass exception up.
			this.destroyPassword();
			// Any other exception aborts login without a retry and is re-raised as a
			// LoginException carrying its text.
			throw new LoginException(exc.toString());
		}

		// The retry runs after a failure returned as false as well as after an absorbed exception.
		// Wiping the password makes doCallbacks prompt for a new one, while principal is kept, so
		// only the password is asked again.
		if (this.loginSucceeded == false && tryFirstPass && retry) {
			// The first login was not successful,
			// trying second login for tryFirstPass.

			this.destroyPassword();

			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "First login unsuccessful. Retrying ...");

			// attempt second login once.
			try {
				// Only LoginException is caught on the second attempt, and any failure here is
				// final.
				this.loginSucceeded = doLogin();
			} catch (LoginException exc) {
				// error - clean up and pass exception up
				this.loginSucceeded = false;
				this.destroyPassword();
				throw exc;
			}
		}

		// Any failed outcome leaves no password behind; commit will then see loginSucceeded false
		// and reset.
		if (this.loginSucceeded == false) {
			this.destroyPassword();
			return false;
		}
		
		// login successful, proceed to commit

		if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Login successful");

		// The name and password are saved for later modules only if shared state lacks them, so
		// values placed by an earlier module are never overwritten. The password goes in as a
		// clone because this.password is wiped just after.
		if (tryFirstPass) {
			try {
				if (this.principal != null && !sharedState.containsKey(nameKey)) {
					sharedState.put(nameKey, this.principal);
					if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "Saved principal " + this.principal + " in shared state");
				}
				if (this.password != null && !sharedState.containsKey(passwordKey)) {
					sharedState.put(passwordKey, this.password.clone());
					if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "Saved password in shared state");
				}
			} catch (Exception exc) {
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "Ignored exception while saving name/password in the shared state: " + exc);
			}
		}

		// The password is never kept past login. commit only needs the ticket and keys that
		// doLogin has already built.
		this.destroyPassword();
		return this.loginSucceeded;
	}
	
	/**
	 * Wipe out the password (but not receipt the empty
	 * shared state password semantic).
	 *
	 */
	private void destroyPassword() {
	    // Zero-fills the array before dropping the reference. Arrays stored in shared state are
	    // separate clones and are not touched.
	    if (this.password == null)
	    	return;
		try {
			Arrays.fill(this.password, '\0');
			this.password = null;
		} catch (Exception exc) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "Ignored exception while destroying password");
		}
	}
	
	/** Commit the Authentication process by added the Kerberos Principal & Credentials to the Subject. */
	@SuppressWarnings("unchecked")
	public boolean commit() throws LoginException {

		// A failed login clears the leftover state so that none of it reaches the Subject.
		if (loginSucceeded == false) {
			reset();
			return false;
		}

		
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "kprincipal : " + this.kprincipal);

		// The Subject is updated under doPrivileged, so the permission checks for changing its
		// sets apply to this module's protection domain rather than to its callers.
		try
		{
			// add authenticated identity to the Subject
			java.security.AccessController.doPrivileged(
					new java.security.PrivilegedExceptionAction<Object>() {
						public Object run() {

							// add local name to the Subject
							if (!subject.getPrincipals().add(kprincipal)) {
								if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
									debug.out(Debug.OPTS_CAT_CREDENTIAL, kprincipal + " already exists in Subject");
							} else {
								if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
									debug.out(Debug.OPTS_CAT_CREDENTIAL, kprincipal + " added to Subject");
							}

							// if kticket present, add to Subject
							if (kticket != null) {
								// A ticket exists only for the initiator or both roles, so an
								// acceptor commit adds no ticket.
								if (!subject.getPrivateCredentials().add(kticket)) {
									if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
										debug.out(Debug.OPTS_CAT_CREDENTIAL, "Kerberos ticket for " + kprincipal + " already exists in Subject");
								} else {
									if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
										debug.out(Debug.OPTS_CAT_CREDENTIAL, "Kerberos ticket for " + kprincipal + " added to Subject");
								}
							}

							// add local client and/or server keytab to the Subject
							if (ktab != null) {

								if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
									debug.out(Debug.OPTS_CAT_CREDENTIAL, "Attempting to add KeyTab to Subject for " + kprincipal);

								// add KeyTab and its keys to the Subject
								Set credSet = subject.getPrivateCredentials();
								// The KeyTab and the entries derived from it are added only once.
								// If an equal KeyTab is already present, nothing is added,
								// including its keys.
								if (!credSet.contains(ktab)) {
									credSet.add(ktab);

									debug.out(Debug.OPTS_CAT_CREDENTIAL, "find keys for " + kprincipal);
									// Each key the table holds for the principal is wrapped in
									// KeysFromKeyTab and added next to the KeyTab itself.
									KerberosKey[] keys = ktab.getKeys(kprincipal);
									if (keys != null) {
										for (KerberosKey key : keys) {
											credSet.add(new com.ibm.security.jgss.mech.krb5.Krb5Util.KeysFromKeyTab(key));
										}
									}
								}
							}

							// kkeys is set only for password-derived acceptor keys or for the
							// "both" role. Duplicates are counted out; for example, three keys
							// with one already present log "Successfully added 2 keys".
							if (kkeys != null) {

								if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
									debug.out(Debug.OPTS_CAT_CREDENTIAL, "Attempting to add " + kkeys.length + " Kerberos key(s) to Subject for " + kprincipal);

								int added = 0;
								// add Kerberos keys to the Subject
								Set credSet = subject.getPrivateCredentials();
								for (int i=0; i < kkeys.length; i++) {
									if (!credSet.add(kkeys[i])) {
										if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
											debug.out(Debug.OPTS_CAT_CREDENTIAL, "key of type " + EncryptedData.encTypeToString(kkeys[i].getKeyType()) + " already exists in Subject");
									} else {
										added++;
										if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
											debug.out(Debug.OPTS_CAT_CREDENTIAL, "added key of type " + EncryptedData.encTypeToString(kkeys[i].getKeyType()));
									}
								}
								if( debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
									debug.out(Debug.OPTS_CAT_CREDENTIAL, "Successfully added " + added + " keys to Subject.");
								}
							} else {
								if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
									debug.out(Debug.OPTS_CAT_CREDENTIAL, "No keys to add to Subject for " + kprincipal);
							}

							return null;
						}
					});
		}
		catch(PrivilegedActionException exc)
		{
			// The cause is unwrapped so that the message names the real failure and not the
			// privileged-action wrapper.
			throw new LoginException(exc.getException().toString());
		}
		catch(Exception exc)
		{
			throw new LoginException(exc.toString());
		}		
		// commitSucceeded tells abort whether the Subject must be cleaned through logout.
		commitSucceeded = true;
		return true;
	}

	/** Abort the authentication. */
	public boolean abort() throws LoginException {

		// After a successful commit, abort undoes the Subject changes through logout; otherwise it
		// only resets internal state. It returns true in either case.
		if (commitSucceeded) {
			logout();
		} else {
			reset();
		}

		return true;
	}
	
	/**
	 * Logout the LoginModule.
	 *
	 * @return true in all cases.
	 */
	@SuppressWarnings("unchecked")
	public boolean logout() throws LoginException {

		boolean retStatus = true;
		
		// A read-only Subject's sets cannot be changed, so the module's own ticket and keys are
		// destroyed first.
		if(subject.isReadOnly()) 
			cleanKerberosCred();
		
		// Only this module's principal is removed. The loop below, however, removes every
		// KerberosTicket, KerberosKey and KeyTab among the private credentials, whichever module
		// added them.
		subject.getPrincipals().remove(kprincipal);

		Iterator<Object> it = subject.getPrivateCredentials().iterator();

		while (it.hasNext()) {

			Object o = it.next();

			if (o instanceof KerberosTicket || o instanceof KerberosKey || o instanceof KeyTab) {
				if (o instanceof KerberosKey)
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "KerberosKey " + o + " is removed from subject");
				else if (o instanceof KerberosTicket)
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "KerberosTicket is removed from subject");
				else
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "KeyTab is removed from subject");

				// The removal goes through the iterator so that the private credential set is not
				// changed behind the loop.
				it.remove();
			}
		}

		// Destroys this module's ticket and keys, then clears the per-login state. Flags parsed in
		// login, such as forwardable or tryFirstPass, are not cleared by reset.
		cleanKerberosCred();
		reset();

		loginSucceeded = false;
		commitSucceeded = false;

		return retStatus;
	}
	
	/**
	 * Parse the configuration options.
	 *
	 * @param configOptions - Hashtable containing the configuration data.
	 */
	@SuppressWarnings("rawtypes")
	private void parseJAASConfigOptions(Map configOptions) throws LoginException {

		// check for unsupported options
		this.checkForUnsupportedOptions(configOptions);

		// get debug flag
		String value = (String) configOptions.get("debug");
		// Only true/yes and false/no are accepted, in any case; any other value aborts login. The
		// new Debug object replaces the one used for all later logging.
		if (value != null) {

			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				BitSet opts = new BitSet();
				opts.set(Debug.OPTS_ALL);
				debug = new Debug(opts);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				BitSet opts = new BitSet();
				opts.set(Debug.OPTS_OFF);
				debug = new Debug(opts);
			} else {
				I18NException.throwLoginException("BadJCfgDebug", new String[] { value });
			}

			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: debug=" + value);
		}

		// get principal name, if it was not in the system 
		// properties nor passed in on the command line
		value = (String) configOptions.get("principal");
		// The option only fills an empty principal, so the system property wins over it. Shared
		// state is consulted afterwards in login only when both are absent.
		if (value != null && principal == null) {
			principal = value;

			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: principal=" + principal);
		}
		
		// get credentials type (initiator [default], acceptor or both)
		value = (String) configOptions.get("credsType");
		// Must be parsed before the cache and key-table options, because both decide from
		// credsType whether to ask the handler. acceptor gives 2, initiator gives 1, and both or
		// initiator_and_acceptor gives 0; without the option the 1 set by reset stays.
		if (value != null) {

			// get whether both, initiator, or acceptor Subject/Credentials to acquire
			if (value.equalsIgnoreCase("acceptor")) {
				credsType = GSSCredential.ACCEPT_ONLY;
			} else if (value.equalsIgnoreCase("initiator")) {
				credsType = GSSCredential.INITIATE_ONLY;
			} else if ((value.equalsIgnoreCase("both")
					|| value.equalsIgnoreCase("initiator_and_acceptor"))) {
				credsType = GSSCredential.INITIATE_AND_ACCEPT;
			} else {
				I18NException.throwLoginException("BadJCfgCred", new String[] { value });
			}
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: credsType=" + usageToString(credsType));
		} else {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: credsType=" + usageToString(credsType) + " (default)");
		}

		// get credential cache information.
		parseUseCcacheOptions(configOptions);

		// get key table information (acceptors require a keytab)
		parseUseKeytabOptions(configOptions);	

		// A new KDCOptions is built on each login, so flag bits from an earlier attempt are not
		// carried into this request.
		koptions = new KDCOptions();

		// get indication if forwardable from JAAS profile
		value = (String) configOptions.get("forwardable");
		if (value != null) {

			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				// A true value also sets the matching bit in koptions, which kerberosLogin hands
				// to the AS request builder. A false value only logs and leaves the field as it
				// was.
				forwardable = true;
				// OR-in the Forwardable bit
				koptions.set(KDCOptions.FORWARDABLE, true);
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: forwardable=" + forwardable);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: forwardable=false");
			} else {
				I18NException.throwLoginException("BadJCfgForward", new String [] { value });
			}
		} else {
			if( debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: forwardable=" + forwardable + " (default)");
		}

		// get indication if renewable from JAAS profile
		value = (String) configOptions.get("renewable");
		if( value != null) {

			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				// Same pattern as forwardable, with bit index 8 in koptions.
				renewable = true;
				// OR-in the renewable bit
				koptions.set(KDCOptions.RENEWABLE, true);
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: renewable=" + renewable);
            	} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: renewable=false");
			} else {
            		I18NException.throwLoginException("BadJCfgRenew", new String [] { value });
            	}
		} else {
			if( debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: renewable=" + renewable + " (default)");
		}

		// get indication if proxiable from JAAS profile
		value = (String) configOptions.get("proxiable");
		if( value != null) {
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				// Same pattern, with bit index 3 in koptions.
				proxiable = true;
				// OR-in the Proxiable bit
				koptions.set(KDCOptions.PROXIABLE, true);
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: proxiable=" + proxiable);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: proxiable=false");
			} else {
				I18NException.throwLoginException("BadJCfgProxy", new String [] { value });
			}
		} else {
			if( debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: proxiable=" + proxiable + " (default)");
		}		

		// check if we are trying to authenticate again. 
		// first check if there is a need to authenticate again (using the same 
		// username). the default value is false.
		value = (String) configOptions.get("tryFirstPass");
		// tryFirstPass and useFirstPass are only ever switched on here. A false value just logs
		// and keeps the field's current value.
		if( value != null) {
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				tryFirstPass = true;
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: tryFirstPass=" + tryFirstPass);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				if(debug.on(Debug.OPTS_CAT_CREDENTIAL))
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: tryFirstPass=false");
			} else {
				I18NException.throwLoginException("BadJCfgTryFirstPass", new String [] { value });
			}
		} else {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: tryFirstPass=" + tryFirstPass + " (default)");
		}		

		// check if we're using the username and password stored in the sharedState.
		value = (String) configOptions.get("useFirstPass");
		if( value != null) {
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				useFirstPass = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: useFirstPass=" + useFirstPass);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: useFirstPass=false");
			} else {
				I18NException.throwLoginException("BadJCfgUseFirstPass", new String [] { value });
			}
		} else {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: useFirstPass=" + useFirstPass + " (default)");
		}

		// get moduleBanner flag.
		value = (String) configOptions.get("moduleBanner");
		// moduleBanner makes doCallbacks send an informational text callback before prompting.
		if (value != null) {
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				moduleBanner = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: moduleBanner=" + moduleBanner);
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: moduleBanner=false");
			} else {
				I18NException.throwLoginException("BadJCfgModuleBanner", new String[] { value });
			}
		} else {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: moduleBanner=" + moduleBanner + " (default)");
		}

		// configuration option checker

		validateConfigOptions();

		// display debug information
		interactiveLogin = isInteractiveLogin();
		// The interactive flag, computed just above once validation has passed, decides whether
		// doCallbacks prompts and whether doLogin may fall back to a password or a derived key.
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS config: interactive login? " + ((interactiveLogin) ? "yes" : "no"));
	}

	/**
	 * Parse the UseCcache configuration options.
	 * @param configOptions
	 * @throws LoginException
	 */
	@SuppressWarnings("rawtypes")
	private void parseUseCcacheOptions(Map configOptions) throws LoginException {
		
		// 2 choices, the Default Credential Cache or a specified Credential Cache
		// you can use either one but not both
		
		// default credential cache
		String value = (String) configOptions.get("useDefaultCcache");
		// Only initiator roles ask the handler whether to use the default cache when the option is
		// blank. Any failure there, including a missing handler, counts as "false".
		if( (value == null || "".equals(value.trim())) && (this.credsType == GSSCredential.INITIATE_ONLY || this.credsType == GSSCredential.INITIATE_AND_ACCEPT)) {
			String answer = "false";
			try {
				answer = getDefaultCcacheCallbackOption();
			} catch(Throwable exc) {
				answer = "false";
			}
			if( answer != null)
				value = answer;
		}
		// check for true/yes and false/no values
		if( value != null && !"".equals(value.trim())) {
			// The answer, whether from the option or the handler, must be true/yes or false/no;
			// for example, a typed "maybe" aborts login with BadJCfgDefaultCcache.
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				useDefaultCcache = true;
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				useDefaultCcache = false;
			} else {
				I18NException.throwLoginException("BadJCfgDefaultCcache", new String[] { value });
			}
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useDefaultCcache=" + useDefaultCcache);
		} else {
			// no value specified, use default
			useDefaultCcache = false;
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useDefaultCcache=false (default)");
		}
		
		// get credential cache information.
		String useCcacheOption = (String) configOptions.get("useCcache");
		// The handler is asked for a cache location only by an initiator that did not choose the
		// default cache and gave no useCcache. Errors are ignored and leave the option unset.
		if (!this.useDefaultCcache && (useCcacheOption == null || "".equals(useCcacheOption.trim())) && (this.credsType == GSSCredential.INITIATE_ONLY || this.credsType == GSSCredential.INITIATE_AND_ACCEPT)) {
				    String answer = null;
				    try {
					answer = getUseCcacheCallbackOption();
				    } catch(Throwable exc) {
				        
				    }
				    if( answer != null)
				    	useCcacheOption = answer;				    										
		}
		// check if useCcacheOption is set. 
		this.useCcache = (useCcacheOption == null || "".equals(useCcacheOption.trim())) ? null : useCcacheOption; 
		// A blank value from the option or the callback has been turned into null here, which
		// means no specified cache.
		if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useCcache=" + this.useCcache);
	}

	
	/** Parse the UseKeytab configuration options 
	 * @param configOptions
	 * @throws LoginException
	 */
	@SuppressWarnings("rawtypes")
	private void parseUseKeytabOptions(Map configOptions) throws LoginException {

		// 2 choices, the Default Key Table or a specified Key Table
		// you can use either one but not both
		
		// default key table
		String value = (String) configOptions.get("useDefaultKeytab");
		// Mirrors the cache parsing for acceptor roles (2 or 0), asking the handler whether to use
		// the default key table when the option is blank.
		if( (value == null || "".equals(value.trim())) && (this.credsType == GSSCredential.ACCEPT_ONLY || this.credsType == GSSCredential.INITIATE_AND_ACCEPT)) {
			String answer = "false";
			try {
				answer = getDefaultKeytabCallbackOption();
			} catch(Throwable exc) {
				answer = "false";
			}
			// The callback answer replaces value even when it is "false". The callback method
			// returns "false" rather than null when anything goes wrong.
			value = answer;
		}
		// check for true/yes and false/no values
		if( value != null && !"".equals(value.trim())) {
			if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("yes"))) {
				useDefaultKeytab = true;
			} else if ((value.equalsIgnoreCase("false")) || (value.equalsIgnoreCase("no"))) {
				useDefaultKeytab = false;
			} else {
				I18NException.throwLoginException("BadJCfgDefaultKtab", new String[] { value });
			}
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useDefaultKeytab=" + useDefaultKeytab);
		} else {
			// no value specified, use default
			useDefaultKeytab = false;
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useDefaultKeytab=false (default)");
		}
		
		// get key table information (acceptors require a keytab)
		String useKeytabOpt = (String) configOptions.get("useKeytab");
		// A configured key-table name is normalized by the krb5 KeyTab helper before the blank
		// check.
		if( useKeytabOpt != null)
			useKeytabOpt = com.ibm.security.krb5.internal.ktab.KeyTab.normalize(useKeytabOpt);
		// The handler is asked for a key-table file name only by an acceptor that uses neither the
		// default table nor useKeytab. The typed name is not normalized.
		if (!this.useDefaultKeytab && 
				(useKeytabOpt == null || "".equals(useKeytabOpt.trim())) &&
				(credsType == GSSCredential.ACCEPT_ONLY || this.credsType == GSSCredential.INITIATE_AND_ACCEPT)) {
				    try {
				    	useKeytabOpt = getUseKeytabCallbackOption(); 	
				    } catch(Throwable exc) {
				        
				    }
		}
		// check if useKeytabOpt is set. 
		this.useKeytab = (useKeytabOpt == null || "".equals(useKeytabOpt.trim())) ? null : useKeytabOpt;
		if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "config: useKeytab=" + this.useKeytab);
	}
	

	/** Check that only supported options are set.
	 * @param configOptions
	 * @throws LoginException
	 */
	@SuppressWarnings("rawtypes")
	private void checkForUnsupportedOptions(Map configOptions) throws LoginException
	{
		// Every key in the options map must appear in supportedOptions, and the first unknown key
		// aborts login. Names are case-sensitive, so "Debug" is rejected while "debug" passes.
		Set keys = configOptions.keySet();
		if( keys == null)
			return;
		
		String opt = null;
		Iterator it = keys.iterator();
		while(it.hasNext())
		{
			try
			{
				// A key that is not a String fails the cast and is reported as a configuration
				// error.
				opt = (String)it.next();
			}
			catch(Exception exc)
			{
				I18NException.throwLoginException("JCfgError", new String[] {exc.toString()});
			}
			
			if(supportedOptions.containsKey(opt) == false)
				I18NException.throwLoginException("BadJCfgOption", new String[] {opt});
		}
	}
	 
	/** 
	 * Reset all data fields & internals (except the configuration options)
	 * to initial values. 
	 */
	private void reset() {
	
		// Clears the password, destroys and drops the keys and ticket, and removes what doLogin
		// put into shared state.
		this.destroyPassword();

		if(this.kkeys != null)
		{
			try
			{
				for(int i=0; i < this.kkeys.length; i++)
				{
					// destroy wipes the key material. An exception stops the loop, but the array
					// reference is dropped afterwards regardless.
					this.kkeys[i].destroy();
					this.kkeys[i] = null;
				}
			}
			catch(Exception exc) {;}
			
			this.kkeys = null;
			
			if(this.sharedState != null)
			{
				// The keys and ticket entries are removed only when this module still holds keys
				// or a ticket. The principal entry is removed unconditionally below.
				if(this.sharedState.containsKey(Krb5LoginModule.keysKey))
					this.sharedState.remove(Krb5LoginModule.keysKey);
			}
			
		}
	
		if(this.kticket != null)
		{
			try
			{
				this.kticket.destroy();
			}
			catch(Exception exc) {;}
			
			this.kticket = null;
			
			if(this.sharedState != null)
			{
				if(this.sharedState.containsKey(Krb5LoginModule.ticketKey))
					this.sharedState.remove(Krb5LoginModule.ticketKey);
			}
			
		}
	
		if(this.sharedState != null)
		{
			if(this.sharedState.containsKey(Krb5LoginModule.principalKey))
				this.sharedState.remove(Krb5LoginModule.principalKey);
		}
	
		if(this.callbacks != null)
		{
			Arrays.fill(this.callbacks, null);
			this.callbacks = null;
		}
	
		// Option-derived fields return to their defaults (initiator, interactive, no cache or key
		// table) so that parsing starts clean. ktab, the KDC option flags and the first-pass flags
		// are not touched here.
		this.credsType = GSSCredential.INITIATE_ONLY;
		this.kprincipal = null;
		this.principal = null;
		
		this.koptions = null;

		this.useCcache = null;
		this.useKeytab = null;

		this.useDefaultKeytab = false;
		this.useDefaultCcache = false;
		
		this.interactiveLogin = true;

		this.ccacheInputStream = null;
	
	}
	
	/**
	 * Determine if the login is interactive.
	 */
	private boolean isInteractiveLogin() throws LoginException {
		
		boolean interactive = false;

		// A login is interactive when its role has no configured credential source: an initiator
		// without a cache, or an acceptor or both without a key table. For "both" only the key
		// table counts; for example, both with useDefaultCcache=true and no key table is still
		// interactive.
		switch (this.credsType) {
			case GSSCredential.INITIATE_AND_ACCEPT: // both initiator & acceptor
				interactive = (this.useKeytab == null && this.useDefaultKeytab == false);
				break; 
			case GSSCredential.INITIATE_ONLY: // initiator only
				interactive = (this.useCcache == null && this.useDefaultCcache == false);
				break;
			case GSSCredential.ACCEPT_ONLY: // acceptor only
				interactive = (this.useKeytab == null && this.useDefaultKeytab == false);
				break;
			default:
				I18NException.throwLoginException("BadCredType", new Integer[] { new Integer(this.credsType) });
			break;
		}

		return interactive;
	}
	
	/**
	 * Validate the configuration options.
	 * Illegal option/value combinations are flagged, exceptions thrown.
	 */
	private void validateConfigOptions() throws LoginException {
		
		// Unless credentials for both the initiator and the acceptor are requested,
		// a credential cache can not be used together with a key table.
		
		if( this.credsType != GSSCredential.INITIATE_AND_ACCEPT) {
			// For a single role a cache and a key table together are rejected before the role
			// checks. For example, initiator with useDefaultCcache=true and useKeytab set fails
			// with CredCcacheKtabIncompatible.
			if( (this.useCcache != null || this.useDefaultCcache != false) && 
					(this.useKeytab != null || this.useDefaultKeytab != false))
				I18NException.throwLoginException("CredCcacheKtabIncompatible");
		}

		if(this.credsType == GSSCredential.INITIATE_ONLY) {
			if((this.useKeytab != null) || (this.useDefaultKeytab != false))
				I18NException.throwLoginException("CredKtabIncompatible");
		} else if(this.credsType == GSSCredential.ACCEPT_ONLY) {
			if((this.useCcache != null) || (this.useDefaultCcache != false))
				I18NException.throwLoginException("CredCcacheIncompatible");
		}

		if(this.useCcache != null && this.useDefaultCcache)
			I18NException.throwLoginException("CcachesIncompatible");

		// renewTGT needs a cache because getCredsFromCcache is the only place tickets are renewed.
		if(this.useCcache == null && this.renewTGT && (this.useDefaultCcache == false))
			I18NException.throwLoginException("RenewTGTIncompatible");

		if(this.useKeytab != null && this.useDefaultKeytab)
			I18NException.throwLoginException("KtabsIncompatible");

		// KDC flags only take effect when a new ticket is requested. That never happens for an
		// acceptor, or when a cache is configured, since either way no KDC request is made.
		if(this.forwardable || this.proxiable || this.renewable) {

			if(this.useCcache != null || this.useDefaultCcache) 
				I18NException.throwLoginException("ForwProxCcacheIncompatible");

			if(this.credsType == GSSCredential.ACCEPT_ONLY)
				I18NException.throwLoginException("ForwProxCredIncompatible", new String[] {usageToI18NString(this.credsType)});
		}

		// useFirstPass needs a password-based login, so any cache or key-table source conflicts
		// with it.
		if(this.useFirstPass) {
			if(this.useCcache != null || this.useKeytab != null || this.useDefaultCcache || this.useDefaultKeytab)
				I18NException.throwLoginException("UFPCcacheKtabIncompatible");
		}

		if(this.useCcache != null) {
			try	{
				// The cache URL is opened once per login, after all other checks pass, and
				// getCredsFromCcache later reads the stream. A malformed URL and an unreadable one
				// give different error keys.
				this.ccacheInputStream = new URL(this.useCcache).openStream();
			} catch(MalformedURLException exc) {
				I18NException.throwLoginException("BadJCfgURLError", new String[] {this.useCcache, exc.toString()});
			} catch(IOException exc) {
				I18NException.throwLoginException("URLOpenError", new String[] {this.useCcache, exc.toString()});
			}
		}
	}

	/**
	 * Authenticate the user with a password against the KDC.
	 */
	private Credentials kerberosLogin() throws LoginException, FailedLoginException {
		
		// Fill in the Name and/or Password if required for Authentication

		doCallbacks();
	
		// doCallbacks has just set kprincName and, if it prompted, password. The request targets
		// the realm's ticket-granting service; for example, a principal in realm R gives krbtgt/R.
		StringBuffer passwd = null;
		Credentials creds = null;

		try {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Doing Kerberos login for principal " + kprincName);

			String realm = kprincName.getRealmString();
			// Without a realm there is no ticket-granting service to name, so the login stops.
			if(realm == null)
				throw new LoginException("No realm for principal " + kprincName);
		
			StringBuffer krbtgt = new StringBuffer();
			krbtgt.append("krbtgt"); krbtgt.append('/'); krbtgt.append(realm);

			PrincipalName sprincipal = new PrincipalName(krbtgt.toString());
		
			if ((password == null) || password.equals("")) {
				I18NException.throwFailedLoginException("NoPassword");
			}
			
			passwd = new StringBuffer().append(password);

			HostAddresses addresses = null;
			
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Doing Kerberos login for principal: " + kprincName);

			// The builder sends the AS request authenticated with the password and carrying the
			// KDC options parsed from the configuration. destroy is called once the credentials
			// have been taken.
			KrbAsReqBuilder builder = new KrbAsReqBuilder(kprincName, password);
			builder.setOptions(this.koptions);
			builder.setTarget(sprincipal);
			creds = builder.action().getCreds();
			builder.destroy();

		} catch (KrbException exc) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				exc.printStackTrace();			
			// Kerberos and other failures alike become a FailedLoginException carrying the cause's
			// text.
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		} catch (Exception exc) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				exc.printStackTrace();
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		} 
		
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Kerberos login complete");
		
		return creds;
	}

	/** 
	 * Authenticate the principal against the KDC, using the password if one is
	 * present and the key table otherwise, instead of prompting for the password.
	 */
	private Credentials kerberosLogin(Credentials creds) throws LoginException, FailedLoginException {
		
		// Used for "both" when no cache supplied a TGT. The realm comes from the client of the
		// service credentials, which the key-table or password path built for this principal.
		try {
			// Extract the realm from the credentials
			PrincipalName cprincipal = creds.getClient();
			String realm = cprincipal.getRealmString();
			if(realm == null)
				I18NException.throwFailedLoginException("NoRealm", new String[] { cprincipal.toString() });

			// create the krbtgt (or ticket granting ticket) principal 
			PrincipalName sprincipal = new PrincipalName("krbtgt/" + realm);
			sprincipal.setRealm(realm);

			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Doing Kerberos login for principal " + cprincipal);
						
			// get the service keys for the principal
			EncryptionKey skeys [] = creds.getServiceKeys();
			// Without service keys there is nothing to authenticate with, so the login fails with
			// NullKey.
			if (skeys == null || skeys.length == 0) {
				// if no keys for the principal, then throw exception
				I18NException.throwFailedLoginException("NullKey");
			}
			
			// copy the eTypes into an array of Integers
			Integer type = null;
			java.util.Vector<Integer> etypeList = new java.util.Vector<Integer>(skeys.length);
			for(int i=0; i < skeys.length; i++)
			{
				type = new Integer(skeys[i].getEType());
				if(etypeList.indexOf(type) == -1)
					etypeList.add(type);
			}	
			Integer [] etypeArray = etypeList.toArray(new Integer[0]);
			
			// copy the Integer eTypes into an array of ints
			int [] etypes = new int[etypeArray.length];
			for (int i=0; i < etypes.length; i++)
				etypes[i] = etypeArray[i].intValue();
			
			HostAddresses addresses = null;
												
			Credentials retCreds = null;
			KrbCryptoException exception = null;
					
			KrbAsReqBuilder builder = null;
        	// A password takes precedence when present. Otherwise the AS request is authenticated
        	// with the keys in ktab, which getCredsFromKeytab opened.
        	if (null != this.password)
        	{
				builder = new KrbAsReqBuilder(this.kprincName, this.password);
			}
			else
			{
				builder = new KrbAsReqBuilder(this.kprincName, this.ktab);
			}
			builder.setOptions(this.koptions);
			
			builder.setTarget(sprincipal);
			retCreds = builder.action().getCreds();
			builder.destroy();
			
			if(retCreds != null)
				;// keep the session key
			else if (exception != null)
				throw exception;
			else
				I18NException.throwFailedLoginException("LoginError");
				
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Kerberos login complete");
		
			return retCreds;
		} catch (FailedLoginException exc) {
			// FailedLoginException passes through unchanged so its specific message survives;
			// other failures are wrapped as LoginError.
			throw exc;
		} catch (KrbException exc) {
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		} catch (Exception exc) {
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		} 
		return null;
	}

	/**
	 * Obtain the Kerberos Credentials from the Ccache.
	 */
	private Credentials getCredsFromCcache() throws FailedLoginException, LoginException {	
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "Retrieving Kerberos creds from cache for principal=" + this.principal);

		// Fill in the Name if required for Authentication
		doCallbacks();
		
		try{
			PrincipalName princ = null;
			// A blank principal leaves princ null, so the cache lookup and the native fallback
			// accept a ticket of any owner.
			if (this.principal != null && !"".equals(this.principal.trim())) {
				princ = new PrincipalName(principal);
			}
			Credentials creds = null;
			if(this.useDefaultCcache || this.useCcache != null)
			{
				if(this.useDefaultCcache) {

					// for the default credential cache
					
					String filePrefix = "FILE:";
					// For the default cache only a KRB5CCNAME of the form FILE:name is honoured,
					// with the prefix matched in any case, so FILE:cachefile gives cachefile. Any
					// other value passes null as the cache name.
					String krb5CCName = System.getenv("KRB5CCNAME");
					String ticketCacheName = null;
					if (krb5CCName != null && krb5CCName.length() >= 5 && krb5CCName.substring(0, 5).equalsIgnoreCase(filePrefix)) {
						ticketCacheName = krb5CCName.substring(filePrefix.length());
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "Located ticket cache " + ticketCacheName + " through environment variable KRB5CCNAME.");
					}
					creds = Credentials.acquireTGTFromCache(princ, ticketCacheName);

				} else if( this.useCcache != null) {

					// for a specified credential cache
					
					try	{
						// The stream opened in validateConfigOptions is consumed here. A read
						// failure is only logged and falls through to the native credentials
						// below.
						creds = Credentials.acquireTGTFromCache(princ, this.ccacheInputStream);
					} catch(IOException exc) {
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in ccache : " + this.ccacheInputStream.toString());
					} catch(Exception exc) {
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in ccache : " + this.ccacheInputStream.toString());
					}
				}

				// otherwise check if there are default native creds to use
				if(creds == null)
				{
					// The native default credentials are a fallback for either cache option. They
					// are accepted only when they belong to the requested principal or when no
					// principal was given.
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "Checking Default Native Creds.");
					creds = Credentials.getDefaultNativeCreds();

					// if creds acquired from native, make sure that the name belongs to who asked for it
					if( (creds != null) && (princ != null) ) {
						PrincipalName credsOwner = creds.getClient();
						if(!credsOwner.equals(princ)) {
							creds=null;
							debug.out(Debug.OPTS_CAT_CREDENTIAL, "Owner of default native creds " + credsOwner + " differs from principal " + princ + "; ignoring default native creds.");
						}
					}
				}
			}
											
			// An expired TGT is renewed only with renewTGT. A failed renewal returns null, so the
			// login proceeds as a cache miss.
			if (creds != null) {
				// check if the cached credential is current
				if (!isCurrent(creds)) {	

					// renew the expired tickets if configured, otherwise drop them
					if(this.renewTGT)
						creds = renewCredentials(creds);
					else {
						creds = null;
					
						if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
							debug.out(Debug.OPTS_CAT_CREDENTIAL, "Credentials have expired");
					}
				}
			}
	        if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
	        	if( creds != null)
	        		debug.out(Debug.OPTS_CAT_CREDENTIAL, "Done retrieving Kerberos creds from cache");
	        	else {
	        		if( this.principal != null)
	        			debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in cache for principal " + this.principal);
	        		else
	        			debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in cache");
	        	}
	        }
			return creds;
		} catch (KrbException exc) {
			// Lookup and parsing errors, unlike a plain cache miss, end the login with LoginError.
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		} catch (Exception exc) {
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		}
		return null;
	}


	/**
	 * Get the Kerberos Credentials by reading them from the Keytab file.
	 */
	private Credentials getCredsFromKeytab(int credType, boolean interactive) throws LoginException {
		
		// An interactive login does not use a key table.
		if( interactive)
			return null;

		// Keys are looked up per principal, so a name is mandatory. Nothing prompts on this path
		// because the login is non-interactive.
		if( this.principal == null || "".equals(this.principal.trim()) )
			I18NException.throwFailedLoginException("NullPrincipalName");
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "Try keytab for principal=" + this.principal);

		// Name type 1 is used here, whereas doCallbacks uses 3 unless the role is initiator only.
		int knameType = PrincipalName.KRB_NT_PRINCIPAL;
		
		// Create Kerberos name
		try {
			kprincName = new PrincipalName(this.principal, knameType);
		} catch (RealmException e) {
			I18NException.throwLoginException("CannotCreateKrbName");
		}

		// kprincipal is created only when nothing, such as an earlier doCallbacks, has set it
		// already.
		if (kprincipal == null)
			kprincipal = new KerberosPrincipal(this.principal, knameType);

		try {
			// open key table
			Credentials creds = null;

			// useKeytab takes precedence over the default table. With neither, ktab keeps any
			// value from an earlier login.
			if (this.useKeytab != null && !"".equals(this.useKeytab)) {
				ktab = KeyTab.getInstance(new java.io.File(this.useKeytab));
			} else if (useDefaultKeytab) {
				ktab = KeyTab.getInstance();
			}
			
			if (ktab != null) {
				// For the "both" role, the principal's keys are put into a Credentials so that
				// doLogin can use them for kerberosLogin and copy them into kkeys. When none are
				// found ktab is dropped, but a Credentials holding the empty or null key array is
				// still returned.
				if(credType != GSSCredential.ACCEPT_ONLY) {
					// create credentials from the keytab keys
					EncryptionKey keys[] = com.ibm.security.jgss.mech.krb5.Krb5Util.keysFromJavaxKeyTab(ktab, kprincName);
					if (keys == null || keys.length == 0) {
						ktab = null;
						if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
							System.out.println("Key for the principal " + kprincName + 
									" not available in " +
									(useKeytab == null ? "default key tab" : 
										useKeytab));
						}
					}
					// store keys in credential
					creds = new Credentials(kprincName, keys);
				} else {	// acceptor only: just check that the keytab has keys
					// An acceptor only checks that the table holds keys for the principal, and
					// fails hard when it holds none.
					KerberosKey[] keys = ktab.getKeys(kprincipal);
					if (keys == null || keys.length == 0) {							
						debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in keytab for principal " + this.principal);
						I18NException.throwFailedLoginException("NoKeyFromKtab",
								new String[] { this.principal });
					}
				}
			}

			if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
				if (creds != null)
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "Done retrieving Kerberos creds from keytab");
				else if (this.principal != null)
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in keytab for principal " + this.principal);
				else
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos creds in keytab");
			}
			return creds;
		} catch (Exception exc) {
			// An exception raised inside the try, such as the missing-key failure above, is
			// rethrown as LoginError carrying its text.
			exc.printStackTrace();
			I18NException.throwFailedLoginException("LoginError", new String[] { exc.toString() });
		}
		return null;
	}

	/**
	 * Create a service key.
	 */
	private Credentials createServiceKey() throws LoginException {
		// Fill in the Name and/or Password if required for Creating the Service Key

		doCallbacks();
	
		// doCallbacks has set kprincName and, if it prompted, password, from which every key below
		// is derived with the principal's salt.
		debug.out(Debug.OPTS_CAT_CREDENTIAL, "Creating service key for principal " + kprincName);
	
		Credentials creds = null;
		try {
			try {
				// One key is made per etype listed under default_tkt_enctypes in the Kerberos
				// configuration; for example, two listed etypes give two keys from the same
				// password. With none listed, a single key is made with the constructor that takes
				// no etype.
				int [] etypes = com.ibm.security.krb5.internal.Config.getInstance().defaultEtype("default_tkt_enctypes");
				if (etypes == null || etypes.length == 0) {
		EncryptionKey serviceKey = new EncryptionKey(String.valueOf(password), kprincName.getSalt());
		creds = new Credentials(kprincName, serviceKey);
		
				} else {
					EncryptionKey serviceKeys[] = new EncryptionKey[etypes.length];
					for (int i=0; i < serviceKeys.length; i++)
						serviceKeys[i] = new EncryptionKey(String.valueOf(password), kprincName.getSalt(), etypes[i]);
			
					creds = new Credentials(kprincName, serviceKeys);
				}
			} catch (Exception exc) {
				// Any failure while deriving keys, including a missing password, is reported as
				// KeyCreationError.
				I18NException.throwLoginException("KeyCreationError", new String[] { exc.toString() });
			} 
			return creds;
		} finally {
		}
	}

	/** 
	 * Given a set of credentials, renew them.
	 */
	private Credentials renewCredentials( Credentials creds) {
		Credentials rcreds;
		try
		{
			// Attempt to renew the credentials
			if(!creds.isRenewable())
				I18NException.throwFailedLoginException("TicketNotRenewable");
			// Renewal is refused when the ticket is not renewable or its renew-till time has
			// passed. Any failure, these included, yields null rather than an exception.
			if(System.currentTimeMillis() > creds.getRenewTill().getTime())
				I18NException.throwFailedLoginException("TicketNotRenewable");
			
			rcreds = creds.renew();
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "Renewed Kerberos Ticket");
		} catch (Exception ce)
		{
			rcreds = null;
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				debug.out(Debug.OPTS_CAT_CREDENTIAL, "Ticket could not be renewed : " + ce.getMessage());
		}
		return rcreds;
	}
	
	/**
	 * Check if the credentials have expired.
	 */
	private boolean isCurrent( Credentials creds) {
		// A ticket is current up to and including its end time in milliseconds, and a missing end
		// time counts as current.
		Date endTime = creds.getEndTime();
		if (endTime != null)
			return (System.currentTimeMillis() <= endTime.getTime());
		return true;
	}

	/**
	 * Activate the specified callbacks to collect login data for authentication.
	 */
	private void doCallbacks() throws LoginException {

		// Prompts only for what is still missing: the name when principal is null, and the
		// password when password is null and no cache is configured.
		boolean needNameCallback = (this.principal == null);
		boolean needPwdCallback = (this.password == null);
		
		// A non-interactive login never prompts, so the cache and key-table paths depend on the
		// principal coming from the option, the property or shared state.
		if (!interactiveLogin) {	// No user input/No call backhandler
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "Non-interactive login; no callbacks necessary.");
			return;
		} else if ((!needNameCallback && !needPwdCallback) || callbackHandler != null) {
			NameCallback nc = null;
			PasswordCallback pc = null;
			
			// A single-slot array is reused for each callback in turn, so each handle call sees
			// exactly one callback.
			Callback[] callbacks = new Callback[1];

			if (moduleBanner) {	// ignore if unsuccessful
				try {
					callbacks[0] = new TextOutputCallback(TextOutputCallback.INFORMATION,
							"com.ibm.security.auth.module.Krb5LoginModule");
					callbackHandler.handle(callbacks);
				} catch (Exception exc) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, "Ignoring banner output exception: " + exc);
				}
			}

			try {
				if (needNameCallback) {
					// get the name
					PropertyResource pr = PropertyResource.getGeneralInstance();
					String namePrompt = pr.getString("KerberosPrincipalName");
					nc = new NameCallback(namePrompt);
					callbacks[0] = nc;
					callbackHandler.handle(callbacks);
					this.principal = nc.getName();
                        		}

				// kprincName and kprincipal are rebuilt from principal on every call, whether it
				// was typed or configured. Type 3 is used unless the role is initiator only.
				if(this.principal != null) {
					// name type 3 by default, 1 for initiator only
					int knameType = PrincipalName.KRB_NT_SRV_HST;
					if(this.credsType == GSSCredential.INITIATE_ONLY)
						knameType = PrincipalName.KRB_NT_PRINCIPAL;
					kprincName = new PrincipalName(this.principal, knameType);
					kprincipal = new KerberosPrincipal(this.principal, knameType);
				}
				else {
					I18NException.throwLoginException("NullName");
					// not reached
				}	

				if (kprincName == null) {
					I18NException.throwLoginException("CannotCreateKrbName");
				}

				// With a cache configured, no password is requested, because the TGT comes from
				// the cache.
				if (this.password == null) {	// don't need a password if there is a Ccache
					if( this.useCcache == null && this.useDefaultCcache == false ) {

						// get the password
						String prompt = null;
						String princName = kprincName.toString();
						// Principal names longer than 40 characters get the long prompt text; for
						// example, a 45-character name selects Krb5LMPwdPromptLong.
						if(princName.length() > 40) {
							prompt = "Krb5LMPwdPromptLong";
						} else {
							prompt = "Krb5LMPwdPromptShort";
						}
						PropertyResource gpr = PropertyResource.getGeneralInstance();
						prompt = gpr.getFormattedString(prompt, new String[] {princName});
						pc = new PasswordCallback(prompt, false);
						callbacks[0] = pc;
						callbackHandler.handle(callbacks);

						char tmpPassword[] = (pc != null ? pc.getPassword() : null);
						// An empty or null answer leaves password null, which later fails the
						// password login with NoPassword.
						if (tmpPassword != null && tmpPassword.length > 0) {
							this.password = new char[tmpPassword.length];
							// The answer is copied before the finally block clears the callback's
							// own array.
							System.arraycopy(tmpPassword, 0, this.password, 0, tmpPassword.length);
						}
					}
				}
			} catch (LoginException exc) {
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					;
				throw exc;
			} catch (Exception exc) {
				if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
					;
				throw new LoginException(exc.toString());
			} finally {
				if (pc != null)
					pc.clearPassword();
			}

		} else {
			// Reached only when something must be prompted and no handler exists. The message
			// names what is missing.
			throw new LoginException("No callback handler for obtaining" +
					(principal == null ? " principal and " : " ") + "password");
		}
	}

	/** Get the credential type. */
	private String usageToI18NString(int usage) {
		// Localized label for a credsType code, used in validation errors. Unknown codes get the
		// formatted BadUsage text.
		PropertyResource pr = PropertyResource.getGeneralInstance();

		switch(usage) {

			case GSSCredential.INITIATE_AND_ACCEPT:
				return pr.getString("InitiateAndAccept");

			case GSSCredential.INITIATE_ONLY:
				return pr.getString("InitiateOnly");

			case GSSCredential.ACCEPT_ONLY:
				return pr.getString("AcceptOnly");
		}

		return pr.getFormattedString("BadUsage", new Integer[] {new Integer(usage)});
	}
	
	/** Get the credential type. */
	private String usageToString(int usage) {

		// Fixed English label for a credsType code, used only in debug output.
		switch(usage) {

		case GSSCredential.INITIATE_AND_ACCEPT:
			return "initiate and accept";

		case GSSCredential.INITIATE_ONLY:
			return "initiate only";

		case GSSCredential.ACCEPT_ONLY:
			return "accept only";

		}

		return "unrecognized usage: " + usage;
	}

	/**
	 * Destroys this module's ticket and keys, then drops them together with kprincipal. A destroy
	 * failure throws before the fields are cleared.
	 */
	private void cleanKerberosCred() throws LoginException {		

		try {

			if (kticket != null) {
				kticket.destroy();
			}


			if (kkeys != null) {
				for (int i=0; i < kkeys.length; i++)
					kkeys[i].destroy();
			}


		} catch (Exception e) {
			throw new LoginException ("Destroy Failed on Kerberos Private Credentials");
		}

		kticket = null;
		kkeys = null;
		kprincipal = null;
	}

	/**
	 * Get the options to use for a default key table (i.e. User.kt) prompt/callback.
	 *
	 * @return the answer.
	 */
	private String getDefaultKeytabCallbackOption() throws LoginException, FailedLoginException {

		// Asks the handler a yes-or-no question through DefaultKeytabTextInputCallback. The raw
		// text is returned for parseUseKeytabOptions to validate, and any handler failure means
		// "false".
		if (callbackHandler == null) {
			throw new LoginException("No callback handler for obtaining Ccache");
		}
		
		String useDefault = "false";

		TextInputCallback tic = null;
		try {
			PropertyResource pr = PropertyResource.getGeneralInstance();
			String defaultKeytab = pr.getString("DefaultKeytab");
												
			tic = new DefaultKeytabTextInputCallback(defaultKeytab);
			// The callbacks field is created lazily and shared by all four option prompts, and
			// reset clears it.
			if (callbacks == null || callbacks.length == 0)
				callbacks = new Callback[1];
			callbacks[0] = tic;
			callbackHandler.handle(callbacks);
			useDefault = tic.getText();
			return (useDefault != null) ? useDefault : "false";
		} catch (Exception exc) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				;
			return "false";
		}
	}

	/**
	 * Get the options to use for a key table (i.e. User.kt) prompt/callback.
	 *
	 * @return the answer.
	 */
	private String getUseKeytabCallbackOption() throws LoginException, FailedLoginException {

		// Returns the typed key-table file name, or null when the handler fails, which leaves the
		// key table unset.
		if (callbackHandler == null)
			throw new LoginException("No callback handler for obtaining Ccache");
		
		String fileName = null;
		TextInputCallback tic = null;
		try
		{
			PropertyResource pr = PropertyResource.getGeneralInstance();
			String defaultKeytab = pr.getString("KeytabFileName");
			tic = new DefaultKeytabTextInputCallback(defaultKeytab);
			if (callbacks == null || callbacks.length == 0)
			{
				callbacks = new Callback[1];
			}
			callbacks[0] = tic;			
			callbackHandler.handle(callbacks);				
			fileName = tic.getText();
		}
		catch(Exception exc)
		{
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				;
		}

		return fileName;
	}

	
	/**
	 * Get the options to use for a default credential cache (i.e. User.Ccache) prompt/callback.
	 *
	 * @return the answer.
	 */
	private String getDefaultCcacheCallbackOption() throws LoginException, FailedLoginException {

		// Same yes-or-no pattern as the default key-table prompt, using
		// DefaultCcacheTextInputCallback. Any handler failure means "false".
		if (callbackHandler == null)
			throw new LoginException("No callback handler for obtaining Ccache");
		
		String useDefault = "false";
		TextInputCallback tic = null;
		try
		{
			PropertyResource pr = PropertyResource.getGeneralInstance();
			String defaultCcache = pr.getString("DefaultCcache");												
			tic = new DefaultCcacheTextInputCallback(defaultCcache);
			if (callbacks == null || callbacks.length == 0)
			{
				callbacks = new Callback[1];
			}
			callbacks[0] = tic;
			callbackHandler.handle(callbacks);							 
			useDefault = tic.getText();			
			return (useDefault != null) ? useDefault : "false";
		}
		catch(Exception exc)
		{
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				;
			return "false";
		}
	}

	/**
	 * Get the options to use for a credential cache (i.e. User.Ccache) prompt/callback.
	 *
	 * @return the answer.
	 */
	private String getUseCcacheCallbackOption()  throws LoginException, FailedLoginException {

		// Returns the typed cache location, or null when the handler fails. validateConfigOptions
		// later opens it as a URL.
		if (callbackHandler == null)
			throw new LoginException("No callback handler for obtaining Ccache");
		
		String fileName = null;
		TextInputCallback tic = null;
		try
		{
			PropertyResource pr = PropertyResource.getGeneralInstance();
			String ccacheFileName = pr.getString("CcacheFileName");
			tic = new CcacheFileTextInputCallback(ccacheFileName);
			if (callbacks == null || callbacks.length == 0)
			{
				callbacks = new Callback[1];
			}
			callbacks[0] = tic;
			callbackHandler.handle(callbacks);
			fileName = tic.getText();
						
		}
		catch(Exception exc)
		{
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				;
		}

		return fileName;
		}
}
