/*
 * Reads the Kerberos configuration file (krb5.conf format) named by the system property
 * java.security.krb5.conf, or /etc/krb5.conf when the property is unset, and answers lookups on
 * it. The file is made of [section] headers followed by "name = value" lines; a value of "{"
 * opens a nested block closed by "}", as in the realm blocks of [realms]
 * ("EXAMPLE.COM = { kdc = host:88 }"). Lines starting with # or ; are comments. A name may repeat;
 * its values are then returned joined by spaces. A missing file gives an empty configuration, so
 * values can still come from system properties (java.security.krb5.realm) or built-in defaults.
 * The parsed file is kept in a singleton that refresh() replaces by rereading the file.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.EType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration, read from a krb5.conf file.
 */
public class Config {

    /** The system property naming the configuration file. */
    public static final String CONF_PROPERTY = "java.security.krb5.conf";
    /** The system property that overrides the default realm of the file. */
    public static final String REALM_PROPERTY = "java.security.krb5.realm";
    /** The file read when java.security.krb5.conf is not set. */
    public static final String DEFAULT_CONF_FILE = "/etc/krb5.conf";

    private static Config singleton = null;

    /** The name of the file this configuration was read from. */
    private final String fileName;
    /**
     * Top-level sections by name. Each block maps a name to its values in file order; a value
     * is either a String or, for a nested "{ ... }" block, another such map.
     */
    private final Map<String, Map<String, List<Object>>> sections =
            new LinkedHashMap<String, Map<String, List<Object>>>();

    /**
     * Reads the configuration file.
     *
     * @exception KrbException if the file exists but cannot be read or parsed
     */
    private Config() throws KrbException {
        fileName = getProperty(CONF_PROPERTY, DEFAULT_CONF_FILE);
        List<String> lines = readLines(fileName);
        if (lines != null) {
            parse(lines);
        }
        if (Krb5Debug.on(Krb5Debug.CONFIG)) {
            new Krb5Debug("Config: ").out(Krb5Debug.CONFIG, (lines == null ? "no file " : "loaded ")
                    + fileName + ", sections " + sections.keySet());
        }
    }

    /**
     * Returns the configuration, reading the file on the first call.
     *
     * @return the configuration
     * @exception KrbException if the file exists but cannot be read or parsed
     */
    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null) {
            singleton = new Config();
        }
        return singleton;
    }

    /**
     * Rereads the configuration file (whose name is taken again from java.security.krb5.conf).
     *
     * @exception KrbException if the file exists but cannot be read or parsed
     */
    public static synchronized void refresh() throws KrbException {
        singleton = new Config();
    }

    private static String getProperty(final String name, final String def) {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            public String run() {
                return System.getProperty(name, def);
            }
        });
    }

    /**
     * Returns the lines of the file, or null when it does not exist.
     */
    private static List<String> readLines(final String name) throws KrbException {
        try {
            return AccessController.doPrivileged(new PrivilegedExceptionAction<List<String>>() {
                public List<String> run() throws IOException {
                    File file = new File(name);
                    if (!file.isFile()) {
                        return null;
                    }
                    // decoded leniently, as a Reader would: a stray non-UTF-8 byte does not fail
                    return Arrays.asList(new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8).split("\\r\\n|\\r|\\n"));
                }
            });
        } catch (PrivilegedActionException e) {
            throw new KrbException("Krb5ConfigRead", new Object[] { name, e.getException().toString() });
        }
    }

    private void parse(List<String> lines) throws KrbException {
        Map<String, List<Object>> current = null;
        List<Map<String, List<Object>>> open = new ArrayList<Map<String, List<Object>>>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]") && open.isEmpty()) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new LinkedHashMap<String, List<Object>>();
                    sections.put(name, current);
                }
                continue;
            }
            if (line.equals("}") && !open.isEmpty()) {
                current = open.remove(open.size() - 1);
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) {
                throw new KrbException("Krb5ConfigSyntax", new Object[] { fileName, Integer.valueOf(i + 1) });
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (value.equals("{")) {
                Map<String, List<Object>> block = new LinkedHashMap<String, List<Object>>();
                add(current, name, block);
                open.add(current);
                current = block;
            } else {
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                add(current, name, value);
            }
        }
        if (!open.isEmpty()) {
            throw new KrbException("Krb5ConfigSyntax",
                    new Object[] { fileName, Integer.valueOf(lines.size()) });
        }
    }

    private static void add(Map<String, List<Object>> block, String name, Object value) {
        List<Object> values = block.get(name);
        if (values == null) {
            values = new ArrayList<Object>();
            block.put(name, values);
        }
        values.add(value);
    }

    /**
     * Returns the block for a section name: a top-level section such as "libdefaults", or
     * else the block of that realm in [realms].
     */
    @SuppressWarnings("unchecked")
    private Map<String, List<Object>> block(String section) {
        Map<String, List<Object>> block = sections.get(section);
        if (block == null) {
            Map<String, List<Object>> realms = sections.get("realms");
            List<Object> values = (realms == null) ? null : realms.get(section);
            if (values != null && values.get(0) instanceof Map) {
                block = (Map<String, List<Object>>) values.get(0);
            }
        }
        return block;
    }

    /**
     * Returns the value of a name in a section: a top-level section ("libdefaults",
     * "domain_realm", ...) or a realm block of [realms]. Several values of the same name are
     * joined with spaces.
     *
     * @param name    the name
     * @param section the section name or realm name
     * @return the value, or null if not set
     */
    public String getDefault(String name, String section) {
        Map<String, List<Object>> block = block(section);
        List<Object> values = (block == null) ? null : block.get(name);
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (value instanceof String) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append((String) value);
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * Returns an integer value of a section.
     *
     * @param name    the name
     * @param section the section name or realm name
     * @return the value, or -1 if it is not set or not a decimal number
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number, same as unset
            }
        }
        return -1;
    }

    /**
     * Returns the default realm: the system property java.security.krb5.realm, or else
     * default_realm in [libdefaults].
     *
     * @return the default realm
     * @exception KrbException if no default realm is configured
     */
    public String getDefaultRealm() throws KrbException {
        String realm = getProperty(REALM_PROPERTY, null);
        if (realm == null) {
            realm = getDefault("default_realm", "libdefaults");
        }
        if (realm == null) {
            throw new KrbException("Krb5NoDefaultRealm", new Object[] { fileName });
        }
        return realm;
    }

    /**
     * Returns the KDCs of a realm, the kdc entries of its block in [realms].
     *
     * @param realm the realm, or null for the default realm
     * @return the KDCs separated by spaces, each "host" or "host:port"
     * @exception KrbException if the realm has no KDC configured
     */
    public String getKdcList(String realm) throws KrbException {
        if (realm == null) {
            realm = getDefaultRealm();
        }
        String kdcs = getDefault("kdc", realm);
        if (kdcs == null) {
            throw new KrbException("Krb5NoKdc", new Object[] { realm, fileName });
        }
        return kdcs;
    }

    /**
     * Returns the encryption types listed under a name in [libdefaults] (such as
     * default_tkt_enctypes), in order and without duplicates. Entries are enctype names
     * (des-cbc-crc, des-cbc-md5, des3-cbc-sha1, aes128-cts, aes256-cts, arcfour-hmac, ...) or
     * numbers, separated by spaces or commas; unknown and unsupported entries are skipped. When
     * the name is unset, the built-in defaults of EType are returned.
     *
     * @param name the name in [libdefaults]
     * @return the encryption type numbers
     * @exception KrbException if the list names no supported encryption type
     */
    public int[] defaultEtype(String name) throws KrbException {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return EType.getBuiltInDefaults();
        }
        List<Integer> etypes = new ArrayList<Integer>();
        for (String token : value.trim().split("[\\s,]+")) {
            int etype = getType(token);
            if (etype >= 0 && EType.isSupported(etype)) {
                if (!etypes.contains(Integer.valueOf(etype))) {
                    etypes.add(Integer.valueOf(etype));
                }
            } else if (Krb5Debug.on(Krb5Debug.CONFIG)) {
                new Krb5Debug("Config: ").out(Krb5Debug.CONFIG,
                        name + ": skipping unknown or unsupported encryption type " + token);
            }
        }
        if (etypes.isEmpty()) {
            throw new KrbException("Krb5NoSupportedEtype", new Object[] { name, value });
        }
        int[] result = new int[etypes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = etypes.get(i).intValue();
        }
        return result;
    }

    /**
     * Maps an encryption type name or number to its number.
     *
     * @return the number, or -1 for an unknown name
     */
    private static int getType(String input) {
        String name = input.toLowerCase();
        if (name.equals("des-cbc-crc")) {
            return EncryptedData.ETYPE_DES_CBC_CRC;
        } else if (name.equals("des-cbc-md4")) {
            return EncryptedData.ETYPE_DES_CBC_MD4;
        } else if (name.equals("des-cbc-md5")) {
            return EncryptedData.ETYPE_DES_CBC_MD5;
        } else if (name.equals("des3-cbc-sha1") || name.equals("des3-cbc-sha1-kd")
                || name.equals("des3-hmac-sha1")) {
            return EncryptedData.ETYPE_DES3_CBC_HMAC_SHA1_KD;
        } else if (name.equals("aes128-cts") || name.equals("aes128-cts-hmac-sha1-96")) {
            return EncryptedData.ETYPE_AES128_CTS_HMAC_SHA1_96;
        } else if (name.equals("aes256-cts") || name.equals("aes256-cts-hmac-sha1-96")) {
            return EncryptedData.ETYPE_AES256_CTS_HMAC_SHA1_96;
        } else if (name.equals("arcfour-hmac") || name.equals("arcfour-hmac-md5")
                || name.equals("rc4-hmac")) {
            return EncryptedData.ETYPE_ARCFOUR_HMAC;
        } else if (name.equals("arcfour-hmac-exp")) {
            return EncryptedData.ETYPE_ARCFOUR_HMAC_EXP;
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
