/*
 * Adds no behavior of its own; name matching, including trailing wildcards, comes from
 * BasicPermission.
 */
package com.ibm.security.jgss;

import java.security.BasicPermission;

/**
 * A permission bestowed to code that wishes to inquire an established
 * security context for credential related information
 */
public final class InquireSecContextPermission extends BasicPermission {

    public InquireSecContextPermission(String name) {
        super(name);
    }

}
