/*
 * Static date, time and string helpers. getIsoTimestamp writes the current local time as
 * yyyy-MM-ddTHH:mm:ss with a '+hh:mm' zone, and parseIsoDate reads that form back by dropping the
 * zone's colon before parsing. The formatters are static SimpleDateFormat instances shared across
 * callers.
 */
package jp.co.fenrovex.bsd.ad.store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class TimeUtil {
    private static final SimpleDateFormat isoDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    private static final SimpleDateFormat dateOnlyFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private static final SimpleDateFormat timeOnlyFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

    private static final SimpleDateFormat slashDateFormat =
            new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);

    public static String randomUuid() {
        // all UUIDs become up-cased
        return UUID.randomUUID().toString().toUpperCase();
    }
    static String toSlashDate(String isoDate) {
        String slashDate;
        try {
            if(isoDate == null)
                return null;

            // Takes characters 0-3, 5-6 and 8-9 without checking the separators, so
            // 'yyyy-MM-dd...' becomes 'yyyy/MM/dd'; null, or a string shorter than 10 characters,
            // gives null.
            slashDate = isoDate.substring(0, 4) + "/" + isoDate.substring(5, 7) + "/" +
                    isoDate.substring(8, 10);
        } catch(IndexOutOfBoundsException e) {
            slashDate = null;
        }

        return slashDate;
    }

    static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for(byte b : bytes) {
            // Masking with 0xff maps negative bytes into 0-255, and single digits get a leading
            // zero, so bytes 0x0A and -1 give '0AFF'.
            String hex = Integer.toHexString(b & 0xff);
            if(hex.length() == 1)
                sb.append('0').append(hex);
            else
                sb.append(hex);
        }

        return sb.toString().toUpperCase();
    }


    public static String getTodayDate() {
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, hence the +1; there is no zero padding, so single-digit
        // months and days come out as one digit.
        return String.valueOf(c.get(Calendar.YEAR)) + "-" +
                String.valueOf(c.get(Calendar.MONTH) + 1) + "-" + String.valueOf(c.get(Calendar.DATE));
    }

    /**
     * Takes the zone as getIsoTimestamp writes it ("+09:00") or as "+0900". Returns null if parsing
     * fails.
     */
    static synchronized Date parseIsoDate(String isoDate) {
        Date date = null;

        try {
            // The regex removes the colon only from a trailing zone like '+09:00', because the Z
            // pattern here expects '+0900'.
            date = isoDateTimeFormat.parse(isoDate.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch(ParseException e) {
        }

        return date;
    }

    public static String getIsoTimestamp() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();

        // %Tz gives offsets like '+0900', so the colon is put back after the sign and the hours.
        String timezone = String.format("%1Tz", cal);
        Date dateOnly = date;
        Date timeTmp = date;

        return dateOnlyFormat.format(dateOnly) + "T" + timeOnlyFormat.format(timeTmp) +
                timezone.substring(0, 3) + ":" + timezone.substring(3);
    }

    public static String normalizeModelName(String model) {
        if (model == null) return null;
        String trim = model.trim();
        String canon = "canon";
        String series = "series";
        // The prefix and suffix checks are case-insensitive through Locale.ENGLISH lowercasing,
        // and the result is trimmed again after each cut.
        if (trim.toLowerCase(Locale.ENGLISH).startsWith(canon)) {
            trim = trim.substring(canon.length());
        }
        if (trim.toLowerCase(Locale.ENGLISH).endsWith(series)) {
            trim = trim.substring(0, trim.length() - series.length());
        }
        trim = trim.trim();
        return trim;
    }
}
