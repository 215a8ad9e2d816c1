/*
 * Represents a GSS name either as a string plus a name-type Oid or as a set of mechanism-specific
 * names (MNs) cached per mechanism Oid. Constructors accept a string or bytes. Bytes of the export
 * type are parsed by importMechName into an MN at once. Any other input is kept as a string until
 * canonicalize asks the GSSManagerImpl for an MN and caches it. canonicalize returns a new
 * instance wrapping just that MN, so the result holds one mechanism and isMN is true. equals and
 * hashCode both rely on getComparisonString, which is built from the cached MNs when any exist.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.internal.util.KerberosString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class GSSNameImpl implements GSSName {

    /**
     * Two-byte token identifier that importMechName requires at the start of an exported name;
     * export writes the same two values from its own local array, so both must change together.
     */
    static byte[] TOK_ID = { (byte) 0x04, (byte) 0x01 };

    private String nameStr = null;
    /**
     * Null is allowed; isAnonymous and getStringNameType then fall back to latestMechName.
     */
    private Oid nameType = null; // initially null
    /**
     * Mechanism used when a constructor or equals canonicalizes without an explicit mechanism.
     */
    private Oid defaultMech = GSSManagerImpl.getDefaultMechOid();
    /**
     * Most recently created or imported MN; when set, it takes precedence in toString and
     * getStringNameType, and in isAnonymous when nameType is null.
     */
    private GSSNameSpi latestMechName = null;
    private GSSManagerImpl manager = null;
    /**
     * Cache from mechanism Oid to GSSNameSpi; its size decides isMN (exactly one entry) and feeds
     * getComparisonString, and canonicalize adds to it as a side effect.
     */
    private Hashtable mechNameList = new Hashtable(4);
    /**
     * Static, so the byte-array constructor's choice between UTF-8 and US-ASCII is shared by every
     * instance decoded afterwards.
     */
    private static Charset charset = Charset.forName("US-ASCII");
    private Debug debug = new Debug();

    public static Oid NT_HOSTBASED_SERVICE_RFC2743;
    static {
        // If the Oid cannot be built, the failure is only logged at debug level 5 and the field
        // stays null.
        try {
            NT_HOSTBASED_SERVICE_RFC2743 = new Oid("1.2.840.113554.1.2.1.4");
        } catch (Exception exc) {
            Debug d = new Debug();
            d.out(Debug.OPTS_CAT_CREDENTIAL,
                    "Exception creating Oid for NT_HOSTBASED_SERVICE_RFC2743"
                            + exc);
        }
    }
    static final Oid oldHostbasedServiceName;
    static {
        Oid tmp = null;
        // Any failure is swallowed, leaving the constant null.
        try {
            tmp = new Oid("1.3.6.1.5.6.2");
        } catch (Exception exc) {
        }
        oldHostbasedServiceName = tmp;
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType)
            throws GSSException {
        // Rejects a null string with BAD_NAME; a null nameType is accepted and stored as is.
        if (nameStr == null)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "NullName");
        
        // map 1.3.6.1.5.6.2 to NT_HOSTBASED_SERVICE
        if (oldHostbasedServiceName.equals(nameType)) {
            nameType = GSSName.NT_HOSTBASED_SERVICE;
        }

        this.nameType = nameType;
        this.manager = manager;
        this.nameStr = nameStr;
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType)
            throws GSSException {
        if (name == null)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "NullName");

        // map 1.3.6.1.5.6.2 to NT_HOSTBASED_SERVICE
        if (oldHostbasedServiceName.equals(nameType)) {
            nameType = GSSName.NT_HOSTBASED_SERVICE;
        }

        this.nameType = nameType;
        this.manager = manager;
        
        // Only an exported name is parsed here; the resulting MN is cached right away, so this
        // instance is already an MN without a canonicalize call.
        if (nameType != null && nameType.equals(GSSName.NT_EXPORT_NAME)) {
            GSSNameSpi mechName = importMechName(name);
            Oid mech = mechName.getMechanism();
            
            this.nameStr = mechName.toString();
            
            // Keyed by the mechanism Oid read from the token, which is the key canonicalize looks
            // up later.
            mechNameList.put(mech, mechName);
            this.latestMechName = mechName;
        } else {
            // when importing this type to an MN this string is mechanism specific, so no
            // parsing here.
            if (KerberosString.useUTF8()) {
                charset = Charset.forName("UTF-8");
            } else {
                charset = Charset.forName("US-ASCII");
            }

            // The name is kept in string form; a later canonicalize() call
            // turns it into a mechanism name.
            try {
                // new String with a Charset replaces undecodable bytes instead of throwing.
                nameStr = new String(name, charset);
            } catch (Exception exc) {
                nameStr = new String(name); // use default char set
            }
         }
    }

    GSSNameImpl(GSSManagerImpl manager, String nameStr, Oid nameType, Oid mechType)
            throws GSSException {
        // Field initializers, including defaultMech, run inside the delegated constructor, so
        // defaultMech is set before canonicalize below; the wrapper canonicalize returns is
        // discarded, but the cached entry makes this instance an MN.
        this(manager, nameStr, nameType);
        // now canonicalize using the default Oid or the given Oid
        canonicalize(mechType == null ? defaultMech : mechType);
    }

    GSSNameImpl(GSSManagerImpl manager, byte[] name, Oid nameType, Oid mechType)
            throws GSSException {
        // For an exported name the MN is already cached under its mechanism, so canonicalize with
        // that same mechanism finds it and creates nothing new.
        this(manager, name, nameType);
        // now canonicalize using the default Oid or the given Oid
        canonicalize(mechType == null ? defaultMech : mechType);
    }

    public boolean equals(GSSName otherName) throws GSSException {
        if (this == otherName)
            return true;

        if (otherName == null)
            return false;

        // Anonymous names never compare equal to anything except the identical object checked
        // above.
        if (isAnonymous() || otherName.isAnonymous())
            return false;

        otherName = otherName.canonicalize(defaultMech);
        // Both sides are canonicalized to this instance's default mechanism, which also caches
        // that MN here; an instance that was an MN for another mechanism then holds two entries,
        // so its isMN turns false and its hashCode changes.
        canonicalize(defaultMech);

        // Check for the string representation
        return (otherName instanceof GSSNameImpl)
                && getComparisonString().equals(((GSSNameImpl) otherName).getComparisonString());
    }

    public boolean equals(Object otherName) {
        try {
            // A ClassCastException for a non-GSSName argument, or a GSSException from
            // canonicalizing, is caught so the method returns false instead of throwing.
            return equals((GSSName) otherName);
        } catch (Exception exc) {
        }

        return false;
    }

    public int hashCode() {
        // Derived from getComparisonString, so two names hash alike only when their sets of cached
        // MNs render the same.
        return getComparisonString().hashCode();
    }

    /**
     * Helper method to get the string used for equals and hashcode.
     */
    private String getComparisonString() {
        // Example: one MN for mechanism M with text n gives "1||M:n", two give "2||A:x|B:y" after
        // sorting, and with no MN the result is ":" followed by nameStr.
        String comparison = "";
        int mechCount = mechNameList.size();
        
        if (mechCount > 0) {
            comparison += mechCount + "|";
            GSSNameSpi mn = null;
            
            Vector mnStrings = new Vector(mechCount);            
            Enumeration mechNames = mechNameList.elements();
            while (mechNames.hasMoreElements()) {
                mn = (GSSNameSpi) mechNames.nextElement();
                mnStrings.add(mn.getMechanism() + ":" + mn.toString());
            }
            
            String[] sortedMnStrings = (String[]) mnStrings.toArray(new String[0]);
            // Sorting removes dependence on Hashtable enumeration order, so the same set of MNs
            // always yields the same string.
            Arrays.sort(sortedMnStrings);
            for (int i=0; i<sortedMnStrings.length; i++) {
                comparison += "|" + sortedMnStrings[i];
            }
        } else if (nameType != null) {
            comparison += ":" + nameStr;
        } else {
            comparison += ":" + nameStr;
        }

        return comparison;
    }

    /**
     * Returns a mechanism name (MN) for a single mechanism. The mechanism
     * name is created on first request and cached per mechanism.
     */
    public GSSName canonicalize(Oid mechType) throws GSSException {
        // A null mechanism is rejected with BAD_MECH before the lookup, since Hashtable.get throws
        // NullPointerException on a null key.
        if (mechType == null)
            I18NException.throwGSSException(GSSException.BAD_MECH,
                    0, "NullMechType");

        GSSNameSpi mn = (GSSNameSpi) mechNameList.get(mechType);
        if (mn == null) {
            // Create one
            debug.out(Debug.OPTS_CAT_CREDENTIAL, "MN not found; creating one");
            // The manager builds the MN from the stored string and name type; if it throws
            // GSSException, nothing is cached.
            mn = createMechName(nameStr, nameType, mechType);
            mechNameList.put(mechType, mn);
            this.latestMechName = mn;
        }

        // The returned instance wraps only this MN, while this instance keeps every MN it has
        // cached.
        return new GSSNameImpl(manager, mn);
    }

    /**
     * Exported name layout: token id, 2-byte mech OID length, mech OID DER,
     * 4-byte name length, mechanism name bytes.
     */
    public byte[] export() throws GSSException {
        // Requires exactly one cached MN, so the single element taken below is the one exported.
        if (!isMN())
            I18NException.throwGSSException(GSSException.NAME_NOT_MN,
                    0, "NameNotMN");

        try {
            Enumeration mechNames = mechNameList.elements();
            GSSNameSpi mn = (GSSNameSpi) mechNames.nextElement();
            Oid mech = mn.getMechanism();

            byte[] mechDER = mech.getDER();
            byte[] mnBytes = mn.export();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] TOK_ID = { (byte) 0x04, (byte) 0x01 };
            os.write(TOK_ID, 0, TOK_ID.length);
            // Lengths are big-endian: an 11-byte mechanism DER gives 0x00 0x0B, and a 300-byte
            // name gives 0x00 0x00 0x01 0x2C in the four bytes below.
            os.write((mechDER.length >>> 8) & 0xFF);
            os.write((mechDER.length >>> 0) & 0xFF);
            os.write(mechDER, 0, mechDER.length);
            os.write((mnBytes.length >>> 24) & 0xFF);
            os.write((mnBytes.length >>> 16) & 0xFF);
            os.write((mnBytes.length >>> 8) & 0xFF);
            os.write((mnBytes.length >>> 0) & 0xFF);
            os.write(mnBytes, 0, mnBytes.length);
            return os.toByteArray();
        } catch (Exception exc) {
            // Any failure while encoding, including one from the MN's own export, is reported as
            // BAD_NAME carrying the exception text.
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "NameExportError",
                    new String[] { exc.toString() });
        }
        return null;
    }

    public String toString() {
        // Once an MN exists, its text is shown rather than the original string.
        if (this.latestMechName != null)
            return this.latestMechName.toString();
        return this.nameStr;
    }

    public Oid getStringNameType() throws GSSException {
        if (this.latestMechName != null)
            return this.latestMechName.getStringNameType();
        
        // this will go to mechs, so let them decode the string representation.
        return this.nameType;
    }

    public boolean isAnonymous() {
        // An explicit name type decides alone; the MN is consulted only when no type is stored.
        if (nameType != null)
            return nameType.equals(GSSName.NT_ANONYMOUS);
        
        if (this.latestMechName != null)
            return this.latestMechName.isAnonymousName();
        
        return false;
    }

    public boolean isMN() {
        return mechNameList.size() == 1;
    }

    public GSSNameSpi getMechName(Oid mech) {
        return (GSSNameSpi) mechNameList.get(mech);
    }

    private GSSNameSpi importMechName(byte[] name) throws GSSException {
        int offset = 0;

        // Each length check in this method rejects a truncated token with BAD_NAME before reading
        // past the end of the array.
        if (name.length < 2)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "ExportedNameTooShort",
                    new Integer[] { new Integer(name.length) });

        if (name[0] != GSSNameImpl.TOK_ID[0]
                || name[1] != GSSNameImpl.TOK_ID[1]) {
            String foundId = "{" + Integer.toHexString(name[0]) + ","
                    + Integer.toHexString(name[1]) + "}";
            String expectedId = "{" + Integer.toHexString(GSSNameImpl.TOK_ID[0]) + ","
                    + Integer.toHexString(GSSNameImpl.TOK_ID[1]) + "}";
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "BadExportedNameID",
                    new String[] { foundId, expectedId });
        }
        offset = 2;

        // the mech oid length in the next 2 bytes.
        if (name.length < offset + 2)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "ExportedNameTooShort",
                    new Integer[] { new Integer(name.length) });

        // mech oid stored in byte array
        int mechDERLen = ((name[offset] & 0xFF) << 8) + ((name[offset + 1] & 0xFF) << 0);
        // The two bytes just read are a big-endian length, e.g. 0x00 0x0B gives 11; offset now
        // points at the mechanism DER.
        offset += 2;

        if (name.length < offset + mechDERLen)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "ExportedNameTooShort",
                    new Integer[] { new Integer(name.length) });

        byte[] mechDER = new byte[mechDERLen];
        System.arraycopy(name, offset, mechDER, 0, mechDER.length);
        offset += mechDERLen;

        // The Oid constructor parses the DER bytes and throws GSSException if they are malformed.
        Oid mech = new Oid(mechDER);
        if (mech == null)
            I18NException.throwGSSException(GSSException.BAD_MECH,
                    0,
                    "NoMechOidInExportedName");

        if (name.length < offset + 4)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "ExportedNameTooShort",
                    new Integer[] { new Integer(name.length) });

        // mech name len
        int mechNameLen = ((name[offset] & 0xFF) << 24) + ((name[offset + 1] & 0xFF) << 16)
                + ((name[offset + 2] & 0xFF) << 8) + ((name[offset + 3] & 0xFF) << 0);
        // The name length is read big-endian like the Oid length; exactly that many bytes are
        // copied, so any trailing bytes in the token are ignored.
        offset += 4;

        if (mechNameLen < 0 || name.length - offset < mechNameLen)
            I18NException.throwGSSException(GSSException.BAD_NAME,
                    0,
                    "ExportedNameTooShort",
                    new Integer[] { new Integer(name.length) });

        byte[] mechNameBytes = new byte[mechNameLen];
        System.arraycopy(name, offset, mechNameBytes, 0, mechNameLen);

        // The mechanism-specific bytes go to the manager with the export name type, so the
        // mechanism named in the token interprets them.
        return createMechName(mechNameBytes, mech);
    }

    private GSSNameSpi createMechName(byte[] name, Oid mech)
            throws GSSException {
        return manager.createMechName(name, GSSName.NT_EXPORT_NAME, mech);
    }

    private GSSNameSpi createMechName(String name, Oid nameType, Oid mech) throws GSSException {
        return manager.createMechName(name, nameType, mech);
    }

    /**
     * Wraps an existing mechanism name; called from canonicalize().
     */
    GSSNameImpl(GSSManagerImpl mgr, GSSNameSpi mn) {
        // Used by canonicalize; the name type and string are taken from the MN, so the wrapper
        // reports the mechanism's view of the name.
        this.manager = mgr;
        Oid mechOid = mn.getMechanism();
        // Holding exactly one entry makes isMN true for the wrapper.
        mechNameList.put(mechOid, mn);
        this.latestMechName = mn;
        this.nameType = mn.getStringNameType();
        this.nameStr = mn.toString();
    }

}
