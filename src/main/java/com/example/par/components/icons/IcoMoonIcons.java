/*
 * Holds named single-character strings for icon glyphs, grouped by number. The class is never
 * instantiated, and callers only read its constants.
 */
package com.example.par.components.icons;

/**
 * IcoMoon 字体图标常量
 */
public final class IcoMoonIcons {

    /**
     * The constructor is private, so the class works only as a holder of constants.
     */
    private IcoMoonIcons() {
    }

    /**
     * The NEG group runs the other way. Each step up in magnitude takes the next escape, so
     * ICON_NEG_11 directly follows ICON_30 and ICON_NEG_20 comes last.
     */
    public static final String ICON_NEG_20 = "\ue927";
    public static final String ICON_NEG_19 = "\ue926";
    public static final String ICON_NEG_18 = "\ue925";
    public static final String ICON_NEG_17 = "\ue924";
    public static final String ICON_NEG_16 = "\ue923";
    public static final String ICON_NEG_15 = "\ue922";
    public static final String ICON_NEG_14 = "\ue921";
    public static final String ICON_NEG_13 = "\ue920";
    public static final String ICON_NEG_12 = "\ue91f";
    public static final String ICON_NEG_11 = "\ue91e";

    /**
     * ICON_20 through ICON_30 continue the run, one escape per number, straight after ICON_19.
     */
    public static final String ICON_20 = "\ue913";

    public static final String ICON_21 = "\ue914";

    public static final String ICON_22 = "\ue915";

    public static final String ICON_23 = "\ue916";

    public static final String ICON_24 = "\ue917";

    public static final String ICON_25 = "\ue918";

    public static final String ICON_26 = "\ue919";

    public static final String ICON_27 = "\ue91a";

    public static final String ICON_28 = "\ue91b";

    public static final String ICON_29 = "\ue91c";

    public static final String ICON_30 = "\ue91d";


    /**
     * ICON_10 through ICON_19 start right after ICON_9.
     */
    public static final String ICON_10 = "\ue909";

    public static final String ICON_11 = "\ue90a";

    public static final String ICON_12 = "\ue90b";

    public static final String ICON_13 = "\ue90c";

    public static final String ICON_14 = "\ue90d";

    public static final String ICON_15 = "\ue90e";

    public static final String ICON_16 = "\ue90f";

    public static final String ICON_17 = "\ue910";

    public static final String ICON_18 = "\ue911";

    public static final String ICON_19 = "\ue912";




    /**
     * ICON_1 takes the first escape of the whole run. Each ICON_N is ICON_1 advanced by N − 1, up
     * to ICON_30.
     */
    public static final String ICON_1 = "\ue900";

    public static final String ICON_2 = "\ue901";

    public static final String ICON_3 = "\ue902";

    public static final String ICON_4 = "\ue903";

    public static final String ICON_5 = "\ue904";

    public static final String ICON_6 = "\ue905";

    public static final String ICON_7 = "\ue906";

    public static final String ICON_8 = "\ue907";

    public static final String ICON_9 = "\ue908";
}
