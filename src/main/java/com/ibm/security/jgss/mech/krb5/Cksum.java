/*
 * Computes and checks checksums over an 8-byte header plus data under a key for the Kerberos GSS
 * mechanism. The integrity algorithm number chooses between md25, desMacMd5, desMac and
 * hmacSha1Des3 (the last through the krb5 Checksum class). An input Cksum holds header, data, key
 * and algorithm, and compute returns a second Cksum carrying the result. Only that returned object
 * answers getCksum and equals, while the input object throws UNAVAILABLE. encode is shorthand for
 * compute().getCksum(), and every non-GSS exception is rewrapped as a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * This class performs a checksum operation.
 */
//Represents a checksum based on a header, data and key
class Cksum
{
    // 8byte hdr, octets to checksum
    private byte[] data = null;
    /**
     * Must be exactly 8 bytes; the constructor rejects any other length.
     */
    private byte[] hdr = null;
    private int    alg = 0;
    private EncryptionKey key;
    /**
     * Affects only algorithm 3, where it selects PKCS5 padding for the DES-CBC pass; the MD5-based
     * paths always encrypt without padding.
     */
    private boolean pad = false;

    /**
     * Null in objects built by the package constructors; only the private constructor that compute
     * uses for its result sets it.
     */
    private byte[] cksum = null;

    private Debug debug = new Debug();

    // Throws exception if provided algorithm is not supported
    Cksum(byte[] header,
          byte[] data,
          EncryptionKey key,
          int    alg)
            throws GSSException
    {
        // The algorithm is checked before the header, so input with both faults reports BAD_QOP. A
        // null header fails with NullPointerException on the length check instead of a
        // GSSException.
        if (!QOP.isValidIntegrity(alg))
            I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                            "IntegrityAlgNoSupp",
                                  new Integer[] {new Integer(alg)});

        if (header.length != 8)
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0,
                                            "BadHeaderSize",
                          new Integer[] {new Integer(8),
                                         new Integer(header.length)});

        this.data = data;
        this.hdr = header;
        this.key = key;
        this.alg = alg;
    }

    Cksum(byte[] header,
          byte[] data,
          EncryptionKey key,
          int    alg,
          boolean pad)
            throws GSSException
    {
        this(header, data, key, alg);
        this.pad = pad;
    }

    /**
     * Result-carrying form used only by compute; it reruns the same checks, which pass because the
     * values come from an already validated object.
     */
    private Cksum(byte[] header,
                  byte[] data,
                  EncryptionKey key,
                  int    alg,
                  byte[] cksum,
                  boolean pad)
            throws GSSException
    {

        this(header, data, key, alg);
        this.cksum = cksum;
        this.pad = pad;
    }


    Cksum compute() throws GSSException
    {
        try
        {
            debug.out(Debug.OPTS_CAT_MARSHAL,
                      "Integrity (checksum) algorithm " +
                      QOP.integToString(alg));
            byte[] checksum = null;

            // Cases 1, 2, 3 and 5 run md25, desMacMd5, desMac over header plus data, and
            // hmacSha1Des3; every case yields 8 bytes except hmacSha1Des3, which yields 20.
            switch(alg)
            {
                case QOP.GSS_KRB5_INTEG_C_QOP_MD5:
                    checksum = md25();
                    break;
                case QOP.GSS_KRB5_INTEG_C_QOP_DES_MD5:
                    checksum = desMacMd5();
                    break;
                case QOP.GSS_KRB5_INTEG_C_QOP_DES_MAC:
                    // Header first, then data: an 8-byte header and 24 bytes of data give a
                    // 32-byte text. Without padding, the length must be a multiple of 8, or desCbc
                    // fails with a MethodError naming desCbc.
                    byte[] text =
                        new byte[hdr.length + data.length];
                    System.arraycopy(hdr, 0, text, 0, hdr.length);
                    System.arraycopy(data, 0, text, hdr.length, data.length);
                    checksum = desMac(text, pad);
                    break;
                case QOP.GSS_KRB5_INTEG_C_QOP_HMAC_SHA1_DES3:
                    checksum = hmacSha1Des3();
                    break;
                default:
                    // Should not happen ...
                    I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                                                    "IntegrityAlgNoSupp",
                                          new Integer[] {new Integer(alg)});
            }

            debug.out(Debug.OPTS_CAT_MARSHAL,
                      "Computed checksum:");
            debug.out(Debug.OPTS_CAT_MARSHAL,
                      checksum);

            // The bytes go into a new object and this instance keeps cksum null, so only the
            // returned object can be queried or compared.
            return new Cksum(hdr, data, key, alg, checksum, pad);
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            "CksumCreationError",
                                  new String[] {exc.toString()});
        }
        return null;
    }


    byte[] encode() throws GSSException
    {
        return compute().getCksum();
    }


    /**
     * Compares whole arrays, so a null or differently sized argument returns false; calling this
     * on an object that compute did not return throws UNAVAILABLE.
     */
    boolean equals(byte[] newCksum) throws GSSException
    {
        if (cksum == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            "NoCksum");
                                               
        return Arrays.equals(newCksum, cksum);

    }

    byte[] getCksum() throws GSSException
    {
        if (cksum == null)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            "NoCksum");
                                               
        return cksum;
    }

    /**
     * Trims to 8 bytes: exactly 8 bytes come back as the same array, and a 16-byte MD5 digest
     * becomes its first 8 bytes. Fewer than 8 bytes throw BAD_MIC.
     */
    byte[] normalize(byte[] bytes) throws GSSException
    {
        // Normal case
        if (bytes.length == 8)
        {
            return bytes;
        }
        else if (bytes.length > 8)
        {
            // Keep the first 8 bytes
            byte[] temp = new byte[8];
            System.arraycopy(bytes, 0, temp, 0, 8);
            return temp;
        }

        I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                        "CksumTooShort",
                              new Integer[] {new Integer(bytes.length),
                                             new Integer(8)});
        return null;
    }

    /**
     * Returns the final 8-byte block of input of at least 16 bytes, the CBC MAC of the text; for
     * the 16-byte ciphertext produced in desMacMd5 these are bytes 8 to 15. Shorter input throws
     * BAD_MIC.
     */
    byte[] normalize2(byte[] bytes) throws GSSException
    {
        if (bytes.length >= 16)
        {
            // Take the final 8-byte block
            byte[] temp = new byte[8];
            System.arraycopy(bytes, bytes.length - 8, temp, 0, 8);
            return temp;
        }

        I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                        "CksumTooShort",
                              new Integer[] {new Integer(bytes.length),
                                             new Integer(8)});
        return null;
    }

    private byte[] desMacMd5() throws GSSException
    {
        try
        {
            // MD5 over header then data gives a 16-byte digest, exactly two DES blocks, so the
            // unpadded CBC pass in desMac receives block-aligned input.
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.update(hdr);
            md5.update(data);
            byte[] digest = md5.digest();
            int expectedDigestLen = 16;

            if (digest.length != expectedDigestLen)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                "BadMD5Size",
                                      new Integer[] {new Integer(digest.length),
                                                     new Integer(expectedDigestLen)});

            return desMac(digest, false);
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            "MethodError",
                                  new String[] {"desMacMd5",
                                                exc.toString()});
        }
        return null;
    }

    private byte[] desMac(byte[] text, boolean pad) throws GSSException
    {
        try
        {
            byte[] temp = desCbc(text, pad);
            // Keeps only the final 8-byte block of the ciphertext, whatever its total length.
            byte[] checksum = normalize2(temp);
            debug.out(Debug.OPTS_CAT_MARSHAL,
                      "DES MAC (Checksum)");
            debug.out(Debug.OPTS_CAT_MARSHAL,
                      checksum);

            return checksum;
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            "MethodError",
                                  new String[] {"desMac",
                                                exc.toString()});
        }
        return null;
    }

    private byte[] desCbc(byte[] text, boolean pad) throws GSSException
    {
        // Uses the context key's bytes as they are; md25 calls the three-argument form with its
        // own reversed copy instead.
        return desCbc(text, pad, key.getBytes());
    }

    private byte[] desCbc(byte[] text, boolean pad, byte[] key)
            throws GSSException
    {
        try
        {
            // The IV is eight zero bytes, so the output depends only on key and text, and a
            // recomputed checksum can be matched with equals.
            byte[] ivbytes = new byte[8];
            IvParameterSpec ivps = new IvParameterSpec(ivbytes);

            // Key conversion is left to Token.getDESSecretKey; a GSSException from it passes
            // through unchanged.
            SecretKey secretkey = Token.getDESSecretKey(key);

            String cipherType = pad ?
                "DES/CBC/PKCS5Padding" :
                "DES/CBC/NoPadding";
            // With NoPadding the text length must be a multiple of 8; with PKCS5Padding 1 to 8
            // bytes are always added, so a 16-byte text encrypts to 24 bytes.
            Cipher cipher = Cipher.getInstance(cipherType);

            cipher.init(Cipher.ENCRYPT_MODE,
                        secretkey,
                        ivps,
                        new SecureRandom());

            return cipher.doFinal(text);
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                            "MethodError",
                  new String[] {"desCbc",
                                exc.toString()});
        }
        return null;
    }

    // MD25 variables
    private static final byte[] zeroX16 = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    /**
     * Reversed key bytes, filled on first use and cached per instance; result objects from compute
     * start with this null again.
     */
    private byte[] md25Key = null;

    private byte[] md25() throws GSSException
    {
        if (md25Key == null)
        {
            byte[] keyBytes = key.getBytes();

            // we want to use the key in byte reverse order
            md25Key = new byte[keyBytes.length];
            int j = 0;
            // Reverses the key, e.g. bytes {a, b, c} become {c, b, a}.
            for (int i = keyBytes.length - 1; i >= 0; i--)
                md25Key[j++] = keyBytes[i];
        }

        try
        {
            // Unpadded encryption of the 16-byte zero block yields 16 ciphertext bytes, which are
            // hashed ahead of header and data.
            byte[] cipherOfZeroBlock = desCbc(zeroX16, false, md25Key);
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.update(cipherOfZeroBlock);
            md5.update(hdr);
            md5.update(data);
            byte[] digest = md5.digest();
            // Of the 16 digest bytes, only the first 8 are kept.
            return normalize(digest);
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch (Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            "MethodError",
                                  new String[] {"md25",
                                                exc.toString()});
        }
        return null;
    }

    private byte[] hmacSha1Des3() throws GSSException
    {
        try
        {
            // Checksums header followed by data through the krb5 Checksum class with the fixed
            // arguments 12 and 23, and accepts only a 20-byte result.
            byte[] text =
                new byte[hdr.length + data.length];
            System.arraycopy(hdr, 0, text, 0, hdr.length);
            System.arraycopy(data, 0, text, hdr.length, data.length);

            Checksum cksum =
                new Checksum(Checksum.CKSUMTYPE_HMAC_SHA1_DES3, text,
                             key, 23);

            byte[] ret = cksum.getBytes();

            int expectedCksumLen = 20;

            // Any other length fails as BadDES3CksumSize rather than being trimmed.
            if (ret.length != expectedCksumLen)
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                "BadDES3CksumSize",
                                       new Integer[] {new Integer(ret.length),
                                                      new Integer(expectedCksumLen)});

            return ret;
        }
        catch (GSSException exc)
        {
            throw exc;
        }
        catch(Exception exc)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                                            "MethodError",
                                  new String[] {"hmacSha1Des3",
                                                exc.toString()});
        }
        return null;
    }
}
