/*
 * PrincipalName parsing and printing with and without realm and instance, escapes, the default
 * realm taken from the configuration, the salt, equalsWithoutRealm, malformed realms and the DER
 * form; and a KRB-ERROR built by KrbError decoding back to the same code, text and times.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.util.DerValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PrincipalNameTest {

    private String oldRealm;

    @Before
    public void setUp() throws Exception {
        oldRealm = System.getProperty(Config.REALM_PROPERTY);
        System.setProperty(Config.REALM_PROPERTY, "DEFAULT.ORG");
    }

    @After
    public void tearDown() throws Exception {
        if (oldRealm == null) {
            System.clearProperty(Config.REALM_PROPERTY);
        } else {
            System.setProperty(Config.REALM_PROPERTY, oldRealm);
        }
    }

    @Test
    public void parsesAndPrints() throws Exception {
        PrincipalName svc = new PrincipalName("host/server.example.com@EXAMPLE.COM",
                PrincipalName.KRB_NT_SRV_HST);
        assertArrayEquals(new String[] { "host", "server.example.com" }, svc.getNameStrings());
        assertEquals("EXAMPLE.COM", svc.getRealmString());
        assertEquals("host/server.example.com@EXAMPLE.COM", svc.toString());
        assertEquals("EXAMPLE.COMhostserver.example.com", svc.getSalt());

        // no realm: the default realm
        PrincipalName user = new PrincipalName("alice");
        assertEquals("DEFAULT.ORG", user.getRealmString());
        assertEquals("alice@DEFAULT.ORG", user.toString());
        user.setRealm("EXAMPLE.COM");
        assertEquals(new PrincipalName("alice@EXAMPLE.COM"), user);

        // escaped separators stay inside the component and are escaped again when printed
        PrincipalName odd = new PrincipalName("a\\/b\\@c/d@R");
        assertArrayEquals(new String[] { "a/b@c", "d" }, odd.getNameStrings());
        assertEquals("a\\/b\\@c/d@R", odd.toString());
        assertEquals(odd, new PrincipalName(odd.toString()));

        // equalsWithoutRealm ignores the realm, equals does not
        PrincipalName other = new PrincipalName("host/server.example.com@OTHER.ORG");
        assertTrue(svc.equalsWithoutRealm(other));
        assertFalse(svc.equals(other));
        assertFalse(svc.equalsWithoutRealm(new PrincipalName("host/server2.example.com@EXAMPLE.COM")));

        for (String bad : new String[] { "a@", "a@B@C" }) {
            try {
                new PrincipalName(bad);
                fail(bad);
            } catch (RealmException e) {
                // expected
            }
        }

        // DER: the realm is not part of the encoding but is supplied by the caller
        PrincipalName decoded = new PrincipalName(new DerValue(svc.asn1Encode()), svc.getRealm());
        assertEquals(svc, decoded);
        assertArrayEquals(svc.asn1Encode(), decoded.asn1Encode()); // name type included
    }

    @Test
    public void noDefaultRealm() throws Exception {
        System.clearProperty(Config.REALM_PROPERTY);
        String oldConf = System.getProperty(Config.CONF_PROPERTY);
        System.setProperty(Config.CONF_PROPERTY, "/nonexistent/krb5.conf");
        try {
            Config.refresh();
            PrincipalName user = new PrincipalName("bob");
            assertNull(user.getRealmString());
            assertEquals("bob", user.toString());
            assertEquals("bob", user.getSalt());
        } finally {
            if (oldConf == null) {
                System.clearProperty(Config.CONF_PROPERTY);
            } else {
                System.setProperty(Config.CONF_PROPERTY, oldConf);
            }
            Config.refresh();
        }
    }

    @Test
    public void krbErrorRoundTrip() throws Exception {
        PrincipalName server = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        KrbError sent = new KrbError(server, client, Krb5.KDC_ERR_PREAUTH_FAILED, "bad password");
        KrbError received = new KrbError(sent.getMessage());
        assertEquals(Krb5.KDC_ERR_PREAUTH_FAILED, received.getErrorCode());
        assertEquals("bad password", received.getErrorString());
        // the encoding keeps whole seconds; the microseconds travel in susec
        assertEquals(sent.getServerTime().getTime() / 1000, received.getServerTime().getTime() / 1000);
        assertEquals(sent.getServerMicroSeconds(), received.getServerMicroSeconds());
        assertNull(received.getClientTime());
        assertNull(received.getClientMicroSeconds());

        // the code's message comes from the bundle key of Krb5.getErrorMessageKey
        assertEquals("Pre-authentication information was invalid",
                new KrbException(Krb5.KDC_ERR_PREAUTH_FAILED).getMessage());
        assertNull(Krb5.getErrorMessageKey(30));

        // a KRB-ERROR tag is required
        try {
            new KrbError(server.asn1Encode());
            fail("not a KRB-ERROR");
        } catch (Asn1Exception e) {
            assertEquals(Krb5.ASN1_BAD_ID, e.returnCode());
        }
    }

    @Test
    public void kdcOptionsBitString() throws Exception {
        KDCOptions options = new KDCOptions();
        options.set(KDCOptions.FORWARDABLE, true);
        options.set(KDCOptions.RENEWABLE, true);
        options.set(31, true); // validate
        // RFC 4120 5.2.8: at least 32 bits, bit 0 is the high bit of the first octet
        byte[] der = options.asn1Encode();
        assertArrayEquals(new byte[] { 3, 5, 0, 0x40, (byte) 0x80, 0, 1 }, der);
        // ticket flags use the same bit order when decoded
        TicketFlags decoded = new TicketFlags(new DerValue(der));
        assertEquals(options.toString(), decoded.toString());
        assertTrue(decoded.get(TicketFlags.RENEWABLE));
        assertFalse(decoded.get(3)); // proxiable
    }
}
