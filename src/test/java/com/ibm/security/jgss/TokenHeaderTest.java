/*
 * The GSS-API initial context token framing (RFC 2743 section 3.1) as TokenHeader writes and
 * reads it, including the long length form and the refusal of bad tags and short tokens.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class TokenHeaderTest {

    private static final Oid KRB5 = GSSManagerImpl.MECH_TYPE_KRB5;

    @Test
    public void writesAndReadsMechanismToken() throws Exception {
        byte[] inner = { 0x01, 0x00, 'a', 'b', 'c' };
        byte[] token = new TokenHeader(KRB5, inner).asn1Encode();
        byte[] expected = { 0x60, 0x10, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
                (byte) 0xf7, 0x12, 0x01, 0x02, 0x02, 0x01, 0x00, 'a', 'b', 'c' };
        assertArrayEquals(expected, token);
        assertEquals(token.length, TokenHeader.getSizeForEncoding(KRB5, inner.length));

        TokenHeader read = new TokenHeader(token, true);
        assertEquals(KRB5, read.getMechanism());
        assertArrayEquals(inner, read.getMechToken());

        // Without reading the inner token the stream is left at its first byte.
        ByteArrayInputStream in = new ByteArrayInputStream(token);
        assertEquals(inner.length, new TokenHeader(in).getMechTokenLen());
        assertEquals(inner.length, in.available());

        // 300 inner bytes need the long length form 0x82 0x01 0x37.
        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 0x5a);
        byte[] bigToken = new TokenHeader(KRB5, big).asn1Encode();
        assertArrayEquals(new byte[] { 0x60, (byte) 0x82, 0x01, 0x37 }, Arrays.copyOf(bigToken, 4));
        assertEquals(bigToken.length, TokenHeader.getSizeForEncoding(KRB5, big.length));
        assertArrayEquals(big, new TokenHeader(new ByteArrayInputStream(bigToken), true)
                .getMechToken());
    }

    @Test
    public void refusesBadTagAndShortToken() throws Exception {
        byte[] token = new TokenHeader(KRB5, new byte[] { 1, 2, 3 }).asn1Encode();
        byte[] badTag = token.clone();
        badTag[0] = 0x61;
        assertDefective(badTag);
        assertDefective(Arrays.copyOf(token, token.length - 1));
        assertDefective(Arrays.copyOf(token, 5));
    }

    private static void assertDefective(byte[] token) {
        try {
            new TokenHeader(token, true);
            fail("DEFECTIVE_TOKEN expected");
        } catch (GSSException e) {
            assertEquals(e.toString(), GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
