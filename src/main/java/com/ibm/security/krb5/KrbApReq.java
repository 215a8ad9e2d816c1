/*
 * Builds the AP-REQ a client sends to authenticate with a ticket (RFC 4120 section 3.2.2): an
 * Authenticator with the client name, a checksum, the client time and optional subkey, sequence
 * number and authorization data, encrypted in the ticket's session key with the given key usage
 * (7 inside the PA-TGS-REQ of a TGS request, 11 for an application server), and sent with the
 * ticket and the AP options. KrbTgsReq puts getMessage() into its PA-TGS-REQ.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;

/**
 * An AP-REQ built by the client.
 */
public class KrbApReq {

    private final byte[] obuf;

    /**
     * Builds and encodes an AP-REQ.
     *
     * @param options   the AP options
     * @param ticket    the ticket for the server
     * @param key       the session key of the ticket
     * @param crealm    the client realm
     * @param cname     the client name
     * @param cksum     the checksum for the Authenticator, may be null
     * @param ctime     the client time
     * @param subKey    the subkey, may be null
     * @param seqNumber the initial sequence number, may be null
     * @param authorizationData the authorization data, may be null
     * @param usage     the key usage of the Authenticator encryption
     * @exception KdcErrException if the key's encryption type is not supported
     * @exception KrbCryptoException if the encryption fails
     */
    public KrbApReq(APOptions options, Ticket ticket, EncryptionKey key, Realm crealm,
            PrincipalName cname, Checksum cksum, KerberosTime ctime, EncryptionKey subKey,
            Integer seqNumber, AuthorizationData authorizationData, int usage)
            throws Asn1Exception, IOException, KdcErrException, KrbCryptoException {
        Authenticator authenticator = new Authenticator(crealm, cname, cksum,
                ctime.getMicroSeconds(), ctime, subKey, seqNumber, authorizationData);
        EncryptedData encAuthenticator = new EncryptedData(key, authenticator.asn1Encode(), usage);
        obuf = new APReq(options, ticket, encAuthenticator).asn1Encode();
    }

    /**
     * Returns the encoded AP-REQ.
     */
    public byte[] getMessage() {
        return obuf;
    }
}
