package org.galrovia.bible;

/**
 * Styleable attribute arrays that the code indexes by number. Each is aapt's own R.styleable array;
 * the index of an attr in it is its place in res/values/attrs.xml, where the indices are listed.
 */
public final class StyleableIds {
    /** Theme colours read by App.getThemeColor(index), e.g. 4 page, 11 status bar, 16 highlight */
    public static final int[] themeAttrs = R.styleable.ThemeColors;
    /**
     * Indexed the same way as themeAttrs, by each attr's place in its declare-styleable block.
     */
    public static final int[] SeekRing = R.styleable.SeekRing;
    public static final int[] ButtonGridRecycler = R.styleable.ButtonGridRecycler;

    /**
     * Holds constants only, so it is never instantiated.
     */
    private StyleableIds() {
    }
}
