/*
 * Holds one immutable set of pen colors and opacities and converts it to and from bytes. The
 * public constructor reads three parameter bytes, each a two-bit opacity field over a six-bit
 * color code. The nested Builder supplies defaults and calls the private constructor.
 * getCommandBytes writes the same layout behind a leading command byte. Opacities are chosen by
 * declaration order and colors through Color.get, while encoding writes each opacity's value field
 * and each color's rgb field; equality and hashing cover all five fields.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Objects;

public class PenColor extends Attributes implements CEA708Command {
    private final Color foregroundColor;
    private final Opacity foregroundOpacity;
    private final Color backgroundColor;
    private final Opacity backgroundOpacity;
    private final Color edgeColor;

    /**
     * Instance from the Builder's initial values: solid white on solid black with a gray edge.
     */
    public static PenColor DEFAULT = new Builder().build();

    /**
     * Takes exactly the three parameter bytes, without the command byte; null or any other length
     * logs a warning and throws IllegalArgumentException.
     */
    public PenColor(byte[] commandBytes) {
        if(commandBytes != null && commandBytes.length == 3) {
            byte b1 = commandBytes[0];
            // Example: b1 0x8F gives opacity index (0x80 >> 6) = 2 and color code 0x0F.
            foregroundOpacity = Opacity.values()[(b1 & 0xc0) >> 6];
            foregroundColor = Color.get(b1 & 0x3f);
            byte b2 = commandBytes[1];
            backgroundOpacity = Opacity.values()[(b2 & 0xc0) >> 6];
            backgroundColor = Color.get(b2 & 0x3f);
            byte b3 = commandBytes[2];
            // The edge color has no opacity, and the 0x3f mask drops the top two bits of the third
            // byte.
            edgeColor = Color.get(b3 & 0x3f);
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(PenColor.class);
            int key = LiveStreamRecorderBase$1.regionMatches();
            logger.warn(LiveStreamRecorderBase$1.regionMatches(5,
                    key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95)));
            int key1 = LiveStreamRecorderBase$1.regionMatches();
            String message = key1 * 4 % key1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 60) : "";
            throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(1643, message));
        }
    }

    private PenColor(Color foregroundColor, Opacity foregroundOpacity, Color backgroundColor, Opacity backgroundOpacity, Color edgeColor) {
        this.foregroundColor = foregroundColor;
        this.foregroundOpacity = foregroundOpacity;
        this.backgroundColor = backgroundColor;
        this.backgroundOpacity = backgroundOpacity;
        this.edgeColor = edgeColor;
    }

    public Color getForegroundColor() {
        return foregroundColor;
    }

    public Opacity getForegroundOpacity() {
        return foregroundOpacity;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public Opacity getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public Color getEdgeColor() {
        return edgeColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PenColor)) return false;
        PenColor penColor = (PenColor) o;
        // Colors and opacities compare with ==, so a decoded and a built value are equal only if
        // Color.get returns the same instance the Builder used.
        return foregroundColor == penColor.foregroundColor &&
            foregroundOpacity == penColor.foregroundOpacity &&
            backgroundColor == penColor.backgroundColor &&
            backgroundOpacity == penColor.backgroundOpacity &&
            edgeColor == penColor.edgeColor;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares.
        return Objects.hash(foregroundColor, foregroundOpacity, backgroundColor, backgroundOpacity, edgeColor);
    }

    @Override
    public String toString() {
        int key = CommandInterfaceRequestEncoder$1.replace();
        String part0 = CommandInterfaceRequestEncoder$1.replace(
            key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(49, "") : "", 1551);
        int key1 = CommandInterfaceRequestEncoder$1.replace();
        String part1 = CommandInterfaceRequestEncoder$1.replace(
            key1 * 2 % key1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(37, ""), 7);
        int key2 = CommandInterfaceRequestEncoder$1.replace();
        String part2 = CommandInterfaceRequestEncoder$1.replace(
            key2 * 2 % key2 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 7) : "", 1813);
        int key3 = CommandInterfaceRequestEncoder$1.replace();
        String part3 = CommandInterfaceRequestEncoder$1.replace(
            key3 * 3 % key3 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 80), 16);
        int key4 = CommandInterfaceRequestEncoder$1.replace();
        String part4 = CommandInterfaceRequestEncoder$1.replace(
            key4 * 2 % key4 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", 62);
        // Interleaves the label pieces built above with the five field values and closes with '}'.
        return part0 + foregroundColor +
            part1 + foregroundOpacity +
            part2 + backgroundColor +
            part3 + backgroundOpacity +
            part4 + edgeColor +
            '}';
    }

    @Override
    public byte[] getCommandBytes() {
        // Four bytes: the command byte -111 (0x91 unsigned), then the foreground, background and
        // edge bytes in the constructor's layout.
        byte[] ret = new byte[4];
        ret[0] = -111;
        // Opacity goes into bits 7-6 and the color code into bits 5-0; rgb is or'd unmasked, so it
        // must fit six bits. In the example above, value 2 and rgb 0x0F give 0x80|0x0F = 0x8F.
        ret[1] = (byte)((foregroundOpacity.value << 6) | foregroundColor.rgb);
        ret[2] = (byte)((backgroundOpacity.value << 6) | backgroundColor.rgb);
        // Writes only the color, which leaves bits 7-6 zero to match the decoder's mask.
        ret[3] = (byte)(edgeColor.rgb);
        return ret;
    }

    /**
     * Matches the array length from getCommandBytes, one more than the constructor takes.
     */
    @Override
    public int getCommandSize() {
        return 4;
    }

    /**
     * Starts from the defaults set in the instance initializer. Each with-method overwrites one
     * field and returns the builder, and build can be called repeatedly for separate instances.
     * Values are not checked.
     */
    public static class Builder {
        private Color foregroundColor;
        private Opacity foregroundOpacity;
        private Color backgroundColor;
        private Opacity backgroundOpacity;
        private Color edgeColor;

        {
            foregroundColor = Color.WHITE;
            foregroundOpacity = Opacity.SOLID;
            backgroundColor = Color.BLACK;
            backgroundOpacity = Opacity.SOLID;
            edgeColor = Color.GRAY;
        }

        public PenColor build() {
            return new PenColor(foregroundColor, foregroundOpacity, backgroundColor, backgroundOpacity, edgeColor);
        }

        public Builder withForegroundColor(Color foregroundColor) {
            this.foregroundColor = foregroundColor;
            return this;
        }
        public Builder withForegroundOpacity(Opacity foregroundOpacity) {
            this.foregroundOpacity = foregroundOpacity;
            return this;
        }
        public Builder withBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }
        public Builder withBackgroundOpacity(Opacity backgroundOpacity) {
            this.backgroundOpacity = backgroundOpacity;
            return this;
        }
        public Builder withEdgeColor(Color edgeColor) {
            this.edgeColor = edgeColor;
            return this;
        }
    }
}
