/*
 * Holds the Kerberos mechanism's credential element: for initiating, the ticket-granting ticket
 * of the principal; for accepting, the principal's long-term keys. Both come from the Subject of
 * the current access control context, as Krb5LoginModule's commit leaves them there: a
 * KerberosTicket for the TGT, and KerberosKeys and a KeyTab for the keys (keys that the login
 * module read from a key table are marked as Krb5Util.KeysFromKeyTab and are read again from the
 * KeyTab itself when needed, so a table that changes is followed). When the Subject holds no
 * suitable credentials and GSSUtil.useSubjectCredsOnly is false for the caller, a JAAS login
 * (GSSUtil.login) supplies a Subject to look in. A credential asked for without a name belongs
 * to the Subject's KerberosPrincipal, or, where the Subject names none, to the default principal
 * of the credential cache. The TGT is turned into the library's Credentials through the DER
 * encodings of its parts. A credential can also be made directly from Credentials, which is how
 * an acceptor hands on a delegated TGT.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSCaller;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.DefaultPrincipal;

import java.security.AccessController;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class Krb5Credential implements GSSCredentialSpi {

    private static Debug debug = new Debug();

    /**
     * The owner; null only for an acceptor whose Subject names no principal and holds an unbound
     * key table, which then serves whatever principal a ticket is for.
     */
    private Krb5Name name;
    private final int usage;
    /**
     * The TGT, set when the credential can initiate.
     */
    private Credentials tgt = null;
    /**
     * Acceptor keys that were not read from a key table, and the key tables to read the others
     * from.
     */
    private final List<KerberosKey> keys = new ArrayList<KerberosKey>();
    private final List<KeyTab> keyTabs = new ArrayList<KeyTab>();
    private boolean disposed = false;

    /**
     * Finds the credentials of a principal for the given usage.
     *
     * @param caller the kind of caller, which decides whether a JAAS login may be tried
     * @param name the owner, or null for the default principal
     * @param initLifetime the requested initiator lifetime (the TGT's end time decides)
     * @param acceptLifetime the requested acceptor lifetime (keys do not expire)
     * @param usage INITIATE_ONLY, ACCEPT_ONLY or INITIATE_AND_ACCEPT
     * @exception GSSException NO_CRED when no credentials for the usage can be found
     */
    public Krb5Credential(GSSCaller caller, Krb5Name name, int initLifetime,
            int acceptLifetime, int usage) throws GSSException {
        if (usage != GSSCredential.INITIATE_ONLY && usage != GSSCredential.ACCEPT_ONLY
                && usage != GSSCredential.INITIATE_AND_ACCEPT)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "UnknownCredUsage",
                    new Integer[] { Integer.valueOf(usage) });
        this.usage = usage;
        this.name = name;

        boolean found = collect(Subject.getSubject(AccessController.getContext()));
        if (!found && !GSSUtil.useSubjectCredsOnly(caller)) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, "No Kerberos credentials in the Subject; trying a JAAS login");
            try {
                GSSCaller login = caller;
                if (caller == GSSCaller.CALLER_UNKNOWN && usage != GSSCredential.INITIATE_AND_ACCEPT)
                    login = (usage == GSSCredential.INITIATE_ONLY) ? GSSCaller.CALLER_INITIATE
                            : GSSCaller.CALLER_ACCEPT;
                found = collect(GSSUtil.login(login, Krb5MechFactory.getMech()));
            } catch (LoginException exc) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, "JAAS login failed: " + exc);
            }
        }
        if (!found)
            I18NException.throwGSSException(GSSException.NO_CRED, 0, "NoCred");
    }

    /**
     * Makes an initiator credential from a TGT, such as one delegated to an acceptor.
     */
    Krb5Credential(Credentials tgt) {
        this.usage = GSSCredential.INITIATE_ONLY;
        this.tgt = tgt;
        this.name = new Krb5Name(tgt.getClient());
    }

    private boolean initiates() {
        return usage != GSSCredential.ACCEPT_ONLY;
    }

    private boolean accepts() {
        return usage != GSSCredential.INITIATE_ONLY;
    }

    /**
     * Takes what the usage needs from a Subject; returns whether everything was found. Nothing
     * is kept unless everything was.
     */
    private boolean collect(Subject subject) throws GSSException {
        if (subject == null)
            return false;
        Set<KerberosPrincipal> principals = subject.getPrincipals(KerberosPrincipal.class);

        KerberosTicket ticket = null;
        if (initiates()) {
            PrincipalName client = (name != null) ? name.getKrb5PrincipalName() : null;
            if (client == null && principals.isEmpty()) {
                try {
                    client = DefaultPrincipal.getDefaultPrincipal(null);
                } catch (Exception exc) {
                    client = null;
                }
            }
            for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
                if (t.isDestroyed() || !isTgt(t))
                    continue;
                if (client != null ? client.toString().equals(t.getClient().getName())
                        : (principals.isEmpty() || principals.contains(t.getClient()))) {
                    ticket = t;
                    break;
                }
            }
            if (ticket == null)
                return false;
        }

        List<KerberosKey> foundKeys = new ArrayList<KerberosKey>();
        List<KeyTab> foundTabs = new ArrayList<KeyTab>();
        if (accepts()) {
            KerberosPrincipal owner = null;
            if (name != null)
                owner = new KerberosPrincipal(name.toString());
            else if (ticket != null)
                owner = ticket.getClient();
            else if (principals.size() == 1)
                owner = principals.iterator().next();
            for (KeyTab kt : subject.getPrivateCredentials(KeyTab.class)) {
                if (owner != null ? kt.getKeys(owner).length > 0 : !kt.isBound()
                        || principals.isEmpty() || principals.contains(kt.getPrincipal())) {
                    foundTabs.add(kt);
                    if (owner == null && kt.isBound())
                        owner = kt.getPrincipal();
                }
            }
            for (KerberosKey k : subject.getPrivateCredentials(KerberosKey.class)) {
                if (k instanceof Krb5Util.KeysFromKeyTab || k.isDestroyed())
                    continue;
                if (owner == null && (principals.isEmpty() || principals.contains(k.getPrincipal())))
                    owner = k.getPrincipal();
                if (k.getPrincipal().equals(owner))
                    foundKeys.add(k);
            }
            if (foundTabs.isEmpty() && foundKeys.isEmpty())
                return false;
            if (name == null && owner != null)
                name = toName(owner);
        }

        if (ticket != null) {
            tgt = toCredentials(ticket);
            if (name == null)
                name = new Krb5Name(tgt.getClient());
        }
        keys.addAll(foundKeys);
        keyTabs.addAll(foundTabs);
        debug.out(Debug.OPTS_CAT_CREDENTIAL, "Kerberos credential for " + name + ": TGT "
                + (tgt != null) + ", " + keys.size() + " key(s), " + keyTabs.size() + " key table(s)");
        return true;
    }

    /**
     * A TGT is a ticket for krbtgt/R@R, R being the client's realm.
     */
    private static boolean isTgt(KerberosTicket t) {
        String realm = t.getClient().getRealm();
        return t.getServer().getName().equals("krbtgt/" + realm + "@" + realm);
    }

    private static Krb5Name toName(KerberosPrincipal p) throws GSSException {
        try {
            return new Krb5Name(new PrincipalName(p.getName(), p.getNameType()));
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.BAD_NAME, 0, "BadKrb5Name",
                    new String[] { p.getName(), exc.toString() });
        }
        return null;
    }

    /**
     * Rebuilds a KerberosTicket as Credentials: the ticket from its DER encoding, the session key
     * from its bytes and type, and the flags, times and addresses as they are.
     */
    private static Credentials toCredentials(KerberosTicket t) throws GSSException {
        try {
            KerberosPrincipal c = t.getClient();
            KerberosPrincipal s = t.getServer();
            boolean[] flags = t.getFlags();
            return new Credentials(new Ticket(t.getEncoded()),
                    new PrincipalName(c.getName(), c.getNameType()),
                    new PrincipalName(s.getName(), s.getNameType()),
                    new EncryptionKey(t.getSessionKey().getEncoded(), t.getSessionKeyType(), null),
                    (flags == null) ? null : new TicketFlags(flags),
                    toTime(t.getAuthTime()), toTime(t.getStartTime()), toTime(t.getEndTime()),
                    toTime(t.getRenewTill()),
                    (t.getClientAddresses() == null) ? null : new HostAddresses(t.getClientAddresses()));
        } catch (Exception exc) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_CREDENTIAL, 0, "Error",
                    new String[] { exc.toString() });
        }
        return null;
    }

    private static KerberosTime toTime(Date d) {
        return (d == null) ? null : new KerberosTime(d.getTime());
    }

    /**
     * Returns the TGT, null for an acceptor-only credential.
     */
    Credentials getTGT() {
        return tgt;
    }

    /**
     * Returns the current keys of a service principal: those read now from the key tables, then
     * the other keys held for it.
     *
     * @param server the principal a ticket was issued for
     * @return the keys, possibly none
     */
    EncryptionKey[] getServiceKeys(PrincipalName server) {
        KerberosPrincipal kp = new KerberosPrincipal(server.toString());
        List<KerberosKey> found = new ArrayList<KerberosKey>();
        for (KeyTab kt : keyTabs)
            found.addAll(Arrays.asList(kt.getKeys(kp)));
        for (KerberosKey k : keys) {
            if (k.getPrincipal().equals(kp) && !k.isDestroyed())
                found.add(k);
        }
        return Krb5Util.toEncryptionKeys(found.toArray(new KerberosKey[found.size()]));
    }

    public Provider getProvider() {
        return Krb5MechFactory.provider();
    }

    /**
     * Drops the references to the TGT and the keys; the Subject keeps its own objects.
     */
    public void dispose() throws GSSException {
        disposed = true;
        tgt = null;
        keys.clear();
        keyTabs.clear();
    }

    public GSSNameSpi getName() throws GSSException {
        return name;
    }

    /**
     * Seconds until the TGT ends; 0 when the credential cannot initiate or the TGT has ended.
     */
    public int getInitLifetime() throws GSSException {
        checkDisposed();
        if (!initiates() || tgt == null)
            return 0;
        long left = (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000L;
        return (int) Math.max(0, Math.min(left, Integer.MAX_VALUE));
    }

    /**
     * Keys do not expire, so an acceptor credential lasts indefinitely.
     */
    public int getAcceptLifetime() throws GSSException {
        checkDisposed();
        return accepts() ? GSSCredential.INDEFINITE_LIFETIME : 0;
    }

    public boolean isInitiatorCredential() throws GSSException {
        return initiates();
    }

    public boolean isAcceptorCredential() throws GSSException {
        return accepts();
    }

    public Oid getMechanism() {
        return Krb5MechFactory.getMech();
    }

    private void checkDisposed() throws GSSException {
        if (disposed)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "CredNotUsable");
    }
}
