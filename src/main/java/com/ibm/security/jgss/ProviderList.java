/*
 * Decides, for one GSSManagerImpl, which MechanismFactory serves each mechanism. The list holds
 * (provider, mechanism, factory class) entries in order of preference: first the
 * "GssApiMechanism.<oid>" entries of the installed java.security providers, in the providers'
 * order, then the defaults: an IBMJGSSProvider entry for the default (Kerberos V5) mechanism and
 * the IBMSPNEGO entry for SPNEGO, each added when no installed provider offers that mechanism, so
 * a manager works with nothing registered. Installed and added providers count only with factory
 * classes that implement this framework's MechanismFactory (the JDK's SunJGSS provider registers
 * factories of its own framework under the same property names). Mechanisms are listed from the
 * entries alone; an entry's factory is created by reflection through its public (GSSCaller)
 * constructor, with this list's caller, the first time it is needed, and kept. The first entry for
 * a mechanism serves it.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.spnego.IBMSPNEGO;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The ordered provider and mechanism preferences of one GSS manager.
 */
public final class ProviderList {

    private static final Debug debug = new Debug();

    /**
     * Passed to every factory this list creates.
     */
    private final GSSCaller caller;

    /**
     * Entries in order of preference; addAtFront inserts at the head, addAtEnd at the tail.
     */
    private final LinkedList<Entry> entries = new LinkedList<Entry>();

    /**
     * Builds the list from the installed providers and adds the defaults.
     *
     * @param caller the caller every factory of this list is created with
     */
    public ProviderList(GSSCaller caller) {
        this.caller = caller;
        Provider[] installed = Security.getProviders();
        for (int i = 0; i < installed.length; i++) {
            entries.addAll(entriesOf(installed[i], null));
        }

        Oid defaultMech = IBMJGSSProvider.getDefaultMechanism();
        if (!hasMech(defaultMech)) {
            debug.out(Debug.OPTS_CAT_PROVIDER, "Adding default provider "
                    + IBMJGSSProvider.getClassName() + " for " + defaultMech);
            entries.add(new Entry(new IBMJGSSProvider(), defaultMech,
                    IBMJGSSProvider.getDefaultFactoryClassName()));
        }
        Oid spnego = GSSManagerImpl.MECH_TYPE_SPNEGO;
        if (!hasMech(spnego)) {
            Provider p = new IBMSPNEGO();
            debug.out(Debug.OPTS_CAT_PROVIDER, "Adding provider " + p.getName() + " for " + spnego);
            entries.add(new Entry(p, spnego,
                    p.getProperty(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + spnego)));
        }
    }

    /**
     * Returns the mechanisms of the list, each once, in order of preference.
     */
    public synchronized Oid[] getMechs() {
        List<Oid> mechs = new ArrayList<Oid>();
        for (Entry e : entries) {
            if (!mechs.contains(e.mech)) {
                mechs.add(e.mech);
            }
        }
        return mechs.toArray(new Oid[mechs.size()]);
    }

    /**
     * Returns the mechanisms whose factory names the given type among its name types, or null
     * when there is none. This creates the factories of the listed mechanisms.
     */
    public synchronized Oid[] getMechs(Oid nameType) {
        List<Oid> mechs = new ArrayList<Oid>();
        Oid[] all = getMechs();
        for (int i = 0; i < all.length; i++) {
            MechanismFactory factory = getFactory(all[i]);
            Oid[] types = (factory == null) ? null : factory.getNameTypes();
            if ((types != null) && (nameType != null) && Arrays.asList(types).contains(nameType)) {
                mechs.add(all[i]);
            }
        }
        return mechs.isEmpty() ? null : mechs.toArray(new Oid[mechs.size()]);
    }

    /**
     * Returns the name types of a mechanism as its factory gives them (null when it advertises
     * none).
     *
     * @throws GSSException BAD_MECH when no factory serves the mechanism
     */
    public synchronized Oid[] getNamesForMech(Oid mech) throws GSSException {
        MechanismFactory factory = getFactory(mech);
        if (factory == null) {
            I18NException.throwGSSException(GSSException.BAD_MECH, 0, "NoNameFactoryFound",
                    new String[] { String.valueOf(mech) });
        }
        return factory.getNameTypes();
    }

    /**
     * Returns the factory of the first entry for the mechanism, or null when the list has no
     * entry for it or that factory cannot be created; GSSManagerImpl turns null into BAD_MECH.
     */
    public synchronized MechanismFactory getFactory(Oid mech) {
        for (Entry e : entries) {
            if (e.mech.equals(mech)) {
                return e.factory();
            }
        }
        return null;
    }

    /**
     * Makes a provider the preferred one for a mechanism, or for each of its mechanisms when mech
     * is null. An entry the list already has for the same provider (by name) and mechanism is
     * moved to the front and keeps its factory.
     *
     * @throws GSSException FAILURE when the provider offers no usable factory for mech (for any
     *         mechanism when mech is null)
     */
    public synchronized void addAtFront(Provider p, Oid mech) throws GSSException {
        List<Entry> added = usableEntriesOf(p, mech);
        // Inserted last to first, so the provider's mechanisms keep their order at the head.
        for (int i = added.size() - 1; i >= 0; i--) {
            Entry e = added.get(i);
            Entry old = remove(p, e.mech);
            entries.addFirst((old != null) ? old : e);
        }
    }

    /**
     * Makes a provider the least preferred one for a mechanism, or for each of its mechanisms
     * when mech is null. A provider (by name) the list already has for a mechanism keeps its
     * place.
     *
     * @throws GSSException FAILURE when the provider offers no usable factory for mech (for any
     *         mechanism when mech is null)
     */
    public synchronized void addAtEnd(Provider p, Oid mech) throws GSSException {
        List<Entry> added = usableEntriesOf(p, mech);
        for (Entry e : added) {
            if (find(p, e.mech) == null) {
                entries.addLast(e);
            }
        }
    }

    private boolean hasMech(Oid mech) {
        for (Entry e : entries) {
            if (e.mech.equals(mech)) {
                return true;
            }
        }
        return false;
    }

    private Entry find(Provider p, Oid mech) {
        for (Entry e : entries) {
            if (e.isFor(p, mech)) {
                return e;
            }
        }
        return null;
    }

    private Entry remove(Provider p, Oid mech) {
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            Entry e = it.next();
            if (e.isFor(p, mech)) {
                it.remove();
                return e;
            }
        }
        return null;
    }

    private List<Entry> usableEntriesOf(Provider p, Oid mech) throws GSSException {
        List<Entry> list = entriesOf(p, mech);
        if (list.isEmpty()) {
            if (mech == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, "ProviderNoMechs",
                        new String[] { p.getName() });
            }
            I18NException.throwGSSException(GSSException.FAILURE, 0, "ProviderNoMech",
                    new String[] { p.getName(), mech.toString() });
        }
        return list;
    }

    /**
     * Returns the provider's entry for one mechanism, or with mech null its entries for all its
     * "GssApiMechanism.<oid>" properties in OID string order, keeping only those whose factory
     * class can be loaded and implements MechanismFactory (it is not initialized here).
     */
    private List<Entry> entriesOf(Provider p, Oid mech) {
        String prefix = GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX;
        TreeSet<String> keys = new TreeSet<String>();
        if (mech != null) {
            keys.add(prefix + mech);
        } else {
            for (Object key : p.keySet()) {
                if ((key instanceof String) && ((String) key).startsWith(prefix)) {
                    keys.add((String) key);
                }
            }
        }

        List<Entry> list = new ArrayList<Entry>();
        for (String key : keys) {
            String className = p.getProperty(key);
            if (className == null) {
                continue;
            }
            try {
                Oid oid = new Oid(key.substring(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX_LEN));
                Class<?> cls = Class.forName(className, false, loaderOf(p));
                if (MechanismFactory.class.isAssignableFrom(cls)) {
                    list.add(new Entry(p, oid, className));
                } else {
                    debug.out(Debug.OPTS_CAT_PROVIDER, "Ignoring " + key + " of provider "
                            + p.getName() + ": " + className + " is no MechanismFactory");
                }
            } catch (Exception | LinkageError exc) {
                debug.out(Debug.OPTS_CAT_PROVIDER, "Ignoring " + key + " of provider "
                        + p.getName() + ": " + exc);
            }
        }
        return list;
    }

    /**
     * The loader that sees a provider's factory classes: the provider's own, or this class's for
     * a provider of the bootstrap loader.
     */
    private static ClassLoader loaderOf(Provider p) {
        ClassLoader loader = p.getClass().getClassLoader();
        return (loader != null) ? loader : ProviderList.class.getClassLoader();
    }

    /**
     * One provider's factory class for one mechanism, with the factory once it is created.
     */
    private final class Entry {
        final Provider provider;
        final Oid mech;
        final String className;
        private MechanismFactory factory = null;
        /**
         * Set when creating the factory failed, so it is tried only once.
         */
        private boolean failed = false;

        Entry(Provider provider, Oid mech, String className) {
            this.provider = provider;
            this.mech = mech;
            this.className = className;
        }

        boolean isFor(Provider p, Oid m) {
            return provider.getName().equals(p.getName()) && mech.equals(m);
        }

        /**
         * Returns the factory, creating it on the first call; null when it cannot be created.
         */
        MechanismFactory factory() {
            if ((factory == null) && !failed) {
                try {
                    Class<? extends MechanismFactory> cls = Class.forName(className, true,
                            loaderOf(provider)).asSubclass(MechanismFactory.class);
                    factory = cls.getConstructor(GSSCaller.class).newInstance(caller);
                    debug.out(Debug.OPTS_CAT_PROVIDER, "Created " + className + " of provider "
                            + provider.getName() + " for " + mech);
                } catch (Exception | LinkageError exc) {
                    failed = true;
                    debug.out(Debug.OPTS_CAT_PROVIDER, "Cannot create " + className
                            + " of provider " + provider.getName() + " for " + mech + ": " + exc);
                }
            }
            return factory;
        }
    }
}
