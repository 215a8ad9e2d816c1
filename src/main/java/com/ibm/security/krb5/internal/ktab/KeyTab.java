/*
 * Turns a key-table name as it appears in a login configuration into the file path that
 * javax.security.auth.kerberos.KeyTab opens. MIT-style names carry a type prefix ("FILE:/etc/
 * krb5.keytab"), and names written as URLs start with "file:" ("file:///etc/krb5.keytab",
 * "file:/etc/krb5.keytab"); a plain path is kept as it is.
 */
package com.ibm.security.krb5.internal.ktab;

import java.io.File;
import java.net.URI;

/**
 * Key-table name handling for the login module.
 */
public class KeyTab {

    private KeyTab() {
    }

    /**
     * Returns the file path that a key-table name stands for. "FILE:" followed by a path gives
     * that path; a "file:" URL gives the path of the file it names, with escapes such as %20
     * decoded, or the text after "file:" when it is not a hierarchical URL; any other name is
     * returned unchanged, and so is null.
     *
     * @param name a key-table name, with or without a FILE: prefix, or a file: URL
     * @return the file path
     */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        if (name.startsWith("FILE:")) {
            return name.substring(5);
        }
        if (name.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                return new File(new URI(name)).getPath();
            } catch (Exception e) {
                // not a hierarchical file URL (e.g. "file:krb5.keytab"): keep what follows
                return name.substring(5);
            }
        }
        return name;
    }
}
