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

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.KdcErrException;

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
        for (int etype : new int[] {1, 3, 16, 17, 18, 23, 24})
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
            if (etype >= 16)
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
            // the first-commit Des3EType and Rc4HMac report a failed check this way
            assertTrue(name, etype == 16 || etype >= 23);
        }
        catch (KrbException exc)
        {
            assertEquals(name, 31, exc.returnCode());
        }
    }

    @Test
    public void factoryAndStringToKeyParams() throws Exception
    {
        for (int etype : new int[] {0, 2, 19, 25})
        {
            assertFalse(EType.isSupported(etype));
            try
            {
                EType.getInstance(etype);
                fail("etype " + etype);
            }
            catch (KdcErrException exc)
            {
                assertEquals(14, exc.returnCode());
            }
        }
        assertTrue(EType.isSupported(24));
        assertArrayEquals(new int[] {18, 17, 16, 23, 1, 3}, EType.getBuiltInDefaults());
        assertTrue(EType.getInstance(17) != EType.getInstance(17));

        // {etype, parameters}: AES takes exactly a positive 4-byte count, DES only 00 (not AFS)
        Object[][] bad =
        {
            {17, new byte[] {0, 0, 16}}, {18, new byte[] {0, 0, 0, 0}},
            {18, new byte[] {(byte) 0x80, 0, 0, 0}}, {3, new byte[] {1}}, {16, new byte[] {0}},
            {23, new byte[] {0, 0, 16, 0}},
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
        assertArrayEquals(EType.getInstance(17).stringToKey("pw".toCharArray(), "salt", null),
            EType.getInstance(17).stringToKey("pw".toCharArray(), "salt", new byte[] {0, 0, 16, 0}));
        assertArrayEquals(EType.getInstance(1).stringToKey("pw".toCharArray(), "salt", new byte[] {0}),
            EType.getInstance(3).stringToKey("pw".toCharArray(), "salt", null));
    }
}
