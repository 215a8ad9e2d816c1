/*
 * Computes and checks keyed checksums for AES keys, choosing the variant from the key's encryption
 * type rather than an algorithm number. Input objects hold header, data, key, pad flag and key
 * usage. compute returns a new CksumV2 carrying the 12-byte result, and only that object answers
 * getCksum and equals. The bytes come from the krb5 Checksum class with the key usage passed
 * through, and non-GSS exceptions are rewrapped as a GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class performs a checksum operation.
 */
//Represents a checksum based on a header, data and key
class CksumV2
{
    // 8 or 16 byte hdr, octets to checksum
    private byte[] data = null;
    /**
     * Either 8 or 16 bytes; every constructor rejects other lengths, a null header failing with
     * NullPointerException instead.
     */
    private byte[] hdr = null;
    private int    alg = 0;
    private EncryptionKey key;
    private boolean pad = false;

    private byte[] cksum = null;

    private Debug debug = new Debug();

    /**
     * Passed to Checksum as its key-usage argument; the three-argument constructor leaves it at 0.
     */
    private int keyUsage;

    /**
     * Leaves pad false and keyUsage 0; callers that need a key usage pass it through one of the
     * other constructors.
     */
    CksumV2(byte[] header,
            byte[] data,
            EncryptionKey key)
            throws GSSException
    {
        if (header.length != 8 &&
            header.length != 16)
        {
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0,
                                            "BadHeaderSize",
                          new Integer[] {new Integer(8),
                                         new Integer(header.length)});
        }

        this.data = data;
        this.hdr = header;
        this.key = key;
    }

    CksumV2(byte[] header,
            byte[] data,
            EncryptionKey key,
            int    keyUse)
            throws GSSException
    {
        if (header.length != 8 &&
            header.length != 16)
        {
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0,
                                            "BadHeaderSize",
                          new Integer[] {new Integer(8),
                                         new Integer(header.length)});
        }

        this.data = data;
        this.hdr = header;
        this.key = key;
        this.keyUsage =keyUse;
    }

    /**
     * Chains to the three-argument form for the header check, then sets pad and key usage.
     */
    CksumV2(byte[] header,
            byte[] data,
            EncryptionKey key,
            boolean pad,
            int keyUse)
            throws GSSException
    {
        this(header, data, key);
        this.pad = pad;
        this.keyUsage = keyUse;
    }

    /**
     * Used only by compute; it copies pad and keyUsage so the result object matches its input.
     */
    private CksumV2(byte[] header,
                    byte[] data,
                    EncryptionKey key,
                    byte[] cksum,
                    boolean pad,
                    int keyUse)
            throws GSSException
    {

        this(header, data, key);
        this.cksum = cksum;
        this.pad = pad;
        this.keyUsage = keyUse;
    }


    CksumV2 compute() throws GSSException
    {
        try
        {
            byte[] checksum = null;

            // Chosen by the key's encryption type
            switch (key.getEType())
            {
                // Types 17 and 18 both produce 12 bytes and differ only in the checksum type
                // handed to Checksum; any other key type throws BAD_QOP.
                case EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96:
                    checksum = HMacSha196AES128();
                    break;
                case EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96:
                    checksum = HMacSha196AES256();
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

            // The result is a fresh object, and this one still has cksum null.
            return new CksumV2(hdr, data, key, checksum, pad, keyUsage);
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
     * Whole-array comparison: a null argument returns false, and calling this on an object that
     * compute did not return throws UNAVAILABLE.
     */
    boolean equals(byte[] newCksum) throws GSSException
    {
        if (cksum == null)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            "NoCksum");
        }
        return Arrays.equals(newCksum, cksum);
    }

    byte[] getCksum() throws GSSException
    {
        if (cksum == null)
        {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                                            "NoCksum");
        }
        return cksum;
    }

    /**
     * Exactly 8 bytes pass through as the same array, longer input keeps its first 8 bytes, and
     * shorter input throws BAD_MIC.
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
     * Returns bytes 8 to 15 when at least 16 bytes are given; otherwise throws BAD_MIC.
     */
    byte[] normalize2(byte[] bytes) throws GSSException
    {
        if (bytes.length >= 16)
        {
            // Take the second 8-byte block
            byte[] temp = new byte[8];
            System.arraycopy(bytes, 8, temp, 0, 8);
            return temp;
        }

        I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                                        "CksumTooShort",
                              new Integer[] {new Integer(bytes.length),
                                             new Integer(8)});
        return null;
    }

    // The data is followed by the header in the checksummed text
    private byte[] HMacSha196AES(int checkSumLength, int checkSumType) throws GSSException
    {
        try
        {
            // For example, 20 bytes of data and a 16-byte header give a 36-byte text with the
            // header at offset 20.
            byte[] text =
                new byte[hdr.length + data.length];
            System.arraycopy(data, 0, text, 0, data.length);
            System.arraycopy(hdr, 0, text, data.length, hdr.length);

            Checksum cksum =
                new Checksum(checkSumType, text, key, keyUsage);

            byte[] ret = cksum.getBytes();

            // The expected length comes from the caller, and a mismatch fails as BadAESCksumSize
            // rather than being trimmed.
            if (ret.length != checkSumLength)
            {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                                                "BadAESCksumSize",
                                       new Integer[] {new Integer(ret.length),
                                                      new Integer(12)});
            }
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
                                  new String[] {"HMacSha196AES",
                                                exc.toString()});
        }
        return null;
    }

    private byte[] HMacSha196AES128() throws GSSException
    {
        // Expects 12 bytes and passes checksum type 0x0f; the 256 variant differs only in passing
        // 0x10.
        return HMacSha196AES(12, Checksum.CKSUMTYPE_HMAC_SHA1_96_AES128);
    }

    private byte[] HMacSha196AES256() throws GSSException
    {
        return HMacSha196AES(12, Checksum.CKSUMTYPE_HMAC_SHA1_96_AES256);
    }
}
