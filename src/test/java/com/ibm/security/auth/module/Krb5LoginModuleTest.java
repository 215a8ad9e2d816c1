/*
 * Logs Subjects in through LoginContext and Krb5LoginModule against the test KDC: as initiator by
 * password and from ticket caches that Apache Kerby's client wrote, as acceptor from key tables
 * and by password, in both roles, and under the option rules and the shared-state options.
 * Tickets in the Subject are checked against their encrypted part, opened with the KDC's own
 * krbtgt key, so their fields are the ones the KDC issued.
 */
package com.ibm.security.auth.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.DefaultPrincipal;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.common.EncryptionUtil;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.kdc.EncKdcRepPart;
import org.apache.kerby.kerberos.kerb.type.ticket.EncTicketPart;
import org.apache.kerby.kerberos.kerb.type.ticket.TgtTicket;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one KDC started once for the class, and a Kerby client that writes ticket caches
 * without the module under test.
 */
public class Krb5LoginModuleTest {

    private static final String REALM = KdcFixture.REALM;
    private static final String ALICE = "alice@" + REALM;
    private static final String SVC = "svc/localhost@" + REALM;
    /**
     * The ticket-granting service name: issued TGTs must name it as server, and its keys in
     * tgsKeytab are the ones that open them.
     */
    private static final String TGS = "krbtgt/" + REALM + "@" + REALM;

    private static KdcFixture kdc;
    private static File svcKeytab;
    /**
     * Holds the KDC's krbtgt keys, which assertIssued reads to decrypt each ticket's encrypted
     * part.
     */
    private static File tgsKeytab;
    /** An independent client that writes ticket caches. */
    private static KrbClient kerby;

    @BeforeClass
    public static void startKdc() throws Exception {
        // Two AES encryption types give every principal two keys, which acceptorAndBoth counts.
        // The krb5.conf names the service key table as default, and Kerby reads its settings from
        // the directory holding that file.
        kdc = new KdcFixture().encTypes("aes256-cts-hmac-sha1-96", "aes128-cts-hmac-sha1-96")
                .start();
        kdc.addPrincipal("alice", "alice-pw");
        kdc.addPrincipal("svc/localhost", "svc-pw");
        svcKeytab = kdc.exportKeytab("svc/localhost");
        tgsKeytab = kdc.exportKeytab("krbtgt/" + REALM);
        File conf = kdc.writeKrb5Conf("default_keytab_name = FILE:" + svcKeytab.getPath());
        kerby = new KrbClient(conf.getParentFile());
        kerby.init();
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.close();
    }

    /**
     * Logs a new Subject in with options "name=value"; the handler answers the name and password
     * prompts with the given values (a prompt for a null value fails) and every text prompt
     * (cache and key-table questions) with an empty line.
     */
    private static LoginContext login(String name, String password, String... options)
            throws LoginException {
        // REQUIRED makes a failure of the module a failure of LoginContext.login, so tests can
        // expect a LoginException.
        AppConfigurationEntry entry = new AppConfigurationEntry(Krb5LoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options(options));
        LoginContext lc = new LoginContext("test", new Subject(), handler(name, password),
                new Configuration() {
                    // The configuration returns the one entry for any application name, so the
                    // name "test" has no effect.
                    public AppConfigurationEntry[] getAppConfigurationEntry(String app) {
                        return new AppConfigurationEntry[] { entry };
                    }
                });
        lc.login();
        return lc;
    }

    /**
     * Splits each option at its first '=', so a value may contain further '=' or ':' characters,
     * as in useCcache=file:/cc. An option with no '=' makes substring throw.
     */
    private static Map<String, String> options(String... options) {
        Map<String, String> map = new HashMap<String, String>();
        for (String option : options) {
            int eq = option.indexOf('=');
            map.put(option.substring(0, eq), option.substring(eq + 1));
        }
        return map;
    }

    private static CallbackHandler handler(String name, String password) {
        // A name or password prompt with no value to give falls to the last branch and throws
        // UnsupportedCallbackException. A cache or key-table login that prompts for them therefore
        // fails the test.
        return callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof NameCallback && name != null) {
                    ((NameCallback) c).setName(name);
                } else if (c instanceof PasswordCallback && password != null) {
                    ((PasswordCallback) c).setPassword(password.toCharArray());
                } else if (c instanceof TextInputCallback) {
                    ((TextInputCallback) c).setText("");
                } else {
                    throw new UnsupportedCallbackException(c);
                }
            }
        };
    }

    private static KerberosTicket ticket(Subject subject) {
        Set<KerberosTicket> tickets = subject.getPrivateCredentials(KerberosTicket.class);
        // Exactly one ticket is expected; a second ticket from the same login would fail here.
        assertEquals(1, tickets.size());
        return tickets.iterator().next();
    }

    /**
     * Checks a TGT against its encrypted part, which only the KDC can have written: client,
     * server, session key, times and flags.
     */
    private static void assertIssued(KerberosTicket t, String client) throws Exception {
        Ticket ticket = new Ticket();
        // The ticket from the Subject is decoded with Kerby, apart from the module's own ASN.1
        // code.
        ticket.decode(t.getEncoded());
        int etype = ticket.getEncryptedEncPart().getEType().getValue();
        byte[] tgsKey = null;
        // Picks the krbtgt key with the ticket's encryption type. With no match tgsKey stays null
        // and unsealing fails; if several keys match, the last one read is used.
        for (KerberosKey key : KeyTab.getInstance(tgsKeytab).getKeys(new KerberosPrincipal(TGS))) {
            if (key.getKeyType() == etype) {
                tgsKey = key.getEncoded();
            }
        }
        // Decrypting with the KDC's key and the ticket key usage proves the part came from the
        // KDC, and every field below is compared against it.
        EncTicketPart part = EncryptionUtil.unseal(ticket.getEncryptedEncPart(),
                new EncryptionKey(etype, tgsKey), KeyUsage.KDC_REP_TICKET, EncTicketPart.class);
        assertEquals(client, t.getClient().getName());
        assertEquals(TGS, t.getServer().getName());
        assertEquals(part.getKey().getKeyType().getValue(), t.getSessionKeyType());
        assertArrayEquals(part.getKey().getKeyData(), t.getSessionKey().getEncoded());
        assertEquals(part.getAuthTime().getTime(), t.getAuthTime().getTime());
        assertEquals(part.getEndTime().getTime(), t.getEndTime().getTime());
        // Renew-till is compared as null on both sides for a ticket that is not renewable.
        assertEquals(part.getRenewtill() == null ? null : part.getRenewtill().getTime(),
                t.getRenewTill() == null ? null : t.getRenewTill().getTime());
        // Bit 0 is the most significant bit of the flags integer, so the mask for bit i is
        // 0x80000000 shifted right by i; for i = 8 that is 0x00800000.
        int flags = part.getFlags().getFlags();
        for (int i = 0; i < 32; i++) {
            assertEquals("flag " + i, (flags & (0x80000000 >>> i)) != 0, t.getFlags()[i]);
        }
    }

    /** Asserts that the keys are the given ones, compared by encryption type and key bytes. */
    private static void assertKeys(KerberosKey[] expected, Set<KerberosKey> actual) {
        // Keys become sorted type:base64 strings, so their order does not matter and duplicates
        // count once.
        Set<String> want = new TreeSet<String>();
        Set<String> got = new TreeSet<String>();
        for (KerberosKey key : expected) {
            want.add(key.getKeyType() + ":" + Base64.getEncoder().encodeToString(key.getEncoded()));
        }
        for (KerberosKey key : actual) {
            got.add(key.getKeyType() + ":" + Base64.getEncoder().encodeToString(key.getEncoded()));
        }
        assertEquals(want, got);
    }

    @Test
    public void initiatorByPassword() throws Exception {
        // renewable=true asks for a renewable TGT, which isRenewable then confirms.
        LoginContext lc = login("alice", "alice-pw", "renewable=true");
        Subject subject = lc.getSubject();
        assertEquals(Collections.singleton(new KerberosPrincipal(ALICE)), subject.getPrincipals());
        KerberosTicket t = ticket(subject);
        assertIssued(t, ALICE);
        assertTrue(t.isRenewable());

        // Logout must remove the principal and every private credential and destroy the ticket
        // object the test still holds.
        lc.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
        assertTrue(t.isDestroyed());

        // A wrong password must end in LoginException, not in a Subject without credentials.
        try {
            login("alice", "wrong-pw");
            fail("login with a wrong password");
        } catch (LoginException expected) {
        }
    }

    /**
     * Writes a cache of file format 0x0504 (with a KDC time offset header) holding a service
     * ticket entry (with authorization data and a second ticket) and then the TGT, with the given
     * end time in the cache entries.
     */
    private static File writeCache(TgtTicket tgt, long endTime) throws IOException {
        // The file is created beside the key tables and written big-endian by DataOutputStream, as
        // the cache format uses.
        File file = File.createTempFile("krb5cc", null, svcKeytab.getParentFile());
        EncKdcRepPart rep = tgt.getEncKdcRepPart();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(CCacheInputStream.VERSION_4);
            // The header block is its length in bytes, then one tag with its data length, then the
            // time offset, whose two 32-bit halves the long writes as zero.
            out.writeShort(12);
            out.writeShort(1);
            out.writeShort(8);
            out.writeLong(0);
            // The cache's default principal comes first, followed by the credential entries.
            writePrincipal(out, "alice");
            // The service entry comes first and carries the same ticket bytes, so only its server
            // name sets it apart from the TGT entry. assertIssued checks that the loaded ticket
            // names the krbtgt server.
            for (String[] server : new String[][] { { "svc", "localhost" }, { "krbtgt", REALM } }) {
                writePrincipal(out, "alice");
                writePrincipal(out, server);
                // The key block: encryption type and the session key the KDC returned to Kerby.
                out.writeShort(rep.getKey().getKeyType().getValue());
                writeData(out, rep.getKey().getKeyData());
                // Auth time, a zero start time, the chosen end time and renew-till follow, each as
                // 32-bit seconds; endTime arrives in milliseconds, hence the division.
                out.writeInt((int) rep.getAuthTime().getTimeInSeconds());
                out.writeInt(0);
                out.writeInt((int) (endTime / 1000));
                out.writeInt((int) rep.getRenewTill().getTimeInSeconds());
                // A zero byte for the session-key flag comes next, then the ticket flags as one
                // integer and a zero address count.
                out.writeByte(0);
                out.writeInt(rep.getFlags().getFlags());
                out.writeInt(0);
                // Only the service entry gets one authorization-data element of type 1 and a
                // non-empty second ticket. The TGT entry writes a zero count and a zero-length
                // second ticket.
                boolean svc = server[0].equals("svc");    // authorization data, second ticket
                out.writeInt(svc ? 1 : 0);
                if (svc) {
                    out.writeShort(1);
                    writeData(out, new byte[] { 0x30, 0 });
                }
                writeData(out, tgt.getTicket().encode());
                writeData(out, svc ? tgt.getTicket().encode() : new byte[0]);
            }
        }
        return file;
    }

    /**
     * A principal is its name type, its component count without the realm, the realm and then each
     * component; the realm and components are length-prefixed.
     */
    private static void writePrincipal(DataOutputStream out, String... parts) throws IOException {
        out.writeInt(PrincipalName.KRB_NT_PRINCIPAL);
        out.writeInt(parts.length);
        writeData(out, REALM.getBytes(StandardCharsets.UTF_8));
        for (String part : parts) {
            writeData(out, part.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Every counted field is a 32-bit length followed by that many bytes.
     */
    private static void writeData(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Test
    public void initiatorFromTicketCache() throws Exception {
        // Kerby gets the TGT on its own, so the module must read a cache it did not write.
        TgtTicket tgt = kerby.requestTgt(ALICE, "alice-pw");
        File v3 = new File(svcKeytab.getParentFile(), "krb5cc_kerby");
        kerby.storeTicket(tgt, v3);     // file format 0x0503
        long end = tgt.getEncKdcRepPart().getEndTime().getTime();
        // Both the 0x0503 file from Kerby and the 0x0504 file written here must give back the
        // exact ticket bytes. With null name and password, any prompt fails the login.
        for (File cache : new File[] { v3, writeCache(tgt, end) }) {
            KerberosTicket t = ticket(login(null, null, "useCcache=" + cache.toURI(),
                    "principal=" + ALICE).getSubject());
            assertArrayEquals(tgt.getTicket().encode(), t.getEncoded());
            assertIssued(t, ALICE);
        }

        // an expired TGT fails the login, unless renewTGT has it renewed
        File expired = writeCache(tgt, System.currentTimeMillis() - 60000);
        // This cache's end time is a minute in the past, while its ticket bytes are unchanged.
        try {
            login(null, null, "useCcache=" + expired.toURI());
            fail("login with an expired TGT");
        } catch (LoginException expected) {
        }
        // With renewTGT the module must obtain a new ticket from the KDC, which shows as different
        // bytes, an end time in the future and a ticket still issued for alice.
        KerberosTicket renewed = ticket(login(null, null, "useCcache=" + expired.toURI(),
                "renewTGT=true").getSubject());
        assertIssued(renewed, ALICE);
        assertFalse(Arrays.equals(tgt.getTicket().encode(), renewed.getEncoded()));
        assertTrue(renewed.getEndTime().getTime() > System.currentTimeMillis());

        // the default cache, named by KRB5CCNAME (set for the test JVM in pom.xml)
        String name = System.getenv("KRB5CCNAME");
        // assumeTrue skips the rest of this test instead of failing it when the variable is
        // missing or names no file cache.
        assumeTrue("KRB5CCNAME names a file", name != null && name.startsWith("FILE:"));
        File dflt = new File(name.substring(5));
        // The Kerby cache becomes the default cache and is deleted afterwards even if an assertion
        // fails.
        Files.copy(v3.toPath(), dflt.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            KerberosTicket t = ticket(login(null, null, "useDefaultCcache=true").getSubject());
            assertArrayEquals(tgt.getTicket().encode(), t.getEncoded());
            // the default principal read from it leaves no cache file open
            int open = new File("/proc/self/fd").list().length;
            // Twenty reads that each left a descriptor open would raise the count by 20; the
            // margin of 10 leaves room for descriptors the JVM opens meanwhile.
            for (int i = 0; i < 20; i++)
                assertEquals(System.getProperty("user.name") + "@" + REALM,
                        DefaultPrincipal.getDefaultPrincipal(null).toString());
            assertTrue(new File("/proc/self/fd").list().length < open + 10);
        } finally {
            dflt.delete();
        }
    }

    @Test
    public void acceptorAndBoth() throws Exception {
        // Two keys, one per encryption type the KDC was started with.
        KerberosKey[] tableKeys = KeyTab.getInstance(svcKeytab).getKeys(new KerberosPrincipal(SVC));
        assertEquals(2, tableKeys.length);
        // An acceptor login from a key table adds the KeyTab itself and its keys for the
        // principal, but no ticket.
        Subject subject = login(null, null, "credsType=acceptor", "principal=" + SVC,
                "useKeytab=FILE:" + svcKeytab).getSubject();
        assertEquals(1, subject.getPrivateCredentials(KeyTab.class).size());
        assertKeys(tableKeys, subject.getPrivateCredentials(KerberosKey.class));
        assertTrue(subject.getPrivateCredentials(KerberosTicket.class).isEmpty());

        // by password: one key per default_tkt_enctypes entry (aes256, aes128), the KDC's keys
        subject = login(SVC, "svc-pw", "credsType=acceptor").getSubject();
        assertKeys(tableKeys, subject.getPrivateCredentials(KerberosKey.class));

        // both: the keys from the key table and a TGT obtained with them
        subject = login(null, null, "credsType=both", "principal=" + SVC,
                "useKeytab=" + svcKeytab).getSubject();
        assertKeys(tableKeys, subject.getPrivateCredentials(KerberosKey.class));
        assertIssued(ticket(subject), SVC);

        // the default key table: the JDK fixes it when first used in the JVM, so this runs only
        // when that was the one this class's krb5.conf names
        assumeTrue("the JVM's default key table is " + svcKeytab,
                KeyTab.getInstance().getKeys(new KerberosPrincipal(SVC)).length > 0);
        // useDefaultKeytab reads the table that krb5.conf names, the same file as svcKeytab.
        subject = login(null, null, "credsType=acceptor", "principal=" + SVC,
                "useDefaultKeytab=true").getSubject();
        assertKeys(tableKeys, subject.getPrivateCredentials(KerberosKey.class));
    }

    @Test
    public void optionRules() throws Exception {
        // Each row holds the resource key of the expected message and then the conflicting
        // options. The login must fail with exactly that localized text.
        String[][] cases = {
            { "CredKtabIncompatible", "credsType=initiator", "useKeytab=" + svcKeytab },
            { "CcachesIncompatible", "useCcache=file:/cc", "useDefaultCcache=true" },
            { "RenewTGTIncompatible", "renewTGT=true", "principal=" + ALICE },
            { "UFPCcacheKtabIncompatible", "useFirstPass=true", "useDefaultCcache=true" },
        };
        for (String[] c : cases) {
            try {
                // The row without its first element is the option list.
                login("alice", "alice-pw", Arrays.copyOfRange(c, 1, c.length));
                fail(c[0]);
            } catch (LoginException e) {
                assertEquals(PropertyResource.getExceptionInstance().getString(c[0]),
                        e.getMessage());
            }
        }

        // tryFirstPass: the shared password fails, the prompted one works; the results are
        // stored in the shared state
        Map<String, Object> shared = new HashMap<String, Object>();
        shared.put("javax.security.auth.login.name", ALICE);
        shared.put("javax.security.auth.login.password", "wrong-pw".toCharArray());
        Subject subject = new Subject();
        // The module is driven directly, not through LoginContext, so the test can pass its own
        // shared-state map and inspect it afterwards. login then commit is the order LoginContext
        // uses.
        Krb5LoginModule module = new Krb5LoginModule();
        // The handler has no name, so the name must come from the shared state, while the password
        // prompt gets the right password.
        module.initialize(subject, handler(null, "alice-pw"), shared,
                options("tryFirstPass=true", "storeSharedStateCredentials=true"));
        assertTrue(module.login());
        assertTrue(module.commit());
        // assertSame requires that the very ticket object placed in the Subject is the one stored
        // in the map.
        assertSame(ticket(subject), shared.get("javax.security.auth.kerberos.KerberosTicket"));
        assertEquals(new KerberosPrincipal(ALICE),
                shared.get("javax.security.auth.kerberos.KerberosPrincipal"));

        // useFirstPass: name and password from the shared state, no prompts
        shared.put("javax.security.auth.login.password", "alice-pw");
        subject = new Subject();
        module = new Krb5LoginModule();
        module.initialize(subject, handler(null, null), shared, options("useFirstPass=true"));
        assertTrue(module.login());
        assertTrue(module.commit());
        assertIssued(ticket(subject), ALICE);
    }
}
