/*
 * Tests of the checksum engines through Checksum as KrbTgsReq and the GSS tokens use it: each
 * supported type computed, verified, checked against Apache Kerby where Kerby has the type, and
 * refused for other data, another key or another key usage; CRC32, which is not collision-proof,
 * refused; and the calls a type cannot serve (no key usage, unknown type) reported.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.CksumType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.junit.Test;

public class ChecksumTest
{
    private static final byte[] DATA = "KDC-REQ-BODY".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OTHER = "KDC-REQ-BODZ".getBytes(StandardCharsets.US_ASCII);

    private static EncryptionKey key(String password, int etype) throws KrbException
    {
        return new EncryptionKey(password, "EXAMPLE.COMuser", etype);
    }

    @Test
    public void keyedTypesWithUsage() throws Exception
    {
        // {checksum type, etype of its key, checksum size}
        int[][] types = {
            {Checksum.CKSUMTYPE_HMAC_MD5, EncryptedData.ETYPE_ARCFOUR_HMAC, 16},
            {Checksum.CKSUMTYPE_HMAC_SHA1_DES3, EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, 20},
            {Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128, EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, 12},
            {Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256, EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, 12}};
        for (int[] t : types)
        {
            String name = "type " + t[0];
            EncryptionKey key = key("secret", t[1]);
            Checksum cksum = new Checksum(t[0], DATA, key, 6);
            assertEquals(name, t[2], cksum.getBytes().length);
            assertTrue(name, cksum.verifyKeyedChecksum(DATA, key, 6));
            assertTrue(name, CheckSumHandler.verifyWithKey(
                new org.apache.kerby.kerberos.kerb.type.base.CheckSum(t[0], cksum.getBytes()),
                DATA, key.getBytes(), KeyUsage.fromValue(6)));
            assertFalse(name, cksum.verifyKeyedChecksum(OTHER, key, 6));
            assertFalse(name, cksum.verifyKeyedChecksum(DATA, key, 7));
            assertFalse(name, cksum.verifyKeyedChecksum(DATA, key("other", t[1]), 6));
            try
            {
                // these types derive their key from a usage and cannot do without one
                new Checksum(t[0], DATA, key);
                fail(name);
            }
            catch (KrbCryptoException exc)
            {
                // expected
            }
        }
    }

    @Test
    public void desKeyedAndUnkeyedTypes() throws Exception
    {
        EncryptionKey key = key("secret", EncryptedData.ETYPE_DES_CBC_MD5);
        // {checksum type, size}; 4 and 8 carry a random confounder, so two runs differ
        int[][] types = {{Checksum.CKSUMTYPE_DES_MAC, 16}, {Checksum.CKSUMTYPE_DES_MAC_K, 8},
            {Checksum.CKSUMTYPE_RSA_MD5_DES, 24}};
        for (int[] t : types)
        {
            String name = "type " + t[0];
            Checksum cksum = new Checksum(t[0], DATA, key);
            assertEquals(name, t[1], cksum.getBytes().length);
            assertEquals(name, t[0] != Checksum.CKSUMTYPE_DES_MAC_K,
                !cksum.isEqual(new Checksum(t[0], DATA, key)));
            assertTrue(name, cksum.verifyKeyedChecksum(DATA, key));
            // types without a key usage are verified without it
            assertTrue(name, cksum.verifyKeyedChecksum(DATA, key, 6));
            assertFalse(name, cksum.verifyKeyedChecksum(OTHER, key));
            assertFalse(name, cksum.verifyKeyedChecksum(DATA, key("other", EncryptedData.ETYPE_DES_CBC_MD5)));
        }
        assertTrue(CheckSumHandler.verifyWithKey(new org.apache.kerby.kerberos.kerb.type.base.CheckSum(
            Checksum.CKSUMTYPE_RSA_MD5_DES, new Checksum(Checksum.CKSUMTYPE_RSA_MD5_DES, DATA, key).getBytes()),
            DATA, key.getBytes(), KeyUsage.fromValue(6)));

        // RSA-MD5 takes no key: KrbTgsReq computes it unkeyed, a keyed verify ignores the key
        Checksum md5 = new Checksum(Checksum.CKSUMTYPE_RSA_MD5, DATA);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(DATA), md5.getBytes());
        assertTrue(md5.isEqual(new Checksum(Checksum.CKSUMTYPE_RSA_MD5, DATA)));
        assertFalse(md5.isEqual(new Checksum(Checksum.CKSUMTYPE_RSA_MD5, OTHER)));
        assertTrue(md5.verifyKeyedChecksum(DATA, key));
        assertFalse(md5.verifyKeyedChecksum(OTHER, key));
    }

    @Test
    public void refusedTypes() throws Exception
    {
        // CRC32 is not collision-proof: Checksum refuses to compute or verify it
        try
        {
            new Checksum(Checksum.CKSUMTYPE_CRC32, DATA);
            fail();
        }
        catch (KdcErrException exc)
        {
            assertEquals(Krb5.KRB_AP_ERR_INAPP_CKSUM, exc.returnCode());
        }
        try
        {
            new Checksum(new byte[4], Checksum.CKSUMTYPE_CRC32).verifyKeyedChecksum(DATA,
                key("secret", EncryptedData.ETYPE_DES_CBC_CRC));
            fail();
        }
        catch (KrbApErrException exc)
        {
            assertEquals(Krb5.KRB_AP_ERR_INAPP_CKSUM, exc.returnCode());
        }
        // MD4 types and unknown numbers have no engine
        for (int type : new int[] {Checksum.CKSUMTYPE_RSA_MD4, Checksum.CKSUMTYPE_RSA_MD4_DES,
            Checksum.CKSUMTYPE_RSA_MD4_DES_K, 13})
        {
            try
            {
                CksumType.getInstance(type);
                fail("type " + type);
            }
            catch (KdcErrException exc)
            {
                assertEquals(Krb5.KDC_ERR_SUMTYPE_NOSUPP, exc.returnCode());
            }
        }
    }
}
