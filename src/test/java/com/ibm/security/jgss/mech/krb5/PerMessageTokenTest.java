/*
 * Per-message tokens without a KDC: DesMICToken as its callers use it (RFC 1964 MIC with DES and
 * DES3 keys), MIC and wrap tokens for every session-key type through MessageTokens, and the
 * replay and sequence states MessageOrder reports.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des;

import java.util.Arrays;
import java.util.Random;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class PerMessageTokenTest {

    private static final byte[] MSG = "per-message data".getBytes();

    private static EncryptionKey key(int etype, int size) {
        byte[] bytes = new byte[size];
        new Random(etype).nextBytes(bytes);
        if (etype <= 3 || etype == 16)
            for (int i = 0; i < size; i += 8)
                Des.set_parity(bytes, i);
        return new EncryptionKey(bytes, etype, null);
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertMajor(int major, Call call) throws Exception {
        try {
            call.run();
            fail("GSSException expected");
        } catch (GSSException e) {
            assertEquals(e.toString(), major, e.getMajor());
        }
    }

    @Test
    public void desMicToken() throws Exception {
        for (EncryptionKey key : new EncryptionKey[] { key(3, 8), key(16, 24) }) {
            QOP qop = new QOP(MICToken.integrityFor(key), MICToken.confidentialityFor(key));
            byte[] token = new DesMICToken(1, MSG, 0, MSG.length, new MessageProp(false), 42, true, key, qop).encode();
            MICToken received = (MICToken) new DesMICToken(2, token, 0, token.length, new MessageProp(false), 0,
                    false, key, qop).decode();
            assertEquals(42, received.getSeqNr());
            received.verifyChecksum(MSG, 0, MSG.length);
            assertMajor(GSSException.BAD_MIC, () -> received.verifyChecksum(MSG, 1, MSG.length - 1));
            // the initiator's own token coming back to it
            assertMajor(GSSException.DEFECTIVE_TOKEN, () -> new DesMICToken(2, token, 0, token.length,
                    new MessageProp(false), 0, true, key, qop).decode());
        }
    }

    @Test
    public void wrapAndMicForEveryKeyType() throws Exception {
        EncryptionKey[] keys = { key(3, 8), key(16, 24), key(23, 16), key(24, 16), key(17, 16), key(18, 32) };
        for (EncryptionKey key : keys) {
            boolean v2 = key.getEType() == 17 || key.getEType() == 18;
            for (boolean conf : new boolean[] { true, false }) {
                MessageProp prop = new MessageProp(0, conf);
                byte[] token = MessageTokens.wrap(key, false, v2, 7, MSG, 0, MSG.length, prop);
                assertEquals(conf, prop.getPrivacy());
                assertEquals(conf, indexOf(token, MSG) < 0);
                MessageProp out = new MessageProp(0, !conf);
                MICToken received = MessageTokens.unwrap(key, true, v2, token, 0, token.length, out);
                assertArrayEquals(MSG, received.getDecoded());
                assertEquals(7, received.getSeqNr());
                assertEquals(conf, out.getPrivacy());
                byte[] bad = token.clone();
                bad[bad.length - 1] ^= 1;
                assertMajor(GSSException.BAD_MIC, () -> MessageTokens.unwrap(key, true, v2, bad, 0, bad.length, null));
                if (v2) {
                    // RFC 4121 receivers undo a right rotation of the data after the header
                    byte[] rotated = token.clone();
                    int n = token.length - 16;
                    for (int i = 0; i < n; i++)
                        rotated[16 + (i + 28) % n] = token[16 + i];
                    rotated[7] = 28;
                    assertArrayEquals(MSG, MessageTokens.unwrap(key, true, v2, rotated, 0, rotated.length, null).getDecoded());
                }
            }
            byte[] mic = MessageTokens.getMIC(key, true, v2, 9, MSG, 0, MSG.length, null);
            assertEquals(9, MessageTokens.verifyMIC(key, false, v2, mic, 0, mic.length, MSG, 0, MSG.length, null).getSeqNr());
            assertMajor(GSSException.BAD_MIC, () -> MessageTokens.verifyMIC(key, false, v2, mic, 0, mic.length,
                    MSG, 0, MSG.length - 1, null));
            assertMajor(GSSException.BAD_QOP, () -> MessageTokens.getMIC(key, true, v2, 9, MSG, 0, MSG.length,
                    new MessageProp(99, false)));
        }
    }

    @Test
    public void messageOrder() {
        MessageOrder order = new MessageOrder(10, true, true);
        MessageProp p = new MessageProp(false);
        order.check(10, p);
        assertFalse(p.isDuplicateToken() || p.isOldToken() || p.isUnseqToken() || p.isGapToken());
        order.check(12, p);
        assertTrue(p.isGapToken());
        order.check(11, p);
        assertTrue(p.isUnseqToken() && !p.isDuplicateToken());
        order.check(11, p);
        assertTrue(p.isDuplicateToken());
        order.check(9, p);
        assertTrue(p.isOldToken());
        order.check(100, p);
        order.check(30, p);
        assertTrue(p.isOldToken());
        MessageOrder replayOnly = new MessageOrder(0, true, false);
        replayOnly.check(5, p);
        assertFalse(p.isGapToken());
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++)
            if (Arrays.equals(Arrays.copyOfRange(haystack, i, i + needle.length), needle))
                return i;
        return -1;
    }
}
