/*
 * Builds, sends and receives a Kerberos TGS request, which uses an existing ticket and its session
 * key to ask the KDC for a ticket to another service. The constructor checks the requested options
 * against the source credentials' flags and drops the times and tickets the options do not call
 * for. createRequest then assembles the body, a checksum over it and an AP-REQ carrying the
 * ticket, and the result is encoded into obuf. send passes obuf to the KDC of the service realm
 * and stores the reply in ibuf, which getReply parses. Calls must follow that order, or use
 * sendAndGetCreds.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.TGSReq;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This class encapsulates a Kerberos TGS-REQ that is sent from the client
 * to the KDC as part of the Kerberos protocol exchange.
 */

public class KrbTgsReq {
	private PrincipalName princName;
    private PrincipalName servName;
    private TGSReq tgsReqMessg;
   	/**
   	 * Set once when the request is built and used as the authenticator time; package code reads it
   	 * through ctime.
   	 */
   	private KerberosTime _ctime;  
	/**
	 * Holds the first additional ticket, kept only when ENC_TKT_IN_SKEY is requested.
	 */
	private Ticket secondTicket = null;
	private boolean useSubkey = false;
	/**
	 * Set by createRequest to the session key of the source credentials, which also keys the
	 * checksum and the authorization data.
	 */
	EncryptionKey tgsReqKey;

    /**
     * The encoded request, filled by the constructor; ibuf holds the raw reply and stays null
     * until send runs.
     */
    private byte[] obuf;
    private byte[] ibuf;
    
    /**
     * Constructs a TGS-REQ request to be sent to the KDC in order to get
     * a service ticket.
     * 
     * @param asCreds the credentials of the client on whose behalf the TGS
     *                request is issued
     * @param sname   the service name for whom the service ticket is issued
     * @param desiredLifetime the desired lifetime of the ticket (not used)
     * @exception KrbException if an error occurs while creating the Credentials
     *                         object.
     * @exception IOException if an I/O error occurs while reading encoded data.
     *
     */    
	public KrbTgsReq(Credentials asCreds, PrincipalName sname, int desiredLifetime)
    throws KrbException, IOException {
    	// Passes empty options and no times, etypes, addresses, authorization data, additional
    	// tickets or subkey, so createRequest falls back to a zero end time and the default TGS
    	// etypes.
    	this(new KDCOptions(), asCreds, sname, null, null, null,
    			null, null, null, null, null);
    }

    public KrbTgsReq(KDCOptions options, Credentials asCreds, PrincipalName sname, 
    					KerberosTime from, KerberosTime till, KerberosTime rtime,
    					int[] eTypes, HostAddresses addresses, 
    					AuthorizationData authorizationData, Ticket[] additionalTickets,
    					EncryptionKey subkey)
    	throws KrbException, IOException {
     
		princName=asCreds.client;
        servName = sname;
        _ctime = new KerberosTime(true);

        // Check the requested options against the flags of asCreds.
        Krb5Debug _debug = new Krb5Debug("KrbTgsReq:" + Thread.currentThread().getName() + ": ");
        _debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: asCreds.flags " + asCreds.flags.toString());
        // Each requested option must be backed by the matching flag of asCreds; any mismatch
        // throws code 101 before anything is encoded.
        if (options.get(KDCOptions.FORWARDABLE) &&
            !asCreds.flags.get(TicketFlags.FORWARDABLE)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.FORWARDABLE, does not match that from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        if (options.get(KDCOptions.FORWARDED) &&
            !asCreds.flags.get(TicketFlags.FORWARDABLE)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.FORWARDED, does not match FORWARDABLE from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        if (options.get(KDCOptions.PROXIABLE) &&
            !asCreds.flags.get(3)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.PROXIABLE, does not match TKT_OPTS_PROXIABLE from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        if (options.get(KDCOptions.PROXY) &&
            !asCreds.flags.get(3)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.PROXY, does not match PROXIABLE from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        if (options.get(KDCOptions.ALLOW_POSTDATE) &&
            !asCreds.flags.get(5)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.ALLOW_POSTDATE, does not match TKT_OPTS_MAY_POSTDATE from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        if (options.get(KDCOptions.RENEWABLE) &&
            !asCreds.flags.get(TicketFlags.RENEWABLE)) {
        	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.RENEWABLE, does not match TKT_OPTS_RENEWABLE from asCreds.flags");
            throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
        }
        // A start time is sent only for a postdated request; otherwise any from value the caller
        // gave is discarded.
        if (options.get(6)) {
            if (!asCreds.flags.get(6)) {
	       		_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.POSTDATED, does not match that from asCreds.flags");
                throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
            }
            // Do nothing, leave the from variable set.            
        } else if (from != null) // Do not send starttime to KDC if not postdated
            from = null;

        // Likewise, a renew-till time is sent only when the renewable option is set.
        if (options.get(KDCOptions.RENEWABLE)) {
            if (!asCreds.flags.get(TicketFlags.RENEWABLE)) {
            	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.RENEWABLE, does not match RENEWABLE from asCreds.flags");
                throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
            }
        } else if (rtime != null) // Do not send renew-till time to KDC if not renewable
            rtime = null;

        // ENC_TKT_IN_SKEY needs an array holding at least one ticket, and only the first is
        // remembered; without the option, any additional tickets are left out of the request.
        if (options.get(28)) {
            if (additionalTickets == null) {
            	_debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: KDCOptions.ENC_TKT_IN_SKEY, no additionalTicket");
                throw new KrbException(Krb5.KRB_AP_ERR_REQ_OPTIONS);
            } else 
                secondTicket = additionalTickets[0];
        } else if (additionalTickets != null) {
            additionalTickets = null;
        }
                
	    tgsReqMessg = createRequest(options, asCreds.ticket, asCreds.key, _ctime,
	    		princName, princName.getRealm(), servName, from, till, rtime, eTypes,
	    		addresses, authorizationData, additionalTickets, subkey);	    		
	    obuf = tgsReqMessg.asn1Encode();    
		
	    // if asCreds were forwarded, mark the options as forwarded too
	    if (asCreds.flags.get(2)) {
        	// The request is already encoded in obuf, so this flag reaches only the options object
        	// the caller holds.
        	options.set(KDCOptions.FORWARDED, true);
        }
      }

	/**
	 * Sends the constructed TGS request to the KDC. The realm of the
	 * service name determines the KDC to which the request is sent.
	 *
	 * @exception IOException if an I/O error occurs while reading encoded data.
	 * @exception KrbException if an error occurs while receiving the reply
	 *                         from the KDC.
	 */
	public void send() throws IOException,
							   KrbException {
    	String realmStr = null; // default realm value
    	// The service realm selects the KDC; with a null service name the realm stays null.
    	if (servName != null) realmStr = servName.getRealmString();		
		KdcComm comm = new KdcComm(realmStr);
        // Blocks for the reply and keeps it for getReply; obuf is always set by the time send can
        // be called.
        ibuf = comm.send(obuf);
	}

	/**
	 * Returns the TGS response received from the KDC.
	 * @return the TGS response received from the KDC.
	 * @exception KrbException if an error occurs while receiving the reply
	 *                         from the KDC.
	 * @exception IOException if an I/O error occurs while reading encoded data.
	 */
	public KrbTgsRep getReply()
	throws KrbException, IOException {
		// Parses ibuf, so send must have run first; the reply gets this request so it can be
		// checked against it.
		return new KrbTgsRep(ibuf, this);
	}
	
    KerberosTime ctime() {
    	return _ctime;
    }
	/**
	 * Sends the TGS request to the KDC and returns the credentials
	 * from the TGS reply.
	 * @return the credentials received from the KDC.
	 * @exception KrbException if an error occurs while receiving the reply
	 *                         from the KDC.
	 * @exception IOException if an I/O error occurs while reading encoded data.
	 */
    public Credentials sendAndGetCreds() throws IOException, KrbException {
		KrbTgsRep tgs_rep = null;
		
			// Both steps run once, in order, with no retry; any exception from sending or parsing
			// goes to the caller.
			send();
			tgs_rep = getReply();
		return tgs_rep.getCreds();
	}

    TGSReq createRequest(KDCOptions kdc_options, Ticket ticket, EncryptionKey key, KerberosTime ctime,
            PrincipalName cname, Realm crealm, PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int[] eTypes, HostAddresses addresses, AuthorizationData authorizationData,
            Ticket[] additionalTickets, EncryptionKey subKey) throws Asn1Exception, IOException,
            KdcErrException, KrbApErrException, UnknownHostException, KrbCryptoException {
        	
        int[] req_eTypes = null;
        KerberosTime req_till = null;

        // A null till becomes KerberosTime(0L), which KrbKdcRep.check treats as no requested end
        // time.
        if (till == null) {
            req_till = new KerberosTime(0L);
        } else {
            req_till = till;
        }        
        tgsReqKey = key;
        // Get the encryption type list
        if (eTypes == null) {
        	// Without caller etypes, the configured default_tgs_enctypes list is used, and the
        	// built-in defaults replace it if the configuration throws.
        	try {        		
				req_eTypes = Config.getInstance().defaultEtype("default_tgs_enctypes");				
			} catch (KrbException exc) {				
				req_eTypes = EType.getBuiltInDefaults();				
			}
        } else
            req_eTypes = eTypes;
        
            if (Krb5Debug.on(Krb5Debug.TGS)) {
                Krb5Debug _debug = new Krb5Debug("KrbTgsReq:" + Thread.currentThread().getName() + ": ");
                String etypes = null;
                // Joins the etype names with commas only for debug output; e.g. two etypes give
                // "first, second".
                for (int i = 0; i < req_eTypes.length; i++) {
                    if (i == 0)
                        etypes = EncryptedData.encTypeToString(req_eTypes[i]);
                    else
                        etypes += (", " + EncryptedData.encTypeToString(req_eTypes[i]));
                }
                _debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: req enc types: " + etypes);
            }

        int etype = key.getEType();
        
        // Decide the checksum type from the session key type
        boolean desKey = EncryptedData.isDesEncType(etype);
      
        EncryptedData encAuthorizationData = null;
        
        if (authorizationData != null) {
            // Authorization data is encoded and then encrypted in the session key with usage 4;
            // every branch below does the same.
            byte[] ad = authorizationData.asn1Encode();            

                if (EncryptedData.isDesEncType(etype)) {
                    encAuthorizationData = new EncryptedData(key, ad, 4);
                } else if (EncryptedData.isAES128EncType(key.getEType())) {                
                encAuthorizationData = new EncryptedData(key, ad, 4);
            } else if (EncryptedData.isAES256EncType(key.getEType())) {
                encAuthorizationData = new EncryptedData(key, ad, 4);
            } else {
                encAuthorizationData = new EncryptedData(key, ad, 4);
            }
        }

        // The body's server realm comes from sname, and a fresh nonce is drawn for each request
        // body.
        KDCReqBody reqBody = new KDCReqBody(kdc_options,
                cname,
                sname.getRealm(),
                sname,
                from,
                req_till,
                rtime,
                Nonce.value(),
                req_eTypes,
                addresses,
                encAuthorizationData,
                additionalTickets);

        // The checksum below covers exactly these bytes, and the same reqBody object goes into the
        // TGSReq, so the body must not change after this point.
        byte[] encodedBody = reqBody.asn1Encode(Krb5.KRB_TGS_REQ);

        // Maps the session key etype: 16 gives 12, 17 gives 15, 18 gives 16, and any other non-DES
        // etype gives -138. A DES key switches to 7 only if the default is 12 or -138, and
        // otherwise keeps the default.
        int cksumType = Checksum.CKSUMTYPE_DEFAULT;
        if (etype == EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD) {
            cksumType = Checksum.CKSUMTYPE_HMAC_SHA1_DES3;
        } else if (desKey) {
        	if (cksumType == Checksum.CKSUMTYPE_HMAC_SHA1_DES3 || cksumType == Checksum.CKSUMTYPE_HMAC_MD5)
        		cksumType = Checksum.CKSUMTYPE_RSA_MD5;
        } else if (etype == EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96) {
            cksumType = Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128;
        } else if (etype == EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96) {
            cksumType = Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256;
        } else {
        	cksumType = Checksum.CKSUMTYPE_HMAC_MD5;
        }
        
        if (Krb5Debug.on(Krb5Debug.TGS)) {
            Krb5Debug _debug = new Krb5Debug("KrbTgsReq:" + Thread.currentThread().getName() + ": ");
            _debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: using checksum type " + Checksum.checksumTypeToString(cksumType) +
                    " for session key type " + EncryptedData.encTypeToString(etype));
        }        
        Checksum cksum = null;
        // Keyed checksums of the request body use key usage 6
        switch (cksumType) {
        case Checksum.CKSUMTYPE_HMAC_MD5:
            cksum = new Checksum(cksumType, encodedBody, key, 6);
            break;
        case Checksum.CKSUMTYPE_RSA_MD4_DES:
        case Checksum.CKSUMTYPE_DES_MAC:
        case Checksum.CKSUMTYPE_DES_MAC_K:
        case Checksum.CKSUMTYPE_RSA_MD4_DES_K:
            cksum = new Checksum(cksumType, encodedBody, key);
            break;
        case Checksum.CKSUMTYPE_RSA_MD5:
            cksum = new Checksum(cksumType, encodedBody);
            break;
        case Checksum.CKSUMTYPE_RSA_MD5_DES:
            cksum = new Checksum(cksumType, encodedBody, key);
            break;
        case Checksum.CKSUMTYPE_HMAC_SHA1_DES3:
            cksum = new Checksum(cksumType, encodedBody, key, 6);
            break;
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128:
            cksum = new Checksum(cksumType, encodedBody, key, 6);
            break;
        case Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256:            
            cksum = new Checksum(cksumType, encodedBody, key, 6);
            break;               
        default:
        	cksum = new Checksum(cksumType, encodedBody);
        	break;
        }

        boolean rc4Key = EncryptedData.isRc4HMacEncType(etype);
        
        Realm targRealm = crealm;
        // With no client realm, the default realm from the configuration is used; if that lookup
        // fails, targRealm stays null and the failure is only logged.
        if (crealm == null){
        	String default_realm = null;
        	try {
        		default_realm = Config.getInstance().getDefaultRealm();
				targRealm = new Realm(default_realm);
			}
            catch (RealmException e) {   // no default realm 
                if (Krb5Debug.on(Krb5Debug.TGS)) {
                    Krb5Debug _debug = new Krb5Debug("KrbTgsReq:" + Thread.currentThread().getName() + ": ");
                    _debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: failed to set targRealm=" + default_realm);
                }
           }
			catch (KrbException ex) {
    			 if (Krb5Debug.on(Krb5Debug.TGS)) {
    				 Krb5Debug _debug = new Krb5Debug("KrbTgsReq:" + Thread.currentThread().getName() + ": ");
    				 _debug.out(Krb5Debug.TGS, ">>>KrbTgsReq: failed to set targRealm=" + default_realm);
    			 }
    		 }
        }
        
        // The AP-REQ carries the ticket, the session key, the body checksum, ctime and the
        // optional subkey.
        byte[] tgs_ap_req = new KrbApReq (new APOptions(), ticket, key, targRealm, 
            		cname, cksum, ctime, subKey, null, null, rc4Key ? 7 : 7).getMessage();        
        PAData[] tgsPAData = new PAData[1];
        // The AP-REQ is the only pre-authentication entry, with padata type 1, and is sent
        // alongside the body.
        tgsPAData[0] = new PAData(1, tgs_ap_req);
        return new TGSReq(tgsPAData, reqBody);        
        }
        
    TGSReq getMessage() {
	    return tgsReqMessg;
    }

    /**
     * Null unless ENC_TKT_IN_SKEY was requested.
     */
    Ticket getSecondTicket() {
	    return secondTicket;
    }
    
   	/**
     * Returns the marshalled TGS request.
     *
     * @return the marshalled request that is sent to the KDC.
     */
	public byte[] getOutgoingMessage() {
		return obuf;
	}
	/**
     * Returns the client principal name of the request.
     *
     * @return the client principal name.
     */
	public PrincipalName getPrincName() {
		return princName;
	}
	/**
     * Returns the service principal name of the request.
     *
     * @return the service principal name.
     */
 	public PrincipalName getServName() {
 		return servName;
 	}
	boolean usedSubkey() {
	    return useSubkey;
    }
}
