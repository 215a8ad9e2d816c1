/*
 * Drives the Kerberos GSS mechanism through GSSManagerImpl as an application does, against the
 * test KDC: names, credentials from Subjects that Krb5LoginModule filled (and from a JAAS login
 * when subject-only credentials are off), context establishment with and without mutual
 * authentication, a refused AP-REQ reported through a KRB-ERROR token, delegation, channel
 * bindings, and interoperation with the JDK's own Kerberos GSS mechanism in both roles.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.ExtendedGSSContext;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSManagerImplTest.Call;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.internal.Krb5;

import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one KDC and three Subjects that are logged in once in startKdc. The helpers are
 * static and public or package-private because PerMessageTokenTest imports initiator, acceptor,
 * establish, login and the option builders from this class.
 */
public class Krb5MechTest {

    /**
     * Every name, credential and context in these tests uses this mechanism OID. The JDK manager
     * in interoperatesWithTheJdkMechanism is asked for the same OID.
     */
    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    private static final String REALM = KdcFixture.REALM;
    /**
     * Service names have the form service/host and get the default realm, so SERVICE becomes
     * svc/localhost@REALM. SERVICE2 is only the target of the second hop in the delegation test.
     */
    private static final String SERVICE = "svc/localhost";
    private static final String SERVICE2 = "svc2/localhost";

    /**
     * kdc is started in startKdc and closed in stopKdc. acceptorWithoutTheKeyAnswersWithKrbError
     * also uses it to rewrite its krb5.conf after another KDC has run.
     */
    private static KdcFixture kdc;
    private static Subject alice;
    private static Subject service;
    private static Subject service2;
    /**
     * This field is set during class initialization, so it exists before startKdc runs. Its
     * constructor must therefore not need the KDC.
     */
    private static final GSSManagerImpl manager = newManager();

    /**
     * A static field initializer cannot throw a checked exception, so the GSSException is rethrown
     * unchecked. A failure here stops the class from loading.
     */
    private static GSSManagerImpl newManager() {
        try {
            return new GSSManagerImpl();
        } catch (GSSException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeClass
    public static void startKdc() throws Exception {
        // The KDC must be running before any principal is added. Each principal must exist before
        // its Subject logs in.
        kdc = new KdcFixture().start();
        kdc.addPrincipal("alice", "alice-pw");
        kdc.addPrincipal(SERVICE, "svc-pw");
        kdc.addPrincipal(SERVICE2, "svc2-pw");
        // alice gets her initial credentials from her password through Handler.
        alice = login(initiatorOptions("alice"), "alice-pw");
        // The services log in from keytabs that the KDC exports, so they pass no password.
        service = login(acceptorOptions(kdc, SERVICE), null);
        service2 = login(acceptorOptions(kdc, SERVICE2), null);
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.close();
    }

    // ------------------------------------------------------------------ helpers

    /** Answers a login module's name and password prompts; leaves the other prompts empty. */
    public static class Handler implements CallbackHandler {
        /**
         * These values are static and are overwritten by every login. JAAS can build a new Handler
         * from its class name, as credentials() does, and that instance still sees the values set
         * here.
         */
        static String name;
        static String password;

        /**
         * Any callback that is not a name or password prompt is left unanswered. A
         * PasswordCallback with a null password throws NullPointerException at toCharArray, so any
         * login that prompts for a password needs one set.
         */
        public void handle(Callback[] callbacks) {
            for (Callback cb : callbacks) {
                if (cb instanceof NameCallback)
                    ((NameCallback) cb).setName(name);
                else if (cb instanceof PasswordCallback)
                    ((PasswordCallback) cb).setPassword(password.toCharArray());
            }
        }
    }

    /**
     * These options make the module log in as an initiator, skip the default credential cache so
     * the ticket comes from the password, and request a forwardable ticket.
     */
    public static Map<String, String> initiatorOptions(String principal) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("principal", principal);
        options.put("credsType", "initiator");
        options.put("useDefaultCcache", "false");
        options.put("forwardable", "true");
        return options;
    }

    /**
     * The acceptor's long-term keys come from a keytab file that the KDC writes for that
     * principal.
     */
    static Map<String, String> acceptorOptions(KdcFixture kdc, String principal) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        options.put("principal", principal);
        options.put("credsType", "acceptor");
        options.put("useKeytab", kdc.exportKeytab(principal).getPath());
        return options;
    }

    /**
     * This overload logs in through this library's Krb5LoginModule.
     */
    public static Subject login(Map<String, String> options, String password) throws Exception {
        return login("com.ibm.security.auth.module.Krb5LoginModule", options, password);
    }

    /** Logs a new Subject in through the login module; SPNEGOTest logs in through the JDK's too. */
    public static Subject login(String module, Map<String, String> options, String password)
            throws Exception {
        // The single entry is REQUIRED, so the login fails whenever the module fails.
        final AppConfigurationEntry entry = new AppConfigurationEntry(module,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // The prompt answers come from the principal option and the password argument. Acceptor
        // logins pass null as the password.
        Handler.name = options.get("principal");
        Handler.password = password;
        // The inline Configuration returns the same entry for any application name, so "test" is
        // never looked up. The fresh Subject keeps each login's credentials separate from every
        // other login.
        LoginContext lc = new LoginContext("test", new Subject(), new Handler(), new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { entry };
            }
        });
        lc.login();
        return lc.getSubject();
    }

    /**
     * Subject.doAs wraps checked exceptions in PrivilegedActionException. Unwrapping it lets
     * callers catch the GSSException itself and check its major or minor code.
     */
    public static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception {
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * The name and the context are created inside doAs. With a null credential, the context takes
     * the default initiator credential, which here comes from the Subject.
     */
    static GSSContext initiator(GSSManager mgr, Subject subject, String peer) throws Exception {
        return as(subject, () -> mgr.createContext(
                mgr.createName(peer, Krb5Name.KRB5_NT_PRINCIPAL_NAME),
                KRB5, null, GSSContext.DEFAULT_LIFETIME));
    }

    /**
     * The ACCEPT_ONLY credential, with a null name, is taken from the Subject inside doAs. The
     * context then keeps that credential.
     */
    static GSSContext acceptor(GSSManager mgr, Subject subject) throws Exception {
        return as(subject, () -> mgr.createContext(
                mgr.createCredential(null, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY)));
    }

    /** Exchanges tokens until the initiator has nothing more to send; returns the acceptor's last token. */
    static byte[] establish(Subject initSubject, GSSContext init, Subject accSubject,
            GSSContext acc) throws Exception {
        // The first initSecContext call gets empty input and returns the AP-REQ.
        byte[] token = as(initSubject, () -> init.initSecContext(new byte[0], 0, 0));
        byte[] reply = null;
        // Each initiator token goes to the acceptor. The loop stops when the acceptor has nothing
        // to send back or the initiator is already established. With mutual authentication, the
        // AP-REP goes back to the initiator, the next initSecContext returns null, and the method
        // returns the AP-REP. Without it, the acceptor returns null, so the method returns null.
        // contextWithAndWithoutMutualAuthentication checks this.
        while (token != null) {
            final byte[] in = token;
            reply = as(accSubject, () -> acc.acceptSecContext(in, 0, in.length));
            if (reply == null || init.isEstablished())
                break;
            final byte[] back = reply;
            token = as(initSubject, () -> init.initSecContext(back, 0, back.length));
        }
        return reply;
    }

    /**
     * The wrap goes from sender to receiver and the MIC from receiver to sender. This uses the
     * sending and receiving sides of both contexts.
     */
    public static void assertMessages(GSSContext sender, GSSContext receiver) throws Exception {
        byte[] msg = "hello".getBytes("UTF-8");
        MessageProp prop = new MessageProp(0, true);
        byte[] wrapped = sender.wrap(msg, 0, msg.length, prop);
        // wrap updates prop to report whether confidentiality was actually applied.
        assertTrue(prop.getPrivacy());
        assertArrayEquals(msg, receiver.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false)));
        byte[] mic = receiver.getMIC(msg, 0, msg.length, new MessageProp(0, false));
        sender.verifyMIC(mic, 0, mic.length, msg, 0, msg.length, new MessageProp(0, false));
    }

    /**
     * All six states are joined into one string, so a single assertEquals compares both sides and
     * any failure message shows every state.
     */
    private static String flags(GSSContext c) {
        return "mutual " + c.getMutualAuthState() + " replay " + c.getReplayDetState() + " sequence "
                + c.getSequenceDetState() + " conf " + c.getConfState() + " integ " + c.getIntegState()
                + " deleg " + c.getCredDelegState();
    }

    /**
     * This returns the minor status of the expected GSSException. fail throws AssertionError, so
     * the return of -1 only satisfies the compiler.
     */
    private static int minorOf(Call call) throws Exception {
        try {
            call.run();
        } catch (GSSException e) {
            return e.getMinor();
        }
        fail("GSSException expected");
        return -1;
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void names() throws Exception {
        // A user name without a realm gets the KDC's default realm.
        GSSName user = manager.createName("alice", GSSName.NT_USER_NAME, KRB5);
        assertEquals("alice@" + REALM, user.toString());
        // The expected host is the canonical name of localhost in lower case, so HTTP@LOCALHOST
        // must map to HTTP/<canonical host>@REALM and not keep the given host name.
        String host = InetAddress.getByName("localhost").getCanonicalHostName().toLowerCase(Locale.ENGLISH);
        GSSName svc = manager.createName("HTTP@LOCALHOST", GSSName.NT_HOSTBASED_SERVICE, KRB5);
        assertEquals("HTTP/" + host + "@" + REALM, svc.toString());
        // After an export and import round trip, the name must equal the original and print the
        // same.
        GSSName imported = manager.createName(svc.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(imported.equals(svc));
        assertEquals(svc.toString(), imported.toString());
        assertFalse(user.equals(svc));
        // The anonymous name type is refused for this mechanism with BAD_NAMETYPE.
        try {
            manager.createName("x", GSSName.NT_ANONYMOUS, KRB5);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_NAMETYPE, e.getMajor());
        }
    }

    @Test
    public void credentials() throws Exception {
        // The lifetime must be more than 3000 seconds, which shows the credential is backed by the
        // fresh TGT from alice's login.
        GSSCredential init = as(alice, () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
        assertEquals("alice@" + REALM, init.getName().toString());
        assertTrue(init.getRemainingLifetime() > 3000);
        GSSCredential acc = as(service, () -> manager.createCredential(GSSCredential.ACCEPT_ONLY));
        assertEquals(SERVICE + "@" + REALM, acc.getName().toString());
        // The acceptor credential, built from keytab keys, reports an indefinite accept lifetime.
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, acc.getRemainingAcceptLifetime(KRB5));
        // nothing in the Subject, and subject-only credentials are on
        try {
            as(new Subject(), () -> manager.createCredential(GSSCredential.INITIATE_ONLY));
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.NO_CRED, e.getMajor());
        }
        // with subject-only credentials off, a JAAS login for the credential's role (through the
        // default callback handler)
        String old = Security.getProperty("auth.login.defaultCallbackHandler");
        // Handler is public and static and has an implicit public no-argument constructor, which
        // lets the login create it from its class name.
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        Security.setProperty("auth.login.defaultCallbackHandler", Handler.class.getName());
        try {
            // The static prompt answers must be set before each createCredential call, because
            // that call runs the login. The initiator login needs alice and the acceptor login
            // needs SERVICE.
            Handler.name = "alice";
            Handler.password = "alice-pw";
            GSSCredential cred = manager.createCredential(GSSCredential.INITIATE_ONLY);
            assertEquals("alice@" + REALM, cred.getName().toString());
            Handler.name = SERVICE;
            Handler.password = "svc-pw";
            cred = manager.createCredential(GSSCredential.ACCEPT_ONLY);
            assertEquals(SERVICE + "@" + REALM, cred.getName().toString());
        } finally {
            // Both properties are restored, so later tests again take credentials only from
            // Subjects. Security.setProperty does not accept null, so an absent handler setting is
            // stored as an empty string.
            System.clearProperty("javax.security.auth.useSubjectCredsOnly");
            Security.setProperty("auth.login.defaultCallbackHandler", old == null ? "" : old);
        }
    }

    @Test
    public void contextWithAndWithoutMutualAuthentication() throws Exception {
        for (boolean mutual : new boolean[] { true, false }) {
            GSSContext init = initiator(manager, alice, SERVICE);
            init.requestMutualAuth(mutual);
            init.requestReplayDet(mutual);
            GSSContext acc = acceptor(manager, service);
            // establish returns a token only when the acceptor sends an AP-REP, which happens only
            // with mutual authentication.
            assertEquals(mutual, establish(alice, init, service, acc) != null);
            assertTrue(init.isEstablished());
            assertTrue(acc.isEstablished());
            assertEquals(mutual, init.getMutualAuthState());
            assertEquals(flags(init), flags(acc));
            assertEquals("alice@" + REALM, acc.getSrcName().toString());
            assertEquals(init.getSrcName(), acc.getSrcName());
            assertEquals(SERVICE + "@" + REALM, acc.getTargName().toString());
            assertEquals(init.getTargName(), acc.getTargName());
            // Each side reads its lifetime in seconds at a slightly different moment, so a
            // difference of one second is allowed.
            assertTrue(Math.abs(init.getLifetime() - acc.getLifetime()) <= 1);
            // Session key, auth time and ticket flags must match on both sides. deepEquals
            // compares array results by content and also accepts two nulls.
            for (InquireType type : new InquireType[] { InquireType.KRB5_GET_SESSION_KEY,
                    InquireType.KRB5_GET_AUTHTIME, InquireType.KRB5_GET_TKT_FLAGS })
                assertTrue(type.toString(), java.util.Objects.deepEquals(
                        ((ExtendedGSSContext) init).inquireSecContext(type),
                        ((ExtendedGSSContext) acc).inquireSecContext(type)));
            assertMessages(init, acc);
        }
    }

    @Test
    public void acceptorWithoutTheKeyAnswersWithKrbError() throws Exception {
        // The shared KDC issues AES tickets, so the wrong acceptor gets AES256 and AES128 keys
        // made from another password.
        assertRefusedWithoutTheKey(alice, "AES256", "AES128");
        // DES3 and RC4 tickets, whose types report a failed check without a code
        for (String[] type : new String[][] { { "des3-cbc-sha1", "DESede" }, { "arcfour-hmac", "ArcFourHmac" } }) {
            // Each extra KDC makes only one encryption type and is closed when the try block ends.
            // The catch adds that type's name to any failure.
            try (KdcFixture other = new KdcFixture().encTypes(type[0]).start()) {
                other.addPrincipal("alice", "alice-pw");
                other.addPrincipal(SERVICE, "svc-pw");
                // type[1] is the algorithm name that KerberosKey is given for the same encryption
                // type.
                assertRefusedWithoutTheKey(login(initiatorOptions("alice"), "alice-pw"), type[1]);
            } catch (Throwable e) {
                throw new AssertionError(type[0] + ": " + e, e);
            } finally {
                // Kerby pointed the library at its own krb5.conf, which it deleted on stopping
                kdc.writeKrb5Conf();
            }
        }
    }

    /** An acceptor whose keys of the ticket's type come from another password refuses with 31. */
    private static void assertRefusedWithoutTheKey(Subject client, String... algorithms) throws Exception {
        // This Subject holds the service principal with keys made from a different password. The
        // acceptor therefore finds keys of the ticket's type that cannot decrypt the ticket.
        Subject wrong = new Subject();
        KerberosPrincipal p = new KerberosPrincipal(SERVICE + "@" + REALM);
        for (String alg : algorithms)
            wrong.getPrivateCredentials().add(new KerberosKey(p, "not-the-pw".toCharArray(), alg));
        wrong.getPrincipals().add(p);
        GSSContext init = initiator(manager, client, SERVICE);
        GSSContext acc = acceptor(manager, wrong);
        // acceptSecContext runs outside doAs. The acceptor's credential was already taken from the
        // Subject when the context was created.
        byte[] apReq = as(client, () -> init.initSecContext(new byte[0], 0, 0));
        // The refused AP-REQ produces an error token for the initiator, not an exception here, and
        // the context stays unestablished.
        byte[] error = acc.acceptSecContext(apReq, 0, apReq.length);
        assertFalse(acc.isEstablished());
        // TokenHeader removes the GSS framing. Krb5TokenErrorUtil then reads the inner token as a
        // KRB-ERROR and gets its code.
        byte[] mechToken = new TokenHeader(error, true).getMechToken();
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(mechToken, 0, mechToken.length);
        assertTrue(util.isErrorToken());
        assertEquals(Krb5.KRB_AP_ERR_BAD_INTEGRITY, util.getErrorCode());
        // When the error token is fed back to the initiator, it throws a GSSException whose minor
        // status is the Kerberos error code from the KRB-ERROR.
        assertEquals(Krb5.KRB_AP_ERR_BAD_INTEGRITY, minorOf(() -> init.initSecContext(error, 0, error.length)));
        assertFalse(init.isEstablished());
    }

    @Test
    public void delegatedCredentialInitiatesFurther() throws Exception {
        // Delegation is requested before the first token, because the credential to forward goes
        // in the AP-REQ.
        GSSContext init = initiator(manager, alice, SERVICE);
        init.requestCredDeleg(true);
        GSSContext acc = acceptor(manager, service);
        establish(alice, init, service, acc);
        assertTrue(acc.getCredDelegState());
        // The delegated credential is named for alice, not for the service that received it.
        GSSCredential deleg = acc.getDelegCred();
        assertEquals("alice@" + REALM, deleg.getName().toString());
        // the service uses alice's delegated TGT towards a second service
        GSSContext init2 = manager.createContext(manager.createName(SERVICE2,
                Krb5Name.KRB5_NT_PRINCIPAL_NAME), KRB5, deleg, GSSContext.DEFAULT_LIFETIME);
        // The second hop uses the delegated credential directly, so the service Subject passed to
        // establish supplies no credential. acc2 must still see alice as the source.
        GSSContext acc2 = acceptor(manager, service2);
        establish(service, init2, service2, acc2);
        assertTrue(acc2.isEstablished());
        assertEquals("alice@" + REALM, acc2.getSrcName().toString());
    }

    @Test
    public void channelBindings() throws Exception {
        // This binding has a loopback initiator address, no acceptor address and two bytes of
        // application data.
        ChannelBinding cb = new ChannelBinding(InetAddress.getLoopbackAddress(), null, new byte[] { 1, 2 });
        GSSContext init = initiator(manager, alice, SERVICE);
        init.setChannelBinding(cb);
        GSSContext acc = acceptor(manager, service);
        // The acceptor gets a separate but equal binding, so the bindings match on content and not
        // on object identity.
        acc.setChannelBinding(new ChannelBinding(InetAddress.getLoopbackAddress(), null, new byte[] { 1, 2 }));
        establish(alice, init, service, acc);
        assertTrue(acc.isEstablished());

        // Mutual authentication is off, so the mismatch must be found by the acceptor on the
        // single AP-REQ.
        GSSContext init2 = initiator(manager, alice, SERVICE);
        init2.setChannelBinding(cb);
        init2.requestMutualAuth(false);
        GSSContext acc2 = acceptor(manager, service);
        // This binding has only the byte 3, so it differs from the initiator's address and data.
        acc2.setChannelBinding(new ChannelBinding(new byte[] { 3 }));
        try {
            establish(alice, init2, service, acc2);
            fail();
        } catch (GSSException e) {
            // acceptSecContext reports the mismatch as BAD_BINDINGS. as() unwraps it, so it
            // reaches this catch.
            assertEquals(GSSException.BAD_BINDINGS, e.getMajor());
        }
        assertFalse(acc2.isEstablished());
    }

    @Test
    public void interoperatesWithTheJdkMechanism() throws Exception {
        // This is the JDK's default GSSManager. It uses the same Subjects that this library's
        // login module filled.
        GSSManager jdk = GSSManager.getInstance();
        // this library initiates (and delegates), the JDK accepts
        GSSContext init = initiator(manager, alice, SERVICE);
        init.requestCredDeleg(true);
        // The JDK acceptor reads the keytab-backed acceptor credential from the same Subject.
        GSSContext acc = acceptor(jdk, service);
        establish(alice, init, service, acc);
        assertTrue(init.isEstablished() && acc.isEstablished());
        assertEquals("alice@" + REALM, acc.getSrcName().toString());
        assertEquals(flags(init), flags(acc));
        // The JDK acceptor must expose alice's forwarded TGT that this library's initiator sent.
        assertEquals("alice@" + REALM, acc.getDelegCred().getName().toString());
        assertMessages(init, acc);
        // the JDK initiates, this library accepts
        GSSContext init2 = initiator(jdk, alice, SERVICE);
        init2.requestMutualAuth(true);
        GSSContext acc2 = acceptor(manager, service);
        establish(alice, init2, service, acc2);
        assertTrue(init2.isEstablished() && acc2.isEstablished());
        assertEquals("alice@" + REALM, acc2.getSrcName().toString());
        assertEquals(flags(init2), flags(acc2));
        assertMessages(init2, acc2);
    }
}
