/*
 * Works out a default principal by reading the principal stored in the default credential cache
 * file. The cached principal is kept only when its realm is missing or equals the given realm, or
 * the configured default realm when none is given. It is then replaced by the current user.name
 * joined with that realm. Any exception along the way, such as a missing cache file or a
 * configuration failure, ends in a null result.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class calculates the default principal for a credential.
 */
public class DefaultPrincipal
{
    /**
     * This method gets the default principal information from the environment.
     *
     * @return the name of the default principal. null if none can be found.
     */
    public static PrincipalName getDefaultPrincipal(String realm)
        throws KrbException
    {
        PrincipalName principal = null;
        CCacheInputStream cis = null;

        try {
            if (realm == null) {
                realm = Config.getInstance().getDefaultRealm();
            }

            // Without a cache name the principal stays null, so the user.name step is skipped and
            // null is returned.
            String cname = FileCredentialsCache.getDefaultCacheName();
            if (cname != null) {
                cis =
                new CCacheInputStream(
                    new FileInputStream(cname));

                // Read the file format version; version 4 files carry a tag section.
                int version = cis.readVersion();
                if (version == CCacheInputStream.VERSION_4) {
                    cis.readTag();
                }

                // The default principal is required.
                principal = cis.readPrincipal();
                // Example: with realm Y, a cached a@X gives null, while a cached a@Y goes on and,
                // if user.name is b, becomes b@Y.
                String cachedRealm = principal.getRealmString();
                if (cachedRealm == null) {
                    principal.setRealm(realm);
                }
                //if username@realm is other than default, should return null
                else if (!cachedRealm.equals(realm)) {
                    principal = null;
                }
            }

            if (principal != null) {
                // The property is read inside doPrivileged, so under a security manager the
                // permission check rests on this code's permissions rather than its callers'.
                String username = (String)
                    AccessController.doPrivileged(new PrivilegedAction()
                {
                    public Object run() {
                        return System.getProperty("user.name");
                    }
                });

                // Build the principal from the user name and the realm.
                if (username != null) {
                    principal = new PrincipalName(username + "@" + realm);
                }
            }

            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                Krb5Debug debug = new Krb5Debug(
                    "DefaultPrincipal:" + Thread.currentThread().getName() + ": ");
                debug.out(Krb5Debug.CCACHE,
                ">>>DefaultPrincipal " + " default principal from cache is " +
                    principal);
            }
        }
        catch (Exception e) {
            principal = null;
        }
        finally {
            if (cis != null) {
                try {
                    cis.close();
                } catch (Exception e) {
                }
            }
        }
        return principal;
    }
}
