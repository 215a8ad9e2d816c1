/*
 * Seals and unseals the 8-byte SND_SEQ field of RFC 1964 and RFC 4757 MIC and wrap tokens. The
 * plain field is the 4-byte sequence number (little-endian for RFC 1964, big-endian for RFC 4757)
 * followed by four direction bytes: 00 when the initiator sends, FF when the acceptor sends. It
 * is encrypted with the token checksum as key material: DES CBC with the session key and the first
 * 8 checksum bytes as IV (RFC 1964 section 1.2.1.2), the same with triple DES and the session key
 * itself for DES3 keys, and RC4 with the key HMAC(HMAC(Kss, 0), checksum) for RC4-HMAC keys
 * (RFC 4757 section 7.2), which Rc4HMacKey derives.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Rc4HMac;

import java.util.Arrays;

import javax.crypto.Cipher;

import org.ietf.jgss.GSSException;

class SequenceNumber
{
	static final int SIZE = 8;

	/**
	 * Returns the sealed SND_SEQ for seqNr sent by this side; initiator tells whether this side
	 * initiated the context.
	 */
	byte[] encode(int seqNr, boolean initiator, byte[] cksum, EncryptionKey key) throws GSSException
	{
		byte[] plain = new byte[SIZE];
		if (isRc4(key))
			Token.intToBytesBE(seqNr, plain, 0, 4);
		else
			System.arraycopy(Token.intToBytes(seqNr), 0, plain, 0, 4);
		Arrays.fill(plain, 4, SIZE, direction(initiator));
		return seal(plain, cksum, key, true);
	}

	/**
	 * Unseals a SND_SEQ that the peer sent and returns its sequence number. The direction bytes
	 * must be the peer's: a token this side made itself, reflected back, gives DEFECTIVE_TOKEN.
	 */
	int decode(byte[] sealed, boolean initiator, byte[] cksum, EncryptionKey key) throws GSSException
	{
		if (sealed == null || sealed.length != SIZE)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadTokenLength",
				new Integer[] { new Integer(sealed == null ? 0 : sealed.length), new Integer(SIZE) });
		byte[] plain = seal(sealed, cksum, key, false);
		byte expected = direction(!initiator);
		for (int i = 4; i < SIZE; i++)
			if (plain[i] != expected)
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "BadSeqDirection");
		return isRc4(key) ? Token.bytesToIntBE(plain, 0, 4) : Token.bytesToInt(plain);
	}

	private static byte direction(boolean sentByInitiator)
	{
		return sentByInitiator ? (byte)0x00 : (byte)0xff;
	}

	private static boolean isRc4(EncryptionKey key)
	{
		return key.getEType() == EncryptedData.ETYPE_ARCFOUR_HMAC || key.getEType() == EncryptedData.ETYPE_ARCFOUR_HMAC_EXP;
	}

	/**
	 * Encrypts (encrypt true) or decrypts the 8 bytes under the key the etype calls for. RC4 is
	 * its own inverse, so both directions run the same keystream.
	 */
	private byte[] seal(byte[] data, byte[] cksum, EncryptionKey key, boolean encrypt) throws GSSException
	{
		if (cksum == null || cksum.length < 8)
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "CksumTooShort",
				new Integer[] { new Integer(cksum == null ? 0 : cksum.length), new Integer(8) });
		byte[] iv = new byte[8];
		System.arraycopy(cksum, 0, iv, 0, 8);
		try
		{
			switch (key.getEType())
			{
				case EncryptedData.ETYPE_DES_CBC_CRC: case EncryptedData.ETYPE_DES_CBC_MD4: case EncryptedData.ETYPE_DES_CBC_MD5:
					return Des.cbc(data, key.getBytes(), iv, encrypt);
				case EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD:
					return Des3EType.des3encrypt(data, iv, key.getBytes(),
						encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
				case EncryptedData.ETYPE_ARCFOUR_HMAC: case EncryptedData.ETYPE_ARCFOUR_HMAC_EXP:
					Rc4HMacKey kseq = new Rc4HMacKey(key, iv, 0);
					try
					{
						return Rc4HMac.rc4Encipher(kseq.getKey(), data, encrypt);
					}
					finally
					{
						kseq.destroy();
					}
				default:
					I18NException.throwGSSException(GSSException.BAD_QOP, 0, "ConfidentialityAlgNoSupp",
						new Integer[] { new Integer(key.getEType()) });
			}
		}
		catch (GSSException exc) { throw exc; }
		catch (Exception exc)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, "MethodError",
				new String[] { "SequenceNumber", exc.toString() });
		}
		return null;
	}
}
