/*
 * Holds the Kerberos V5 protocol constants of RFC 4120 that the client uses: the protocol version,
 * message types, key usage numbers, pre-authentication data types, the error codes of section
 * 7.5.9, and the library's own codes (101 for a request option the ticket-granting ticket does not
 * allow, 900..914 for ASN.1 encoding and decoding failures). getErrorMessageKey maps an error code
 * to the key of its text in the exception resource bundle, so that KrbException can show it.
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
    public static final int KRB_SAFE = 20;
    public static final int KRB_PRIV = 21;
    public static final int KRB_CRED = 22;
    public static final int KRB_ENC_AS_REP_PART = 25;
    public static final int KRB_ENC_TGS_REP_PART = 26;
    public static final int KRB_ENC_AP_REP_PART = 27;
    public static final int KRB_ENC_KRB_PRIV_PART = 28;
    public static final int KRB_ENC_KRB_CRED_PART = 29;
    public static final int KRB_ERROR = 30;

    // Key usage numbers (RFC 4120 section 7.5.1)
    public static final int KU_PA_ENC_TS = 1;
    public static final int KU_TICKET = 2;
    public static final int KU_ENC_AS_REP_PART = 3;
    public static final int KU_TGS_REQ_AUTH_DATA_SESSKEY = 4;
    public static final int KU_TGS_REQ_AUTH_DATA_SUBKEY = 5;
    public static final int KU_PA_TGS_REQ_CKSUM = 6;
    public static final int KU_PA_TGS_REQ_AUTHENTICATOR = 7;
    public static final int KU_ENC_TGS_REP_PART_SESSKEY = 8;
    public static final int KU_ENC_TGS_REP_PART_SUBKEY = 9;
    public static final int KU_AUTHENTICATOR_CKSUM = 10;
    public static final int KU_AP_REQ_AUTHENTICATOR = 11;
    public static final int KU_ENC_AP_REP_PART = 12;
    public static final int KU_ENC_KRB_PRIV_PART = 13;
    public static final int KU_ENC_KRB_CRED_PART = 14;
    public static final int KU_KRB_SAFE_CKSUM = 15;

    // Pre-authentication data types (RFC 4120 section 7.5.2)
    public static final int PA_TGS_REQ = 1;
    public static final int PA_ENC_TIMESTAMP = 2;
    public static final int PA_PW_SALT = 3;
    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    // Error codes (RFC 4120 section 7.5.9)
    public static final int KDC_ERR_NONE = 0;
    public static final int KDC_ERR_NAME_EXP = 1;
    public static final int KDC_ERR_SERVICE_EXP = 2;
    public static final int KDC_ERR_BAD_PVNO = 3;
    public static final int KDC_ERR_C_OLD_MAST_KVNO = 4;
    public static final int KDC_ERR_S_OLD_MAST_KVNO = 5;
    public static final int KDC_ERR_C_PRINCIPAL_UNKNOWN = 6;
    public static final int KDC_ERR_S_PRINCIPAL_UNKNOWN = 7;
    public static final int KDC_ERR_PRINCIPAL_NOT_UNIQUE = 8;
    public static final int KDC_ERR_NULL_KEY = 9;
    public static final int KDC_ERR_CANNOT_POSTDATE = 10;
    public static final int KDC_ERR_NEVER_VALID = 11;
    public static final int KDC_ERR_POLICY = 12;
    public static final int KDC_ERR_BADOPTION = 13;
    public static final int KDC_ERR_ETYPE_NOSUPP = 14;
    public static final int KDC_ERR_SUMTYPE_NOSUPP = 15;
    public static final int KDC_ERR_PADATA_TYPE_NOSUPP = 16;
    public static final int KDC_ERR_TRTYPE_NOSUPP = 17;
    public static final int KDC_ERR_CLIENT_REVOKED = 18;
    public static final int KDC_ERR_SERVICE_REVOKED = 19;
    public static final int KDC_ERR_TGT_REVOKED = 20;
    public static final int KDC_ERR_CLIENT_NOTYET = 21;
    public static final int KDC_ERR_SERVICE_NOTYET = 22;
    public static final int KDC_ERR_KEY_EXPIRED = 23;
    public static final int KDC_ERR_PREAUTH_FAILED = 24;
    public static final int KDC_ERR_PREAUTH_REQUIRED = 25;
    public static final int KDC_ERR_SERVER_NOMATCH = 26;
    public static final int KDC_ERR_MUST_USE_USER2USER = 27;
    public static final int KDC_ERR_PATH_NOT_ACCEPTED = 28;
    public static final int KDC_ERR_SVC_UNAVAILABLE = 29;
    public static final int KRB_AP_ERR_BAD_INTEGRITY = 31;
    public static final int KRB_AP_ERR_TKT_EXPIRED = 32;
    public static final int KRB_AP_ERR_TKT_NYV = 33;
    public static final int KRB_AP_ERR_REPEAT = 34;
    public static final int KRB_AP_ERR_NOT_US = 35;
    public static final int KRB_AP_ERR_BADMATCH = 36;
    public static final int KRB_AP_ERR_SKEW = 37;
    public static final int KRB_AP_ERR_BADADDR = 38;
    public static final int KRB_AP_ERR_BADVERSION = 39;
    public static final int KRB_AP_ERR_MSG_TYPE = 40;
    public static final int KRB_AP_ERR_MODIFIED = 41;
    public static final int KRB_AP_ERR_BADORDER = 42;
    public static final int KRB_AP_ERR_BADKEYVER = 44;
    public static final int KRB_AP_ERR_NOKEY = 45;
    public static final int KRB_AP_ERR_MUT_FAIL = 46;
    public static final int KRB_AP_ERR_BADDIRECTION = 47;
    public static final int KRB_AP_ERR_METHOD = 48;
    public static final int KRB_AP_ERR_BADSEQ = 49;
    public static final int KRB_AP_ERR_INAPP_CKSUM = 50;
    public static final int KRB_AP_PATH_NOT_ACCEPTED = 51;
    public static final int KRB_ERR_RESPONSE_TOO_BIG = 52;
    public static final int KRB_ERR_GENERIC = 60;
    public static final int KRB_ERR_FIELD_TOOLONG = 61;
    public static final int KDC_ERR_CLIENT_NOT_TRUSTED = 62;
    public static final int KDC_ERR_KDC_NOT_TRUSTED = 63;
    public static final int KDC_ERR_INVALID_SIG = 64;
    public static final int KDC_ERR_KEY_TOO_WEAK = 65;
    public static final int KDC_ERR_CERTIFICATE_MISMATCH = 66;
    public static final int KRB_AP_ERR_NO_TGT = 67;
    public static final int KDC_ERR_WRONG_REALM = 68;
    public static final int KRB_AP_ERR_USER_TO_USER_REQUIRED = 69;
    public static final int KDC_ERR_CANT_VERIFY_CERTIFICATE = 70;
    public static final int KDC_ERR_INVALID_CERTIFICATE = 71;
    public static final int KDC_ERR_REVOKED_CERTIFICATE = 72;
    public static final int KDC_ERR_REVOCATION_STATUS_UNKNOWN = 73;
    public static final int KDC_ERR_REVOCATION_STATUS_UNAVAILABLE = 74;
    public static final int KDC_ERR_CLIENT_NAME_MISMATCH = 75;
    public static final int KDC_ERR_KDC_NAME_MISMATCH = 76;

    // Library error codes
    /** A requested KDC option is not allowed by the ticket-granting ticket. */
    public static final int KRB_AP_ERR_REQ_OPTIONS = 101;

    // ASN.1 encoding and decoding errors
    public static final int ASN1_BAD_TIMEFORMAT = 900;
    public static final int ASN1_MISSING_FIELD = 901;
    public static final int ASN1_MISPLACED_FIELD = 902;
    public static final int ASN1_TYPE_MISMATCH = 903;
    public static final int ASN1_OVERFLOW = 904;
    public static final int ASN1_OVERRUN = 905;
    public static final int ASN1_BAD_ID = 906;
    public static final int ASN1_BAD_LENGTH = 907;
    public static final int ASN1_BAD_FORMAT = 908;
    public static final int ASN1_PARSE_ERROR = 909;
    public static final int ASN1_BAD_CLASS = 910;
    public static final int ASN1_BAD_TYPE = 911;
    public static final int ASN1_BAD_TAG = 912;
    public static final int ASN1_UNSUPPORTED_TYPE = 913;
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
