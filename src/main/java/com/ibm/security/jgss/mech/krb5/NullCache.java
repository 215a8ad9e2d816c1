/*
 * The default authorization-data store of AuthZInfo, used when the
 * com.ibm.security.jgss.mech.krb5.AuthZCacheClass property names no other cache: it keeps
 * nothing. put discards the datum, get finds nothing, and releaseReference has nothing to free,
 * so callers that find no authorization data simply go without.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * An authorization-data cache that stores nothing.
 */
public final class NullCache extends AuthZInfo
{
    /**
     * The single instance; it holds no state, so all callers can share it.
     */
    private static final NullCache instance = new NullCache();

    private NullCache()
    {
    }

    /**
     * Returns the shared instance; AuthZInfo calls this reflectively.
     *
     * @return the cache.
     */
    public static AuthZInfo getReference()
    {
        return instance;
    }

    /**
     * Discards the datum.
     *
     * @return null, since no earlier datum is kept for the identifier.
     */
    public Object put(Object identifier, Object datum)
    {
        return null;
    }

    /**
     * @return null: nothing is cached.
     */
    public Object get(Object identifier)
    {
        return null;
    }

    /**
     * Nothing to free.
     */
    public void releaseReference()
    {
    }
}
