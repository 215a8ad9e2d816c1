/*
 * A Kerberos timestamp (RFC 4120 section 5.2.3): milliseconds since the epoch plus the extra
 * microseconds within the millisecond, so that the seconds and microseconds fields of Kerberos
 * messages (ctime/cusec, stime/susec) can be filled from one value. On the wire it is a DER
 * GeneralizedTime "YYYYMMDDHHMMSSZ" in UTC without fractional seconds. The clock-skew test
 * compares a time with the local clock, allowing the number of seconds set by clockskew in the
 * [libdefaults] section of the Kerberos configuration (300 when unset).
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * An immutable Kerberos time with microsecond precision.
 */
public class KerberosTime {

    /** Value for the boolean constructor that reads the current time. */
    public static final boolean NOW = true;

    /** Allowed clock skew in seconds when the configuration sets none. */
    public static final int DEFAULT_CLOCKSKEW = 300;

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");

    /** Milliseconds since 1970-01-01T00:00:00Z. */
    private final long kerberosTime;
    /** Microseconds within the millisecond, 0..999. */
    private final int microSeconds;

    /**
     * Creates the current time, or the zero time (the epoch) when initToNow is false.
     *
     * @param initToNow true for the current time
     */
    public KerberosTime(boolean initToNow) {
        if (initToNow) {
            Instant now = Instant.now();
            kerberosTime = now.toEpochMilli();
            microSeconds = (now.getNano() / 1000) % 1000;
        } else {
            kerberosTime = 0;
            microSeconds = 0;
        }
    }

    /**
     * Creates a time from milliseconds since the epoch.
     *
     * @param time milliseconds since the epoch
     */
    public KerberosTime(long time) {
        kerberosTime = time;
        microSeconds = 0;
    }

    /**
     * Decodes a GeneralizedTime of the form YYYYMMDDHHMMSSZ.
     *
     * @param encoding the DER value
     * @exception Asn1Exception if the tag or the time format is wrong
     */
    public KerberosTime(DerValue encoding) throws Asn1Exception, IOException {
        if (encoding.getTag() != DerValue.tag_GeneralizedTime) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        String text = new String(encoding.getDataBytes(), StandardCharsets.US_ASCII);
        if (text.length() != 15) {
            throw new Asn1Exception(Krb5.ASN1_BAD_TIMEFORMAT);
        }
        try {
            kerberosTime = LocalDateTime.parse(text, FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new Asn1Exception(Krb5.ASN1_BAD_TIMEFORMAT);
        }
        microSeconds = 0;
    }

    /**
     * Returns the DER encoding, a GeneralizedTime truncated to whole seconds.
     *
     * @return the encoded bytes
     */
    public byte[] asn1Encode() throws Asn1Exception, IOException {
        return new DerValue(DerValue.tag_GeneralizedTime,
                toString().getBytes(StandardCharsets.US_ASCII)).toByteArray();
    }

    /**
     * Returns the milliseconds since the epoch.
     */
    public long getTime() {
        return kerberosTime;
    }

    /**
     * Returns this time as a Date (millisecond precision).
     */
    public Date toDate() {
        return new Date(kerberosTime);
    }

    /**
     * Returns the microseconds within the second (0..999999), the value of the Kerberos
     * cusec and susec fields.
     */
    public int getMicroSeconds() {
        return (int) Math.floorMod(kerberosTime, 1000L) * 1000 + microSeconds;
    }

    /**
     * Tells whether this time lies within the configured clock skew of the local clock.
     */
    public boolean inClockSkew() {
        return Math.abs(kerberosTime - System.currentTimeMillis()) <= getDefaultSkew() * 1000L;
    }

    /**
     * Returns the allowed clock skew in seconds: clockskew from [libdefaults], or 300 when it
     * is unset or the configuration cannot be read.
     */
    public static int getDefaultSkew() {
        int skew = -1;
        try {
            skew = Config.getInstance().getDefaultIntValue("clockskew", "libdefaults");
        } catch (KrbException e) {
            if (Krb5Debug.on(Krb5Debug.CONFIG)) {
                new Krb5Debug("KerberosTime: ").out(Krb5Debug.CONFIG,
                        "cannot read clockskew, using default: " + e);
            }
        }
        return (skew < 0) ? DEFAULT_CLOCKSKEW : skew;
    }

    /**
     * Tells whether this time is later than another.
     *
     * @param time the other time
     */
    public boolean greaterThan(KerberosTime time) {
        return kerberosTime > time.kerberosTime
                || (kerberosTime == time.kerberosTime && microSeconds > time.microSeconds);
    }

    /**
     * Tells whether this is the zero time (the epoch), which Kerberos uses for "no time set".
     */
    public boolean isZero() {
        return kerberosTime == 0 && microSeconds == 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KerberosTime)) {
            return false;
        }
        KerberosTime other = (KerberosTime) obj;
        return kerberosTime == other.kerberosTime && microSeconds == other.microSeconds;
    }

    public int hashCode() {
        return 37 * Long.hashCode(kerberosTime) + microSeconds;
    }

    /**
     * Returns the time in GeneralizedTime form, e.g. 20240131120000Z.
     */
    public String toString() {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(kerberosTime), ZoneOffset.UTC).format(FORMAT);
    }
}
