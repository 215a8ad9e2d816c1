/*
 * Starts child JVMs with the test's own java and class path to run the JGSS info command and this
 * class's main, then searches their combined output. The info command must show the package and
 * the jgss.ini path found under user.home, and list settings only with -v. The debug properties
 * must switch output categories on and off, shown by which tagged messages appear.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The info command and the debug switches, each run in a JVM of its own because they read their
 * settings once, when their class loads.
 */
public class JGSSTest {

    /**
     * A fresh folder for each test, used as the child's user.home.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a main class of the test class path with the given system properties and arguments. */
    static String run(String mainClass, String[] props, String... args) throws Exception {
        // System properties go before the main class so the child JVM takes them as options;
        // arguments follow it.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(props));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so debug text is captured whichever
        // stream it uses.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block the child; its exit status
        // is not checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    @Test
    public void infoCommandPrintsPackageAndSettings() throws Exception {
        File home = tmp.newFolder();
        Files.write(new File(home, "jgss.ini").toPath(), "someSetting=someValue\n".getBytes());
        String[] props = { "-Duser.home=" + home };

        String plain = run("com.ibm.security.jgss.JGSS", props);
        assertTrue(plain, plain.contains("com.ibm.security.jgss"));
        assertTrue(plain, plain.contains(home + File.separator + "jgss.ini"));
        assertFalse(plain, plain.contains("someValue"));

        String verbose = run("com.ibm.security.jgss.JGSS", props, "-v");
        assertTrue(verbose, verbose.contains("someSetting=someValue"));
    }

    /** Writes a message and a byte array in one JGSS and one Kerberos category. */
    public static void main(String[] args) {
        // One text message and one byte array per debug class, each in a different category, so
        // every run shows which categories print.
        Debug debug = new Debug();
        debug.out(Debug.OPTS_CAT_CONTEXT, "ctx-message");
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] { 0x41, 0x42, 0x43 });
        com.ibm.security.krb5.Krb5Debug krb = new com.ibm.security.krb5.Krb5Debug("pfx");
        krb.out(com.ibm.security.krb5.Krb5Debug.TGS, "tgs-message");
        krb.out(com.ibm.security.krb5.Krb5Debug.CRYPTO, new byte[] { 0x44, 0x45 });
    }

    @Test
    public void debugPropertiesSwitchCategories() throws Exception {
        // Without properties neither text message may appear.
        String none = run(JGSSTest.class.getName(), new String[0]);
        assertFalse(none, none.contains("ctx-message") || none.contains("tgs-message"));

        // Only the context and TGS categories are on, and Kerberos lines carry the tag followed by
        // the prefix given to Krb5Debug.
        String some = run(JGSSTest.class.getName(), new String[] {
                "-Dcom.ibm.security.jgss.debug=ctx", "-Dcom.ibm.security.krb5.Krb5Debug=tgs" });
        assertTrue(some, some.contains("[JGSS_DBG_CTX]") && some.contains("ctx-message"));
        assertTrue(some, some.contains("[KRB_DBG_TGS] pfx") && some.contains("tgs-message"));
        assertFalse(some, some.contains("[JGSS_DBG_WRAP]") || some.contains("[KRB_DBG_CRYP]"));

        String all = run(JGSSTest.class.getName(), new String[] {
                "-Dcom.ibm.security.jgss.debug=wrap", "-Dcom.ibm.security.krb5.Krb5Debug=all" });
        assertFalse(all, all.contains("ctx-message"));
        // Byte arrays come out as hex dumps with their printable characters.
        assertTrue(all, all.contains("[JGSS_DBG_WRAP]") && all.contains("41 42 43") && all.contains("ABC"));
        assertTrue(all, all.contains("[KRB_DBG_CRYP]") && all.contains("44 45"));
        assertTrue(all, all.contains("tgs-message"));

        // An off entry silences everything even when other categories are listed with it, whether
        // they are separated by commas or by spaces.
        String off = run(JGSSTest.class.getName(), new String[] {
                "-Dcom.ibm.security.jgss.debug=ctx,off,wrap", "-Dcom.ibm.security.krb5.Krb5Debug=tgs off" });
        assertFalse(off, off.contains("message") || off.contains("DBG"));
    }
}
