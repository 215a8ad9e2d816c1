/*
 * Holds the SPNEGO mechanism OID (RFC 4178) in its dotted form, the form IBMSPNEGO appends to
 * "GssApiMechanism." when it registers its factory.
 */
package com.ibm.security.jgss.mech.spnego;

/**
 * The SPNEGO mechanism OID.
 */
public final class SPNEGOMechOID {

    /** The SPNEGO mechanism OID, iso.org.dod.internet.security.mechanism.snego. */
    public static final String MechOID = "1.3.6.1.5.5.2";

    private SPNEGOMechOID() {
    }
}
