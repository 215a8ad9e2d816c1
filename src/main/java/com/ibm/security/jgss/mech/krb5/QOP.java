/*
 * Holds one validated pair of Kerberos integrity and confidentiality algorithm codes, and converts
 * them to display names and to two-byte wire encodings. Each int constant doubles as an index into
 * qopNames, so a code's display name sits at the array position equal to its value, with position
 * 0 as Unknown. The constructor rejects codes outside the supported sets, which lets the instance
 * methods index qopNames directly. The static decoders work the other way, turning the first two
 * bytes of a buffer back into a code or failing with BAD_QOP.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;

import org.ietf.jgss.GSSException;

/*
 * Class describing a Kerberos QOP (Quality Of Protection) combination.
 *
 */

class QOP {

	public static final int GSS_KRB5_INTEG_C_QOP_MD5 = 1;
	public static final int GSS_KRB5_INTEG_C_QOP_DES_MD5 = 2;
	public static final int GSS_KRB5_INTEG_C_QOP_DES_MAC = 3;

	public static final int GSS_KRB5_INTEG_C_QOP_HMAC_MD5 = 4;
	public static final int GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3 = 5;

	public static final int GSS_KRB5_CONF_C_QOP_DES = 6;
	public static final int GSS_KRB5_CONF_C_QOP_RC4_HMAC = 7;
	public static final int GSS_KRB5_CONF_C_QOP_DES3 = 8;

	public static final int GSS_KRB5_CONF_C_QOP_NONE = 9;

	/**
	 * Both defaults are members of the sets accepted by isValidIntegrity and isValidConf.
	 */
	public static final int INTEG_DEFAULT = GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3;
	public static final int CONF_DEFAULT = GSS_KRB5_CONF_C_QOP_DES3;

	/**
	 * Both encodings are exactly two bytes; the decoders accept longer buffers but read only bytes
	 * 0 and 1.
	 */
	static final int INTEG_SIZE = 2;
	static final int CONF_SIZE = 2;

	private int integrity;
	private int confidentiality;

	private static final Debug debug = new Debug();

	public QOP(int integrity, int confidentiality) throws GSSException {
		if (!isValidIntegrity(integrity))
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "IntegrityAlgNoSupp",
					new Integer[] { new Integer(integrity) });

		if (!isValidConf(confidentiality))
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "ConfidentialityAlgNoSupp",
					new Integer[] { new Integer(confidentiality) });

		this.integrity = integrity;
		this.confidentiality = confidentiality;

		// Indexing qopNames here stays in range because both values passed validation above.
		debug.out(Debug.OPTS_CAT_QOP,
				"Created qop with integrity=" + qopNames[integrity]
						+ " and confidentiality=" + qopNames[confidentiality]);
	}

	public int getIntegrity() {
		return integrity;
	}

	public int getConfidentiality() {
		return confidentiality;
	}

	public String toString() {
		PropertyResource gpr = PropertyResource.getGeneralInstance();
		String integ = qopNames[integrity];
		String conf = qopNames[confidentiality];
		return gpr.getFormattedString("QOP", new String[] { integ, conf });
	}

	public static String toString(int qop) {
		// A value is accepted if it belongs to either set, so one lookup serves both ranges; for
		// example, 6 returns "DES" and 0 returns the Unknown resource string.
		if (!isValidConf(qop) && !isValidIntegrity(qop)) {
			PropertyResource gpr = PropertyResource.getGeneralInstance();
			return gpr.getString("Unknown");
		} else
			return qopNames[qop];
	}

	public int getDefaultIntegrity() {
		return INTEG_DEFAULT;
	}

	public int getDefaultConfidentiality() {
		return CONF_DEFAULT;
	}

	public static boolean isValidIntegrity(int integrity) {

		switch (integrity) {
		case GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3:
			return true;
		case GSS_KRB5_INTEG_C_QOP_DES_MD5:
			return true;
		case GSS_KRB5_INTEG_C_QOP_HMAC_MD5:
			return true;
		default:
			return false;
		}
	}

	public static boolean isValidConf(int conf) {

		switch (conf) {
		case GSS_KRB5_CONF_C_QOP_DES3:
			return true;
		case GSS_KRB5_CONF_C_QOP_DES:
			return true;
		case GSS_KRB5_CONF_C_QOP_RC4_HMAC:
			return true;
		case GSS_KRB5_CONF_C_QOP_NONE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Unlike toString(int), an unsupported value gives a plain English message with the number
	 * rather than a resource string.
	 */
	public static String integToString(int integrity) {
		if (isValidIntegrity(integrity))
			return qopNames[integrity];
		else
			return "Unrecognized integrity algorithm " + integrity;
	}

	public String integToString() {
		return integToString(integrity);
	}

	public static String confToString(int conf) {
		if (isValidConf(conf))
			return qopNames[conf];
		else
			return "Unrecognized confidentiality algorithm " + conf;
	}

	public String confToString() {
		return confToString(confidentiality);
	}

	// Two-byte wire encodings of the QOP values

	byte[] encodeInteg() throws GSSException {
		byte[] integ = new byte[INTEG_SIZE];
		// Byte 1 is always 0 for integrity; only byte 0 distinguishes the algorithm.
		integ[1] = 0;
		switch (integrity) {
		case GSS_KRB5_INTEG_C_QOP_MD5:
			integ[0] = 0x01;
			break;
		case GSS_KRB5_INTEG_C_QOP_DES_MAC:
			integ[0] = 0x02;
			break;
		case GSS_KRB5_INTEG_C_QOP_DES_MD5:
			integ[0] = 0x00;
			break;
		case GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3:
			integ[0] = 0x04;
			break;
		case GSS_KRB5_INTEG_C_QOP_HMAC_MD5:
			integ[0] = 0x11;
			break;
		default:
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "IntegrityAlgNoSupp",
					new Integer[] { new Integer(integrity) });
		}
		debug.out(Debug.OPTS_CAT_QOP, "QOP integrity " + integrity + " encoded as");
		debug.out(Debug.OPTS_CAT_QOP, integ);
		return integ;
	}

	/**
	 * Checks run in order: null, then length, then byte 1 equal to 0, and only then is byte 0
	 * mapped; for {0x11, 0} the result is GSS_KRB5_INTEG_C_QOP_HMAC_MD5 (4).
	 */
	static int decodeInteg(byte[] buffer) throws GSSException {
		if (buffer == null)
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "NullBuffer");

		if (buffer.length < INTEG_SIZE)
			I18NException.throwGSSException(
					GSSException.BAD_QOP,
					0,
					"BufferTooShort",
					new Integer[] { new Integer(buffer.length),
							new Integer(INTEG_SIZE) });

		if (buffer[1] != 0)
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "BadIntegrityHex",
					new String[] { Byte.toString(buffer[0])
							+ Byte.toString(buffer[1]) });
		int integ = -1;
		switch (buffer[0]) {
		case 0x01:
			integ = GSS_KRB5_INTEG_C_QOP_MD5;
			break;
		case 0x02:
			integ = GSS_KRB5_INTEG_C_QOP_DES_MAC;
			break;
		case 0x00:
			integ = GSS_KRB5_INTEG_C_QOP_DES_MD5;
			break;
		case 0x04:
			integ = GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3;
			break;
		case 0x11:
			integ = GSS_KRB5_INTEG_C_QOP_HMAC_MD5;
			break;
		default:
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "BadIntegrityHex",
					new String[] { Byte.toString(buffer[0])
							+ Byte.toString(buffer[1]) });
		}
		debug.out(Debug.OPTS_CAT_QOP, "QOP integrity " + integ
				+ " results from decoding");
		debug.out(Debug.OPTS_CAT_QOP, buffer);
		return integ;
	}

	byte[] encodeConf() throws GSSException {
		byte[] conf = new byte[CONF_SIZE];
		// NONE is the only case whose byte 1 is not 0; it is written as two 0xFF bytes.
		if (confidentiality == GSS_KRB5_CONF_C_QOP_DES3) {
			conf[0] = 0x02;
			conf[1] = 0;
		} else if (confidentiality == GSS_KRB5_CONF_C_QOP_DES) {
			conf[0] = 0x00;
			conf[1] = 0;
		} else if (confidentiality == GSS_KRB5_CONF_C_QOP_RC4_HMAC) {
			conf[0] = 0x10;
			conf[1] = 0;
		} else if (confidentiality == GSS_KRB5_CONF_C_QOP_NONE) {
			conf[0] = (byte) 0xFF;
			conf[1] = (byte) 0xFF;
		} else {
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "ConfidentialityAlgNoSupp",
					new Integer[] { new Integer(confidentiality) });
		}
		debug.out(Debug.OPTS_CAT_QOP, "QOP confidentiality " + confidentiality
				+ " encoded as");
		debug.out(Debug.OPTS_CAT_QOP, conf);
		return conf;
	}

	static int decodeConf(byte[] buffer) throws GSSException {

		int conf = -1;

		if (buffer == null)
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "NullBuffer");

		if (buffer.length < CONF_SIZE)
			I18NException.throwGSSException(
					GSSException.BAD_QOP,
					0,
					"BufferTooShort",
					new Integer[] { new Integer(buffer.length),
							new Integer(CONF_SIZE) });

		// Both bytes must match exactly: {0x10, 0} gives RC4_HMAC, while {0x10, 1} falls to the
		// error branch. The 0xff literals are cast to byte because Java bytes are signed and hold
		// -1 for 0xFF.
		if (buffer[0] == 0x02 && buffer[1] == 0)
			conf = GSS_KRB5_CONF_C_QOP_DES3;
		else if (buffer[0] == 0x00 && buffer[1] == 0)
			conf = GSS_KRB5_CONF_C_QOP_DES;
		else if (buffer[0] == 0x10 && buffer[1] == 0)
			conf = GSS_KRB5_CONF_C_QOP_RC4_HMAC;
		else if (buffer[0] == (byte) 0xff && buffer[1] == (byte) 0xff)
			conf = GSS_KRB5_CONF_C_QOP_NONE;
		else
			I18NException.throwGSSException(GSSException.BAD_QOP,
					0, "BadConfidentialityHex",
					new String[] { Byte.toString(buffer[0])
							+ Byte.toString(buffer[1]) });
		debug.out(Debug.OPTS_CAT_QOP, "QOP confidentiality " + conf
				+ " results from decoding");
		debug.out(Debug.OPTS_CAT_QOP, buffer);
		return conf;
	}

	// Display names, indexed by QOP value
	private static final String[] qopNames = { "Unknown", "MD2.5",
			"DES MAC MD5", "DES MAC", "HMAC MD5", "HMAC SHA1 DES3", "DES",
			"RC4 HMAC", "DES3", "NONE" };
}
