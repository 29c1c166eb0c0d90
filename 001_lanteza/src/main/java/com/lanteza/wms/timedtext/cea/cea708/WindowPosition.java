/*
 * Holds where a caption window sits as an immutable value: a horizontal and a vertical coordinate,
 * the anchor point they refer to, and a flag marking the coordinates as relative. DEFAULT_POSITION
 * bundles the four DEFAULT_* constants into a ready instance. No range checks are made, and there
 * is no equals or hashCode, so two positions compare by identity only.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class WindowPosition {

    public static final int DEFAULT_VERTICAL = 100;

    public static final int DEFAULT_HORIZONTAL = 50;

    public static final boolean DEFAULT_ANCHOR_RELATIVE = true;

    public static final AnchorPoint DEFAULT_ANCHOR_POINT = AnchorPoint.bottom_center;

    /**
     * Combines horizontal 50, vertical 100, bottom_center and relative true. It depends on the
     * four constants above, which are compile-time or earlier static values, so they are set
     * before this line runs.
     */
    public static final WindowPosition DEFAULT_POSITION = new WindowPosition(DEFAULT_HORIZONTAL, DEFAULT_VERTICAL, DEFAULT_ANCHOR_POINT, DEFAULT_ANCHOR_RELATIVE);

    private final int horizontal;
    private final int vertical;
    private final AnchorPoint point;
    private final boolean relative;

    /**
     * Stores all four values as given; a null anchor point is kept, and toString prints it as
     * null.
     */
    public WindowPosition(int horizontal, int vertical, AnchorPoint point, boolean relative) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.point = point;
        this.relative = relative;
    }

    public int getHorizontal() {
        return horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    public AnchorPoint getPoint() {
        return point;
    }

    public boolean isRelative() {
        return relative;
    }

    @Override
    public String toString() {
        // The labels come from LiveStreamRecorderBase$1.regionMatches calls. The output lists
        // horizontal, vertical, point and relative in that order and ends with '}'.
        int seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeHorizontal = LiveStreamRecorderBase$1.regionMatches(-34 - -20,
                seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 34));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeVertical = LiveStreamRecorderBase$1.regionMatches(53 * 17,
                seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 2));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforePoint = LiveStreamRecorderBase$1.regionMatches(59 - 20,
                seed * 2 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(117, "") : "");
        seed = LiveStreamRecorderBase$1.regionMatches();
        return beforeHorizontal + horizontal + 
        		beforeVertical + vertical +
        		beforePoint + point +
        		LiveStreamRecorderBase$1.regionMatches(674 / 189,
        			seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(59, "")) + relative + '}';
    }
}
