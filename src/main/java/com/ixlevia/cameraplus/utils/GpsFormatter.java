/*
 * Formats GPS coordinates for EXIF: hemisphere letters come from the sign, and a
 * degrees/minutes/seconds rational string is built from the absolute value.
 */
package com.ixlevia.cameraplus.utils;

public class GpsFormatter {
    private static StringBuilder builder = new StringBuilder(20);

    public static String getLatitudeRef(double latitude) {
        return latitude < 0 ? "S" : "N";
    }

    public static String getLongitudeRef(double longitude) {
        return longitude < 0 ? "W" : "E";
    }

    /**
     * Converts the GPS coordinate to FRACTIONS : D/1,M/1,S/1000
     *
     * @param coord Location
     * @return Formatted location
     */
    public static final String toExifCoordinate(double coord) {
        double coordinate = Math.abs(coord);
        // The shared static builder is reused across calls, so the class lock keeps concurrent
        // calls from mixing their text.
        synchronized (GpsFormatter.class) {
            int degree = (int) coordinate;
            coordinate *= 60;
            coordinate -= (degree * 60.0d);
            int minute = (int) coordinate;
            coordinate *= 60;
            coordinate -= minute * 60.0d;
            // Seconds are truncated to thousandths. For example, 37.5 gives degree 37, minute 30
            // and second 0, so the result is 37/1,30/1,0/1000; -37.5 gives the same string, and
            // getLatitudeRef supplies the sign.
            int second = (int) (coordinate * 1000);

            builder.setLength(0);
            builder.append(degree).append("/1").append(',')
                    .append(minute).append("/1").append(',')
                    .append(second).append("/1000");
            return builder.toString();
        }
    }
}
