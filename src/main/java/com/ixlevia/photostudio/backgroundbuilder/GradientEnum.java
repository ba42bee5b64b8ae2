/*
 * Holds a fixed catalogue of 129 preset gradients, each an enum constant that pairs a default
 * angle with an ordered list of ColorStop entries. Java builds every constant once when the enum
 * class is initialised. The constructor stores the angle and the stop array as given, and the two
 * getters return them unchanged. getPositions walks the stored stops and copies their positions
 * into a fresh float array whose indexes line up with the array from getColors. A consumer
 * therefore reads a constant's colors and positions together and applies its angle. Nothing here
 * parses the color strings or checks the stop data, so any such work happens wherever the stops
 * are consumed.
 */
package com.ixlevia.photostudio.backgroundbuilder;

import com.ixlevia.backgroundbuilder.ColorStop;

/**
 * Constants run from g01 to g129 with no gap, and values() returns them in declaration order, so
 * ordinal() is 0 for g01 and 128 for g129. Inserting or reordering constants shifts the ordinal of
 * every later one. Renaming changes the string that name() returns and valueOf accepts. Names are
 * zero-padded, so valueOf("g01") resolves but valueOf("g1") throws IllegalArgumentException. Any
 * code that keys a preset by ordinal or name depends on this order and these exact names.
 */
public enum GradientEnum {
    /**
     * Each constant passes its default angle first and then its stops as varargs, each ColorStop
     * taking a float position and a color string. g01 has angle 60 and two stops at 0f and 1f.
     * getPositions therefore returns {0f, 1f}, and getColors returns those two stops in the same
     * order.
     */
    g01(60, new ColorStop(0f, "#ff84ad"), new ColorStop(1f, "#a2dbff")),
    g02(28, new ColorStop(0f, "#f8ff84"), new ColorStop(1f, "#91d9ff")),
    g03(90, new ColorStop(0f, "#f44051"), new ColorStop(1f, "#ff959f")),
    g04(90, new ColorStop(0f, "#828282"), new ColorStop(1f, "#dddddd")),
    /**
     * Three-stop form: the middle stop sits at 0.74f, so getPositions for g05 yields {0f, 0.74f,
     * 1f}, and index 1 of getColors is the stop at 0.74f. Stop counts differ from constant to
     * constant, so callers must size their own work from getColors().length rather than assume two
     * stops.
     */
    g05(76, new ColorStop(0f, "#b3d673"), new ColorStop(0.74f, "#b8f5d1"), new ColorStop(1f, "#d0de73")),
    g06(90, new ColorStop(0f, "#f17a7c"), new ColorStop(0.76f, "#be595b"), new ColorStop(1f, "#fd9b9d")),
    /**
     * Angles can be negative, as -125 is here, and the table also holds 0 and values above 90,
     * such as 140 for g32. The constructor stores them unchanged, so any wrapping or normalising
     * of an angle is left to whatever reads getDefaultAngle.
     */
    g07(-125, new ColorStop(0f, "#882300"), new ColorStop(0.52f, "#ff7200"), new ColorStop(1f, "#ffcc00")),
    g08(90, new ColorStop(0f, "#9b0000"), new ColorStop(1f, "#ff8400")),
    g09(90, new ColorStop(0f, "#5ea6ff"), new ColorStop(0.44f, "#008aff"), new ColorStop(1f, "#94cbff")),
    g10(90, new ColorStop(0f, "#e9a3f7"), new ColorStop(0.49f, "#ea4af8"), new ColorStop(1f, "#e9b5f6")),
    g11(90, new ColorStop(0f, "#47c0d2"), new ColorStop(0.47f, "#4677c1"), new ColorStop(1f, "#3ec7e9")),
    g12(90, new ColorStop(0f, "#ed9017"), new ColorStop(0.5f, "#f8d04a"), new ColorStop(1f, "#f6e6b5")),
    g13(90, new ColorStop(0f, "#536200"), new ColorStop(0.22f, "#404d00"), new ColorStop(1f, "#9eb500")),
    g14(90, new ColorStop(0f, "#e3e4d3"), new ColorStop(0.22f, "#6c8000"), new ColorStop(1f, "#e9ef8a")),
    g15(90, new ColorStop(0f, "#959c3f"), new ColorStop(1f, "#d6daa6")),
    g16(90, new ColorStop(0f, "#febed2"), new ColorStop(0.42f, "#fd94a8"), new ColorStop(1f, "#fddfe5")),
    g17(90, new ColorStop(0f, "#70a09a"), new ColorStop(1f, "#d4f9f7")),
    g18(90, new ColorStop(0f, "#ffcf84"), new ColorStop(1f, "#ff8098")),
    g19(90, new ColorStop(0f, "#4f326a"), new ColorStop(1f, "#e2a380")),
    g20(45, new ColorStop(0f, "#eedbba"), new ColorStop(1f, "#cc947b")),
    g21(110, new ColorStop(0f, "#39313d"), new ColorStop(0.55f, "#fcffb4"), new ColorStop(1f, "#cc947b")),
    g22(-41, new ColorStop(0f, "#af9ed7"), new ColorStop(1f, "#305d80")),
    g23(102, new ColorStop(0f, "#670260"), new ColorStop(1f, "#f28b7a")),
    g24(50, new ColorStop(0f, "#f98b68"), new ColorStop(0.51f, "#f5cc72"), new ColorStop(1f, "#fe0065")),
    /**
     * A color string may repeat within one constant, as it does at 0.23f and 1f here. Each
     * occurrence stays a separate entry, so getColors and getPositions both return arrays of
     * length five for g25.
     */
    g25(90, new ColorStop(0f, "#f5d99a"), new ColorStop(0.23f, "#c2ac7d"), new ColorStop(0.51f, "#ddc489"), new ColorStop(0.68f, "#edd399"), new ColorStop(1f, "#c2ac7d")),
    g26(90, new ColorStop(0f, "#485d78"), new ColorStop(0.51f, "#e18379"), new ColorStop(1f, "#e4bea7")),
    g27(90, new ColorStop(0f, "#485d78"), new ColorStop(0.51f, "#7b9c87"), new ColorStop(1f, "#d4d9a1")),
    g28(74, new ColorStop(0f, "#764a6b"), new ColorStop(0.51f, "#e38b75"), new ColorStop(1f, "#edd29a")),
    g29(74, new ColorStop(0f, "#5d4c78"), new ColorStop(0.51f, "#8d5e88"), new ColorStop(1f, "#d19b91")),
    /**
     * The same two color strings alternate at 0.14f, 0.37f, 0.55f and 0.75f. getPositions returns
     * all six positions, {0f, 0.14f, 0.37f, 0.55f, 0.75f, 1f}, in that order, with no merging of
     * repeated colors.
     */
    g30(50, new ColorStop(0f, "#b4b4b4"), new ColorStop(0.14f, "#6d6d6d"), new ColorStop(0.37f, "#bababa"), new ColorStop(0.55f, "#6d6d6d"), new ColorStop(0.75f, "#bababa"), new ColorStop(1f, "#979797")),
    g31(50, new ColorStop(0f, "#f5d99a"), new ColorStop(0.13f, "#c2ac7d"), new ColorStop(0.51f, "#ffe29f"), new ColorStop(0.68f, "#c2ac7d"), new ColorStop(0.85f, "#eaca7f"), new ColorStop(1f, "#c2ac7d")),
    /**
     * g32 combines the angle 140 with seven stops. Both values are kept exactly as written, and
     * the seven positions reach the caller in the order listed.
     */
    g32(140, new ColorStop(0f, "#8d5d85"), new ColorStop(0.09f, "#604a7b"), new ColorStop(0.25f, "#cd9d93"), new ColorStop(0.39f, "#8d5d85"), new ColorStop(0.6f, "#cd9d93"), new ColorStop(0.85f, "#8d5d85"), new ColorStop(1f, "#604a7b")),
    g33(60, new ColorStop(0f, "#03cbe4"), new ColorStop(0.38f, "#0080c7"), new ColorStop(1f, "#021e68")),
    g34(125, new ColorStop(0f, "#ad70d4"), new ColorStop(0.47f, "#ad70d4"), new ColorStop(1, "#a74fc4")),
    g35(51, new ColorStop(0f, "#97461a"), new ColorStop(0.27f, "#fbd8c5"), new ColorStop(0.48f, "#97461a"), new ColorStop(0.72f, "#fbd8c5"), new ColorStop(1f, "#6c2e16")),
    g36(51, new ColorStop(0f, "#38021c"), new ColorStop(0.18f, "#9a1e76"), new ColorStop(1f, "#7f7cf1")),
    g37(51, new ColorStop(0f, "#9a1e76"), new ColorStop(0.46f, "#fed82f"), new ColorStop(1f, "#8be8de")),
    g38(90, new ColorStop(0f, "#a18e5f"), new ColorStop(0.18f, "#f1f083"), new ColorStop(1f, "#bdb06c")),
    g39(51, new ColorStop(0f, "#b30050"), new ColorStop(0.19f, "#f55c00"), new ColorStop(0.52f, "#fcc2b8"), new ColorStop(0.71f, "#f55c00"), new ColorStop(1f, "#fcf6b8")),
    g40(51, new ColorStop(0f, "#2e0e37"), new ColorStop(0.52f, "#a72585"), new ColorStop(1f, "#8673e6")),
    g41(51, new ColorStop(0f, "#ffb43d"), new ColorStop(0.38f, "#f9f943"), new ColorStop(0.76f, "#72aaf4"), new ColorStop(1f, "#72aaf4")),
    g42(51, new ColorStop(0f, "#d5f37a"), new ColorStop(0.45f, "#f9f8d2"), new ColorStop(0.76f, "#b4e6ad")),
    g43(90, new ColorStop(0f, "#91eef6"), new ColorStop(1f, "#0f70ad")),
    g44(40, new ColorStop(0f, "#abe6fc"), new ColorStop(1f, "#0fa96d")),
    g45(90, new ColorStop(0f, "#4f8016"), new ColorStop(1f, "#bde28c")),
    g46(90, new ColorStop(0f, "#b1ac05"), new ColorStop(1f, "#fff4b6")),
    g47(90, new ColorStop(0f, "#0a5c58"), new ColorStop(1f, "#31cbc0")),
    g48(52, new ColorStop(0f, "#d22a05"), new ColorStop(1f, "#f8aa97")),
    g49(52, new ColorStop(0f, "#720826"), new ColorStop(0.3f, "#98143a"), new ColorStop(1f, "#ff618e")),
    g50(62, new ColorStop(0f, "#c89961"), new ColorStop(1f, "#deac95"), new ColorStop(1f, "#ffcde6")),
    g51(-35, new ColorStop(0f, "#84adc2"), new ColorStop(0.43f, "#d5b4f6"), new ColorStop(0.78f, "#ffffff"), new ColorStop(1f, "#fcdbff")),
    g52(-25, new ColorStop(0f, "#ffffff"), new ColorStop(0.34f, "#fdc77b"), new ColorStop(0.52f, "#f99c6a"), new ColorStop(0.67f, "#e3c0a9"), new ColorStop(0.83f, "#d3f5fb"), new ColorStop(1f, "#ffffff")),
    g53(35, new ColorStop(0f, "#bceb96"), new ColorStop(0.17f, "#f2f7a3"), new ColorStop(0.5f, "#f3fffa"), new ColorStop(0.87f, "#f3fffa"), new ColorStop(1f, "#b5f7fb")),
    g54(-35, new ColorStop(0f, "#2b2b2b"), new ColorStop(0.18f, "#212121"), new ColorStop(0.39f, "#b33333"), new ColorStop(0.64f, "#472828"), new ColorStop(0.7f, "#444343"), new ColorStop(0.75f, "#3e2f2f"), new ColorStop(0.88f, "#580000"), new ColorStop(1f, "#bb8484")),
    g55(-35, new ColorStop(0f, "#fffbf6"), new ColorStop(0.25f, "#f8d9ab"), new ColorStop(0.42f, "#d8d8d7"), new ColorStop(0.58f, "#fcdaae"), new ColorStop(0.73f, "#fab145"), new ColorStop(0.94f, "#c2c2c2"), new ColorStop(1f, "#e2e0e0")),
    /**
     * 0.10f and 0.1f are the same float value, so trailing zeros in positions such as 0.10f change
     * nothing in the array that getPositions builds.
     */
    g56(-38, new ColorStop(0f, "#b3adf8"), new ColorStop(0.10f, "#ab85ee"), new ColorStop(0.24f, "#bd67de"), new ColorStop(0.35f, "#d35ccb"), new ColorStop(0.77f, "#ac5261"), new ColorStop(1f, "#ffffff")),
    g57(-38, new ColorStop(0f, "#ffffff"), new ColorStop(0.37f, "#ffb58d"), new ColorStop(0.69f, "#ffd772"), new ColorStop(0.91f, "#fefbab"), new ColorStop(1f, "#fdfea8")),
    g58(-38, new ColorStop(0f, "#edaebe"), new ColorStop(0.08f, "#edaebe"), new ColorStop(0.29f, "#ccd0e3"), new ColorStop(0.47f, "#bdaed4"), new ColorStop(0.84f, "#e56d8e"), new ColorStop(1f, "#ffb8c7")),
    g59(-38, new ColorStop(0f, "#d6f98a"), new ColorStop(0.33f, "#fcf5a1"), new ColorStop(0.76f, "#ead2d6"), new ColorStop(1f, "#ae8dc1")),
    g60(-45, new ColorStop(0f, "#d0ecfc"), new ColorStop(0.08f, "#d0ecfc"), new ColorStop(0.39f, "#27247b"), new ColorStop(0.76f, "#16406c"), new ColorStop(1f, "#80dcb8")),
    g61(70, new ColorStop(0f, "#0b0b0a"), new ColorStop(0.21f, "#262c2e"), new ColorStop(0.24f, "#326366"), new ColorStop(0.47f, "#51989c"), new ColorStop(0.71f, "#7dd9df"), new ColorStop(1f, "#090909")),
    /**
     * Stops may sit only 0.02 apart, as 0.26f and 0.28f do here. Neighbouring stops may also share
     * a color string, as the stops at 0.28f and 0.4f do. getPositions copies all ten positions as
     * written, so such narrow bands survive unchanged into the positions array.
     */
    g62(70, new ColorStop(0f, "#000000"), new ColorStop(0.13f, "#262626"), new ColorStop(0.15f, "#172721"), new ColorStop(0.26f, "#0f9f93"), new ColorStop(0.28f, "#d1fefb"), new ColorStop(0.4f, "#d1fefb"), new ColorStop(0.48f, "#2c3638"), new ColorStop(0.72f, "#0f9f93"), new ColorStop(0.81f, "#172721"), new ColorStop(1f, "#070707")),
    g63(90, new ColorStop(0f, "#4b9d74"), new ColorStop(0.51f, "#fcfbff"), new ColorStop(1f, "#4b9d73")),
    g64(90, new ColorStop(0f, "#1b5e56"), new ColorStop(0.15f, "#f1ffff"), new ColorStop(0.18f, "#4fb8b2"), new ColorStop(0.30f, "#1b5e56"), new ColorStop(0.51f, "#929e96"), new ColorStop(0.56f, "#f9eff5"), new ColorStop(0.72f, "#1e4e39"), new ColorStop(0.81f, "#5bbfb4"), new ColorStop(1f, "#2d5d49")),
    g65(90, new ColorStop(0f, "#2a2506"), new ColorStop(0.05f, "#faf292"), new ColorStop(0.14f, "#bfa300"), new ColorStop(0.27f, "#bfa300"), new ColorStop(0.36f, "#faf292"), new ColorStop(0.55f, "#372000"), new ColorStop(0.57f, "#f7ed92"), new ColorStop(0.75f, "#bfa300"), new ColorStop(1f, "#382100")),
    g66(90, new ColorStop(0f, "#8e7700"), new ColorStop(0.02f, "#8e7700"), new ColorStop(0.09f, "#513c02"), new ColorStop(0.21f, "#a48900"), new ColorStop(0.39f, "#fbf292"), new ColorStop(0.49f, "#705b00"), new ColorStop(0.67f, "#bc8e00"), new ColorStop(0.72f, "#705b00"), new ColorStop(0.81f, "#fbf292"), new ColorStop(0.92f, "#bca000"), new ColorStop(1f, "#f8ee92")),
    g67(45, new ColorStop(0f, "#798a13"), new ColorStop(0.04f, "#2e3400"), new ColorStop(0.19f, "#fbfabc"), new ColorStop(0.35f, "#eadb74"), new ColorStop(0.51f, "#f6eb9a"), new ColorStop(0.68f, "#979d67"), new ColorStop(0.71f, "#322c15"), new ColorStop(0.96f, "#f6eb9a"), new ColorStop(1f, "#223400")),
    g68(75, new ColorStop(0f, "#9ca10e"), new ColorStop(0.10f, "#414708"), new ColorStop(0.18f, "#404808"), new ColorStop(0.36f, "#dfff00"), new ColorStop(0.41f, "#ffff0d"), new ColorStop(0.59f, "#273d19"), new ColorStop(0.67f, "#414708"), new ColorStop(0.78f, "#397100"), new ColorStop(0.83f, "#273d19"), new ColorStop(0.94f, "#ffff0d"), new ColorStop(1f, "#29340e")),
    g69(36, new ColorStop(0f, "#979d67"), new ColorStop(0.08f, "#2e3400"), new ColorStop(0.21f, "#fbfabc"), new ColorStop(0.35f, "#eadb74"), new ColorStop(0.42f, "#322815"), new ColorStop(0.51f, "#f6eb9a"), new ColorStop(0.68f, "#9d8767"), new ColorStop(0.71f, "#322c15"), new ColorStop(0.96f, "#f6eb9a"), new ColorStop(1f, "#223400")),
    /**
     * An angle of 0 is stored like any other value and does not mean a missing angle.
     * getDefaultAngle returns 0.0 for this constant.
     */
    g70(0, new ColorStop(0f, "#251f17"), new ColorStop(0.08f, "#8e8200"), new ColorStop(0.10f, "#d1c755"), new ColorStop(0.30f, "#423f0d"), new ColorStop(0.41f, "#b9aa29"), new ColorStop(0.67f, "#d1c755"), new ColorStop(0.67f, "#414708"), new ColorStop(0.80f, "#b9aa29"), new ColorStop(0.89f, "#726f17"), new ColorStop(1f, "#0e0904")),
    g71(90, new ColorStop(0f, "#341800"), new ColorStop(0.51f, "#f6eb9a"), new ColorStop(1f, "#341900")),
    g72(90, new ColorStop(0f, "#131400"), new ColorStop(0.07f, "#533b00"), new ColorStop(0.28f, "#fcf285"), new ColorStop(0.36f, "#533b00"), new ColorStop(0.84f, "#fcf285"), new ColorStop(1f, "#554400")),
    g73(16, new ColorStop(0f, "#966c1e"), new ColorStop(0.49f, "#fff8dc"), new ColorStop(0.7f, "#ad7e28"), new ColorStop(1f, "#e3d2b2")),
    g74(90, new ColorStop(0f, "#402c16"), new ColorStop(0.35f, "#89753b"), new ColorStop(0.54f, "#e4d4b0"), new ColorStop(0.75f, "#917945"), new ColorStop(1f, "#7c5e28")),
    g75(0, new ColorStop(0f, "#b87333"), new ColorStop(0.11f, "#ffd8d5"), new ColorStop(0.30f, "#ffd8d5"), new ColorStop(0.36f, "#b87637"), new ColorStop(0.47f, "#f6b081"), new ColorStop(0.55f, "#ffd8d5"), new ColorStop(0.59f, "#b87637"), new ColorStop(0.72f, "#f6b080"), new ColorStop(0.90f, "#ffd8d5"), new ColorStop(0.93f, "#c4874d"), new ColorStop(1f, "#b87637")),
    g76(90, new ColorStop(0f, "#b87333"), new ColorStop(0.13f, "#fff8dc"), new ColorStop(0.17f, "#9c5b15"), new ColorStop(0.49f, "#fff8dc"), new ColorStop(0.7f, "#b87333"), new ColorStop(0.94f, "#9e5e18"), new ColorStop(0.96f, "#fff8dc"), new ColorStop(1f, "#9d5d17")),
    g77(12, new ColorStop(0f, "#ff9966"), new ColorStop(0.6f, "#00ccff"), new ColorStop(0.81f, "#ffcccc"), new ColorStop(1f, "#006699")),
    /**
     * Long stop lists such as the sixteen stops of g78 here and of g87 give arrays of length
     * sixteen from both getColors and getPositions. The loop in getPositions does one step per
     * stop, so its cost grows only in proportion to the list.
     */
    g78(90, new ColorStop(0f, "#3e1511"), new ColorStop(0.09f, "#9d4517"), new ColorStop(0.21f, "#e9bf5d"), new ColorStop(0.27f, "#a88066"), new ColorStop(0.31f, "#c0a892"), new ColorStop(0.36f, "#727d8d"), new ColorStop(0.44f, "#496082"), new ColorStop(0.48f, "#4a5d7e"), new ColorStop(0.52f, "#5b8cb8"), new ColorStop(0.55f, "#56b8e5"), new ColorStop(0.59f, "#609ac8"), new ColorStop(0.64f, "#639ac6"), new ColorStop(0.71f, "#84a7b9"), new ColorStop(0.82f, "#e9bf5d"), new ColorStop(0.90f, "#9d4517"), new ColorStop(1f, "#3e1511")),
    g79(0, new ColorStop(0f, "#996666"), new ColorStop(0.08f, "#efb4ac"), new ColorStop(0.13f, "#9c6867"), new ColorStop(0.23f, "#f1b7ae"), new ColorStop(0.36f, "#9c6867"), new ColorStop(0.47f, "#f1b6ae"), new ColorStop(0.59f, "#9c6867"), new ColorStop(0.72f, "#efb4ac"), new ColorStop(0.80f, "#9c6867"), new ColorStop(0.92f, "#efb4ac"), new ColorStop(1f, "#9c6867")),
    g80(0, new ColorStop(0f, "#996666"), new ColorStop(0.04f, "#f7d3dd"), new ColorStop(0.27f, "#d1a9b0"), new ColorStop(0.32f, "#996666"), new ColorStop(0.61f, "#996666"), new ColorStop(0.78f, "#e7c3ca"), new ColorStop(0.97f, "#f7d6e0"), new ColorStop(1f, "#996666")),
    g81(90, new ColorStop(0f, "#000000"), new ColorStop(0.09f, "#a95eb2"), new ColorStop(0.47f, "#e8b2f4"), new ColorStop(0.6f, "#1f1f1f"), new ColorStop(0.7f, "#000000"), new ColorStop(0.94f, "#f2b6ff"), new ColorStop(1f, "#f2b6ff")),
    g82(85, new ColorStop(0f, "#000000"), new ColorStop(0.20f, "#000000"), new ColorStop(0.24f, "#5f3266"), new ColorStop(0.47f, "#92519c"), new ColorStop(0.71f, "#d57ddf"), new ColorStop(0.74f, "#614064"), new ColorStop(1f, "#000000")),
    g83(0, new ColorStop(0f, "#97461a"), new ColorStop(0.30f, "#fbd8c5"), new ColorStop(0.83f, "#6c2e16"), new ColorStop(1f, "#efdbcd")),
    g84(90, new ColorStop(0f, "#000000"), new ColorStop(0.19f, "#663232"), new ColorStop(0.22f, "#ffffff"), new ColorStop(0.48f, "#663232"), new ColorStop(0.54f, "#9c5151"), new ColorStop(0.61f, "#ffffff"), new ColorStop(0.74f, "#df7d7d"), new ColorStop(0.94f, "#000000"), new ColorStop(1f, "#000000")),
    g85(0, new ColorStop(0f, "#855656"), new ColorStop(0.03f, "#f0bccb"), new ColorStop(0.23f, "#dca7b7"), new ColorStop(0.32f, "#855656"), new ColorStop(0.61f, "#996666"), new ColorStop(0.76f, "#efbbca"), new ColorStop(0.87f, "#855656"), new ColorStop(0.97f, "#efbbca"), new ColorStop(1f, "#855656")),
    g86(90, new ColorStop(0f, "#804845"), new ColorStop(0.12f, "#9d6664"), new ColorStop(0.24f, "#b07f7f"), new ColorStop(0.37f, "#c19d9d"), new ColorStop(0.50f, "#dcd2d2"), new ColorStop(0.61f, "#c19d9d"), new ColorStop(0.75f, "#b07f7f"), new ColorStop(0.86f, "#9d6664"), new ColorStop(1f, "#804845")),
    g87(0, new ColorStop(0f, "#996666"), new ColorStop(0.11f, "#fff8dc"), new ColorStop(0.19f, "#996666"), new ColorStop(0.27f, "#fff8dc"), new ColorStop(0.33f, "#996666"), new ColorStop(0.42f, "#fff8dc"), new ColorStop(0.46f, "#996666"), new ColorStop(0.50f, "#fff8dc"), new ColorStop(0.55f, "#996666"), new ColorStop(0.58f, "#fff8dc"), new ColorStop(0.72f, "#996666"), new ColorStop(0.77f, "#fff8dc"), new ColorStop(0.79f, "#996666"), new ColorStop(0.86f, "#fff8dc"), new ColorStop(0.94f, "#996666"), new ColorStop(1f, "#996666")),
    g88(90, new ColorStop(0f, "#e5c4a3"), new ColorStop(0.16f, "#e2d6c5"), new ColorStop(0.47f, "#cab2a9"), new ColorStop(0.68f, "#ded0cb"), new ColorStop(0.76f, "#fcfcfc"), new ColorStop(0.83f, "#e4dbd5"), new ColorStop(1f, "#e5d2bc")),
    g89(-89, new ColorStop(0f, "#ffffff"), new ColorStop(0.12f, "#685180"), new ColorStop(0.51f, "#ffffff"), new ColorStop(0.52f, "#665469"), new ColorStop(0.87f, "#f0f0f0"), new ColorStop(1f, "#343434")),
    /**
     * Close angles such as -89 for g89 and -90 here are separate stored values. Nothing rounds or
     * snaps them, so getDefaultAngle gives back -89.0 and -90.0 exactly.
     */
    g90(-90, new ColorStop(0f, "#271b33"), new ColorStop(0.13f, "#96909f"), new ColorStop(0.22f, "#bfbbc7"), new ColorStop(0.35f, "#948d9f"), new ColorStop(0.45f, "#aca5b8"), new ColorStop(0.49f, "#d8d3e0"), new ColorStop(0.61f, "#c4bece"), new ColorStop(0.63f, "#a099aa"), new ColorStop(0.72f, "#a099aa"), new ColorStop(0.84f, "#d8d3e0"), new ColorStop(0.89f, "#ffffff"), new ColorStop(0.92f, "#86808f"), new ColorStop(1f, "#30243c")),
    g91(0, new ColorStop(0f, "#9c8fb6"), new ColorStop(0.38f, "#e2deeb"), new ColorStop(0.50f, "#fcfbff"), new ColorStop(0.61f, "#e2deeb"), new ColorStop(0.72f, "#e2deeb"), new ColorStop(1f, "#9a8db4")),
    g92(90, new ColorStop(0f, "#271b33"), new ColorStop(0.13f, "#7e7887"), new ColorStop(0.17f, "#ffffff"), new ColorStop(0.20f, "#a5a1ac"), new ColorStop(0.35f, "#948d9f"), new ColorStop(0.45f, "#a89fb5"), new ColorStop(0.49f, "#d8d3e0"), new ColorStop(0.61f, "#c4bece"), new ColorStop(0.64f, "#958f9f"), new ColorStop(0.72f, "#a099aa"), new ColorStop(0.84f, "#c4bece"), new ColorStop(0.88f, "#ffffff"), new ColorStop(0.91f, "#7e7887"), new ColorStop(1f, "#30243c")),
    g93(90, new ColorStop(0f, "#2a3234"), new ColorStop(0.14f, "#7c9293"), new ColorStop(0.30f, "#32383b"), new ColorStop(0.48f, "#b9cbcc"), new ColorStop(0.52f, "#d3dfe0"), new ColorStop(0.68f, "#363d40"), new ColorStop(0.73f, "#b9cbcc"), new ColorStop(1f, "#5b6164")),
    g94(90, new ColorStop(0f, "#7f858f"), new ColorStop(0.19f, "#282e30"), new ColorStop(0.31f, "#657174"), new ColorStop(0.38f, "#83909f"), new ColorStop(0.42f, "#373b3c"), new ColorStop(0.49f, "#9aa7aa"), new ColorStop(0.6f, "#faffff"), new ColorStop(0.77f, "#383d3e"), new ColorStop(0.84f, "#9aa7aa"), new ColorStop(1f, "#e7f9fc")),
    g95(90, new ColorStop(0f, "#afdcf4"), new ColorStop(0.48f, "#f9fbfc"), new ColorStop(1f, "#b5dcee")),
    g96(85, new ColorStop(0f, "#000000"), new ColorStop(0.21f, "#141f29"), new ColorStop(0.23f, "#324e66"), new ColorStop(0.31f, "#4c6b8f"), new ColorStop(0.47f, "#51749c"), new ColorStop(0.71f, "#7db7df"), new ColorStop(0.74f, "#c7e3f7"), new ColorStop(1f, "#ffffff")),
    g97(12, new ColorStop(0f, "#090a33"), new ColorStop(0.48f, "#f9fbfc"), new ColorStop(1f, "#b5dcee")),
    g98(85, new ColorStop(0f, "#000000"), new ColorStop(0.12f, "#152c63"), new ColorStop(0.18f, "#668ab7"), new ColorStop(0.23f, "#c6eafd"), new ColorStop(0.29f, "#4c73a7"), new ColorStop(0.34f, "#17356b"), new ColorStop(0.40f, "#050a25"), new ColorStop(0.56f, "#415b84"), new ColorStop(0.60f, "#d3edfd"), new ColorStop(0.65f, "#7499ca"), new ColorStop(0.68f, "#1d1d4d"), new ColorStop(0.75f, "#040e32"), new ColorStop(0.83f, "#1f2d5e"), new ColorStop(0.95f, "#1d1d50"), new ColorStop(1f, "#34619f")),
    g99(90, new ColorStop(0f, "#202020"), new ColorStop(0.14f, "#aeaeae"), new ColorStop(0.40f, "#313131"), new ColorStop(0.64f, "#969696"), new ColorStop(0.82f, "#3d3d3d"), new ColorStop(1f, "#bababa")),
    g100(90, new ColorStop(0f, "#000000"), new ColorStop(0.12f, "#303030"), new ColorStop(0.18f, "#668ab7"), new ColorStop(0.24f, "#7c7c7c"), new ColorStop(0.35f, "#3f3f3f"), new ColorStop(0.50f, "#a0a0a0"), new ColorStop(0.75f, "#cacaca"), new ColorStop(0.85f, "#626262"), new ColorStop(1f, "#101010")),
    g101(39, new ColorStop(0f, "#000000"), new ColorStop(0.06f, "#454545"), new ColorStop(0.09f, "#808080"), new ColorStop(0.36f, "#030505"), new ColorStop(0.49f, "#808080"), new ColorStop(0.59f, "#010101"), new ColorStop(0.72f, "#808080"), new ColorStop(0.87f, "#808080"), new ColorStop(0.91f, "#333333"), new ColorStop(1f, "#0b1010")),
    g102(90, new ColorStop(0f, "#000000"), new ColorStop(0.41f, "#6d6d6d"), new ColorStop(0.44f, "#ffffff"), new ColorStop(0.85f, "#151515"), new ColorStop(1f, "#ffffff")),
    g103(12, new ColorStop(0f, "#000000"), new ColorStop(0.21f, "#030505"), new ColorStop(0.25f, "#ffffff"), new ColorStop(0.33f, "#030505"), new ColorStop(0.36f, "#030505"), new ColorStop(0.44f, "#030505"), new ColorStop(0.52f, "#030505"), new ColorStop(0.59f, "#010101"), new ColorStop(0.69f, "#030505"), new ColorStop(0.72f, "#fefefe"), new ColorStop(0.78f, "#030505"), new ColorStop(1f, "#0b1010")),
    g104(90, new ColorStop(0f, "#000000"), new ColorStop(0.17f, "#444444"), new ColorStop(0.23f, "#808080"), new ColorStop(0.36f, "#030505"), new ColorStop(0.49f, "#808080"), new ColorStop(0.59f, "#010101"), new ColorStop(0.72f, "#fefefe"), new ColorStop(0.76f, "#7d7d7d"), new ColorStop(1f, "#0b1010")),
    g105(90, new ColorStop(0f, "#b2fdfc"), new ColorStop(0.07f, "#050733"), new ColorStop(0.49f, "#aff8f8"), new ColorStop(0.93f, "#04062b"), new ColorStop(0.97f, "#94dddd"), new ColorStop(1f, "#282828")),
    g106(0, new ColorStop(0f, "#d6f9f9"), new ColorStop(0.03f, "#080e20"), new ColorStop(0.07f, "#d6f9f9"), new ColorStop(0.23f, "#080e20"), new ColorStop(0.25f, "#d6f9f9"), new ColorStop(0.48f, "#080e20"), new ColorStop(0.51f, "#d6f9f9"), new ColorStop(0.69f, "#080e20"), new ColorStop(0.93f, "#d6f9f9"), new ColorStop(0.97f, "#080e20"), new ColorStop(1f, "#d6f9f9")),
    g107(90, new ColorStop(0f, "#aca9a2"), new ColorStop(0.17f, "#000000"), new ColorStop(0.40f, "#d6d3cc"), new ColorStop(0.52f, "#373736"), new ColorStop(0.55f, "#000000"), new ColorStop(0.72f, "#dfdedc"), new ColorStop(1f, "#dfdedc")),
    g108(90, new ColorStop(0f, "#000001"), new ColorStop(0.20f, "#b6aeae"), new ColorStop(0.51f, "#000001"), new ColorStop(0.57f, "#a19999"), new ColorStop(0.83f, "#000001"), new ColorStop(1f, "#b2afaf")),
    g109(90, new ColorStop(0f, "#1d1426"), new ColorStop(0.14f, "#7d7688"), new ColorStop(0.17f, "#ffffff"), new ColorStop(0.35f, "#7d7688"), new ColorStop(0.46f, "#7d7688"), new ColorStop(0.49f, "#d8d3e0"), new ColorStop(0.61f, "#c4bece"), new ColorStop(0.65f, "#7d7688"), new ColorStop(0.72f, "#7f7a86"), new ColorStop(0.84f, "#c4bece"), new ColorStop(0.88f, "#ffffff"), new ColorStop(0.93f, "#7f7a86"), new ColorStop(1f, "#231a2c")),
    g110(0, new ColorStop(0f, "#271b33"), new ColorStop(0.07f, "#e2deeb"), new ColorStop(0.12f, "#fcfbff"), new ColorStop(0.18f, "#e2deeb"), new ColorStop(0.25f, "#271b33"), new ColorStop(0.41f, "#e2deeb"), new ColorStop(0.48f, "#fcfbff"), new ColorStop(0.60f, "#e2deeb"), new ColorStop(0.68f, "#271b33"), new ColorStop(0.79f, "#e2deeb"), new ColorStop(0.84f, "#fcfbff"), new ColorStop(0.93f, "#e2deeb"), new ColorStop(1f, "#30243c")),
    /**
     * Two-stop presets like this one produce the positions {0f, 1f}; among such constants only the
     * angle and the two color strings differ.
     */
    g111(90, new ColorStop(0f, "#285f7c"), new ColorStop(1f, "#ffffff")),
    g112(90, new ColorStop(0f, "#ffffff"), new ColorStop(0.33f, "#35466c"), new ColorStop(0.49f, "#ffffff"), new ColorStop(1f, "#030e26")),
    g113(90, new ColorStop(0f, "#0b0b0a"), new ColorStop(0.23f, "#273e3f"), new ColorStop(0.24f, "#326366"), new ColorStop(0.47f, "#51989c"), new ColorStop(0.71f, "#7dd9df"), new ColorStop(0.73f, "#2c5052"), new ColorStop(1f, "#090909")),
    g114(0, new ColorStop(0f, "#000000"), new ColorStop(0.02f, "#d1fefb"), new ColorStop(0.13f, "#262626"), new ColorStop(0.26f, "#0f9f93"), new ColorStop(0.28f, "#d1fefb"), new ColorStop(0.40f, "#d1fefb"), new ColorStop(0.48f, "#2c3638"), new ColorStop(0.72f, "#0f9f93"), new ColorStop(0.81f, "#172721"), new ColorStop(0.91f, "#d1fefb"), new ColorStop(1f, "#070707")),
    g115(90, new ColorStop(0f, "#d1dae1"), new ColorStop(0.66f, "#297499"), new ColorStop(0.81f, "#ffcccc"), new ColorStop(1f, "#006699")),
    g116(90, new ColorStop(0f, "#ffffff"), new ColorStop(0.1f, "#5a97ba"), new ColorStop(0.5f, "#ffffff"), new ColorStop(0.52f, "#080808"), new ColorStop(0.87f, "#f0f0f0"), new ColorStop(1f, "#989898")),
    g117(90, new ColorStop(0f, "#4c301b"), new ColorStop(0.13f, "#d6b955"), new ColorStop(0.27f, "#fffce7"), new ColorStop(0.38f, "#d7bb5a"), new ColorStop(0.55f, "#4c2f1a"), new ColorStop(0.56f, "#fffce7"), new ColorStop(0.81f, "#d7bb5a"), new ColorStop(1f, "#4c301b")),
    g118(90, new ColorStop(0f, "#2c2410"), new ColorStop(0.19f, "#f6ee91"), new ColorStop(0.37f, "#2f2d13"), new ColorStop(0.63f, "#f9f3b5"), new ColorStop(0.82f, "#302e17"), new ColorStop(1f, "#faf2b2")),
    g119(90, new ColorStop(0f, "#000000"), new ColorStop(0.19f, "#787878"), new ColorStop(0.41f, "#2d2d2d"), new ColorStop(0.44f, "#d6d3d3"), new ColorStop(0.87f, "#2d2d2d"), new ColorStop(1f, "#ffffff")),
    g120(90, new ColorStop(0f, "#bbb6b8"), new ColorStop(0.06f, "#f8f8ff"), new ColorStop(0.09f, "#bebebe"), new ColorStop(0.34f, "#f8f8ff"), new ColorStop(0.46f, "#f8f8ff"), new ColorStop(0.49f, "#414141"), new ColorStop(0.59f, "#a9a9a9"), new ColorStop(0.72f, "#7f7f7f"), new ColorStop(0.85f, "#f8f8ff"), new ColorStop(0.97f, "#f8f8ff"), new ColorStop(1f, "#0b1010")),
    g121(90, new ColorStop(0f, "#000000"), new ColorStop(0.22f, "#624b5d"), new ColorStop(0.24f, "#9b8094"), new ColorStop(0.68f, "#000000"), new ColorStop(0.71f, "#f3bae6"), new ColorStop(1f, "#000000")),
    g122(90, new ColorStop(0f, "#372233"), new ColorStop(0.17f, "#eeb7e3"), new ColorStop(0.19f, "#9a608e"), new ColorStop(0.5f, "#caa8c3"), new ColorStop(0.81f, "#eeb7e3"), new ColorStop(0.83f, "#694161"), new ColorStop(1f, "#372233")),
    /**
     * Both stops carry the same color string, so there is no change of color between them. The
     * preset is still stored as two stops, and getPositions returns {0f, 1f} for it.
     */
    g123(90, new ColorStop(0f, "#ffffff"), new ColorStop(1f, "#ffffff")),
    g124(90, new ColorStop(0f, "#272626"), new ColorStop(0.23f, "#909090"), new ColorStop(0.32f, "#333131"), new ColorStop(0.67f, "#909090"), new ColorStop(0.93f, "#3a3737"), new ColorStop(1f, "#909090")),
    g125(0, new ColorStop(0f, "#cdc5ba"), new ColorStop(0.19f, "#545454"), new ColorStop(0.32f, "#ffffff"), new ColorStop(0.73f, "#877d6f"), new ColorStop(0.83f, "#cccccc"), new ColorStop(0.85f, "#877d6f"), new ColorStop(1f, "#000000")),
    g126(45, new ColorStop(0f, "#000000"), new ColorStop(0.18f, "#545454"), new ColorStop(0.44f, "#ffffff"), new ColorStop(0.83f, "#cccccc"), new ColorStop(1f, "#000000")),
    g127(-21, new ColorStop(0f, "#ffffff"), new ColorStop(0.3f, "#545454"), new ColorStop(0.47f, "#000000"), new ColorStop(0.58f, "#000000"), new ColorStop(1f, "#ffffff")),
    g128(45, new ColorStop(0f, "#000000"), new ColorStop(0.18f, "#545454"), new ColorStop(0.44f, "#78500c"), new ColorStop(0.83f, "#cccccc"), new ColorStop(1f, "#000000")),
    /**
     * The semicolon after g129 ends the constant list. Adding a preset after g129 and before this
     * semicolon leaves every existing ordinal unchanged, while inserting one earlier shifts the
     * ordinals of all later constants.
     */
    g129(0, new ColorStop(0f, "#000000"), new ColorStop(0.06f, "#505050"), new ColorStop(0.18f, "#e1c8be"), new ColorStop(0.20f, "#545454"), new ColorStop(0.22f, "#ffb4b4"), new ColorStop(0.36f, "#4b4b4b"), new ColorStop(0.52f, "#b0aa9f"), new ColorStop(0.91f, "#b6b0a6"), new ColorStop(1f, "#000000"));

    /**
     * The int literal in each constant declaration is widened to double on the way in. The field
     * is final, so the angle is fixed once the constant is built during class initialisation.
     */
    private final double mDefaultAngle;

    /**
     * Stops in declaration order; the stop at index i here is the source of entry i in
     * getPositions. final fixes only the array reference, not the contents of the array.
     */
    private final ColorStop[] mColors;

    /**
     * Enum constructors run once per constant during class initialisation, before any getter can
     * be called. Because the parameter is varargs, Java packs the listed stops into a new array,
     * so colors is not null for the constants above. That array is assigned directly rather than
     * copied.
     */
    GradientEnum(double defaultAngle, ColorStop... colors) {
        mDefaultAngle = defaultAngle;
        mColors = colors;
    }

    /**
     * Returns the array held in mColors itself, not a copy, so every caller of the same constant
     * shares one array. A write into it would change the stops that every later caller sees,
     * including getPositions.
     */
    public ColorStop[] getColors() {
        return mColors;
    }

    /**
     * Returns the stored angle unchanged, for example 60.0 for g01 and -125.0 for g07.
     */
    public double getDefaultAngle() {
        return mDefaultAngle;
    }

    /**
     * The stop positions, in the order of the stops, for LinearGradient.
     */
    public float[] getPositions() {
        // A new array is allocated on every call, so callers may change the result without
        // affecting the stored stops. Its length equals the stop count, so for g07 it has three
        // slots.
        float[] positions = new float[mColors.length];
        // Walks the stops in stored order without sorting or clamping, so callers receive
        // positions in exactly the declaration order. If the stop array is empty, the loop never
        // runs and an empty array is returned.
        for (int i = 0; i < mColors.length; i++) {
            // Index i of the result takes the position of stop i, which keeps each position
            // aligned with getColors()[i]. For g07 the loop fills in 0f, 0.52f and 1f in turn.
            positions[i] = mColors[i].getPosition();
        }
        // The result has the same length as getColors(), which lets a caller pass the two arrays
        // side by side without extra bookkeeping.
        return positions;
    }
}
