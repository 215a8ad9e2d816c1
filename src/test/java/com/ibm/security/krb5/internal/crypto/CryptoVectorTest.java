/*
 * Known-answer tests from the RFCs: n-fold (RFC 3961 A.1), the DES and triple-DES string-to-key
 * functions (RFC 3961 A.2, A.4), the AES string-to-key function (RFC 3962 appendix B), the
 * RC4-HMAC key (RFC 4757, the MD4 of the UTF-16LE password) and the modified CRC-32 (RFC 3961
 * A.5).
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.assertEquals;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class CryptoVectorTest
{
    /**
     * A single code point above U+FFFF, so the Java string holds a surrogate pair; it tests that
     * stringToKey converts the whole password and not each char on its own.
     */
    private static final String GCLEF = new String(Character.toChars(0x1D11E));
    /**
     * A non-ASCII password character; with SZ_SALT it checks that password and salt are taken as
     * non-ASCII text, not bytes of the char values.
     */
    private static final String SZ_PW = "\u00df";
    private static final String SZ_SALT = "ATHENA.MIT.EDUJuri\u0161i\u0107";

    private static String hex(byte[] bytes)
    {
        // HexFormat.of() gives lowercase digits with no separators, which is the form of every
        // expected string in this class.
        return HexFormat.of().formatHex(bytes);
    }

    @Test
    public void nFold()
    {
        // Each row is {output size in bits, input string, expected output in hex}.
        String[][] vectors =
        {
            {"64", "012345", "be072631276b1955"},
            {"56", "password", "78a07b6caf85fa"},
            {"64", "Rough Consensus, and Running Code", "bb6ed30870b7f0e0"},
            {"168", "password", "59429585e66c284b061919421d2cd1ba90a53a4477"},
            {"192", "MASSACHVSETTS INSTITVTE OF TECHNOLOGY",
                "db3b0d8f0b061e603282b308a50841229ad798fab9540c1b"},
            {"168", "Q", "518a54a215a8452a518a54a215a8452a518a54a215"},
            {"168", "ba", "fb25d531ae8974499f52fd92ea9857c4ba24cf297e"},
            {"64", "kerberos", "6b65726265726f73"},
            {"128", "kerberos", "6b65726265726f737b9b5b2b93132b93"},
            {"168", "kerberos", "8372c236344e5f1550cd0747e15d62ca7a5a3bcea4"},
            {"256", "kerberos", "6b65726265726f737b9b5b2b93132b935c9bdcdad95c9899c4cae4dee6d6cae4"},
        };
        for (String[] v : vectors)
        {
            // fold takes a length in bytes, so the bit count is divided by 8: 168 becomes 21
            // bytes, which is 42 hex digits. Every count listed is a multiple of 8, so the
            // division drops nothing. The input string doubles as the failure message.
            assertEquals(v[1], v[2], hex(new NFolder(v[1]).fold(Integer.parseInt(v[0]) / 8)));
        }
        // the byte[] constructor folds the same bytes
        assertEquals("be072631276b1955",
            hex(new NFolder("012345".getBytes(StandardCharsets.US_ASCII)).fold(8)));
    }

    @Test
    public void stringToKeyDesAndDes3() throws Exception
    {
        // {etype, password, salt, key}; the last two DES cases pass through the weak-key correction
        String[][] vectors =
        {
            {"3", "password", "ATHENA.MIT.EDUraeburn", "cbf6bd5355a3868d"},
            {"3", "potatoe", "WHITEHOUSE.GOVdanny", "df3d32a74fd92a01"},
            {"1", GCLEF, "EXAMPLE.COMpianist", "4ffb26bab0cd9413"},
            {"1", SZ_PW, SZ_SALT, "62c81a5232b5e69d"},
            {"3", "11119999", "AAAAAAAA", "984054d0f1a73e31"},
            {"3", "NNNN6666", "FFFFAAAA", "c4bf6b25adf7a4f8"},
            {"16", "password", "ATHENA.MIT.EDUraeburn",
                "850bb51358548cd05e86768c313e3bfef7511937dcf72c3e"},
            {"16", "potatoe", "WHITEHOUSE.GOVdanny",
                "dfcd233dd0a43204ea6dc437fb15e061b02979c1f74f377a"},
            {"16", "penny", "EXAMPLE.COMbuckaroo",
                "6d2fcdf2d6fbbc3ddcadb5da5710a23489b0d3b69d5d9d4a"},
            {"16", SZ_PW, SZ_SALT, "16d5a40e1ce3bacb61b9dce00470324c831973a7b952feb0"},
            {"16", GCLEF, "EXAMPLE.COMpianist", "85763726585dbc1cce6ec43e1f751f07f1c4cbb098f40b19"},
        };
        for (String[] v : vectors)
        {
            // The first column picks the encryption type by its number.
            EType type = EType.getInstance(Integer.parseInt(v[0]));
            // A null third argument asks for the type's default string-to-key parameters; the
            // password doubles as the message.
            assertEquals(v[1], v[3], hex(type.stringToKey(v[1].toCharArray(), v[2], null)));
        }
    }

    @Test
    public void stringToKeyAes() throws Exception
    {
        // The first five rows share this salt and differ only in type and iteration count.
        String raeburn = "ATHENA.MIT.EDUraeburn";
        // {etype, iterations, password, salt, key}
        String[][] vectors =
        {
            {"17", "1", "password", raeburn, "42a27ca8d938251dad4fdbbc35be9349"},
            {"18", "1", "password", raeburn,
                "fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"},
            {"17", "2", "password", raeburn, "c66f5d74c3168a9a204f8f1db06ac141"},
            {"17", "1200", "password", raeburn, "4c50e3b4b406215ed4df2506a9640387"},
            {"18", "1200", "password", raeburn,
                "55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"},
            {"18", "1200", "X".repeat(64), "pass phrase equals block size",
                "89adee3608db8bc71f1bfbfe459486b05618b70cbae22092534e56c553ba4b34"},
            {"17", "50", GCLEF, "EXAMPLE.COMpianist", "f149c1f2e154a73452d43e7fe62a56e5"},
        };
        for (String[] v : vectors)
        {
            int count = Integer.parseInt(v[1]);
            // The iteration count goes in as four big-endian bytes, the form AES string-to-key
            // parameters take: 1200 is 0x000004B0, giving {0, 0, 4, 0xB0}.
            byte[] params = {(byte) (count >>> 24), (byte) (count >>> 16), (byte) (count >>> 8),
                (byte) count};
            EType type = EType.getInstance(Integer.parseInt(v[0]));
            // The message names the iteration count and password, so a failure shows which row
            // broke.
            assertEquals(v[1] + " " + v[2], v[4], hex(type.stringToKey(v[2].toCharArray(), v[3], params)));
        }
    }

    @Test
    public void rc4KeyIsMd4OfUnicodePassword() throws Exception
    {
        // MD4 is not in the JDK: EType registers Bouncy Castle for it
        for (int etype : new int[] {EncryptedData.ETYPE_ARCFOUR_HMAC, EncryptedData.ETYPE_ARCFOUR_HMAC_EXP})
        {
            // Both arcfour types must give this same key, and the expected value is fixed whatever
            // salt is passed, so "ignored" plays no part.
            assertEquals("8846f7eaee8fb117ad06bdd830b7586c",
                hex(EType.getInstance(etype).stringToKey("password".toCharArray(), "ignored", null)));
        }
    }

    @Test
    public void modifiedCrc32() throws Exception
    {
        String[][] vectors =
        {
            {"foo", "33bc3273"},
            {"test0123456789", "d6883eb8"},
            {"MASSACHVSETTS INSTITVTE OF TECHNOLOGY", "f78041e3"},
        };
        // One checksum instance serves every input below, so each result also shows that nothing
        // carries over from an earlier call.
        CksumType crc = CksumType.getInstance(Checksum.CKSUMTYPE_CRC32);
        for (String[] v : vectors)
        {
            // ASCII gives one byte per character, so the data is exactly the RFC's input bytes.
            byte[] data = v[0].getBytes(StandardCharsets.US_ASCII);
            // The checksum comes back as bytes and is compared as hex; the length argument covers
            // the whole array.
            assertEquals(v[0], v[1], hex(crc.calculateChecksum(data, data.length)));
        }
        // "0080" and "80" expect the same value, so a leading zero octet must leave the checksum
        // unchanged.
        String[][] binary = {{"8000", "4b98833b"}, {"0008", "3288db0e"}, {"0080", "2083b8ed"},
            {"80", "2083b8ed"}, {"80000000", "3bb659ed"}, {"00000001", "96300777"}};
        for (String[] v : binary)
        {
            // Each pair of hex digits becomes one byte: "8000" is {0x80, 0x00}.
            byte[] data = HexFormat.of().parseHex(v[0]);
            assertEquals(v[0], v[1], hex(crc.calculateChecksum(data, data.length)));
        }
    }
}
