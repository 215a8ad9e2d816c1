/*
 * Drives the GSS framework through GSSManagerImpl as an application does: the mechanisms a
 * manager offers with no provider registered, provider preference, unknown mechanisms, and SPNEGO
 * names created, compared, exported and imported through GSSNameImpl.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSNameSpi;

import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GSSManagerImplTest {

    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    private static final Oid SPNEGO = GSSManagerImpl.MECH_TYPE_SPNEGO;

    /** A call that is to fail; the Kerberos mechanism tests use this and assertMajor too. */
    public interface Call {
        void run() throws Exception;
    }

    public static void assertMajor(int major, Call call) throws Exception {
        try {
            call.run();
            fail("GSSException " + major + " expected");
        } catch (GSSException e) {
            assertEquals(e.toString(), major, e.getMajor());
        }
    }

    @Test
    public void mechanismsAndProviderPreference() throws Exception {
        // The JDK's SunJGSS registers the same two OIDs for its own framework; they must not
        // displace the defaults.
        GSSManagerImpl manager = new GSSManagerImpl();
        List<Oid> mechs = Arrays.asList(manager.getMechs());
        assertEquals(2, mechs.size());
        assertTrue(mechs.contains(KRB5));
        assertTrue(mechs.contains(SPNEGO));

        Oid unknown = new Oid("1.2.3.4.5");
        assertMajor(GSSException.BAD_MECH, () -> manager.createName("alice", null, unknown));
        assertMajor(GSSException.BAD_MECH, () -> manager.getNamesForMech(unknown));

        // A provider put at the front for Kerberos serves Kerberos (here with the SPNEGO
        // factory, so the name element shows which factory made it).
        Provider front = new Provider("GSSTestFront", 1.0, "test") {
            private static final long serialVersionUID = 1L;
        };
        front.put(GSSManagerImpl.GSS_PROVIDER_PROPERTY_PREFIX + KRB5,
                "com.ibm.security.jgss.mech.spnego.SPNEGOMechFactory");
        manager.addProviderAtFront(front, KRB5);
        GSSNameImpl name = (GSSNameImpl) manager.createName("alice", GSSName.NT_USER_NAME, KRB5);
        assertEquals(SPNEGO, name.getMechName(KRB5).getMechanism());
        assertEquals(2, manager.getMechs().length);

        // Only mechanisms the provider offers can be added; a pair already listed keeps its place.
        assertMajor(GSSException.FAILURE, () -> manager.addProviderAtEnd(front, unknown));
        manager.addProviderAtEnd(front, null);
        assertEquals(2, manager.getMechs().length);
    }

    @Test
    public void spnegoNames() throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        String text = "HTTP@host.example.com";
        GSSName name = manager.createName(text, GSSName.NT_HOSTBASED_SERVICE, SPNEGO);
        GSSName same = manager.createName(text, GSSName.NT_HOSTBASED_SERVICE, SPNEGO);
        GSSName other = manager.createName("HTTP@other.example.com",
                GSSName.NT_HOSTBASED_SERVICE, SPNEGO);
        assertTrue(name.isMN());
        GSSNameSpi mn = ((GSSNameImpl) name).getMechName(SPNEGO);
        assertTrue(mn.equals(((GSSNameImpl) same).getMechName(SPNEGO)));
        assertFalse(mn.equals(((GSSNameImpl) other).getMechName(SPNEGO)));
        GSSNameSpi untyped = ((GSSNameImpl) manager.createName(text, null, SPNEGO)).getMechName(SPNEGO);
        assertTrue(untyped.equals(((GSSNameImpl) manager.createName(text, null, SPNEGO)).getMechName(SPNEGO)));
        // "Aa" and "BB" share a String hash code, so these names hash alike but differ
        assertFalse(manager.createName("Aa@KRB.TEST", GSSName.NT_USER_NAME, KRB5)
                .equals(manager.createName("BB@KRB.TEST", GSSName.NT_USER_NAME, KRB5)));
        assertEquals(name.hashCode(), same.hashCode());
        assertFalse(name.hashCode() == other.hashCode());

        // RFC 2743 3.2: 04 01, OID length, OID DER, name length, name.
        byte[] exported = name.export();
        byte[] head = { 0x04, 0x01, 0x00, 0x08, 0x06, 0x06, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x02,
                0x00, 0x00, 0x00, 0x15 };
        assertArrayEquals(head, Arrays.copyOf(exported, head.length));
        assertEquals(text, new String(exported, head.length, exported.length - head.length,
                StandardCharsets.UTF_8));

        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        assertTrue(imported.isMN());
        assertEquals(text, imported.toString());
        assertEquals(name.hashCode(), imported.hashCode());
        assertArrayEquals(exported, imported.export());

        assertMajor(GSSException.BAD_NAME, () -> manager.createName(
                Arrays.copyOf(exported, exported.length - 1), GSSName.NT_EXPORT_NAME));
        byte[] negative = exported.clone();
        negative[head.length - 4] = (byte) 0x80;
        assertMajor(GSSException.BAD_NAME, () -> manager.createName(negative, GSSName.NT_EXPORT_NAME));
        assertMajor(GSSException.NAME_NOT_MN,
                () -> manager.createName(text, GSSName.NT_HOSTBASED_SERVICE).export());
    }
}
