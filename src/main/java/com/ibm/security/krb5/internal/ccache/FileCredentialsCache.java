/*
 * Names the default credential cache file. The environment variable KRB5CCNAME wins when it names
 * a file, either as "FILE:path" or as a path without a cache-type prefix; any other cache type
 * (for example KEYRING: or KCM:) cannot be read as a file, so the per-user default
 * /tmp/krb5cc_<uid> is used then, as it is when KRB5CCNAME is not set. The numeric user id comes
 * from the JDK's com.sun.security.auth.module.UnixSystem.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Krb5Debug;

import com.sun.security.auth.module.UnixSystem;

/**
 * The file-based credential cache: the location of the default cache file.
 */
public class FileCredentialsCache {

    /** Prefix of a KRB5CCNAME value naming a cache file. */
    private static final String FILE_PREFIX = "FILE:";

    private FileCredentialsCache() {
    }

    /**
     * Returns the path of the default credential cache file: the path in KRB5CCNAME when it
     * names a file ("FILE:/tmp/cc" gives "/tmp/cc"; "/tmp/cc" stays), otherwise /tmp/krb5cc_
     * followed by the numeric id of the user running the JVM. The file need not exist.
     *
     * @return the cache file path, or null when KRB5CCNAME names no file and the user id cannot
     *         be found
     */
    public static String getDefaultCacheName() {
        String name = null;
        String env = System.getenv("KRB5CCNAME");
        if (env != null && env.regionMatches(true, 0, FILE_PREFIX, 0, FILE_PREFIX.length())) {
            name = env.substring(FILE_PREFIX.length());
        } else if (env != null && env.length() > 0 && env.indexOf(':') < 0) {
            // MIT treats a name without a type prefix as a file name
            name = env;
        } else {
            try {
                name = "/tmp/krb5cc_" + new UnixSystem().getUid();
            } catch (Throwable e) {
                // not a Unix system (UnixSystem loads a native library)
                name = null;
            }
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug("FileCredentialsCache: ").out(Krb5Debug.CCACHE,
                    "default cache name " + name + " (KRB5CCNAME=" + env + ")");
        }
        return name;
    }
}
