/*
 * Prints JGSS tracing to standard output, gated by a per-instance BitSet whose bit indices are the
 * OPTS_ constants. A static initializer reads the com.ibm.security.jgss.debug property once per
 * class load. Each instance built without an explicit set parses that shared string in setOptions,
 * and set and unset later change the instance's bits. The out methods prefix each line with the
 * category tag from catNames and the thread name, and on(int) lets the ALL bit stand in for any
 * category. Exceptions inside the output paths are caught and reset the bits instead of reaching
 * the caller.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Debug class for debugging JGSS objects, such as GSSContextImpl.
 *
 * The initial debugging categories are read from the system property
 *  -Dcom.ibm.security.jgss.debug=[all|off|app|ctx|...]
 *
 * Categories can also be changed at run time, for example:
 *    Debug myDbgObj = new Debug();
 *    myDbgObj.set(Debug.OPTS_ALL);
 *    myDbgObj.set(Debug.OPTS_CAT_CONTEXT);
 *    myDbgObj.set(Debug.OPTS_OFF);
 */
public class Debug {

	/**
	 * These values double as BitSet indices and as indices into catNames, so a new category needs
	 * a matching tag there and a bit below BITS_LEN.
	 */
	public static final int OPTS_ALL = 1;
	public static final int OPTS_OFF = 2;
	public static final int OPTS_CAT_APPLICATION = 3;// JGSS_DBG_APP
	public static final int OPTS_CAT_CONTEXT = 4;//JGSS_DBG_CTX
	public static final int OPTS_CAT_CREDENTIAL = 5;//JGSS_DBG_CRED
	public static final int OPTS_CAT_MARSHAL = 6;//JGSS_DBG_MARSH
    public static final int OPTS_CAT_MIC = 7;//JGSS_DBG_MIC
    public static final int OPTS_CAT_PROVIDER = 8;//JGSS_DBG_PROV
    public static final int OPTS_CAT_WRAP = 9;//JGSS_DBG_WRAP
    public static final int OPTS_CAT_UNMARSHAL = 10;//JGSS_DBG_UNMARSH
    public static final int OPTS_CAT_QOP = 11;//JGSS_DBG_QOP

    /**
     * This is only a BitSet size hint covering indices 0 through 11; BitSet grows past it if a
     * larger index is set.
     */
    private final int BITS_LEN = 12;

	// Debug options enabled
	private BitSet options = new BitSet(BITS_LEN);

	// Used for outputting byte token arrays
	private HexDumpEncoder encoder = new HexDumpEncoder();

	private static String debug; // debug property
	private static String helpMessage; // Help message outputed if 'help' specified
	/**
	 * Indexed by category, so entry 0 has no OPTS_ constant. Entries 1 and 2 are never printed,
	 * because out returns early for ALL and OFF.
	 */
	private static final String[] catNames = {
	    "[JGSS_DBG_NULL] ",
	    "[JGSS_DBG_ALL] ",
	    "[JGSS_DBG_OFF] ",
	    "[JGSS_DBG_APP] ",
	    "[JGSS_DBG_CTX] ",
		"[JGSS_DBG_CRED] ",
        "[JGSS_DBG_MARSH] ",
        "[JGSS_DBG_MIC] ",
        "[JGSS_DBG_PROV] ",
        "[JGSS_DBG_WRAP] ",
        "[JGSS_DBG_UNMARSH] ",
        "[JGSS_DBG_QOP] "
	};

	static {
		// Read debug property from system
		try {
			// Read with privileges so the lookup runs under this class's own permissions. On any
			// exception the property is treated as unset, which gives the application-only
			// default.
			debug = (String)
			    AccessController.doPrivileged(new PrivilegedAction() {
				    public Object run() {
				        return System.getProperty("com.ibm.security.jgss.debug");
				    }
			    });
		} catch (Exception exc) {
			System.err.println("Exception obtaining system jgss debug property: " + exc.toString());
			debug = null;
		}

		helpMessage =
		    "com.ibm.security.jgss.debug is controlled by the Java property com.ibm.security.jgss.debug.\n" +
		    "The property can be set to one or more values.\n" +
		    "Multiple values must be separated by space or comma.\n" +
		    "Supported values are:\n" +
		    "\thelp\t- outputs this message and terminates the JVM\n" +
		    "\tall\t- turns on debugging for all categories\n" +
		    "\toff\t- turns off debugging completely\n" +
		    "\tapp\t- application debugging, the default\n" +
		    "\tctx\t- context operations debugging\n" +
		    "\tcred\t- credentials (including name) operations\n" +
		    "\tmarsh\t- marshaling of tokens\n" +
		    "\tmic\t- MIC operations\n" +
		    "\tprov\t- provider operations\n" +
		    "\tqop\t- QOP operations\n" +
		    "\tunmarsh\t- unmarshaling of tokens\n" +
		    "\tunwrap\t- unwrap operations\n" +
		    "\twrap\t- wrap operations.\n";

		if ("all".equalsIgnoreCase(debug)) {
			System.out.println(">>>JGSS Build-Level: JDK 7 20140226");
		}
	}

	/**
	 * Default constructor.  This constructor is intended to be used by
	 * class instances that need to be debugged, i.e. their methods
	 * should output tracing information.
	 */
	public Debug() {

		try {
			// If parsing fails, the instance falls back to an empty set, which means all output is
			// off.
			setOptions();
		} catch (Exception exc) {
			System.out.println("Exception in Debug constuctor: " + exc.toString());
			options = new BitSet(BITS_LEN);
		}
	}

	/**
	 * Constructor with an explicit set of debugging options.  This
	 * constructor is intended to be used by class instances that
	 * need to be debugged, i.e. their methods should output tracing
	 * information.
	 *
	 * @param options debugging options to be used
	 */
	public Debug(BitSet options) {
		try {
			// A non-null set is used as given, not copied, so later changes by the caller or by
			// set and unset affect the same object.
			if (options != null)
				this.options = options;
			else
				setOptions();
		} catch (Exception exc) {
			System.out.println("Exception in Debug constuctor: " + exc.toString());
			options = new BitSet(BITS_LEN);
		}
	}

	/**
	 * Outputs a message if the specified category is on. Nothing is
	 * output for the 'ALL' and 'OFF' categories.
	 *
	 * @param category debugging category of the message
	 * @param msg message to be output
	 */
	public void out(int category, String msg) {
		String threadId = Thread.currentThread().getName();
		int threadIdIndex = -1;

		// ALL and OFF are switches, not message categories, so messages tagged with them are
		// dropped.
		if (category == OPTS_ALL || category == OPTS_OFF)
			return;
		try {
			if (on(category)) {
				// The thread name is left out of the prefix when the message already contains it
				// at an index above 0.
				threadIdIndex = msg.indexOf(threadId);
				System.out.println(catNames[category] +
				    " " + (threadIdIndex > 0 ? "" : threadId) + " " + msg);
				System.out.flush();
			}
		} catch (Exception exc) {
			System.out.println("Exception in Debug.out(int,String): " + exc.toString());
			// Any exception, such as a category index outside catNames, clears all bits, so
			// tracing stops for this instance instead of throwing.
			options = new BitSet(BITS_LEN);
		}
	}

	/**
	 * Outputs a byte array as a hex dump if the specified category is on.
	 * Nothing is output for the 'ALL' and 'OFF' categories.
	 *
	 * @param category debugging category of the message
	 * @param msg bytes to be output
	 */
	public void out(int category, byte[] msg) {

		String thread = Thread.currentThread().getName();

		if (category == OPTS_ALL || category == OPTS_OFF)
			return;

		try {
			if (!on(category))
				return;

			if (msg != null) {
				String hex = encoder.encodeBuffer(msg);
				System.out.println(catNames[category] + " " + thread +
				    " " + hex);
				System.out.flush();
			} else {
				// A null array prints only the tag followed by the literal null, without the
				// thread name.
				System.out.println(catNames[category] + "null");
				System.out.flush();
			}
		} catch (Throwable exc) {
			// This catches Throwable, wider than the String overload, and resets the bits without
			// printing anything.
			options = new BitSet(BITS_LEN);
		}
	}

	/**
	 * Outputs a byte array as a hex dump; the separator is ignored.
	 *
	 * @param category debugging category of the message
	 */
	void out(int category, byte[] msg, String separator) {
		out(category, msg);
	}

	/**
	 * Returns true if some debugging mode (e.g., context, marshal) is on;
	 * otherwise, returns false (debug "off" mode takes precedence).
	 */
	public boolean on() {
		// OPTS_OFF is not tested, because off is represented by an empty set rather than by its
		// own bit.
		return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT) || options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
	}

	/**
	 * Returns true if the specified debugging mode is on; otherwise,
	 * returns false.
	 */
	public boolean on(int category) {
		// For example, with only ALL set, on(OPTS_CAT_MIC) is true even though bit 7 is clear.
		return (options.get(category) || options.get(OPTS_ALL));
	}

	/**
	 * Turns debugging output on for a specified category.
	 * If the category specified is 'ALL', all debugging output
	 * is turned on.
	 * If the category specified is 'OFF', "off" will override other
	 * options.
	 *
	 * @param option debugging category to be turned on
	 */
	public void set(int option) {
		if (option == OPTS_OFF) {
			// Off replaces the set instead of setting bit 2. With a set passed to the BitSet
			// constructor, the caller's object no longer tracks this instance after this.
			options = new BitSet(BITS_LEN);
		} else {
			// Setting OPTS_ALL turns on every category through on(int), while the individual bits
			// stay as they were.
			options.set(option);
		}
	}

	/**
	 * Turns debugging output off for a specified category.
	 * If the category specified is 'ALL', all debugging output
	 * is turned off.
	 * If the category specified is 'OFF', setting debugging category
	 * 'OFF' has no effect on debugging mode.
	 *
	 * @param option debugging category to be turned off
	 */
	public void unset(int option) {
		if (option == OPTS_OFF) {
			return;
		} else if (option == OPTS_ALL) {
			// Clearing ALL also clears each individual category, not only bit 1.
			options = new BitSet(BITS_LEN);
		} else {
			options.clear(option);
		}
	}

	/**
	 * Returns a string description of this object: the class name
	 * followed by the debugging categories that are on.
	 *
	 * @return the class name and enabled categories
	 */
	@Override
	public String toString() {
		PropertyResource gpr = null;
		String str = getClass().getName() + "[";

		// All categories "on"
		if (options.get(OPTS_ALL)) {
			// With ALL set, the individual bits are not listed.
			gpr = PropertyResource.getGeneralInstance();
			str += gpr.getString("AllCategoriesOn") + "]";
			return str;
		}

		// All categories "off"
		if (!(on())) {
			gpr = PropertyResource.getGeneralInstance();
			str += gpr.getString("Off") + "]";
			return str;
		}

		// Some categories "on"
        if (options.get(OPTS_CAT_APPLICATION))
            str = str + "application";

        // Names are appended in a fixed order; for example, application and context on gives
        // Debug[application, context] after the package-qualified class name.
        if (options.get(OPTS_CAT_CONTEXT))
            str = str + ", context";

        if (options.get(OPTS_CAT_CREDENTIAL))
            str = str + ", credential";

        if (options.get(OPTS_CAT_MARSHAL))
            str = str + ", marshal";

        if (options.get(OPTS_CAT_MIC))
        	str = str + ", MIC";

        if (options.get(OPTS_CAT_PROVIDER))
            str = str + ", provider";

        if (options.get(OPTS_CAT_WRAP))
            str = str + ", wrap";

        if (options.get(OPTS_CAT_UNMARSHAL))
            str = str + ", unmarshal";

        if (options.get(OPTS_CAT_QOP))
            str = str + ", qop";

		str = str.replace("[, ", "[") + "]";
		return str;
	}

	//--------------- PRIVATE METHODS -----------------------------------

	/**
	 * Sets debugging options. Method parses debug property to form
	 * current debug mode.
	 */
	private void setOptions() {
		StringTokenizer strTok = null;
		String token = null;

		// If debug option not specified return
		if (debug == null) {
			// No property means application tracing only.
			options.set(OPTS_CAT_APPLICATION);
			return;
		}

		// Tokenize debug property
		strTok = new StringTokenizer(debug, ", \t\n\r\f");
		while (strTok.hasMoreTokens()) {
			token = strTok.nextToken();

			// off ends parsing with an empty set, discarding earlier tokens and skipping later
			// ones and the APP fallback. For example, ctx,off,wrap leaves all output off.
			if (token.equalsIgnoreCase("off")) {
				options = new BitSet(BITS_LEN);
				return;
			} else if (token.equalsIgnoreCase("all")) {
				// all returns at once, keeping any bits already set. For example, ctx,all,wrap
				// sets CTX and ALL but not WRAP.
				options.set(OPTS_ALL);
				return;
			} else if (token.equalsIgnoreCase("app") || token.equalsIgnoreCase("application")) {
				options.set(OPTS_CAT_APPLICATION);
			} else if (token.equalsIgnoreCase("ctx") || token.equalsIgnoreCase("context")) {
				options.set(OPTS_CAT_CONTEXT);
			} else if (token.equalsIgnoreCase("wrap")) {
				options.set(OPTS_CAT_WRAP);
			} else if (token.equalsIgnoreCase("mic")) {
				options.set(OPTS_CAT_MIC);
			} else if (token.equalsIgnoreCase("marsh") || token.equalsIgnoreCase("marshal")) {
				options.set(OPTS_CAT_MARSHAL);
			} else if (token.equalsIgnoreCase("unmarsh") || token.equalsIgnoreCase("unmarshal")) {
				options.set(OPTS_CAT_UNMARSHAL);
			} else if (token.equalsIgnoreCase("prov") ||
			           token.equalsIgnoreCase("provider") ||
			           token.equalsIgnoreCase("providers") ||
			           token.equalsIgnoreCase("providerlist")) {
				options.set(OPTS_CAT_PROVIDER);
			} else if (token.equalsIgnoreCase("cred") ||
			           token.equalsIgnoreCase("credential") ||
			           token.equalsIgnoreCase("creds") ||
			           token.equalsIgnoreCase("credentials")) {
				options.set(OPTS_CAT_CREDENTIAL);
			} else if (token.equalsIgnoreCase("qop")) {
				options.set(OPTS_CAT_QOP);
			} else if (token.equalsIgnoreCase("help")) {
				System.out.println(helpMessage);
				System.out.flush();
				// help prints the usage text and ends the JVM with status 1 while the Debug object
				// is still being constructed.
				System.exit(1);
			}
		} // while
		// if no valid option set to APP
		if (options.isEmpty()) {
			// Reached when only unknown tokens were given; for example, a value of foo yields
			// application tracing.
			options.set(OPTS_CAT_APPLICATION);
		}
	}
}
