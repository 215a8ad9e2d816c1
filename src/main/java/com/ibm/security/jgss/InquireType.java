/*
 * Names the kinds of information ExtendedGSSContext.inquireSecContext can be asked for. The
 * constant's name is also the name of the InquireSecContextPermission the inquiry needs.
 */
package com.ibm.security.jgss;

/**
 * The kinds of context information a Kerberos context answers.
 */
public enum InquireType {

    /** The session key of the context. */
    KRB5_GET_SESSION_KEY,

    /** The flags of the service ticket. */
    KRB5_GET_TKT_FLAGS,

    /** The authorization data of the service ticket. */
    KRB5_GET_AUTHZ_DATA,

    /** The authentication time of the service ticket. */
    KRB5_GET_AUTHTIME
}
