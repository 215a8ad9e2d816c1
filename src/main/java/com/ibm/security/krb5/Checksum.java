/*
 * Represents a Kerberos checksum as a numeric type plus its raw bytes, and converts it to and from
 * its DER form. Keyed and unkeyed checksums are computed and verified through the CksumType engine
 * looked up for the type, after checks that only certain types may be used. When the class loads,
 * static setup sorts the supported-type table and reads the default and safe default types once
 * from the libdefaults section of Config. Helpers classify types as supported, collision-proof or
 * safe, and map between type numbers and configuration names.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public class Checksum {
	public static final int CKSUMTYPE_NULL = 0;
	public static final int CKSUMTYPE_CRC32 = 1;
	public static final int CKSUMTYPE_RSA_MD4 = 2;
	public static final int CKSUMTYPE_RSA_MD4_DES = 3;
	public static final int CKSUMTYPE_DES_MAC = 4;
	public static final int CKSUMTYPE_DES_MAC_K = 5;
	public static final int CKSUMTYPE_RSA_MD4_DES_K = 6;
	public static final int CKSUMTYPE_RSA_MD5 = 7;
	public static final int CKSUMTYPE_RSA_MD5_DES = 8;
	public static final int CKSUMTYPE_HMAC_SHA1_DES3 = 12;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES128 = 15;
	public static final int CKSUMTYPE_HMAC_SHA1_96_AES256 = 16;
	public static final int CKSUMTYPE_HMAC_MD5 = -138;
	/**
	 * Set once by the static initializer from configuration, and used as the type by the
	 * package-private constructor that takes only data.
	 */
	public static int CKSUMTYPE_DEFAULT;
	public static int SAFECKSUMTYPE_DEFAULT;
	/**
	 * Kept sorted because isSupportedType finds types with a binary search.
	 */
	private static final int[] supportedTypes;

	private int cksumType;

	private byte[] checksum;
	/**
	 * Selector values for getDefaultChecksumType: 2 chooses the safe_checksum_type key, and any
	 * other value chooses default_checksum.
	 */
	private static final int DEFAULT_CHECKSUM = 1;
	private static final int SAFE_CHECKSUM_TYPE = 2;

	static {
		supportedTypes = new int[] { CKSUMTYPE_RSA_MD5, CKSUMTYPE_RSA_MD5_DES, CKSUMTYPE_DES_MAC,
				CKSUMTYPE_DES_MAC_K, CKSUMTYPE_CRC32, CKSUMTYPE_HMAC_MD5, CKSUMTYPE_HMAC_SHA1_DES3,
				CKSUMTYPE_HMAC_SHA1_96_AES128, CKSUMTYPE_HMAC_SHA1_96_AES256 };
		// Sorting moves -138 to the front, giving {-138, 1, 4, 5, 7, 8, 12, 15, 16}, the order
		// binarySearch needs.
		Arrays.sort(supportedTypes);
		// Each call reads configuration, but a missing entry or any failure yields a built-in
		// fallback rather than an exception.
		CKSUMTYPE_DEFAULT = getDefaultChecksumType(DEFAULT_CHECKSUM);
		SAFECKSUMTYPE_DEFAULT = getDefaultChecksumType(SAFE_CHECKSUM_TYPE);
	}

	/**
	 * Returns the configured type for the chosen key, or a fallback when the entry is absent,
	 * unreadable or unknown. For example, with no default_checksum entry the value stays -1 and
	 * becomes 7 (RSA_MD5); with safe_checksum_type set to hmac-md5 the result is -138.
	 */
	private static int getDefaultChecksumType(int defaultType) {
		int value = -1;
		String variable = "default_checksum";
		if (defaultType == SAFE_CHECKSUM_TYPE)
			variable = "safe_checksum_type";
		try {
			Config config = Config.getInstance();
			String valueStr = config.getDefault(variable, "libdefaults");
			if (valueStr != null) {
				if (Krb5Debug.on(Krb5Debug.KDC)) {
					Krb5Debug debug = new Krb5Debug("Checksum:" + Thread.currentThread().getName() + ": ");
					debug.out(Krb5Debug.KDC, ">>>Checksum: checksum " + variable + "=" + valueStr);
				}
				value = stringToChecksumType(valueStr);
			} else if (Krb5Debug.on(Krb5Debug.KDC)) {
				Krb5Debug debug = new Krb5Debug("Checksum:" + Thread.currentThread().getName() + ": ");
				debug.out(Krb5Debug.KDC, ">>>Checksum: null checksum " + variable + " in config");
			}
		} catch (Exception exception) {
			value = -1;
			if (Krb5Debug.on(Krb5Debug.KDC)) {
				Krb5Debug debug = new Krb5Debug("Checksum:" + Thread.currentThread().getName() + ": ");
				debug.out(Krb5Debug.KDC, ">>>Checksum: Exception getting checksum " + variable + ": " + exception);
			}
		}
		// -138 (HMAC_MD5) is the only valid negative type, so it is exempt from the unset test.
		// Otherwise the fallback is 8 (RSA_MD5_DES) for the safe key and 7 (RSA_MD5) for the plain
		// key.
		if (value < 0 && value != CKSUMTYPE_HMAC_MD5) {
			if (defaultType == SAFE_CHECKSUM_TYPE)
				value = CKSUMTYPE_RSA_MD5_DES;
			else
				value = CKSUMTYPE_RSA_MD5;
		}
		if (Krb5Debug.on(Krb5Debug.KDC)) {
			Krb5Debug debug = new Krb5Debug("Checksum:" + Thread.currentThread().getName() + ": ");
			debug.out(Krb5Debug.KDC, ">>>Checksum: checksum " + variable + "=" + value);
		}
		return value;
	}

	/**
	 * Wraps checksum bytes that were already computed, together with their type; nothing is
	 * calculated or checked.
	 */
	public Checksum(byte[] data, int new_cksumType) {
		cksumType = new_cksumType;
		checksum = data;
	}

	/**
	 * Computes an unkeyed checksum over all of data, but only when the engine for the type reports
	 * itself safe; otherwise a KdcErrException is thrown.
	 */
	public Checksum(int new_cksumType, byte[] data) throws KdcErrException, KrbCryptoException {
		cksumType = new_cksumType;
		CksumType cksumEngine = CksumType.getInstance(cksumType);
		if (cksumEngine.isSafe())
			checksum = cksumEngine.calculateChecksum(data, data.length);
		else
			throw new KdcErrException(Krb5.KRB_AP_ERR_INAPP_CKSUM);
	}

	/**
	 * Computes a keyed checksum from the key's bytes; types whose engine is not safe are refused
	 * with a KrbApErrException.
	 */
	public Checksum(int new_cksumType, byte[] data, EncryptionKey key) throws KdcErrException, KrbApErrException,
			KrbCryptoException {
		cksumType = new_cksumType;
		CksumType cksumEngine = CksumType.getInstance(cksumType);
		if (cksumEngine.isSafe())
			checksum = cksumEngine.calculateKeyedChecksum(data, data.length, key.getBytes());
		else
			throw new KrbApErrException(Krb5.KRB_AP_ERR_INAPP_CKSUM);
	}

	/**
	 * Has the engine check the stored checksum bytes against data and the key, refusing types
	 * whose engine is not safe.
	 */
	public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key) throws KdcErrException,
			KrbApErrException, KrbCryptoException {
		CksumType cksumEngine = CksumType.getInstance(cksumType);
		if (cksumEngine.isSafe())
			return cksumEngine.verifyKeyedChecksum(data, data.length, key.getBytes(), checksum);
		else
			throw new KrbApErrException(Krb5.KRB_AP_ERR_INAPP_CKSUM);
	}

	/**
	 * Uses the configured default type, which falls back to RSA_MD5; the delegated constructor
	 * throws if that type's engine is not safe.
	 */
	Checksum(byte[] data) throws KdcErrException, KrbCryptoException {
		this(CKSUMTYPE_DEFAULT, data);
	}

	/**
	 * Only HMAC_MD5, HMAC_SHA1_DES3 and the two AES types take a key usage number; any other type
	 * is refused rather than computed without it.
	 */
	public Checksum(int new_cksumType, byte[] data, EncryptionKey key, int usage) throws KdcErrException,
			KrbApErrException, KrbCryptoException {
		if (new_cksumType == CKSUMTYPE_HMAC_MD5 || new_cksumType == CKSUMTYPE_HMAC_SHA1_DES3
				|| new_cksumType == CKSUMTYPE_HMAC_SHA1_96_AES128 || new_cksumType == CKSUMTYPE_HMAC_SHA1_96_AES256) {
			cksumType = new_cksumType;
			CksumType cksumEngine = CksumType.getInstance(cksumType);
			checksum = cksumEngine.calculateKeyedChecksum(data, data.length, key.getBytes(), usage);
		} else {
			throw new KrbApErrException(Krb5.KRB_AP_ERR_INAPP_CKSUM);
		}
	}

	/**
	 * The usage number reaches the engine only for the four usage-aware types. Other types are
	 * verified without it through the two-argument overload, which still refuses types whose
	 * engine is not safe.
	 */
	public boolean verifyKeyedChecksum(byte[] data, EncryptionKey key, int usage) throws KdcErrException,
			KrbApErrException, KrbCryptoException {
		if (cksumType == CKSUMTYPE_HMAC_MD5 || cksumType == CKSUMTYPE_HMAC_SHA1_DES3
				|| cksumType == CKSUMTYPE_HMAC_SHA1_96_AES128 || cksumType == CKSUMTYPE_HMAC_SHA1_96_AES256) {
			CksumType cksumEngine = CksumType.getInstance(cksumType);
			return cksumEngine.verifyKeyedChecksum(data, data.length, key.getBytes(), usage, checksum);
		} else {
			return verifyKeyedChecksum(data, key);
		}
	}

	/**
	 * Types are compared first, so no engine is looked up for checksums of different types; the
	 * byte comparison is left to the engine.
	 */
	public boolean isEqual(Checksum cksum) throws KdcErrException {
		if (cksumType != cksum.cksumType)
			return false;
		CksumType cksumEngine = CksumType.getInstance(cksumType);
		return cksumEngine.isChecksumEqual(checksum, cksum.checksum);
	}

	/**
	 * Decodes a SEQUENCE (tag 48) that holds [0] an INTEGER type and [1] an OCTET STRING, in that
	 * order. Masking with 0x1f keeps only the tag number. Any other tag, a missing field or
	 * trailing data raises Asn1Exception.
	 */
	public Checksum(DerValue encoding) throws Asn1Exception, IOException {
		if (encoding.getTag() != DerValue.tag_Sequence)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue der = encoding.getData().getDerValue();
		if ((der.getTag() & 0x1f) == 0) {
			cksumType = der.getData().getBigInteger().intValue();
			// Reads the next element of the sequence contents, which must be the [1] field.
			der = encoding.getData().getDerValue();
			if ((der.getTag() & 0x1f) == 1)
				checksum = der.getData().getOctetString();
			else
				throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		} else {
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		}
		// Extra elements after [1] make the encoding invalid.
		if (encoding.getData().available() > 0)
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		else
			return;
	}

	/**
	 * Produces the layout that the DER constructor reads: explicit context tags [0] and [1] (class
	 * bits -128, constructed) wrapped in a SEQUENCE, so encoding and then decoding gives back the
	 * same type and bytes.
	 */
	public byte[] asn1Encode() throws Asn1Exception, IOException {
		DerOutputStream bytes = new DerOutputStream();
		DerOutputStream temp = new DerOutputStream();
		temp.putInteger(BigInteger.valueOf(cksumType));
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0), temp);
		temp = new DerOutputStream();
		temp.putOctetString(checksum);
		bytes.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 1), temp);
		temp = new DerOutputStream();
		temp.write(DerValue.tag_Sequence, bytes);
		return temp.toByteArray();
	}

	/**
	 * Reads a Checksum wrapped in the given explicit context tag. When the field is optional and
	 * the peeked tag number differs, returns null without consuming input; when it is not
	 * optional, a mismatch throws Asn1Exception.
	 */
	public static Checksum parse(DerInputStream data, byte explicitTag, boolean optional) throws Asn1Exception,
			IOException {
		if (optional && ((byte) data.peekByte() & 0x1f) != explicitTag)
			return null;
		DerValue der = data.getDerValue();
		if (explicitTag != (der.getTag() & 0x1f))
			throw new Asn1Exception(Krb5.ASN1_BAD_ID);
		DerValue subDer = der.getData().getDerValue();
		return new Checksum(subDer);
	}

	public final byte[] getBytes() {
		return checksum;
	}

	public final int getType() {
		return cksumType;
	}

	/**
	 * Correct only because the static initializer sorts supportedTypes.
	 */
	public static boolean isSupportedType(int type) {
		return Arrays.binarySearch(supportedTypes, type) >= 0;
	}

	public static boolean isValidType(int type) {
		return isSupportedType(type);
	}

	public boolean isCollisionProofType() {
		return isCollisionProofType(cksumType);
	}

	/**
	 * Collision-proof types are the safe types plus RSA_MD5 (7), which isSafeType excludes.
	 */
	public static boolean isCollisionProofType(int type) {
		return type == CKSUMTYPE_DES_MAC || type == CKSUMTYPE_DES_MAC_K || type == CKSUMTYPE_RSA_MD5
				|| type == CKSUMTYPE_RSA_MD5_DES || type == CKSUMTYPE_HMAC_SHA1_DES3
				|| type == CKSUMTYPE_HMAC_SHA1_96_AES128 || type == CKSUMTYPE_HMAC_SHA1_96_AES256
				|| type == CKSUMTYPE_HMAC_MD5;
	}

	/**
	 * Returns the shared sorted table itself, so changing its contents would break
	 * isSupportedType.
	 */
	public static int[] getSupportedTypes() {
		return supportedTypes;
	}

	public boolean isSafeType() {
		return isSafeType(cksumType);
	}

	/**
	 * A fixed list that leaves out CRC32 and RSA_MD5; it is separate from the engine's own isSafe
	 * check used by the constructors.
	 */
	public static boolean isSafeType(int type) {
		return type == CKSUMTYPE_DES_MAC || type == CKSUMTYPE_DES_MAC_K || type == CKSUMTYPE_RSA_MD5_DES
				|| type == CKSUMTYPE_HMAC_SHA1_DES3 || type == CKSUMTYPE_HMAC_SHA1_96_AES128
				|| type == CKSUMTYPE_HMAC_SHA1_96_AES256 || type == CKSUMTYPE_HMAC_MD5;
	}
	
	/**
	 * Matches configuration names regardless of case, so "CRC32" and "crc32" both give 1; null and
	 * unknown names are reported through I18NException.
	 */
	public static int stringToChecksumType(String input) throws Exception{
		if (input == null){
			I18NException.throwException("NullCksumTypeString");
		}
		if (input.equalsIgnoreCase("hmac-sha1-des3")){
			return CKSUMTYPE_HMAC_SHA1_DES3;
		} else if (input.equalsIgnoreCase("rsa-md5-des")){
			return CKSUMTYPE_RSA_MD5_DES;
		} else if (input.equalsIgnoreCase("rsa-md5")){
			return CKSUMTYPE_RSA_MD5;
		} else if (input.equalsIgnoreCase("hmac-md5")){
			return CKSUMTYPE_HMAC_MD5;
		} else if (input.equalsIgnoreCase("des-mac")){
			return CKSUMTYPE_DES_MAC;
		} else if (input.equalsIgnoreCase("des-mac-k")){
			return CKSUMTYPE_DES_MAC_K;
		} else if (input.equalsIgnoreCase("hmac-sha1-96-aes128")){
			return CKSUMTYPE_HMAC_SHA1_96_AES128;
		} else if (input.equalsIgnoreCase("hmac-sha1-96-aes256")){
			return CKSUMTYPE_HMAC_SHA1_96_AES256;
		} else if (input.equalsIgnoreCase("CRC32")){
			return CKSUMTYPE_CRC32;
		}
		I18NException.throwException("BadCksumTypeString", new String[]{input});
		return -999;
	}
	
	/**
	 * Reverses stringToChecksumType for the nine named types and always returns lowercase names;
	 * any other number returns formatted message text instead of throwing.
	 */
	public static String checksumTypeToString(int cksumType){
		switch (cksumType){
		case CKSUMTYPE_HMAC_SHA1_DES3:
			return "hmac-sha1-des3";
		case CKSUMTYPE_RSA_MD5_DES:
			return "rsa-md5-des";
		case CKSUMTYPE_RSA_MD5:
			return "rsa-md5";
		case CKSUMTYPE_HMAC_MD5:
			return "hmac-md5";
		case CKSUMTYPE_DES_MAC:
			return "des-mac";
		case CKSUMTYPE_DES_MAC_K:
			return "des-mac-k";
		case CKSUMTYPE_HMAC_SHA1_96_AES128:
			return "hmac-sha1-96-aes128";
		case CKSUMTYPE_HMAC_SHA1_96_AES256:
			return "hmac-sha1-96-aes256";
		case CKSUMTYPE_CRC32:
			return "crc32";
		default:
			PropertyResource gpr = PropertyResource.getExceptionInstance();
			return gpr.getFormattedString("BadCksumType",  new Integer[]{new Integer(cksumType)});
		}
	}

}
