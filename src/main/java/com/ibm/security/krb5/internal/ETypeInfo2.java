/*
 * One entry of the ETYPE-INFO2 (RFC 4120 section 5.2.7.5) or the older ETYPE-INFO (section
 * 5.2.7.4) padata a KDC sends with KDC_ERR_PREAUTH_REQUIRED or in an AS reply: an encryption type
 * the KDC holds a key of the client in, with the salt (a KerberosString in ETYPE-INFO2, an OCTET
 * STRING in ETYPE-INFO) and, in ETYPE-INFO2 only, the string-to-key parameters the client must
 * use to make that key from its password. parse reads the whole list from a padata value.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.internal.util.KerberosString;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ETYPE-INFO2-ENTRY or ETYPE-INFO-ENTRY.
 */
public class ETypeInfo2 {

    /** The encryption type. */
    public final int etype;
    /** The salt, or null for the default salt of the principal. */
    public final String salt;
    /** The string-to-key parameters, or null for the defaults of the etype. */
    public final byte[] s2kparams;

    /**
     * Creates an entry.
     *
     * @param etype     the encryption type
     * @param salt      the salt, may be null
     * @param s2kparams the string-to-key parameters, may be null
     */
    public ETypeInfo2(int etype, String salt, byte[] s2kparams) {
        this.etype = etype;
        this.salt = salt;
        this.s2kparams = s2kparams;
    }

    private ETypeInfo2(DerValue encoding, boolean info2) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(encoding, -1);
        etype = KrbAsn1.intField(in, 0);
        DerValue v = KrbAsn1.field(in, 1, true);
        if (v == null) {
            salt = null;
        } else if (info2) {
            salt = new KerberosString(v).toString();
        } else {
            salt = new String(v.getOctetString(), StandardCharsets.UTF_8);
        }
        v = info2 ? KrbAsn1.field(in, 2, true) : null;
        s2kparams = (v == null) ? null : v.getOctetString();
    }

    /**
     * Decodes the entries of a PA-ETYPE-INFO2 or PA-ETYPE-INFO padata value.
     *
     * @param padataType Krb5.PA_ETYPE_INFO2 or Krb5.PA_ETYPE_INFO
     * @param value      the padata value
     * @return the entries in the KDC's order of preference
     * @exception Asn1Exception if the value is not such a list
     */
    public static ETypeInfo2[] parse(int padataType, byte[] value) throws Asn1Exception, IOException {
        DerInputStream in = KrbAsn1.contents(new DerValue(value), -1);
        List<ETypeInfo2> list = new ArrayList<ETypeInfo2>();
        while (in.available() > 0) {
            list.add(new ETypeInfo2(in.getDerValue(), padataType == Krb5.PA_ETYPE_INFO2));
        }
        return list.toArray(new ETypeInfo2[list.size()]);
    }
}
