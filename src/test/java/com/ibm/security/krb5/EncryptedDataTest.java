/*
 * EncryptedData and EncryptionKey as the AP-REQ and TGS-REQ code uses them: a password key for
 * an explicit etype and for the first default_tkt_enctypes entry, encryption with a key usage,
 * the DER form with and without key version, decryption, and the refusal of a key of another
 * encryption type.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.util.DerValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class EncryptedDataTest {

    @Test
    public void encryptsAndDecryptsWithKeyUsage() throws Exception {
        byte[] plain = "authenticator".getBytes(StandardCharsets.US_ASCII);
        EncryptionKey key = new EncryptionKey("password", "EXAMPLE.COMalice",
                EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96);
        assertEquals(16, key.getBytes().length);
        assertNull(key.getKeyVersionNumber());

        EncryptedData sent = new EncryptedData(key, plain, Krb5.KU_AP_REQ_AUTHENTICATOR);
        EncryptedData received = new EncryptedData(new DerValue(sent.asn1Encode()));
        assertEquals(EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, received.getEType());
        assertNull(received.getKeyVersionNumber());
        assertArrayEquals(plain, received.decrypt(key, Krb5.KU_AP_REQ_AUTHENTICATOR));

        // the key version travels in the optional kvno field
        EncryptionKey versioned = new EncryptionKey(key.getBytes(), key.getEType(), Integer.valueOf(3));
        EncryptedData withKvno = new EncryptedData(new DerValue(
                new EncryptedData(versioned, plain, Krb5.KU_TICKET).asn1Encode()));
        assertEquals(Integer.valueOf(3), withKvno.getKeyVersionNumber());
        assertArrayEquals(plain, withKvno.decrypt(versioned, Krb5.KU_TICKET));

        // a key of another encryption type is refused before decrypting
        EncryptionKey aes256 = new EncryptionKey("password", "EXAMPLE.COMalice",
                EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96);
        try {
            received.decrypt(aes256, Krb5.KU_AP_REQ_AUTHENTICATOR);
            fail("etype mismatch");
        } catch (KrbApErrException e) {
            assertEquals(Krb5.KRB_AP_ERR_BADKEYVER, e.returnCode());
        }
    }

    @Test
    public void passwordKeyUsesFirstDefaultEtype() throws Exception {
        String oldConf = System.getProperty(Config.CONF_PROPERTY);
        File conf = File.createTempFile("krb5", ".conf");
        try {
            Files.write(conf.toPath(), "[libdefaults]\n default_tkt_enctypes = rc4-hmac aes128-cts\n"
                    .getBytes(StandardCharsets.US_ASCII));
            System.setProperty(Config.CONF_PROPERTY, conf.getPath());
            Config.refresh();
            EncryptionKey key = new EncryptionKey("password", "EXAMPLE.COMalice");
            assertEquals(EncryptedData.ETYPE_ARCFOUR_HMAC, key.getEType());
            assertArrayEquals(new EncryptionKey("password", "ignored", EncryptedData.ETYPE_ARCFOUR_HMAC)
                    .getBytes(), key.getBytes());
        } finally {
            if (oldConf == null) {
                System.clearProperty(Config.CONF_PROPERTY);
            } else {
                System.setProperty(Config.CONF_PROPERTY, oldConf);
            }
            conf.delete();
            Config.refresh();
        }
    }
}
