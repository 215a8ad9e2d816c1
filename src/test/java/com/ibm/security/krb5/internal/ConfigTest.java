/*
 * Config reading a krb5.conf written to a temporary file: default realm (and its system property
 * override), a realm's KDC list, libdefaults values, enctype lists with aliases, numbers and
 * unknown names, refresh() after the file changed, a missing file and a syntax error. Also the
 * clock-skew decision of KerberosTime, which reads clockskew from the same file.
 */
package com.ibm.security.krb5.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test writes krb5.conf text into a temporary file that the configuration property points at,
 * then calls Config.refresh() so that Config.getInstance() returns the new content. setUp and
 * tearDown save and restore both the configuration path and the default-realm property, so later
 * tests see their old settings. The tests cover how Config resolves sections, KDC lists and
 * libdefaults values, how enctype lists handle aliases, numbers, duplicates and unknown names, and
 * how errors name the file or the line. The last test reads clockskew from the same file through
 * KerberosTime.inClockSkew.
 */
public class ConfigTest {

    private String oldConf;
    private String oldRealm;
    private File conf;

    @Before
    public void setUp() throws Exception {
        oldConf = System.getProperty(Config.CONF_PROPERTY);
        oldRealm = System.getProperty(Config.REALM_PROPERTY);
        // Cleared so that getDefaultRealm answers from the file; a realm property left set would
        // take precedence, as the override check in the first test shows.
        System.clearProperty(Config.REALM_PROPERTY);
        conf = File.createTempFile("krb5", ".conf");
        System.setProperty(Config.CONF_PROPERTY, conf.getPath());
    }

    @After
    public void tearDown() throws Exception {
        restore(Config.CONF_PROPERTY, oldConf);
        restore(Config.REALM_PROPERTY, oldRealm);
        // Refreshing after restoring the path stops Config from keeping this test's parsed file
        // for later tests.
        conf.delete();
        Config.refresh();
    }

    private static void restore(String name, String value) {
        if (value == null) {
            System.clearProperty(name);
        } else {
            System.setProperty(name, value);
        }
    }

    private void write(String text) throws Exception {
        Files.write(conf.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Without this refresh Config.getInstance() keeps the earlier content; refresh also parses
        // the file, so syntax errors surface here as a KrbException.
        Config.refresh();
    }

    @Test
    public void readsSectionsRealmsAndEnctypes() throws Exception {
        write("# comment\n"
                + "[libdefaults]\n"
                + "  default_realm = EXAMPLE.COM\n"
                + "  clockskew = 120\n"
                + "  forwardable = yes\n"
                + "  ; another comment\n"
                + "  default_tkt_enctypes = aes128-cts des3-hmac-sha1, rc4-hmac 23 bogus-etype 1\n"
                + "  default_tgs_enctypes = bogus-etype\n"
                + "[realms]\n"
                + "  EXAMPLE.COM = {\n"
                + "    kdc = kdc1.example.com:88\n"
                + "    kdc = kdc2.example.com\n"
                + "    auth_to_local = {\n"
                + "      x = y\n"
                + "    }\n"
                + "  }\n"
                + "[domain_realm]\n"
                + "  .example.com = EXAMPLE.COM\n");
        Config config = Config.getInstance();
        assertEquals("EXAMPLE.COM", config.getDefaultRealm());
        assertEquals("kdc1.example.com:88 kdc2.example.com", config.getKdcList("EXAMPLE.COM"));
        // A null realm falls back to the default realm, EXAMPLE.COM, so both calls return the same
        // list.
        assertEquals("kdc1.example.com:88 kdc2.example.com", config.getKdcList(null));
        assertEquals(120, config.getDefaultIntValue("clockskew", "libdefaults"));
        // "yes" is not a number, so the integer lookup yields -1 rather than failing.
        assertEquals(-1, config.getDefaultIntValue("forwardable", "libdefaults"));
        assertEquals("EXAMPLE.COM", config.getDefault(".example.com", "domain_realm"));
        // aliases, numbers, duplicates (rc4-hmac = 23) and unknown names
        assertArrayEquals(new int[] { EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96,
                EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, EncryptedData.ETYPE_ARCFOUR_HMAC,
                EncryptedData.ETYPE_DES_CBC_CRC }, config.defaultEtype("default_tkt_enctypes"));
        // default_etypes is not in the file, so the built-in default list is returned; in the line
        // above, aes128-cts and des3-hmac-sha1 are aliases, rc4-hmac and 23 give ARCFOUR once,
        // bogus-etype is dropped and 1 is DES_CBC_CRC.
        assertArrayEquals(EType.getBuiltInDefaults(), config.defaultEtype("default_etypes"));
        try {
            // A list whose only entry is unknown is an error, and the message names that entry.
            config.defaultEtype("default_tgs_enctypes");
            fail("no supported etype");
        } catch (KrbException e) {
            assertTrue(e.getMessage().contains("bogus-etype"));
        }
        try {
            // A realm with no [realms] entry has no KDC, and the message names it.
            config.getKdcList("OTHER.ORG");
            fail("no KDC");
        } catch (KrbException e) {
            assertTrue(e.getMessage().contains("OTHER.ORG"));
        }

        // the system property wins over the file
        System.setProperty(Config.REALM_PROPERTY, "PROP.REALM");
        // No refresh happens in between, so the property is consulted on each call.
        assertEquals("PROP.REALM", config.getDefaultRealm());
        System.clearProperty(Config.REALM_PROPERTY);

        // refresh() rereads the changed file
        write("[libdefaults]\n default_realm = CHANGED.ORG\n");
        assertEquals("CHANGED.ORG", Config.getInstance().getDefaultRealm());
        // The rewrite replaces the whole file rather than merging, so clockskew from the first
        // version is gone.
        assertEquals(null, Config.getInstance().getDefault("clockskew", "libdefaults"));
    }

    @Test
    public void missingFileAndSyntaxError() throws Exception {
        conf.delete();
        // Refreshing with no file does not throw; the error comes only when a value is requested,
        // and it carries the file path.
        Config.refresh();
        try {
            Config.getInstance().getDefaultRealm();
            fail("no default realm");
        } catch (KrbException e) {
            assertTrue(e.getMessage().contains(conf.getPath()));
        }
        try {
            // The block is never closed, so the refresh inside write fails.
            write("[realms]\n EXAMPLE.COM = {\n  kdc = a\n");
            fail("unclosed block");
        } catch (KrbException e) {
            assertTrue(e.getMessage().contains(conf.getPath()));
        }
        try {
            write("default_realm = X\n");
            fail("no section");
        } catch (KrbException e) {
            assertTrue(e.getMessage().contains("line 1"));
        }
    }

    @Test
    public void clockSkewDecision() throws Exception {
        write("[libdefaults]\n clockskew = 10\n");
        long now = System.currentTimeMillis();
        // clockskew 10 means ten seconds either way: 8000 ms off is inside, 12000 ms off is
        // outside, in both directions.
        assertTrue(new KerberosTime(now - 8000).inClockSkew());
        assertTrue(new KerberosTime(now + 8000).inClockSkew());
        assertFalse(new KerberosTime(now - 12000).inClockSkew());
        assertFalse(new KerberosTime(now + 12000).inClockSkew());
        // without clockskew the default of 300 seconds applies
        write("[libdefaults]\n");
        // With the default of 300 seconds, 290000 ms is inside and 310000 ms is outside.
        assertTrue(new KerberosTime(now - 290000).inClockSkew());
        assertFalse(new KerberosTime(now - 310000).inClockSkew());
    }
}
