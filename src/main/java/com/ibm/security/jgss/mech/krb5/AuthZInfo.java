/*
 * Provides a shared store of authorization data keyed by type, with its concrete class chosen once
 * when the class loads. A static initializer reads the
 * com.ibm.security.jgss.mech.krb5.AuthZCacheClass system property and loads that class if the
 * property is set. It then resolves the class's public no-argument getReference method, and any
 * failure reverts to NullCache. Callers get an instance from getReference, use put and get, and
 * then call releaseReference.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Represents authorization data.
 *
 * Encapsulates a map of types to authorization data bytes, held in a cache
 * whose class may be chosen through a system property.
 *
 * Once created, must call {@link #releaseReference() releaseReference} to
 * free resources allocated for this Authorization Data.
 */
public abstract class AuthZInfo
{
    /**
     * Starts as NullCache and changes only if the property names a class that loads and exposes
     * getReference; only the static initializer assigns it and getter.
     */
    private static Class cacheClass = NullCache.class;

    /**
     * Reflective handle on the chosen class's getReference; it is invoked with a null receiver, so
     * only a static method can succeed. It stays null only if even the NullCache lookup fails.
     */
    private static Method getter = null;

    private static Debug debug = new Debug();

    static
    {
        try
        {
            String className = null;
            // The property read and the later class and method lookups run in privileged blocks,
            // so they depend on this class's permissions rather than on those of every caller on
            // the stack.
            className = (String)AccessController.doPrivileged(
                new PrivilegedExceptionAction(){
                    public Object run(){
                        return (System.getProperty("com.ibm.security.jgss.mech.krb5.AuthZCacheClass"));
                    }
                }
            );
            if (className != null)
            {
                final String fClassName = new String(className);
                final ClassLoader fLoader = ClassLoader.getSystemClassLoader();
                // Passing true as the initialize flag runs the named class's static initializers
                // here; a missing class throws ClassNotFoundException and goes to the fallback
                // below.
                cacheClass = (Class)AccessController.doPrivileged(
                    new PrivilegedExceptionAction()
                    {
                        public Object run() throws ClassNotFoundException
                        {
                            return (Class.forName(fClassName,
                                                  true,
                                                  fLoader));
                        }
                    });
            }
            final Class fClass = cacheClass;
            getter = (Method)AccessController.doPrivileged(
                new PrivilegedExceptionAction()
                {
                    public Object run() throws NoSuchMethodException
                    {
                        return (fClass.getMethod("getReference", new Class[0]));
                    }
                });
        }
        catch (Exception e)
        {
            // Fall back to the default cache
            debug.out(Debug.OPTS_CAT_CONTEXT, e.toString());
            // Resets the class even when loading succeeded and only the getReference lookup
            // failed, so getter is then resolved on the same class it will be called through.
            cacheClass = NullCache.class;
            try {
                final Class fClass = cacheClass;
                getter = (Method)AccessController.doPrivileged(
                    new PrivilegedExceptionAction()
                    {
                        public Object run() throws NoSuchMethodException
                        {
                            return (fClass.getMethod("getReference", new Class[0]));
                        }
                    });
            } catch (Exception ee) {
                debug.out(Debug.OPTS_CAT_CONTEXT, ee.toString());
            }
        }
    }

    /**
     * Returns a reference to a  cache.
     *
     * @return the reference to the cache.
     */
    public static AuthZInfo getReference()
    {
        AuthZInfo answer = null;

        try
        {
            if (cacheClass != null &&
                getter != null)
            {
                // The cast is inside the try, so a getReference that throws, or returns something
                // other than an AuthZInfo, falls back to NullCache. With no getter resolved, null
                // is returned without any attempt.
                answer = (AuthZInfo)getter.invoke(null, new Object[0]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            answer = NullCache.getReference();
        }
        return answer;
    }


    /**
     * Adds a mapping between the given type and authorization data.
     *
     * @param indentifier the class type.
     * @param datum the authorization data.
     * @return the result of the cache implementation.
     */
    public abstract Object put(Object indentifier, Object datum);

    /**
     * Returns the authorization data associated with the type.
     *
     * @param identifier the class type.
     * @return the authorization data.
     */
    public abstract Object get(Object identifier);

    /**
     * Free resources used internally to store the Authorization Data.
     *
     */
    public abstract void releaseReference();
}
