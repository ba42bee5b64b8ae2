/*
 * Holds a fixed set of built-in text styles with negative ids and hands them out by group. The
 * styles are created once, when the single instance is built. Each group maps to an id range, and
 * getStylesForGroup returns every style whose id falls in that group's range.
 */
package com.ixlevia.photostudio.utils;

import android.util.Pair;

import com.ixlevia.photostudio.data.TextCookie;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class TextCookieStyleManager {
    private static TextCookieStyleManager instance;
    /**
     * Each pair holds the upper bound first and the lower bound second, since the ids are
     * negative.
     */
    private Hashtable<Integer, Pair<Integer, Integer>> styleRanges;
    private Hashtable<Integer, TextCookie> styles;

    private TextCookieStyleManager() {
        styleRanges = new Hashtable<Integer, Pair<Integer, Integer>>();
        // Group 1 spans ids -2 down to -23, which is 22 styles.
        styleRanges.put(1, new Pair<Integer, Integer>(-2, -23));
        // Group 2 spans ids -24 down to -33, which is 10 styles.
        styleRanges.put(2, new Pair<Integer, Integer>(-24, -33));

        styles = new Hashtable<Integer, TextCookie>();
        initStyles();
    }

    public static TextCookieStyleManager getInstance() {
        if (instance == null) {
            instance = new TextCookieStyleManager();
        }
        return instance;
    }

    /**
     * Each key equals the id passed as createStyle's first argument, which the range check reads
     * back through getId. Styles -2 to -23 use the three-argument form, and -24 to -33 the
     * eight-argument form.
     */
    private void initStyles() {
        styles.put(-2, TextCookie.createStyle(-2, 100001150, 100001172));
        styles.put(-3, TextCookie.createStyle(-3, 100001151, 100001173));
        styles.put(-4, TextCookie.createStyle(-4, 100001152, 100001174));
        styles.put(-5, TextCookie.createStyle(-5, 100001153, 100001175));
        styles.put(-6, TextCookie.createStyle(-6, 100001154, 100001176));
        styles.put(-7, TextCookie.createStyle(-7, 100001155, 100001177));
        styles.put(-8, TextCookie.createStyle(-8, 100001156, 100001178));
        styles.put(-9, TextCookie.createStyle(-9, 100001157, 100001179));
        styles.put(-10, TextCookie.createStyle(-10, 100001158, 100001180));
        styles.put(-11, TextCookie.createStyle(-11, 100001159, 100001181));
        styles.put(-12, TextCookie.createStyle(-12, 100001160, 100001182));
        styles.put(-13, TextCookie.createStyle(-13, 100001161, 100001183));
        styles.put(-14, TextCookie.createStyle(-14, 100001162, 100001184));
        styles.put(-15, TextCookie.createStyle(-15, 100001163, 100001185));
        styles.put(-16, TextCookie.createStyle(-16, 100001164, 100001186));
        styles.put(-17, TextCookie.createStyle(-17, 100001165, 100001187));
        styles.put(-18, TextCookie.createStyle(-18, 100001166, 100001188));
        styles.put(-19, TextCookie.createStyle(-19, 100001167, 100001189));
        styles.put(-20, TextCookie.createStyle(-20, 100001168, 100001190));
        styles.put(-21, TextCookie.createStyle(-21, 100001169, 100001191));
        styles.put(-22, TextCookie.createStyle(-22, 100001170, 100001192));
        styles.put(-23, TextCookie.createStyle(-23, 100001171, 100001193));
        styles.put(-24, TextCookie.createStyle(-24, 100001194, 100001195, 64, 158, 6, 45, 26));
        styles.put(-25, TextCookie.createStyle(-25, 100001196, 100001197, 67, 191, 16, 29, 32));
        styles.put(-26, TextCookie.createStyle(-26, 100001198, 100001199, 65, 250, 6, 45, 24));
        styles.put(-27, TextCookie.createStyle(-27, 100001200, 100001201, 41, 250, 12, 29, 33));
        styles.put(-28, TextCookie.createStyle(-28, 100001212, 100001213, 26, 250, 37, 29, 40));
        styles.put(-29, TextCookie.createStyle(-29, 100001202, 100001203, 50, 250, 12, 29, 33));
        styles.put(-30, TextCookie.createStyle(-30, 100001204, 100001205, 42, 250, 12, 29, 33));
        styles.put(-31, TextCookie.createStyle(-31, 100001206, 100001207, 41, 250, 44, 29, 40));
        styles.put(-32, TextCookie.createStyle(-32, 100001208, 100001209, 50, 250, 44, 29, 40));
        styles.put(-33, TextCookie.createStyle(-33, 100001210, 100001211, 50, 77, 15, 29, 36));
    }

    /**
     * Precondition: groupId must be 1 or 2. Any other value gets null from styleRanges and throws
     * a NullPointerException. For group 2, id -28 passes because -33 <= -28 <= -24. Results follow
     * Hashtable order, which is not sorted.
     */
    public Vector<TextCookie> getStylesForGroup(int groupId) {
        Vector<TextCookie> v = new Vector<TextCookie>();
        for (Map.Entry<Integer, TextCookie> entry : styles.entrySet()) {
            TextCookie cookie = entry.getValue();
            if (cookie.getId() >= styleRanges.get(groupId).second &&  cookie.getId() <= styleRanges.get(groupId).first) {
                v.add(cookie);
            }
        }
        return v;
    }
}
