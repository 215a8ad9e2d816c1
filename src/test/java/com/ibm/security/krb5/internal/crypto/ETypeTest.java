/*
 * Tests of the encryption types as EncryptedData uses them: a key from stringToKey, encrypt with a
 * key usage, decrypt on a new instance and decryptedData; ciphertext exchanged with Apache Kerby's
 * implementation in both directions; tampered ciphertext and a wrong key usage refused; and the
 * factory's refusal of unknown etypes and of string-to-key parameters a type cannot use.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.Krb5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.junit.Test;

public class ETypeTest
{
    private static final byte[] PLAIN =
        "seventeen bytes!!".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void encryptDecryptEveryEType() throws Exception
    {
        for (int etype : new int[] {EncryptedData.ETYPE_DES_CBC_CRC, EncryptedData.ETYPE_DES_CBC_MD5,
            EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96,
            EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, EncryptedData.ETYPE_ARCFOUR_HMAC,
            EncryptedData.ETYPE_ARCFOUR_HMAC_EXP})
        {
            String name = "etype " + etype;
            EType sender = EType.getInstance(etype);
            byte[] key = sender.stringToKey("secret".toCharArray(), "EXAMPLE.COMuser", null);
            assertEquals(name, sender.keySize(), key.length);
            byte[] cipher = sender.encrypt(PLAIN, key, 7);
            assertArrayEquals(name, PLAIN, decrypt(etype, cipher, key, 7));

            // the same ciphertext format as an independent implementation, both ways
            EncTypeHandler kerby = EncryptionHandler.getEncHandler(etype);
            assertArrayEquals(name, PLAIN,
                Arrays.copyOf(kerby.decrypt(cipher, key, 7), PLAIN.length));
            assertArrayEquals(name, PLAIN, decrypt(etype, kerby.encrypt(PLAIN, key, 7), key, 7));

            // types with key derivation refuse another key usage; the DES types take none
            if (etype >= EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD)
            {
                assertRefused(name, etype, cipher, key, 8);
            }
            cipher[cipher.length / 2] ^= 1;
            assertRefused(name, etype, cipher, key, 7);
            assertRefused(name, etype, Arrays.copyOf(cipher, 20), key, 7);
        }
    }

    /**
     * Decrypts on a new instance and returns the plaintext without the DES padding.
     */
    private static byte[] decrypt(int etype, byte[] cipher, byte[] key, int usage)
        throws Exception
    {
        EType receiver = EType.getInstance(etype);
        receiver.decrypt(cipher, key, usage);
        byte[] plain = receiver.decryptedData(cipher);
        for (int i = PLAIN.length; i < plain.length; i++)
        {
            assertEquals(0, plain[i]);
        }
        return Arrays.copyOf(plain, PLAIN.length);
    }

    private static void assertRefused(String name, int etype, byte[] cipher, byte[] key, int usage)
    {
        try
        {
            EType.getInstance(etype).decrypt(cipher, key, usage);
            fail(name + " accepted bad ciphertext");
        }
        catch (KrbCryptoException exc)
        {
            // Des3EType and Rc4HMac report a failed check this way
            assertTrue(name, etype == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD
                || etype >= EncryptedData.ETYPE_ARCFOUR_HMAC);
        }
        catch (KrbException exc)
        {
            assertEquals(name, Krb5.KRB_AP_ERR_BAD_INTEGRITY, exc.returnCode());
        }
    }

    @Test
    public void factoryAndStringToKeyParams() throws Exception
    {
        for (int etype : new int[] {EncryptedData.ETYPE_NULL, EncryptedData.ETYPE_DES_CBC_MD4, 19, 25})
        {
            assertFalse(EType.isSupported(etype));
            try
            {
                EType.getInstance(etype);
                fail("etype " + etype);
            }
            catch (KdcErrException exc)
            {
                assertEquals(Krb5.KDC_ERR_ETYPE_NOSUPP, exc.returnCode());
            }
        }
        assertTrue(EType.isSupported(EncryptedData.ETYPE_ARCFOUR_HMAC_EXP));
        assertArrayEquals(new int[] {EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96,
            EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD,
            EncryptedData.ETYPE_ARCFOUR_HMAC, EncryptedData.ETYPE_DES_CBC_CRC,
            EncryptedData.ETYPE_DES_CBC_MD5}, EType.getBuiltInDefaults());
        assertTrue(EType.getInstance(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96)
            != EType.getInstance(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96));

        // {etype, parameters}: AES takes exactly a positive 4-byte count, DES only 00 (not AFS)
        Object[][] bad =
        {
            {EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, new byte[] {0, 0, 16}},
            {EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, new byte[] {0, 0, 0, 0}},
            {EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, new byte[] {(byte) 0x80, 0, 0, 0}},
            {EncryptedData.ETYPE_DES_CBC_MD5, new byte[] {1}},
            {EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD, new byte[] {0}},
            {EncryptedData.ETYPE_ARCFOUR_HMAC, new byte[] {0, 0, 16, 0}},
        };
        for (Object[] b : bad)
        {
            try
            {
                EType.getInstance((Integer) b[0]).stringToKey("pw".toCharArray(), "salt", (byte[]) b[1]);
                fail("etype " + b[0]);
            }
            catch (KrbCryptoException exc)
            {
                // expected
            }
        }
        // the default AES iteration count is 4096
        assertArrayEquals(EType.getInstance(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96)
                .stringToKey("pw".toCharArray(), "salt", null),
            EType.getInstance(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96)
                .stringToKey("pw".toCharArray(), "salt", new byte[] {0, 0, 16, 0}));
        assertArrayEquals(EType.getInstance(EncryptedData.ETYPE_DES_CBC_CRC)
                .stringToKey("pw".toCharArray(), "salt", new byte[] {0}),
            EType.getInstance(EncryptedData.ETYPE_DES_CBC_MD5).stringToKey("pw".toCharArray(), "salt", null));
    }
}
