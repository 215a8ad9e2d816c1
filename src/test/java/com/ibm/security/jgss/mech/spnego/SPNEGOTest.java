/*
 * Drives the SPNEGO mechanism through GSSManagerImpl as an application does, against the test KDC:
 * Kerberos negotiated with an optimistic first token and the mechListMIC exchange, the per-message
 * calls through the negotiated context, the spnego2478 and msinterop switches (read at each use,
 * so set in this JVM), Microsoft's Kerberos OID, a reject when no mechanism is shared, a Kerberos
 * refusal, and interoperation with the JDK's own SPNEGO in both roles.
 */
package com.ibm.security.jgss.mech.spnego;

import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.as;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.assertMessages;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.initiatorOptions;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.GSSContextImpl;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SPNEGOTest {

    private static final Oid SPNEGO = GSSManagerImpl.MECH_TYPE_SPNEGO;
    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;
    private static final String SERVICE = "svc/localhost";
    private static final String FRAMING = "com.ibm.security.jgss.spnego2478";
    private static final String MSINTEROP = "com.ibm.security.spnego.msinterop";

    private static KdcFixture kdc;
    private static Subject alice;
    private static Subject service;
    private static GSSManagerImpl manager;

    @BeforeClass
    public static void startKdc() throws Exception {
        kdc = new KdcFixture().start();
        kdc.addPrincipal("alice", "alice-pw");
        kdc.addPrincipal(SERVICE, "svc-pw");
        alice = login(initiatorOptions("alice"), "alice-pw");
        // the service logs in through the JDK's module, which also makes the JDK's Kerberos
        // re-read krb5.conf (it may have read another fixture's before)
        Map<String, String> options = new HashMap<String, String>();
        options.put("refreshKrb5Config", "true");
        options.put("principal", SERVICE);
        options.put("useKeyTab", "true");
        options.put("keyTab", kdc.exportKeytab(SERVICE).getPath());
        options.put("storeKey", "true");
        options.put("isInitiator", "false");
        options.put("doNotPrompt", "true");
        service = login("com.sun.security.auth.module.Krb5LoginModule", options, null);
        manager = new GSSManagerImpl();
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        System.clearProperty(FRAMING);
        System.clearProperty(MSINTEROP);
        kdc.close();
    }

    // ------------------------------------------------------------------ helpers

    private static GSSContext initiator(GSSManager mgr) throws Exception {
        GSSContext ctx = as(alice, () -> mgr.createContext(
                mgr.createName("svc@localhost", GSSName.NT_HOSTBASED_SERVICE),
                SPNEGO, null, GSSContext.INDEFINITE_LIFETIME));
        ctx.requestMutualAuth(true);
        ctx.requestInteg(true);
        ctx.requestConf(true);
        return ctx;
    }

    private static GSSContext acceptor(GSSManager mgr) throws Exception {
        // SPNEGO credentials take no default (zero) lifetime
        return as(service, () -> mgr.createContext(mgr.createCredential(null,
                GSSCredential.INDEFINITE_LIFETIME, SPNEGO, GSSCredential.ACCEPT_ONLY)));
    }

    private static byte[] init(GSSContext ctx, byte[] in) throws Exception {
        return as(alice, () -> ctx.initSecContext(in, 0, in.length));
    }

    private static byte[] accept(GSSContext ctx, byte[] in) throws Exception {
        return as(service, () -> ctx.acceptSecContext(in, 0, in.length));
    }

    /** Exchanges tokens until neither side has more to send; returns the acceptor's first reply. */
    private static byte[] establish(GSSContext init, GSSContext acc) throws Exception {
        byte[] token = init(init, new byte[0]);
        byte[] first = null;
        while (token != null) {
            byte[] reply = accept(acc, token);
            first = (first == null) ? reply : first;
            token = (reply == null) ? null : init(init, reply);
        }
        assertTrue(init.isEstablished() && acc.isEstablished());
        return first;
    }

    /** The NegotiationToken of an SPNEGO token, after the GSS header when there is one. */
    private static DerValue negToken(byte[] token) throws Exception {
        if ((token[0] & 0xff) == 0x60) {
            TokenHeader header = new TokenHeader(token, true);
            assertEquals(SPNEGO, header.getMechanism());
            token = header.getMechToken();
        }
        return new DerValue(token);
    }

    private static InitNegToken initToken(byte[] token) throws Exception {
        DerValue der = negToken(token);
        assertEquals((byte) 0xa0, der.getTag());
        return new InitNegToken(der.getData());
    }

    private static TargNegToken targToken(byte[] token) throws Exception {
        DerValue der = negToken(token);
        assertEquals((byte) 0xa1, der.getTag());
        return new TargNegToken(der.getData());
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void negotiatesKerberosAndProtectsMessages() throws Exception {
        System.setProperty(MSINTEROP, "false");
        try {
            GSSContext init = initiator(manager);
            GSSContext acc = acceptor(manager);
            byte[] first = init(init, new byte[0]);
            // the first token: GSS header, NegTokenInit listing Kerberos with its optimistic token
            InitNegToken itok = initToken(first);
            assertArrayEquals(new Oid[] { KRB5 }, itok.getMechTypes().getMechs());
            assertEquals(KRB5, new TokenHeader(itok.getMechToken()).getMechanism());
            assertTrue(itok.getReqFlags().get(4) && itok.getReqFlags().get(3));
            assertNull(itok.getMechListMIC());
            // the answer: accept-completed, the AP-REP and the acceptor's mechListMIC
            byte[] reply = accept(acc, first);
            assertTrue(acc.isEstablished());
            assertEquals(KRB5, acc.getMech());
            TargNegToken ttok = targToken(reply);
            assertEquals(Integer.valueOf(TargNegToken.ACCEPT_COMPLETED), ttok.getResult());
            assertEquals(KRB5, ttok.getSelectedMech());
            assertNotNull(ttok.getResponse());
            assertNotNull(ttok.getMIC());
            // a mechListMIC that does not verify fails the initiator
            GSSContext init2 = initiator(manager);
            byte[] first2 = init(init2, new byte[0]);
            byte[] reply2 = accept(acceptor(manager), first2);
            reply2[reply2.length - 1] ^= 1;
            try {
                init(init2, reply2);
                fail();
            } catch (GSSException e) {
                assertEquals(GSSException.BAD_MIC, e.getMajor());
                assertFalse(init2.isEstablished());
            }
            // the good one completes it
            assertNull(init(init, reply));
            assertTrue(init.isEstablished());
            assertEquals(KRB5, init.getMech());
            assertEquals("alice@" + KdcFixture.REALM, acc.getSrcName().toString());
            assertTrue(init.getMutualAuthState());
            assertMessages(init, acc);
            assertMessages(acc, init);

            // without mutual authentication the initiator's Kerberos context is complete at once,
            // so the initiator sends the mechListMIC, the acceptor checks it and answers without one
            GSSContext init3 = initiator(manager);
            init3.requestMutualAuth(false);
            GSSContext acc3 = acceptor(manager);
            byte[] first3 = init(init3, new byte[0]);
            assertNotNull(initToken(first3).getMechListMIC());
            byte[] reply3 = accept(acc3, first3);
            assertTrue(acc3.isEstablished());
            assertNull(targToken(reply3).getResponse());
            assertNull(targToken(reply3).getMIC());
            assertNull(init(init3, reply3));
            assertMessages(init3, acc3);
        } finally {
            System.clearProperty(MSINTEROP);
        }
    }

    @Test
    public void framingAndMsInteropSwitches() throws Exception {
        // spnego2478: every token after the first carries the GSS header too
        for (String framing : new String[] { "true", "false" }) {
            System.setProperty(FRAMING, framing);
            try {
                GSSContext init = initiator(manager);
                GSSContext acc = acceptor(manager);
                byte[] reply = establish(init, acc);
                assertEquals(framing.equals("true") ? 0x60 : 0xa1, reply[0] & 0xff);
                assertMessages(init, acc);
            } finally {
                System.clearProperty(FRAMING);
            }
        }

        // msinterop (on unless "false"): a received mechListMIC is dropped unread, so one that
        // does not verify passes; a response token without a MIC is repeated as the MIC
        GSSContext init = initiator(manager);
        byte[] reply = accept(acceptor(manager), init(init, new byte[0]));
        reply[reply.length - 1] ^= 1;
        assertNull(init(init, reply));
        assertTrue(init.isEstablished());
        byte[] response = { 1, 2, 3 };
        TargNegToken answer = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, KRB5, response, null);
        byte[] interop = answer.encode();
        System.setProperty(MSINTEROP, "FALSE");
        try {
            byte[] plain = answer.encode();
            assertEquals(plain.length + 7, interop.length);
            assertArrayEquals(response, new TargNegToken(new DerInputStream(interop)).getMIC());
        } finally {
            System.clearProperty(MSINTEROP);
        }
        assertNull(new TargNegToken(new DerInputStream(interop)).getMIC());
    }

    /** An SPNEGO first token offering mechs, with an optional mechanism token. */
    private static byte[] offer(byte[] mechToken, String... mechs) throws Exception {
        byte[] init = new InitNegToken(new MechTypeList(mechs), null, mechToken, null).encode();
        return new TokenHeader(SPNEGO, new DerValue((byte) 0xa0, init).toByteArray()).asn1Encode();
    }

    @Test(timeout = 60000)
    public void acceptorChoosesFromTheOffer() throws Exception {
        // Microsoft's Kerberos OID first (as Windows sends it) is served by Kerberos; the answer
        // names that OID and frames the AP-REP with the standard one
        byte[] apreq = initToken(init(initiator(manager), new byte[0])).getMechToken();
        GSSContext ms = acceptor(manager);
        TargNegToken answer = targToken(accept(ms, offer(apreq, "1.2.840.48018.1.2.2",
                KRB5.toString())));
        assertTrue(ms.isEstablished());
        assertEquals(new Oid("1.2.840.48018.1.2.2"), answer.getSelectedMech());
        assertEquals(KRB5, new TokenHeader(answer.getResponse()).getMechanism());

        // an initiator offering only a mechanism this library lacks
        GSSContext acc = acceptor(manager);
        byte[] reply = accept(acc, offer(null, "1.2.3.4"));
        assertFalse(acc.isEstablished());
        TargNegToken ttok = targToken(reply);
        assertEquals(Integer.valueOf(TargNegToken.REJECT), ttok.getResult());
        assertNull(ttok.getSelectedMech());
        // so is the offer when the acceptor's credential (here the JDK's) makes no Kerberos
        // context, and a first token whose mechListMIC is no MIC token
        GSSContextImpl jdkCred = (GSSContextImpl) acceptor(manager);
        jdkCred.setNegMechs(new Oid[] { KRB5 }, as(service, () -> GSSManager.getInstance()
                .createCredential(null, GSSCredential.INDEFINITE_LIFETIME, KRB5, GSSCredential.ACCEPT_ONLY)));
        assertEquals(Integer.valueOf(TargNegToken.REJECT), targToken(accept(jdkCred, offer(apreq,
                KRB5.toString()))).getResult());
        GSSContext noMutual = initiator(manager);
        noMutual.requestMutualAuth(false);
        byte[] badMic = init(noMutual, new byte[0]);
        badMic[badMic.length - initToken(badMic).getMechListMIC().length] ^= 1;
        assertEquals(Integer.valueOf(TargNegToken.REJECT), targToken(accept(acceptor(manager), badMic))
                .getResult());
        // the initiator refuses the reject
        GSSContext init = initiator(manager);
        init(init, new byte[0]);
        try {
            init(init, reply);
            fail();
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
            assertFalse(init.isEstablished());
        }
    }

    @Test
    public void interoperatesWithTheJdkSpnego() throws Exception {
        GSSManager jdk = GSSManager.getInstance();
        // the JDK initiates: its NegTokenInit decodes here, and this library accepts
        GSSContext init = initiator(jdk);
        init.requestCredDeleg(false);
        GSSContext acc = acceptor(manager);
        byte[] first = init(init, new byte[0]);
        InitNegToken itok = initToken(first);
        assertEquals(KRB5, itok.getMechTypes().getMechs()[0]);
        // its reqFlags (mutual, replay, sequence, conf, integ) read and encode back the same
        ContextFlags flags = itok.getReqFlags();
        assertTrue(flags.get(4) && flags.get(5) && flags.get(6) && flags.get(1) && flags.get(3));
        assertFalse(flags.get(0) || flags.get(2));
        HexFormat hex = HexFormat.of();
        assertTrue(hex.formatHex(first).contains("a104" + hex.formatHex(flags.encode())));
        assertEquals(KRB5, new TokenHeader(itok.getMechToken()).getMechanism());
        byte[] reply = accept(acc, first);
        assertTrue(acc.isEstablished());
        assertNull(init(init, reply));
        assertTrue(init.isEstablished());
        assertEquals("alice@" + KdcFixture.REALM, acc.getSrcName().toString());
        assertMessages(init, acc);
        // this library initiates, the JDK accepts
        GSSContext init2 = initiator(manager);
        GSSContext acc2 = acceptor(jdk);
        establish(init2, acc2);
        assertEquals(KRB5, init2.getMech());
        assertEquals("alice@" + KdcFixture.REALM, acc2.getSrcName().toString());
        assertMessages(init2, acc2);
    }

    @Test
    public void kerberosRefusalReachesTheInitiator() throws Exception {
        // the service's keys made from another password: the acceptor answers accept-incomplete
        // with Kerberos' KRB-ERROR, which the initiator reports with its error code
        Subject wrong = new Subject();
        KerberosPrincipal p = new KerberosPrincipal(SERVICE + "@" + KdcFixture.REALM);
        wrong.getPrivateCredentials().add(new KerberosKey(p, "not-the-pw".toCharArray(), "AES256"));
        wrong.getPrincipals().add(p);
        GSSContext init = initiator(manager);
        GSSContext acc = as(wrong, () -> manager.createContext(manager.createCredential(null,
                GSSCredential.INDEFINITE_LIFETIME, SPNEGO, GSSCredential.ACCEPT_ONLY)));
        byte[] first = init(init, new byte[0]);
        byte[] reply = as(wrong, () -> acc.acceptSecContext(first, 0, first.length));
        assertEquals(Integer.valueOf(TargNegToken.ACCEPT_INCOMPLETE), targToken(reply).getResult());
        try {
            init(init, reply);
            fail();
        } catch (GSSException e) {
            assertEquals(Krb5.KRB_AP_ERR_BAD_INTEGRITY, e.getMinor());
        }
        assertFalse(init.isEstablished() || acc.isEstablished());
    }
}
