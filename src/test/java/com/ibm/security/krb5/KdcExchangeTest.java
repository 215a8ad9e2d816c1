/*
 * Runs the AS and TGS exchanges of this library against the in-process Kerby KDC of KdcFixture:
 * password logins and service tickets for every encryption type, a key-table login, the KDC's
 * error codes, renewal and the option checks of KrbTgsReq.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.Krb5;

import java.io.File;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KdcExchangeTest {

    private static final String[] ETYPES = { "aes256-cts-hmac-sha1-96",
            "aes128-cts-hmac-sha1-96", "des3-cbc-sha1", "arcfour-hmac", "des-cbc-crc",
            "des-cbc-md5" };
    private static final int[] ETYPE_NUMBERS = { EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96,
            EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96, EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD,
            EncryptedData.ETYPE_ARCFOUR_HMAC, EncryptedData.ETYPE_DES_CBC_CRC,
            EncryptedData.ETYPE_DES_CBC_MD5 };

    private static KdcFixture kdc;

    @BeforeClass
    public static void startKdc() throws Exception {
        kdc = new KdcFixture().encTypes(ETYPES).start();
        kdc.addPrincipal("alice", "alice-pw");
        kdc.addPrincipal("svc/localhost", "svc-pw");
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.close();
    }

    private static Credentials login(String name, String password, KDCOptions options)
            throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(name),
                password.toCharArray());
        if (options != null) {
            builder.setOptions(options);
        }
        Credentials creds = builder.action().getCreds();
        builder.destroy();
        return creds;
    }

    /**
     * For each etype: the client key comes from the password and the KDC's salt (the AS-REP
     * decrypts), the TGT's session key works (a TGS exchange with it succeeds) and the service
     * ticket carries the client and the session key to the service; the exchanges alternate
     * between TCP and UDP.
     */
    @Test
    public void passwordLoginAndServiceTicketForEachEtype() throws Exception {
        for (int i = 0; i < ETYPES.length; i++) {
            kdc.writeKrb5Conf("default_tkt_enctypes = " + ETYPES[i],
                    "default_tgs_enctypes = " + ETYPES[i],
                    "udp_preference_limit = " + (i % 2 == 0 ? 1 : 1465));   // TCP, UDP
            Credentials tgt = login("alice", "alice-pw", null);
            assertEquals(ETYPES[i], ETYPE_NUMBERS[i], tgt.getSessionKey().getEType());
            assertEquals("krbtgt/" + KdcFixture.REALM + "@" + KdcFixture.REALM,
                    tgt.getServer().toString());
            Credentials svc = new KrbTgsReq(tgt, new PrincipalName("svc/localhost"), 0)
                    .sendAndGetCreds();
            assertEquals("svc/localhost@" + KdcFixture.REALM, svc.getServer().toString());
            assertEquals(ETYPE_NUMBERS[i], svc.getSessionKey().getEType());
            // the service reads the ticket with its key: it names alice and the session key
            EncryptedData enc = svc.getTicket().encPart;
            EncTicketPart part = new EncTicketPart(enc.decrypt(new EncryptionKey("svc-pw",
                    svc.getServer().getSalt(), enc.getEType()), Krb5.KU_TICKET));
            assertEquals(tgt.getClient(), part.cname);
            assertArrayEquals(svc.getSessionKey().getBytes(), part.key.getBytes());
        }
    }

    /**
     * The KDC's error codes reach the caller: a wrong password fails pre-authentication (Kerby
     * answers KRB_AP_ERR_BAD_INTEGRITY, MIT KDC_ERR_PREAUTH_FAILED), an unknown client gives
     * KDC_ERR_C_PRINCIPAL_UNKNOWN.
     */
    @Test
    public void kdcErrorsCarryTheirCode() throws Exception {
        kdc.writeKrb5Conf();
        try {
            login("alice", "wrong", null);
            fail("wrong password accepted");
        } catch (KrbException e) {
            assertNotNull(e.getError());
            assertEquals(e.getError().getErrorCode(), e.returnCode());
            assertTrue("code " + e.returnCode(), e.returnCode() == Krb5.KRB_AP_ERR_BAD_INTEGRITY
                    || e.returnCode() == Krb5.KDC_ERR_PREAUTH_FAILED);
        }
        try {
            login("nobody", "pw", null);
            fail("unknown principal accepted");
        } catch (KrbException e) {
            assertEquals(Krb5.KDC_ERR_C_PRINCIPAL_UNKNOWN, e.returnCode());
        }
    }

    /**
     * An AS exchange with the keys of a key table the KDC wrote.
     */
    @Test
    public void keytabLogin() throws Exception {
        kdc.writeKrb5Conf();
        File file = kdc.exportKeytab("svc/localhost");
        KrbAsReqBuilder builder = new KrbAsReqBuilder(
                new PrincipalName("svc/localhost@" + KdcFixture.REALM),
                KeyTab.getInstance(file));
        Credentials creds = builder.action().getCreds();
        builder.destroy();
        assertEquals("svc/localhost@" + KdcFixture.REALM, creds.getClient().toString());
        assertEquals(EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96, creds.getSessionKey().getEType());
    }

    /**
     * A renewable TGT renews; KrbTgsReq refuses an option the TGT does not allow.
     */
    @Test
    public void renewAndOptionChecks() throws Exception {
        kdc.writeKrb5Conf();
        KDCOptions options = new KDCOptions();
        options.set(KDCOptions.RENEWABLE, true);
        Credentials tgt = login("alice", "alice-pw", options);
        assertTrue(tgt.isRenewable());
        assertNotNull(tgt.getRenewTill());
        Credentials renewed = tgt.renew();
        assertTrue(renewed.isRenewable());
        assertEquals(tgt.getServer(), renewed.getServer());
        assertFalse(Arrays.equals(tgt.getSessionKey().getBytes(),
                renewed.getSessionKey().getBytes()));

        Credentials plain = login("alice", "alice-pw", null);
        assertFalse(plain.isRenewable());
        KDCOptions forward = new KDCOptions();
        forward.set(KDCOptions.FORWARDABLE, true);
        try {
            new KrbTgsReq(forward, plain, new PrincipalName("svc/localhost"), null, null, null,
                    null, null, null, null, null);
            fail("FORWARDABLE accepted for a TGT without that flag");
        } catch (KrbException e) {
            assertEquals(Krb5.KRB_AP_ERR_REQ_OPTIONS, e.returnCode());
        }
    }
}
