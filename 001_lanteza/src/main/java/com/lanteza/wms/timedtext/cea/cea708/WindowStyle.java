/*
 * Defines seven predefined caption window styles, each pairing a numeric id with a
 * WindowAttributes value, and a static map that looks them up by id. The constants are created in
 * textual order before the static block fills the map, so every map entry is non-null. Styles 1
 * and 4, 2 and 5, and 3 and 6 carry equal attributes but differ in id, so they never compare
 * equal.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WindowStyle {

    public static final WindowStyle STYLE_1 = new WindowStyle(1, WindowAttributes.DEFAULT);

    /**
     * Overrides only the fill: the colour is left null and the opacity set to transparent; every
     * other setting keeps its Builder default.
     */
    public static final WindowStyle STYLE_2 = new WindowStyle(2, new WindowAttributes.Builder()
            .withFillColor(null)
            .withFillOpacity(Attributes.Opacity.TRANSPARENT)
            .build());

    public static final WindowStyle STYLE_3 = new WindowStyle(3, new WindowAttributes.Builder()
            .withJustify(Attributes.Justify.CENTER)
            .build());

    public static final WindowStyle STYLE_4 = new WindowStyle(4, WindowAttributes.DEFAULT);

    public static final WindowStyle STYLE_5 = new WindowStyle(5, new WindowAttributes.Builder()
            .withFillColor(null)
            .withFillOpacity(Attributes.Opacity.TRANSPARENT)
            .build());

    public static final WindowStyle STYLE_6 = new WindowStyle(6, new WindowAttributes.Builder()
            .withJustify(Attributes.Justify.CENTER)
            .build());

    /**
     * Keeps left justification but switches print direction to top-to-bottom and scroll direction
     * to right-to-left.
     */
    public static final WindowStyle STYLE_7 = new WindowStyle(7, new WindowAttributes.Builder()
            .withPrintDirection(Attributes.Direction.TOP_TO_BOTTOM)
            .withScrollDirection(Attributes.Direction.RIGHT_TO_LEFT)
            .build());

    /**
     * Matches the key under which STYLE_1 is stored in stylesById.
     */
    public static final int DEFAULT_WINDOW_STYLE = 1;

    /**
     * Filled only by the static block below, with keys 1 to 7.
     */
    private static Map<Integer, WindowStyle> stylesById = new HashMap<>();

    static {
        stylesById.put(1, STYLE_1);
        stylesById.put(2, STYLE_2);
        stylesById.put(3, STYLE_3);
        stylesById.put(4, STYLE_4);
        stylesById.put(5, STYLE_5);
        stylesById.put(6, STYLE_6);
        stylesById.put(7, STYLE_7);
    }

    private final int id;
    private final WindowAttributes attributes;

    public WindowStyle(int id, WindowAttributes attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    public int getId() {
        return id;
    }

    public WindowAttributes getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
    	try {
	        if (this == o) return true;
	        if (!(o instanceof WindowStyle)) return false;
	        WindowStyle that = (WindowStyle) o;
	        // Attributes are compared with WindowAttributes.equals, so two styles with the same id
	        // and equal settings are equal even if they hold different instances.
	        return id == that.id &&
	                Objects.equals(attributes, that.attributes);
	    } catch (WindowStyle$ArrayOutOfBoundsException e) {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
    	try {
        	return Objects.hash(id, attributes);
        }
        catch (WindowStyle$ArrayOutOfBoundsException e) {
        	return 0;
        }
    }

    @Override
    public String toString() {
        int seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeId = LiveStreamRecorderBase$1.regionMatches(975 / 216,
                seed * 5 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 21));
        seed = LiveStreamRecorderBase$1.regionMatches();
        return beforeId +
        		id + LiveStreamRecorderBase$1.regionMatches(54 - -60,
        			seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(57, "")) +
        		attributes + '}';
    }

    /**
     * Returns the predefined style for ids 1 to 7, or null for any other id, since HashMap.get
     * finds no entry.
     */
    public static WindowStyle getById(int id) {
    	try {
	        return stylesById.get(id);
	    }
	    catch (WindowStyle$ArrayOutOfBoundsException e) {
	    	return null;
	    }
    }
}
