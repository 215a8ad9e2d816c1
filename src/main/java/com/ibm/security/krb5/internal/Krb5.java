/*
 * Holds the Kerberos V5 protocol constants of RFC 4120 that the client uses: the protocol version,
 * message types, key usage numbers, pre-authentication data types, error codes of section 7.5.9,
 * and the library's own codes (101 for a request option the ticket-granting ticket does not allow,
 * 900..914 for ASN.1 encoding and decoding failures). getErrorMessageKey maps any of these codes,
 * named here or not, to the key of its text in the exception resource bundle, so that
 * KrbException can show it.
 */
package com.ibm.security.krb5.internal;

/**
 * Kerberos V5 protocol constants and the mapping from error codes to message keys.
 */
public class Krb5 {

    /** Protocol version number. */
    public static final int PVNO = 5;

    // Message types (RFC 4120 section 7.5.7)
    public static final int KRB_AS_REQ = 10;
    public static final int KRB_AS_REP = 11;
    public static final int KRB_TGS_REQ = 12;
    public static final int KRB_TGS_REP = 13;
    public static final int KRB_AP_REQ = 14;
    public static final int KRB_AP_REP = 15;
    public static final int KRB_CRED = 22;
    public static final int KRB_ENC_AS_REP_PART = 25;
    public static final int KRB_ENC_TGS_REP_PART = 26;
    public static final int KRB_ENC_AP_REP_PART = 27;
    public static final int KRB_ENC_KRB_CRED_PART = 29;
    public static final int KRB_ERROR = 30;

    // Key usage numbers (RFC 4120 section 7.5.1)
    public static final int KU_PA_ENC_TS = 1;
    public static final int KU_TICKET = 2;
    public static final int KU_ENC_AS_REP_PART = 3;
    public static final int KU_ENC_TGS_REP_PART_SESSKEY = 8;
    public static final int KU_ENC_TGS_REP_PART_SUBKEY = 9;
    public static final int KU_AP_REQ_AUTHENTICATOR = 11;
    public static final int KU_ENC_AP_REP_PART = 12;
    public static final int KU_ENC_KRB_CRED_PART = 14;

    // Pre-authentication data types (RFC 4120 section 7.5.2)
    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    // Error codes (RFC 4120 section 7.5.9)
    public static final int KDC_ERR_NONE = 0;
    public static final int KDC_ERR_C_PRINCIPAL_UNKNOWN = 6;
    public static final int KDC_ERR_ETYPE_NOSUPP = 14;
    public static final int KDC_ERR_SUMTYPE_NOSUPP = 15;
    public static final int KDC_ERR_PREAUTH_FAILED = 24;
    public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    public static final int KRB_AP_ERR_BAD_INTEGRITY = 31;
    public static final int KRB_AP_ERR_TKT_EXPIRED = 32;
    public static final int KRB_AP_ERR_TKT_NYV = 33;
    public static final int KRB_AP_ERR_NOT_US = 35;
    public static final int KRB_AP_ERR_BADMATCH = 36;
    public static final int KRB_AP_ERR_SKEW = 37;
    public static final int KRB_AP_ERR_BADVERSION = 39;
    public static final int KRB_AP_ERR_MSG_TYPE = 40;
    public static final int KRB_AP_ERR_MODIFIED = 41;
    public static final int KRB_AP_ERR_BADKEYVER = 44;
    public static final int KRB_AP_ERR_NOKEY = 45;
    public static final int KRB_AP_ERR_MUT_FAIL = 46;
    public static final int KRB_AP_ERR_INAPP_CKSUM = 50;
    public static final int KRB_ERR_RESPONSE_TOO_BIG = 52;
    public static final int KRB_ERR_GENERIC = 60;
    public static final int KDC_ERR_KDC_NAME_MISMATCH = 76;

    // Library error codes
    /** A requested KDC option is not allowed by the ticket-granting ticket. */
    public static final int KRB_AP_ERR_REQ_OPTIONS = 101;

    // ASN.1 encoding and decoding errors
    public static final int ASN1_BAD_TIMEFORMAT = 900;
    public static final int ASN1_MISSING_FIELD = 901;
    public static final int ASN1_BAD_ID = 906;
    public static final int ASN1_BAD_LENGTH = 907;
    public static final int ASN1_CANNOT_ENCODE = 914;

    /**
     * Returns the key of the message for a Kerberos error code in the exception resource bundle.
     *
     * @param code a Kerberos protocol, library or ASN.1 error code
     * @return the key ("Krb5ErrCode" followed by the code), or null if the code is not known
     */
    public static String getErrorMessageKey(int code) {
        boolean known = (code >= KDC_ERR_NONE && code <= KRB_ERR_RESPONSE_TOO_BIG
                            && code != 30 && code != 43)
                || (code >= KRB_ERR_GENERIC && code <= KDC_ERR_KDC_NAME_MISMATCH)
                || code == KRB_AP_ERR_REQ_OPTIONS
                || (code >= ASN1_BAD_TIMEFORMAT && code <= ASN1_CANNOT_ENCODE);
        return known ? "Krb5ErrCode" + code : null;
    }
}
