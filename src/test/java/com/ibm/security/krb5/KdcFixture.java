/*
 * Test KDC for this library: an Apache Kerby KDC run inside the test JVM on localhost, on one free
 * port number for both TCP and UDP. A test chooses the realm's encryption types and ticket rules
 * before start(), adds principals with passwords, exports their keys to key-table files, and has
 * a krb5.conf written that points this library at the KDC (system property
 * java.security.krb5.conf, then Config.refresh()). main() runs the same KDC as a program for
 * trying the library by hand.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/**
 * An in-process KDC for tests. Typical use:
 * <pre>
 *   KdcFixture kdc = new KdcFixture().encTypes("aes256-cts-hmac-sha1-96").start();
 *   kdc.addPrincipal("alice", "secret");
 *   File keytab = kdc.exportKeytab("svc/localhost");
 *   kdc.writeKrb5Conf("udp_preference_limit = 1", "kdc_timeout = 3000");   // optional
 *   ...
 *   kdc.close();
 * </pre>
 * start() already writes a krb5.conf with default_realm, the KDC address and the KDC's encryption
 * types as default_tkt_enctypes, default_tgs_enctypes and permitted_enctypes; writeKrb5Conf
 * rewrites it with extra [libdefaults] lines (a line naming one of those three keys replaces the
 * default one). The KDC requires pre-authentication (PA-ENC-TIMESTAMP); with a wrong password it
 * answers KRB_AP_ERR_BAD_INTEGRITY (31), for an unknown client KDC_ERR_C_PRINCIPAL_UNKNOWN (6).
 * Encryption type names are the krb5.conf ones: aes256-cts-hmac-sha1-96,
 * aes128-cts-hmac-sha1-96, des3-cbc-sha1, arcfour-hmac, des-cbc-crc, des-cbc-md5.
 */
public class KdcFixture implements AutoCloseable {

    /** The realm of every fixture. */
    public static final String REALM = "KRB.TEST";

    private final File dir;
    private final boolean tempDir;
    private final SimpleKdcServer kdc;
    private String encTypes = "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96";
    private File krb5Conf;
    private int port;
    /** The value of java.security.krb5.conf before writeKrb5Conf set it. */
    private String previousConf;

    /**
     * Creates a KDC (not yet started) working in a new temporary folder that close() deletes.
     */
    public KdcFixture() throws Exception {
        this(Files.createTempDirectory("kdc").toFile(), true);
    }

    /**
     * Creates a KDC (not yet started) that writes its files into dir, which close() keeps.
     */
    public KdcFixture(File dir) throws Exception {
        this(dir, false);
    }

    private KdcFixture(File dir, boolean tempDir) throws Exception {
        this.dir = dir;
        this.tempDir = tempDir;
        File work = new File(dir, "kdc");
        work.mkdirs();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(work);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        kdc.getKdcConfig().setBoolean(KdcConfigKey.KRB_DEBUG, false);
        set(KdcConfigKey.ENCRYPTION_TYPES, encTypes);
    }

    /**
     * Sets the encryption types the KDC makes principal keys, session keys and tickets in
     * (space-separated names as in krb5.conf; default AES256 and AES128). Call before start().
     */
    public KdcFixture encTypes(String... names) {
        encTypes = String.join(" ", names);
        return set(KdcConfigKey.ENCRYPTION_TYPES, encTypes);
    }

    /** Whether the KDC grants renewable tickets (default true). Call before start(). */
    public KdcFixture renewable(boolean allowed) {
        return set(KdcConfigKey.RENEWABLE_ALLOWED, String.valueOf(allowed));
    }

    /** Whether the KDC grants forwardable tickets (default true). Call before start(). */
    public KdcFixture forwardable(boolean allowed) {
        return set(KdcConfigKey.FORWARDABLE_ALLOWED, String.valueOf(allowed));
    }

    /**
     * Sets the longest ticket lifetime and renewable lifetime in seconds (defaults one and two
     * days). Call before start().
     */
    public KdcFixture lifetimes(long maxTicketSeconds, long maxRenewableSeconds) {
        set(KdcConfigKey.MAXIMUM_TICKET_LIFETIME, String.valueOf(maxTicketSeconds));
        return set(KdcConfigKey.MAXIMUM_RENEWABLE_LIFETIME, String.valueOf(maxRenewableSeconds));
    }

    private KdcFixture set(KdcConfigKey key, String value) {
        kdc.getKdcConfig().setString(key, value);
        return this;
    }

    /**
     * Starts the KDC on a free port (TCP and UDP) and writes the default krb5.conf.
     */
    public KdcFixture start() throws Exception {
        port = freePort();
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();
        writeKrb5Conf();
        return this;
    }

    /**
     * Returns a port number that is free for both TCP and UDP on this machine.
     */
    private static int freePort() throws IOException {
        IOException last = null;
        for (int i = 0; i < 20; i++) {
            try (ServerSocket tcp = new ServerSocket(0);
                 DatagramSocket udp = new DatagramSocket(tcp.getLocalPort())) {
                return tcp.getLocalPort();
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Creates a principal with a password; a name without '@' gets the fixture realm. The KDC
     * keeps a key for each of its encryption types, made with the default salt.
     */
    public void addPrincipal(String name, String password) throws Exception {
        kdc.createPrincipal(qualify(name), password);
    }

    /**
     * Writes the keys of a principal (all its encryption types) to a new key-table file in the
     * fixture folder and returns that file.
     */
    public File exportKeytab(String name) throws Exception {
        File file = new File(dir, name.replaceAll("[^A-Za-z0-9.]", "_") + ".keytab");
        file.delete();
        kdc.exportPrincipal(qualify(name), file);
        return file;
    }

    private static String qualify(String name) {
        return name.indexOf('@') < 0 ? name + "@" + REALM : name;
    }

    /**
     * Writes krb5.conf into the fixture folder, points the library at it and re-reads it.
     * [libdefaults] gets default_realm, the encryption types of the KDC (unless a line names
     * the same key) and the given lines, e.g. "udp_preference_limit = 1", "kdc_timeout = 2000",
     * "max_retries = 1"; [realms] names this KDC. Returns the file.
     */
    public File writeKrb5Conf(String... libdefaults) throws Exception {
        krb5Conf = new File(dir, "krb5.conf");
        String given = String.join("\n", libdefaults);
        try (PrintWriter w = new PrintWriter(krb5Conf, "UTF-8")) {
            w.println("[libdefaults]");
            w.println("    default_realm = " + REALM);
            // lets the JDK's Kerberos, which reads the same file, use the weak types too
            w.println("    allow_weak_crypto = true");
            for (String key : new String[] {"default_tkt_enctypes", "default_tgs_enctypes",
                    "permitted_enctypes"}) {
                if (!given.contains(key)) {
                    w.println("    " + key + " = " + encTypes);
                }
            }
            for (String line : libdefaults) {
                w.println("    " + line);
            }
            w.println();
            w.println("[realms]");
            w.println("    " + REALM + " = {");
            w.println("        kdc = localhost:" + port);
            w.println("    }");
        }
        if (previousConf == null) {
            previousConf = System.getProperty(Config.CONF_PROPERTY, "");
        }
        System.setProperty(Config.CONF_PROPERTY, krb5Conf.getPath());
        refresh();
        return krb5Conf;
    }

    /** Re-reads krb5.conf here and in the JDK's own Kerberos, which the interoperation tests use. */
    private static void refresh() throws Exception {
        Config.refresh();
        Class.forName("sun.security.krb5.Config").getMethod("refresh").invoke(null);
    }

    /**
     * Stops the KDC, points the library back at the krb5.conf it used before and, for a
     * temporary folder, deletes the folder.
     */
    public void close() throws Exception {
        kdc.stop();
        if (previousConf != null) {
            if (previousConf.isEmpty()) {
                System.clearProperty(Config.CONF_PROPERTY);
            } else {
                System.setProperty(Config.CONF_PROPERTY, previousConf);
            }
            refresh();
        }
        if (tempDir) {
            try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .forEach(File::delete);
            }
        }
    }

    /**
     * Runs a KDC for trying the library by hand: writes into the folder args[0] the files
     * krb5.conf, service.keytab (keys of service/localhost) and user.password (password of
     * principal user), prints their names and serves until the process is stopped.
     * Optional further arguments are encryption type names for the KDC.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: KdcFixture <folder> [enctype ...]");
            System.exit(2);
        }
        File dir = new File(args[0]);
        dir.mkdirs();
        KdcFixture fixture = new KdcFixture(dir);
        if (args.length > 1) {
            fixture.encTypes(java.util.Arrays.copyOfRange(args, 1, args.length));
        }
        fixture.start();
        byte[] random = new byte[9];
        new SecureRandom().nextBytes(random);
        String password = java.util.Base64.getUrlEncoder().encodeToString(random);
        fixture.addPrincipal("user", password);
        Files.write(new File(dir, "user.password").toPath(), password.getBytes("UTF-8"));
        fixture.addPrincipal("service/localhost", password + "-svc");
        File keytab = fixture.exportKeytab("service/localhost");
        File serviceKeytab = new File(dir, "service.keytab");
        serviceKeytab.delete();
        keytab.renameTo(serviceKeytab);
        System.out.println("KDC for realm " + REALM + " on localhost:" + fixture.port
                + " (TCP and UDP)");
        System.out.println("  " + fixture.krb5Conf.getAbsolutePath());
        System.out.println("  " + serviceKeytab.getAbsolutePath() + " (service/localhost@"
                + REALM + ")");
        System.out.println("  " + new File(dir, "user.password").getAbsolutePath() + " (user@"
                + REALM + ")");
        System.out.println("Stop with Ctrl-C.");
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                fixture.close();
            } catch (Exception e) {
                // the process is ending anyway
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
