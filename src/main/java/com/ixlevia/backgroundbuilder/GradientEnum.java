/*
 * Catalogs fixed multi-stop color gradients, each built from a default angle and an array of
 * ColorStop entries. Every constant passes angle 0.0, and each has stops whose positions rise from
 * 0.0 to 1.0. The color strings are parsed by Color.parseColor when the enum class initializes, so
 * a malformed string in any entry makes loading of the whole enum fail. GradientUtils reads
 * getColors() to build its colors and positions arrays index by index, so stop i always supplies
 * both position i and color i.
 */
package com.ixlevia.backgroundbuilder;

public enum GradientEnum {

    /**
     * Three stops only: a short blend over the first 13 percent, then one long blend across the
     * remaining 87 percent.
     */
    g101(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#292829"),
                    new ColorStop(0.13f, "#330776"),
                    new ColorStop(1.0f, "#fbdd97")
            }
    ),
    g102(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#401ea7"),
                    new ColorStop(0.2f, "#993982"),
                    new ColorStop(0.54f, "#ff9b9b"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g103(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#351693"),
                    new ColorStop(0.31f, "#993982"),
                    new ColorStop(0.69f, "#bfbfbf"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    /**
     * One of six entries with six stops, the largest count in the table; each stop adds one slot
     * to the colors and positions arrays built in GradientUtils.
     */
    g104(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.11f, "#0a2d6f"),
                    new ColorStop(0.21f, "#0d528d"),
                    new ColorStop(0.43f, "#e69556"),
                    new ColorStop(0.66f, "#ffe5a8"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g105(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.21f, "#615a0a"),
                    new ColorStop(0.50f, "#93a47e"),
                    new ColorStop(0.74f, "#ffe5a8"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    /**
     * The first blend spans only 0.0 to 0.05, so the starting color gives way within the first 5
     * percent of the gradient line.
     */
    g106(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.05f, "#134913"),
                    new ColorStop(0.20f, "#940f58"),
                    new ColorStop(0.41f, "#e69556"),
                    new ColorStop(0.70f, "#f4e9d0"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    /**
     * The first blend covers 65 percent of the line, leaving the last two transitions to share the
     * remaining 35 percent.
     */
    g115(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#620f47"),
                    new ColorStop(0.65f, "#ffc607"),
                    new ColorStop(0.83f, "#f0e4b6"),
                    new ColorStop(1.0f, "#faf6f3")
            }
    ),
    g117(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#251458"),
                    new ColorStop(0.13f, "#014a7f"),
                    new ColorStop(0.62f, "#fbdac0"),
                    new ColorStop(1.0f, "#faf6f3")
            }
    ),
    /**
     * The last two stops share "#fafcfb" at 0.83 and 1.0, so the final 17 percent of the line is
     * one solid color.
     */
    g121(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#414143"),
                    new ColorStop(0.1f, "#45322e"),
                    new ColorStop(0.46f, "#c2cb6e"),
                    new ColorStop(0.55f, "#ebd077"),
                    new ColorStop(0.83f, "#fafcfb"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    g123(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#6a0d17"),
                    new ColorStop(0.13f, "#ef4136"),
                    new ColorStop(0.76f, "#f7e464"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    g125(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.35f, "#826b0b"),
                    new ColorStop(0.55f, "#ce9d97"),
                    new ColorStop(0.77f, "#dddee3"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    g126(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.30f, "#ed2c1d"),
                    new ColorStop(0.72f, "#f3c379"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    /**
     * As in g121, the stops at 0.86 and 1.0 repeat "#fafcfb", giving a solid band over the last 14
     * percent.
     */
    g127(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#4c483d"),
                    new ColorStop(0.13f, "#402708"),
                    new ColorStop(0.33f, "#98511c"),
                    new ColorStop(0.72f, "#ebec77"),
                    new ColorStop(0.86f, "#fafcfb"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    /**
     * Also ends with "#fafcfb" at both 0.86 and 1.0, so the final 14 percent is flat.
     */
    g128(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#3d3d3d"),
                    new ColorStop(0.33f, "#804340"),
                    new ColorStop(0.72f, "#f6f0e0"),
                    new ColorStop(0.86f, "#fafcfb"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    g129(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#3d3d3d"),
                    new ColorStop(0.33f, "#674080"),
                    new ColorStop(0.78f, "#f6f0e0"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    g130(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#073954"),
                    new ColorStop(0.23f, "#487895"),
                    new ColorStop(0.61f, "#fac0b4"),
                    new ColorStop(1.0f, "#fafcfb")
            }
    ),
    /**
     * The final blend runs only from 0.97 to 1.0, a change squeezed into the last 3 percent of the
     * line.
     */
    g132(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#3e1668"),
                    new ColorStop(0.49f, "#e9752f"),
                    new ColorStop(0.97f, "#aff3b3"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g133(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#3e1668"),
                    new ColorStop(0.15f, "#604c65"),
                    new ColorStop(0.32f, "#607394"),
                    new ColorStop(0.64f, "#d6e698"),
                    new ColorStop(0.78f, "#e6f1cd"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    /**
     * The first two stops share "#631c78" at 0.0 and 0.14, so the gradient opens with a solid band
     * over 14 percent before blending.
     */
    g134(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#631c78"),
                    new ColorStop(0.14f, "#631c78"),
                    new ColorStop(0.32f, "#ad1e51"),
                    new ColorStop(0.67f, "#deeeca"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g137(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#202123"),
                    new ColorStop(0.16f, "#2a3245"),
                    new ColorStop(0.37f, "#8ba2c3"),
                    new ColorStop(0.69f, "#d9d2f3"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g138(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#7c2939"),
                    new ColorStop(0.18f, "#e36c82"),
                    new ColorStop(0.68f, "#ffcd82"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    /**
     * Three stops: one long blend up to 0.88, then a short one over the last 12 percent.
     */
    g139(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#c556ff"),
                    new ColorStop(0.88f, "#c4e8ff"),
                    new ColorStop(1.0f, "#daebf5")
            }
    ),
    /**
     * "#000000" is held from 0.0 to 0.11 because two stops repeat it, so the first 11 percent is
     * solid.
     */
    g140(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#000000"),
                    new ColorStop(0.11f, "#000000"),
                    new ColorStop(0.84f, "#bae4ff"),
                    new ColorStop(1.0f, "#ffffff")
            }
    ),
    g141(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#7a0000"),
                    new ColorStop(0.22f, "#8c1f7e"),
                    new ColorStop(0.40f, "#6b6bcf"),
                    new ColorStop(0.58f, "#49b0ce"),
                    new ColorStop(0.80f, "#b8edb8"),
                    new ColorStop(1.0f, "#ffffaf")
            }
    ),
    g142(
            0.0,
            new ColorStop[] {
                    new ColorStop(0.0f, "#7c2939"),
                    new ColorStop(0.21f, "#e36c82"),
                    new ColorStop(0.47f, "#ffcd82"),
                    new ColorStop(0.77f, "#d0ffd0"),
                    new ColorStop(1.0f, "#ffffff")
            }
    )
    ;




    /**
     * Angle passed as the first constructor argument; each constant in this table passes 0.0.
     */
    private final double mDefaultAngle;
    /**
     * Stops in the order given by the constant; positions are ascending and run from 0.0 to 1.0 in
     * every entry.
     */
    private final ColorStop[] mColors;

    /**
     * The varargs parameter receives each constant's explicit ColorStop[] as the array itself, so
     * mColors holds that exact array.
     */
    GradientEnum(double angle, ColorStop... colors) {
        mDefaultAngle = angle;
        mColors = colors;
    }

    /**
     * Returns the stored array rather than a copy, so writing into it would change this gradient
     * for every later caller of the constant.
     */
    public ColorStop[] getColors() {
        return mColors;
    }
}
