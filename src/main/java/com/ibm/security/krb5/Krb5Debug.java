/*
 * Writes Kerberos debug output to standard output, filtered by a set of category bits that all
 * instances share. A static initializer reads a system property once, parses its tokens into that
 * bit set and builds a summary string, while each instance only adds its own prefix. Every out and
 * exception call checks on(category) before printing a catNames tag, the prefix, the thread name
 * and the message. Any failure while printing clears every flag and rebuilds the summary, which
 * silences all later output.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	// Debug categories, used as bit indexes into the options set
	public static final int ALL = 1;
	public static final int OFF = 2;
	public static final int CCACHE = 3;
	public static final int AS = 4;
	public static final int CONFIG = 5;
	public static final int EXCEPTION = 6;
	public static final int CRYPTO = 7;
	public static final int KTAB = 8;
	public static final int KDC = 9;
	public static final int RCACHE = 10;
	public static final int TGS = 11;
	public static final int TOOL = 12;
	public static final int UTIL = 13;
	/**
	 * LAST must equal the highest category, because BITS_LEN and isValidCategory derive from it
	 * and catNames needs an entry at every index up to it.
	 */
	public static final int LAST = 13;
	private static final int BITS_LEN = LAST + 1;

	/** Kerberos krb5 debug component flags */
	private static BitSet options = new BitSet(BITS_LEN);
	private static String debug;
	private static String helpMessage;
	/** String version of debug flags */
	private static String debugStr;

	static {
		// Initialize fields
		try {
			// Construct string for helpMessage
			helpMessage =
					"Krb5Debug is controlled by the Java property com.ibm.security.krb5.server.debug.\n"
							+ "The property can be set to one or more values.\n"
							+ "Multiple values must be separated by space or comma.\n"
							+ "Supported values are:\n"
							+ "\thelp\t- outputs this message and terminates the JVM\n"
							+ "\tall\t- turns on debugging for all categories\n"
							+ "\toff\t- turns off debugging completely\n"
							+ "\tas\t- authentication service\n"
							+ "\tkdc\t- kdc debugging, the default\n"
							+ "\tkdcd\t- detailed kdc debugging\n"
							+ "\tcfg\t- config file\n"
							+ "\tcfgd\t- config file, detailed\n"
							+ "\texc\t- exceptions\n"
							+ "\tdb\t- database and directory\n"
							+ "\ttgs\t- ticket-granting service\n"
							+ "\tprov\t- provider operations\n"
							+ "\ttool\t- commands.\n";
			// Read under doPrivileged, so a security manager checks only this class's permissions
			// rather than those of every caller on the stack.
			debug =
					(String) AccessController
							.doPrivileged(new PrivilegedAction() {
								public Object run() {
									return System
											.getProperty("com.ibm.security.krb5.Krb5Debug");
								}
							});
			// setOptions must run after helpMessage is built, because a help token prints it and
			// exits the JVM; setString follows so that debugStr reflects the parsed flags.
			setOptions();
			setString();
		} catch (Exception exc) {
			System.err.println("Exception obtaining system kerberos debug property: "
					+ exc.toString());
			// If reading or parsing the property fails, KDC debugging is switched on and debug is
			// cleared.
			options.set(Krb5Debug.KDC);
			debug = null;
		}
	}

	private HexDumpEncoder encoder = new HexDumpEncoder();
	/** The prefix for debug messages */
	private String prefix;

	/** String names for integer values */
	private static final String[] catNames = { "[KRB_DBG_NULL] ", // 0
			"[KRB_DBG_ALL] ", // 1
			"[KRB_DBG_OFF] ", // 2
			"[KRB_DBG_CCHE] ", // 3
			"[KRB_DBG_AS] ", // 4
			"[KRB_DBG_CFG] ", // 5
			"[KRB_DBG_EXC] ", // 6
			"[KRB_DBG_CRYP] ", // 7
			"[KRB_DBG_KTAB] ", // 8
			"[KRB_DBG_KDC] ", // 9
			"[KRB_DBG_RCHE] ", // 10
			"[KRB_DBG_TGS] ", // 11
			"[KRB_DBG_TOOL] ", // 12
			"[KRB_DBG_UTIL] " // 13

	};

	public Krb5Debug() {
		this(null);
	}

	/**
	 * A null prefix is stored as the empty string.
	 */
	public Krb5Debug(String prefix) {
		if (prefix != null) {
			this.prefix = prefix;
		} else {
			this.prefix = "";
		}
	}

	/** Print message to stdout for given options */
	public void out(int category, String msg) {
		String line;
		String threadId;

		threadId = Thread.currentThread().getName();
		// ALL and OFF are control flags, not categories, so messages logged under them are
		// dropped.
		if (category == ALL || category == OFF)
			return;
		try {
			if (on(category)) {
				// The thread name is left out when it occurs in the prefix past index 0: with
				// prefix "ctx-main" on thread "main", indexOf returns 4 and the line reads
				// "[KRB_DBG_KDC] ctx-main  msg".
				if (prefix != null)
					line =
							catNames[category] + prefix + " "
									+ (prefix.indexOf(threadId) > 0 ? "" : threadId)
									+ " " + msg;
				else
					line =
							catNames[category] + " "
									+ (prefix.indexOf(threadId) > 0 ? "" : threadId)
									+ " " + msg;
				System.out.println(line);
				System.out.flush();
			}
		} catch (Exception exc) {
			System.out.println("Exception in Krb5Debug.out(int,String): "
					+ exc.toString());
			// Any failure clears every flag and rebuilds debugStr, so later calls print nothing;
			// for example, category 14 passes on() while ALL is set, then indexes past the end of
			// catNames.
			options = new BitSet(BITS_LEN);
			setString();
		}
	}

	/** Print message to stdout for given options. */
	public void out(int category, byte[] msg) {
		String line, hexDump;
		String threadId;

		threadId = Thread.currentThread().getName();
		if (category == ALL || category == OFF)
			return;
		try {
			if (on(category)) {
				// A null array prints the tag, the prefix and the word null, without the thread
				// name.
				if (msg == null) {
					line =
							prefix != null ? catNames[category] + prefix + "null"
									: catNames[category] + "null";
				} else {
					hexDump = encoder.encodeBuffer(msg);
					if (prefix != null)
						line =
								catNames[category] + prefix + " "
										+ (prefix.indexOf(threadId) > 0 ? "" : threadId)
										+ " " + hexDump;
					else
						line =
								catNames[category] + " "
										+ (prefix.indexOf(threadId) > 0 ? "" : threadId)
										+ " " + hexDump;
				}
				System.out.println(line);
				System.out.flush();
			}
		} catch (Throwable exc) {
			// Unlike the String overload, this catches Throwable and prints no notice before
			// silencing all output.
			options = new BitSet(BITS_LEN);
			setString();
		}
	}

	/** Print message to stdout for given options. */
	void out(int category, byte data[], String separator) {
		out(category, data);
	}

	/** Return <b>true</b> if any debug category is turned on */
	public static boolean on() {
		// The OFF bit is not checked, so the OFF flag that setOptions sets for an absent property
		// still reads as nothing on.
		return (options.get(ALL) || options.get(KDC) || options.get(CCACHE)
				|| options.get(CONFIG) || options.get(EXCEPTION)
				|| options.get(CRYPTO) || options.get(AS) || options.get(TGS)
				|| options.get(KTAB) || options.get(RCACHE) || options.get(UTIL) || options
				.get(TOOL));
	}

	/** Return <b>true</b> if the given category (or all) is turned on */
	public static boolean on(int category) {
		return (options.get(category) || options.get(ALL));
	}

	/** Set (i.e. turn on) a debug state */
	public void set(int option) {
		// OFF replaces the shared set with an empty one, and indexes outside ALL..LAST are
		// ignored; because options is static, this changes output for every instance, and the
		// class is the lock.
		synchronized (Krb5Debug.class) {
			if (option == OFF)
				options = new BitSet(BITS_LEN);
			else if (isValidCategory(option))
				options.set(option);
		}
	}

	private boolean isValidCategory(int category) {
		return (category >= ALL && category <= LAST);
	}

	/** Remove (i.e. turn off) a debug state */
	public void unset(int option) {
		// Unsetting OFF does nothing, and unsetting ALL clears every category rather than only the
		// ALL bit; any other valid index clears just its own bit.
		synchronized (Krb5Debug.class) {
			if (option == OFF)
				return;
			else if (option == ALL)
				// discard everything
				options = new BitSet(BITS_LEN);
			else if (isValidCategory(option))
				options.clear(option);
		}
	}

	public String toString() {
		// Returns the static summary, so every instance gives the same text.
		return debugStr;
	}

	/** construct string version of debug component flags */
	private static synchronized void setString() {
		// With KDC and TGS set, the buffer ends in "[kdc tgs " and the trailing space becomes ']',
		// giving "com.ibm.security.krb5.Krb5Debug [kdc tgs]"; a set ALL bit overrides the others
		// and gives "[all]".
		String head = "com.ibm.security.krb5.Krb5Debug [";
		if (options.get(ALL))
			debugStr = head + "all]";
		else if (!on())
			debugStr = head + "off]";
		else {
			StringBuffer buff = new StringBuffer(head);
			if (options.get(KDC))
				buff.append("kdc ");
			if (options.get(CONFIG))
				buff.append("config ");
			if (options.get(EXCEPTION))
				buff.append("exception ");
			if (options.get(CCACHE))
				buff.append("ccache ");
			if (options.get(AS))
				buff.append("as ");
			if (options.get(TGS))
				buff.append("tgs ");
			if (options.get(CRYPTO))
				buff.append("crypto ");
			if (options.get(KTAB))
				buff.append("ktab ");
			if (options.get(RCACHE))
				buff.append("rcache ");
			if (options.get(UTIL))
				buff.append("util ");
			if (options.get(TOOL))
				buff.append("tool ");
			int last = buff.length() - 1;
			if (buff.charAt(last) == ' ')
				buff.setCharAt(last, ']');
			else
				buff.append("]");
			debugStr = buff.toString();
		}
	}

	/** Print exception message for given category */
	public void out(int category, Exception exc) {
		if (exc == null)
			return;
		try {
			// EXCEPTION always prints, whatever the flags, and the line carries no category tag or
			// prefix.
			if (category == EXCEPTION || on(category)) {
				System.out.println(exc.toString());
				System.out.flush();
			}
		} catch (Exception newExc) {
			System.out.println("Exception in Krb5Debug.out(int,Exception): "
					+ newExc.toString());
			options = new BitSet(BITS_LEN);
			setString();
		}
	}

	/** Print stack trace of the exception */
	public void exception(int category, Exception exc) {
		if (exc == null)
			return;
		try {
			if (category == EXCEPTION || on(category)) {
				// The tag and prefix go to standard output while printStackTrace writes to
				// standard error, so the two can appear out of order.
				String line =
						prefix != null ? catNames[category] + prefix
								: catNames[category];
				System.out.println(line);
				exc.printStackTrace();
				System.out.flush();
			}
		} catch (Exception newExc) {
			System.out.println("Exception in Krb5Debug.exception: "
					+ newExc.toString());
			options = new BitSet(BITS_LEN);
			setString();
		}
	}

	/**
	 * Set options based on Krb5Debug parameter <i>debug</i>.
	 */
	private static void setOptions() {
		// An absent property sets only the OFF bit, which on() ignores, so no category prints.
		if (Krb5Debug.debug == null) {
			options.set(OFF);
			return;
		}

		String token = null;
		// Tokens are split on commas and whitespace and matched case-insensitively; unknown tokens
		// are skipped.
		StringTokenizer strTok = new StringTokenizer(debug, ", \t\n\r\f");
		while (strTok.hasMoreTokens()) {
			token = strTok.nextToken();
			// "off" discards the flags set by earlier tokens and stops parsing, while "all" keeps
			// them and also stops, so in "kdc all tgs" the tgs token is never read.
			if (token.equalsIgnoreCase("off")) {
				options = new BitSet(BITS_LEN);
				return;
			} else if (token.equalsIgnoreCase("all")) {
				options.set(ALL);
				break;
			} else if (token.equalsIgnoreCase("kdc")) {
				options.set(KDC);
			} else if (token.equalsIgnoreCase("ccache")) {
				options.set(CCACHE);
			} else if (token.equalsIgnoreCase("as")) {
				options.set(AS);
			} else if (token.equalsIgnoreCase("tgs")) {
				options.set(TGS);
			} else if (token.equalsIgnoreCase("crypto")) {
				options.set(CRYPTO);
			} else if (token.equalsIgnoreCase("cfg")
					|| token.equalsIgnoreCase("config")) {
				options.set(CONFIG);
			} else if (token.equalsIgnoreCase("ktab")) {
				options.set(KTAB);
			} else if (token.equalsIgnoreCase("exc")
					|| token.equalsIgnoreCase("exception")) {
				options.set(EXCEPTION);
			} else if (token.equalsIgnoreCase("rcache")) {
				options.set(RCACHE);
			} else if (token.equalsIgnoreCase("util")) {
				options.set(UTIL);
			} else if (token.equalsIgnoreCase("tool")
					|| token.equalsIgnoreCase("tools")) {
				options.set(TOOL);
			} else if ((token.equalsIgnoreCase("help"))
					|| (token.equalsIgnoreCase("-help"))
					|| (token.equalsIgnoreCase("?"))
					|| (token.equalsIgnoreCase("-?"))) {
				// A help token prints the text and ends the whole JVM with status 0 during class
				// initialization.
				System.out.println(helpMessage);
				System.out.flush();
				System.exit(0);
			}
		}

		if (options.isEmpty()) {
			options.set(KDC); // default option
		}

	}

}
