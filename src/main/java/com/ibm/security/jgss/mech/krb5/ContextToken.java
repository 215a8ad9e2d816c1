/*
 * Builds and parses the context-establishment tokens that carry a Kerberos AP-REQ, AP-REP or
 * KRB-ERROR behind a two-byte token ID. A mode-1 token is built from parts, and encode turns it
 * into bytes. For a request, encode first builds the authenticator checksum and encrypts the
 * authenticator under the session key. A mode-2 token holds received bytes, and decode returns a
 * new mode-3 token with the parsed message. On a mode-3 request, decodeCksum fills the fields that
 * getFlags, getDelegCred and getChannelBindingBytes return.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class ContextToken extends Token
{
	public static final int CKSUMTYPE_KRB = 0x8003;
	/**
	 * Smallest checksum body: a 4-byte binding length, 16 binding bytes and 4 flag bytes; a longer
	 * body must also hold a delegated credential.
	 */
	public static final int CKSUM_SIZE_MIN = 24;
	public static final int CB_SIZE = 16;
	static final byte NO_CB = 0x00;
	public static final byte[] AP_REQ_TOK_ID = {0x01, 0x00};
	public static final byte[] AP_REP_TOK_ID = {0x02, 0x00};
	public static final byte[] ERROR_TOK_ID = {0x03, 0x00};
	public static final int TOK_ID_LEN = 2;
	/**
	 * Which message the token holds. The getters check it before returning anything; a token built
	 * from raw bytes stays TYPE_UNKNOWN, because decode records the type only on the token it
	 * returns.
	 */
	static final int TYPE_UNKNOWN = 0;
	static final int TYPE_AP_REQ = 1;
	static final int TYPE_AP_REP = 2;
	static final int TYPE_ERROR = 3;
	private APRep aprep = null;
	private APReq apreq = null;
	private KRBError error = null;
	private byte [] data = null;
	private int type = TYPE_UNKNOWN;
	private APOptions apOpts = null;
	private int seqNr = 0;
	private Krb5ChannelBinding bnd = null;
	private byte [] bndBytes = null;
	private int flags = 0;
	private KRBCred delegCred = null;
	private Authenticator authn = null;
	private Credentials serviceCreds = null;
	private byte[] innerToken = null;
	private EncryptionKey subKey = null;
	/**
	 * Only 1 lets encode run and only 2 lets decode run; 3 marks a token made by decode whose
	 * request fields can be read. The constructors reject any other value.
	 */
	private int mode;
	/**
	 * Nothing is encoded here; encode uses these parts to build the authenticator and AP-REQ the
	 * first time it runs.
	 */
	ContextToken(int mode, APOptions apOpts, Credentials serviceCreds, int seqNr, Krb5ChannelBinding bnd, int flags, KRBCred delegCred, EncryptionKey subKey) throws GSSException
	{
		if (mode == 1 || mode == 2 || mode == 3)
			this.mode = mode;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		type = TYPE_AP_REQ;
		this.apOpts = apOpts;
		this.serviceCreds = serviceCreds;
		this.seqNr = seqNr;
		this.bnd = bnd;
		this.flags = flags;
		this.delegCred = delegCred;
		this.subKey = subKey;
	}

	ContextToken(int mode, APReq apreq) throws GSSException
	{
		if (mode == 1 || mode == 2 || mode == 3)
			this.mode = mode;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		this.apreq = apreq;
		type = TYPE_AP_REQ;
	}

	ContextToken(int mode, APRep aprep) throws GSSException
	{
		if (mode == 1 || mode == 2 || mode == 3)
			this.mode = mode;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		this.aprep = aprep;
		type = TYPE_AP_REP;
	}

	ContextToken(int mode, KRBError error) throws GSSException
	{
		if (mode == 1 || mode == 2 || mode == 3)
			this.mode = mode;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		this.error = error;
		type = TYPE_ERROR;
	}

	/**
	 * Keeps a reference to the whole buffer and copies len bytes from offset, which decode expects
	 * to start with the token ID; a range outside the buffer makes arraycopy throw.
	 */
	ContextToken(int mode, byte [] encodedText, int offset, int len) throws GSSException
	{
		if (mode == 1 || mode == 2 || mode == 3)
			this.mode = mode;
		else
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		this.data = encodedText;
		this.innerToken = new byte[len];
		System.arraycopy(data, offset, innerToken, 0, len);
	}

	/**
	 * Kerberos and other failures are rethrown as GSSException FAILURE, keeping the Kerberos
	 * return code where there is one.
	 */
	byte[] encode() throws GSSException
	{
		if (mode != 1)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		try
		{
			byte[] tokId = null, encodedKrbMsg = null;
			if (type == TYPE_AP_REQ)
			{
				tokId = AP_REQ_TOK_ID;
				// Once built below, apreq is kept, so a later call reuses the same request and
				// authenticator instead of making new ones.
				if (apreq != null)
				encodedKrbMsg = apreq.asn1Encode();
				else
				{
					byte[] cksum = encodeCksum();
					KerberosTime timeNow = new KerberosTime(true);
					// The realm is the client's, then the configured default, then the server's; a
					// failed default lookup just leaves tRealm null for the last fallback.
					Realm tRealm = serviceCreds.getClient().getRealm();
					if (tRealm == null)
					{
						try
						{
							String default_realm = Config.getInstance().getDefaultRealm();
							tRealm = new Realm(default_realm);
						}
						catch (RealmException ex)
						{
						}
						catch (KrbException ex)
						{
						}
						if(tRealm == null)
						{
							tRealm = serviceCreds.getServer().getRealm();
						}
					}
					// The checksum built above goes in here, so it must exist first; one clock
					// reading supplies both the timestamp and its microsecond part.
					authn = new Authenticator(tRealm, serviceCreds.getClient(), 
						new Checksum(cksum, CKSUMTYPE_KRB), timeNow.getMicroSeconds(), 
						timeNow, subKey, new Integer(seqNr), null);
					EncryptedData encAuthn = null;
					EncryptionKey k = serviceCreds.getSessionKey();
					if (EncryptedData.isDesEncType(k.getEType()))
						encAuthn = new EncryptedData(k, authn.asn1Encode(), Krb5.KU_AP_REQ_AUTHENTICATOR);
					else
						encAuthn = new EncryptedData(k, authn.asn1Encode(), Krb5.KU_AP_REQ_AUTHENTICATOR);
					apreq = new APReq(apOpts, serviceCreds.getTicket(), encAuthn);
					encodedKrbMsg = apreq.asn1Encode();
				}
			}
			else if (type == TYPE_AP_REP && aprep != null)
				{ tokId = AP_REP_TOK_ID; encodedKrbMsg = aprep.asn1Encode(); }
			else if (type == TYPE_ERROR && error != null)
				{ tokId = ERROR_TOK_ID; encodedKrbMsg = error.asn1Encode(); }
			else
				I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenTypeOrNoData", new Integer[] { new Integer(type) });
			// Example: a 300-byte AP-REQ encoding gives a 302-byte result starting 0x01 0x00.
			java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
			os.write(tokId, 0, TOK_ID_LEN);
			os.write(encodedKrbMsg, 0, encodedKrbMsg.length);
			return os.toByteArray();
		}
		catch (GSSException exc) { throw exc; }
		catch (KrbException exc) { I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "TokenEncodingKrbError", new String[] { exc.toString() }); }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenEncodingError", new String[] { exc.toString() }); }
		return null;
	}

	/**
	 * Leaves this token unchanged and parses the message after the ID into a fresh mode-3 token.
	 * An unknown ID gives DEFECTIVE_TOKEN, while fewer than two bytes or an unparsable message
	 * give FAILURE.
	 */
	Token decode() throws GSSException
	{
		if (mode != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, "BadTokenMode", new Integer[] { new Integer(mode) });
		try
		{
			int krbMsgLen;
			byte[] tokenId = new byte[TOK_ID_LEN], krbMsg;
			System.arraycopy(innerToken, 0, tokenId, 0, TOK_ID_LEN);
			// Example: a 302-byte inner token yields a 300-byte message copied from index 2.
			krbMsgLen = innerToken.length - TOK_ID_LEN;
			krbMsg = new byte[krbMsgLen];
			System.arraycopy(innerToken, TOK_ID_LEN, krbMsg, 0, krbMsgLen);
		
			if (Arrays.equals(tokenId, AP_REQ_TOK_ID))
				return new ContextToken(3, new APReq(krbMsg));
			else if (Arrays.equals(tokenId, AP_REP_TOK_ID))
				return new ContextToken(3, new APRep(krbMsg));
			else if (Arrays.equals(tokenId, ERROR_TOK_ID))
				return new ContextToken(3, new KRBError(krbMsg));
			else
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenType", 
					new String[] { Byte.toString(tokenId[0]) + Byte.toString(tokenId[1]) });
		}
		catch (GSSException exc) { throw exc; }
		catch (KrbException exc) { I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "TokenDecodingKrbError", new String[] { exc.toString() }); }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "TokenDecodingError", new String[] { exc.toString() }); }
		return null;
	}

	int getType()
	{
		return type;
	}

	APRep getAPRep() throws GSSException
	{
		if (type != TYPE_AP_REP)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenTypeAPREP",
				new Integer[] { new Integer(type) });
			return null;
		}
		return aprep;
	}

	APReq getAPReq() throws GSSException 
	{
		if (type != TYPE_AP_REQ)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenTypeAPREQ",
				new Integer[] { new Integer(type) });
			return null;
		}
		return apreq;
	}

	KRBError getKRBError() throws GSSException
	{
		if (type != TYPE_ERROR)
		{
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenTypeERROR",
				new Integer[] { new Integer(type) });
			return null;
		}
		return error;
	}

	byte[] getDecoded() throws GSSException
	{
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "MethodUnavailable",
			new String[] { "getDecoded" });
		return null;
	}

	/**
	 * Writes the binding length, the binding bytes and the flags, then adds a 2-byte option of 1,
	 * a 2-byte length and the credential only when one is delegated. Example: a 100-byte KRBCred
	 * gives 24 + 2 + 2 + 100 = 128 bytes.
	 */
	private byte[] encodeCksum()  throws GSSException
	{
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte bytes[] = null;
			bytes = intToBytes(CB_SIZE);
			os.write(bytes, 0, bytes.length);
			// Either branch must yield CB_SIZE bytes, because decodeCksum reads exactly that many
			// after the length field.
			if (bnd == null)
				bytes = Krb5ChannelBinding.encodeNull();
			else
			{
				bnd.encode();
				bytes = bnd.hash();
			}
			os.write(bytes, 0, bytes.length);
			bytes = intToBytes(flags);
			os.write(bytes, 0, bytes.length);
			if (delegCred != null)
			{
				bytes = intToBytes(1, 2);
				os.write(bytes, 0, bytes.length);
				bytes = delegCred.asn1Encode();
				os.write(intToBytes(bytes.length, 2), 0, 2);
				os.write(bytes, 0, bytes.length);
			}
			return os.toByteArray();
		}
		catch (GSSException exc) { throw exc; }
		catch (KrbException exc) { I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "CksumEncodingKrbError", new String[] { exc.toString() }); }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "CksumEncodingError", new String[] { exc.toString() }); }
		return null;
	}

	/**
	 * Reads the layout encodeCksum writes and stores the results on this token. Fewer than 24
	 * bytes, a binding length other than 16, a body of 25 to 27 bytes, or a credential length that
	 * disagrees with the remaining bytes gives DEFECTIVE_TOKEN.
	 */
	void decodeCksum(byte[] encoded) throws GSSException
	{
		if (encoded.length < CKSUM_SIZE_MIN)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "CksumTooShort",
				new Integer[] { new Integer(encoded.length), new Integer(CKSUM_SIZE_MIN) });
		try
		{
			int cbLen, credsLen, offset = 0;
			byte[] bytes = null;
			cbLen = bytesToInt(encoded);
			if (cbLen != CB_SIZE)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, "Length (" + cbLen + ") of Channel Binding is not " + CB_SIZE);
			offset += 4;
			bndBytes = new byte[cbLen];
			System.arraycopy(encoded, offset, bndBytes, 0, cbLen);
			offset += cbLen;
			bytes = new byte[4];
			System.arraycopy(encoded, offset, bytes, 0, bytes.length);
			flags = bytesToInt(bytes);
			offset += 4;
			// Exactly 24 bytes means no delegation, so delegCred is left as is.
			if (encoded.length == CKSUM_SIZE_MIN)
				return;
			if (encoded.length < CKSUM_SIZE_MIN + 4)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "TokenTooShort", 
					new Integer[] { new Integer(encoded.length), new Integer(CKSUM_SIZE_MIN + 4) });
			// The 2-byte option value is skipped unchecked; the credential length sits at offsets
			// 26 and 27, and the credential starts at 28.
			offset += 2;
			bytes = new byte[2];
			System.arraycopy(encoded, offset, bytes, 0, bytes.length);
			credsLen = bytesToInt(bytes, 2);
			offset += 2;
			// Example: a 128-byte body must declare a 100-byte credential.
			if (credsLen != encoded.length - CKSUM_SIZE_MIN - 4)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "CredsSizeMismatch",
					new Integer[] { new Integer(credsLen), new Integer(encoded.length - CKSUM_SIZE_MIN - 4) });
			bytes = new byte[credsLen];
			System.arraycopy(encoded, offset, bytes, 0, bytes.length);
			delegCred = new KRBCred(bytes);
		}
		catch (GSSException exc) { throw exc; }
		catch (KrbException exc) { I18NException.throwGSSException(GSSException.FAILURE, exc.returnCode(), "CksumDecodingKrbError", new String[] { exc.toString() }); }
                catch(Exception exc) { I18NException.throwGSSException(GSSException.FAILURE, 0, "CksumDecodingError", new String[] { exc.toString() }); }
	}

	/**
	 * authn is set only when encode builds a request, so a request read through decode returns
	 * null here.
	 */
	Authenticator getAuthenticator() throws GSSException
	{
		if (type != TYPE_AP_REQ)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTokenTypeAPREQ",
				new Integer[] { new Integer(type) });
		return authn;
	}

	/**
	 * Holds 0 on a mode-3 token until decodeCksum has run.
	 */
	int getFlags() throws GSSException
	{
		if (type != TYPE_AP_REQ || mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTypeMode", 
				new Integer[] { new Integer(type), new Integer(mode) });
		return flags;
	}

	/**
	 * Null unless decodeCksum found a credential.
	 */
	KRBCred getDelegCred() throws GSSException
	{
		if (type != TYPE_AP_REQ || mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTypeMode", 
				new Integer[] { new Integer(type), new Integer(mode) });
		return delegCred;
	}

	/**
	 * Null until decodeCksum has run.
	 */
	byte[] getChannelBindingBytes() throws GSSException
	{
		if (type != TYPE_AP_REQ || mode != 3)
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "BadTypeMode", 
				new Integer[] { new Integer(type), new Integer(mode) });
		return bndBytes;
	}
}
