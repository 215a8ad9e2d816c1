/*
 * Per-message protection: wrap, unwrap, getMIC and verifyMIC through GSSManagerImpl contexts for
 * every session-key type, each against a test KDC that makes only keys of that type (both
 * directions, byte and stream forms, changed tokens, replay and sequence states, the wrap size
 * limit, and interoperation with the JDK's Kerberos GSS mechanism in both roles); without a KDC,
 * the RFC 4121 rotation and QOP rules of MessageTokens and the old-token and replay-only states of
 * MessageOrder.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.GSSManagerImplTest.assertMajor;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.acceptor;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.acceptorOptions;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.establish;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.initiator;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.initiatorOptions;
import static com.ibm.security.jgss.mech.krb5.Krb5MechTest.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.ExtendedGSSContext;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.GSSManagerImplTest.Call;
import com.ibm.security.jgss.InquireType;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KdcFixture;
import com.ibm.security.krb5.internal.crypto.Des;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.security.auth.Subject;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

/**
 * Each test against a KDC builds its own KdcFixture, so these tests do not depend on the KDC that
 * Krb5MechTest starts.
 */
public class PerMessageTokenTest {

    private static final byte[] MSG = "per-message data".getBytes();
    /**
     * ETYPES and ETYPE_NUMBERS are parallel by index. The name configures the KDC, and the number
     * is the key type the session key must have.
     */
    private static final String[] ETYPES = { "des-cbc-crc", "des-cbc-md5", "des3-cbc-sha1",
            "arcfour-hmac", "aes128-cts-hmac-sha1-96", "aes256-cts-hmac-sha1-96" };
    private static final int[] ETYPE_NUMBERS = { EncryptedData.ETYPE_DES_CBC_CRC,
            EncryptedData.ETYPE_DES_CBC_MD5, EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD,
            EncryptedData.ETYPE_ARCFOUR_HMAC, EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96,
            EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96 };

    /**
     * Seeding Random with the encryption type gives the same key bytes on every run. Types
     * numbered at most DES-CBC-MD5, and DES3, get odd parity in every 8-byte block, so a 24-byte
     * DES3 key is fixed at offsets 0, 8 and 16.
     */
    private static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        new Random(etype).nextBytes(bytes);
        if (etype <= EncryptedData.ETYPE_DES_CBC_MD5 || etype == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD)
            for (int i = 0; i < size; i += 8)
                Des.set_parity(bytes, i);
        return new EncryptionKey(bytes, etype, null);
    }

    /** Fails with BAD_MIC or DEFECTIVE_TOKEN. */
    private static void assertRefused(Call call) throws Exception {
        // The fail call throws AssertionError, which this catch does not handle, so an accepted
        // token fails the test.
        try {
            call.run();
            fail("token accepted");
        } catch (GSSException e) {
            assertTrue(e.toString(), e.getMajor() == GSSException.BAD_MIC
                    || e.getMajor() == GSSException.DEFECTIVE_TOKEN);
        }
    }

    /** The token changed in its first or its last byte is refused. */
    private static void assertChangedRefused(byte[] token, Receive receive) throws Exception {
        // Flipping the low bit of the first byte changes the header, and flipping it in the last
        // byte changes the end of the protected part. Each change must make the token unusable.
        for (int i : new int[] { 0, token.length - 1 }) {
            byte[] bad = token.clone();
            bad[i] ^= 1;
            assertRefused(() -> receive.run(bad));
        }
    }

    /**
     * Java's Consumer cannot throw checked exceptions, so this interface lets unwrap and verifyMIC
     * lambdas throw GSSException.
     */
    private interface Receive {
        void run(byte[] token) throws Exception;
    }

    /** Wrap with and without confidentiality, and a MIC, from sender to receiver. */
    private static void assertProtected(GSSContext sender, GSSContext receiver) throws Exception {
        // out starts with the opposite privacy setting, so the assertion after unwrap proves that
        // unwrap set the privacy flag itself.
        for (boolean conf : new boolean[] { true, false }) {
            MessageProp prop = new MessageProp(0, conf);
            byte[] token = sender.wrap(MSG, 0, MSG.length, prop);
            assertEquals(conf, prop.getPrivacy());
            MessageProp out = new MessageProp(0, !conf);
            assertArrayEquals(MSG, receiver.unwrap(token, 0, token.length, out));
            assertEquals(conf, out.getPrivacy());
            // Fresh tokens that arrive in order must raise none of the sequencing flags.
            assertFalse(out.isDuplicateToken() || out.isOldToken() || out.isUnseqToken() || out.isGapToken());
        }
        // out starts with privacy set to true, so verifyMIC must clear it because a MIC never
        // carries confidentiality.
        MessageProp out = new MessageProp(0, true);
        // a MIC over the message within a larger buffer
        byte[] framed = ("<" + new String(MSG) + ">").getBytes();
        // Offset 1 skips the opening angle bracket and the length leaves off the closing one, so
        // the MIC covers exactly MSG. Verifying it against the plain MSG passes only if getMIC
        // honours the offset.
        byte[] mic = sender.getMIC(framed, 1, MSG.length, new MessageProp(0, false));
        receiver.verifyMIC(mic, 0, mic.length, MSG, 0, MSG.length, out);
        assertFalse(out.getPrivacy() || out.isDuplicateToken() || out.isGapToken());
    }

    /**
     * For each session-key type: contexts of this library with each other, and with the JDK's
     * mechanism as acceptor and as initiator (channel bindings without addresses on both sides),
     * protect messages both ways.
     */
    @Test
    public void messagesForEverySessionKeyType() throws Exception {
        GSSManager ours = new GSSManagerImpl();
        GSSManager jdk = GSSManager.getInstance();
        // The first entry of each pair initiates and the second accepts. There are three pairs:
        // this library with itself, this library to the JDK, and the JDK to this library.
        GSSManager[][] pairs = { { ours, ours }, { ours, jdk }, { jdk, ours } };
        for (int i = 0; i < ETYPES.length; i++) {
            // Every type gets a fresh KDC and fresh logins, so all tickets and session keys come
            // from keys of that single type.
            try (KdcFixture kdc = new KdcFixture().encTypes(ETYPES[i]).start()) {
                kdc.addPrincipal("alice", "alice-pw");
                kdc.addPrincipal("svc/localhost", "svc-pw");
                Subject alice = login(initiatorOptions("alice"), "alice-pw");
                Subject service = login(acceptorOptions(kdc, "svc/localhost"), null);
                for (GSSManager[] pair : pairs) {
                    GSSContext init = initiator(pair[0], alice, "svc/localhost");
                    init.requestMutualAuth(true);
                    // The channel bindings carry only application data and no addresses on both
                    // sides.
                    init.setChannelBinding(new ChannelBinding(null, null, MSG));
                    GSSContext acc = acceptor(pair[1], service);
                    acc.setChannelBinding(new ChannelBinding(null, null, MSG));
                    establish(alice, init, service, acc);
                    assertTrue(ETYPES[i], init.isEstablished() && acc.isEstablished());
                    assertProtected(init, acc);
                    assertProtected(acc, init);
                    // checkOurContexts needs both contexts from this library, because it casts to
                    // ExtendedGSSContext and checks this library's sequencing states.
                    if (pair[1] == ours && pair[0] == ours)
                        checkOurContexts(ETYPE_NUMBERS[i], init, acc);
                }
            } catch (Throwable e) {
                // The encryption type is added to any failure, because the loop would otherwise
                // hide which type failed.
                throw new AssertionError(ETYPES[i] + ": " + e, e);
            }
        }
    }

    /** Stream forms, changed, reflected, replayed and reordered tokens, and the wrap size limit. */
    private static void checkOurContexts(int etype, GSSContext init, GSSContext acc) throws Exception {
        // The session key must have the type this KDC was configured to make.
        javax.security.auth.kerberos.EncryptionKey key = (javax.security.auth.kerberos.EncryptionKey)
                ((ExtendedGSSContext) init).inquireSecContext(InquireType.KRB5_GET_SESSION_KEY);
        assertEquals(etype, key.getKeyType());
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteArrayOutputStream mic = new ByteArrayOutputStream();
        // The stream forms must give the same results as the byte-array forms: a wrap from
        // initiator to acceptor and a MIC back.
        init.wrap(new ByteArrayInputStream(MSG), wrapped, new MessageProp(0, true));
        acc.unwrap(new ByteArrayInputStream(wrapped.toByteArray()), plain, new MessageProp(0, false));
        assertArrayEquals(MSG, plain.toByteArray());
        acc.getMIC(new ByteArrayInputStream(MSG), mic, new MessageProp(0, false));
        init.verifyMIC(new ByteArrayInputStream(mic.toByteArray()), new ByteArrayInputStream(MSG),
                new MessageProp(0, false));

        // first and second take the next two initiator sequence numbers, and the acceptor has not
        // yet received either. The changed copies on the following lines must be refused without
        // upsetting the ordering checks that come after them.
        byte[] first = init.wrap(MSG, 0, MSG.length, new MessageProp(0, true));
        byte[] second = init.getMIC(MSG, 0, MSG.length, new MessageProp(0, false));
        assertChangedRefused(first, t -> acc.unwrap(t, 0, t.length, null));
        assertChangedRefused(second, t -> acc.verifyMIC(t, 0, t.length, MSG, 0, MSG.length, null));
        // the initiator's own tokens coming back to it
        assertRefused(() -> init.unwrap(first, 0, first.length, null));
        // The initiator refuses its own tokens when they are sent back to it.
        assertRefused(() -> init.verifyMIC(second, 0, second.length, MSG, 0, MSG.length, null));
        MessageProp prop = new MessageProp(0, false);
        // second arrives before first, so one number is skipped and the token is reported as a
        // gap.
        acc.verifyMIC(second, 0, second.length, MSG, 0, MSG.length, prop);
        assertTrue(prop.isGapToken());
        // first is now behind the highest number seen but has not been seen before, so it is
        // reported as unsequenced and not as a duplicate. A second delivery is reported as a
        // duplicate.
        acc.unwrap(first, 0, first.length, prop);
        assertTrue(prop.isUnseqToken() && !prop.isDuplicateToken());
        acc.unwrap(first, 0, first.length, prop);
        assertTrue(prop.isDuplicateToken());

        // For output limits of 100 and 1000 bytes, the returned input size must lose less than 80
        // bytes to overhead. A wrap of exactly that size must fit within the limit and unwrap to
        // the same length.
        for (boolean conf : new boolean[] { true, false })
            for (int max : new int[] { 100, 1000 }) {
                int limit = acc.getWrapSizeLimit(0, conf, max);
                assertTrue(limit + " for " + max, limit > max - 80);
                byte[] token = acc.wrap(new byte[limit], 0, limit, new MessageProp(0, conf));
                assertTrue(token.length + " > " + max, token.length <= max);
                assertEquals(limit, init.unwrap(token, 0, token.length, null).length);
            }
    }

    @Test
    public void rotatedTokensAndQop() throws Exception {
        for (EncryptionKey key : new EncryptionKey[] { key(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, 16),
                key(EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, 32) }) {
            for (boolean conf : new boolean[] { true, false }) {
                byte[] token = MessageTokens.wrap(key, false, true, 7, MSG, 0, MSG.length, new MessageProp(0, conf));
                // RFC 4121 receivers undo a right rotation of the data after the header
                byte[] rotated = token.clone();
                // n is the number of bytes after the 16-byte header. Each byte i moves to (i + 28)
                // mod n, which rotates the data right by 28. With n = 50, byte 0 lands at 28 and
                // byte 22 lands at 0. Header byte 7 is the low byte of the RFC 4121 rotation
                // count.
                int n = token.length - 16;
                for (int i = 0; i < n; i++)
                    rotated[16 + (i + 28) % n] = token[16 + i];
                rotated[7] = 28;
                assertArrayEquals(MSG, MessageTokens.unwrap(key, true, true, rotated, 0, rotated.length, null).getDecoded());
            }
        }
        // A QOP of 99 is refused with BAD_QOP for DES, RC4 and AES keys alike.
        for (EncryptionKey key : new EncryptionKey[] { key(EncryptedData.ETYPE_DES_CBC_MD5, 8),
                key(EncryptedData.ETYPE_ARCFOUR_HMAC, 16), key(EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, 32) })
            assertMajor(GSSException.BAD_QOP, () -> MessageTokens.getMIC(key, true, false, 9, MSG, 0, MSG.length,
                    new MessageProp(99, false)));
    }

    @Test
    public void messageOrder() {
        MessageOrder order = new MessageOrder(10, true, true);
        MessageProp p = new MessageProp(false);
        // After 10, the number 9 is behind the highest number seen, so it is flagged as old.
        order.check(10, p);
        order.check(9, p);
        assertTrue(p.isOldToken());
        // After 100, the number 30 is 70 behind the highest number, far enough to be reported as
        // old.
        order.check(100, p);
        order.check(30, p);
        assertTrue(p.isOldToken());
        // p is reused from the checks above, so the first check must clear any earlier flags. With
        // sequencing off, 5 is never a gap, but the same 5 again is a duplicate.
        MessageOrder replayOnly = new MessageOrder(-1, true, false);
        replayOnly.check(5, p);
        assertFalse(p.isGapToken());
        replayOnly.check(5, p);
        assertTrue(p.isDuplicateToken());
    }
}
