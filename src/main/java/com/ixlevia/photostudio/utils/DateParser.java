package com.ixlevia.photostudio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateParser {
    /**
     * Tried in order and the first one that parses wins, so more specific patterns must come
     * before shorter ones they would shadow.
     */
    private final static SimpleDateFormat[] FORMATS = new SimpleDateFormat[]{
            // Dates look like this in HTTP
            // Date: Fri, 31 Dec 1999 23:59:59 GMT
            // Date: Sun, 17 May 1998 03:00:00 GMT+01:00
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US),

            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm zzzz", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSzzzz", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzzz", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss z", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US),

            // Same as above, without tz
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),

            new SimpleDateFormat("yyyy-MM-dd'T'HHmmss.SSSz", Locale.US),

            // Date without time of day. Has to be placed after the formats above
            // or will match them
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),

            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),

            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US),

            //MM:dd:yyyy HH:mm:ss
            new SimpleDateFormat("MM:dd:yyyy HH:mm:ss", Locale.US),

            //dd:MM:yyyy HH:mm:ss
            new SimpleDateFormat("dd:MM:yyyy HH:mm:ss", Locale.US),

            //MM/dd/yyyy HH:mm:ss
            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US),

            //dd/MM/yyyy HH:mm:ss
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)
    };

    /**
     * SimpleDateFormat is not thread-safe and these instances are shared, so concurrent calls can
     * interfere.
     */
    public static Date parseDate(String inputDate) {
        // With null input or when no format matches, the current time is returned.
        Date outputDate = new Date(System.currentTimeMillis());
        if (inputDate == null) {
            return outputDate;
        }
        for (SimpleDateFormat f : DateParser.FORMATS) {
            try {
                // parse accepts a matching prefix, so trailing text after a match is ignored.
                outputDate = f.parse(inputDate);
                break;
            } catch (ParseException ignored) {
            }
        }
        return outputDate;
    }
}
