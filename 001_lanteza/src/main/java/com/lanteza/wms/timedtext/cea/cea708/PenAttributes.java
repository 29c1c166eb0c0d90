/*
 * Holds one immutable set of caption pen settings and converts it to and from bytes. The public
 * constructor unpacks two parameter bytes into seven fields with bit masks. The private
 * constructor is reached through the nested Builder, which starts from fixed defaults.
 * getCommandBytes packs the fields back behind a leading command byte. Decoding picks enum
 * constants by declaration order, while encoding writes each constant's value field, so a round
 * trip relies on the two agreeing; equality and hashing cover all seven fields.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Objects;

public class PenAttributes extends Attributes implements CEA708Command {
    private final PenSize pensize;
    private final FontStyle fontStyle;
    private final TextTag textTag;
    private final TextOffset offset;
    private final boolean italics;
    private final boolean underline;
    private final EdgeType edgeType;

    /**
     * Shared instance from the Builder's initial values: standard size, default font, dialog tag,
     * normal offset, no italics, no underline and no edge.
     */
    public static final PenAttributes DEFAULT = new Builder().build();

    /**
     * Takes exactly the two parameter bytes, without the leading command byte that getCommandBytes
     * adds; null or any other length logs a warning and throws IllegalArgumentException, so no
     * partly filled instance is created.
     */
    public PenAttributes(byte[] commandBytes) {
        if(commandBytes != null && commandBytes.length == 2) {
            // Example: b1 0x25 gives text tag index (0x20 >> 4) = 2, offset index (0x04 >> 2) = 1
            // and pen size index 1.
            byte b1 = commandBytes[0];
            // The byte is promoted to int before masking, so even a negative byte gives an index
            // within the mask's width, here 0 to 15.
            textTag = TextTag.values()[(b1 & 0xf0) >> 4];
            offset = TextOffset.values()[(b1 & 0xc) >> 2];
            pensize = PenSize.values()[b1 & 0x3];
            // Example: b2 0xC9 (1100 1001) sets italics and underline and gives edge type index
            // (0x08 >> 3) = 1 and font style index 1.
            byte b2 = commandBytes[1];
            italics = ((b2 & 0x80) >> 7) == 1;
            underline = ((b2 & 0x40) >> 6) == 1;
            edgeType = EdgeType.values()[(b2 & 0x38) >> 3];
            fontStyle = FontStyle.values()[b2 & 0x7];
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(PenAttributes.class);
            int key = LiveStreamRecorderBase$1.regionMatches();
            logger.warn(LiveStreamRecorderBase$1.regionMatches(98,
                    key * 5 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(10, "")));
            int key1 = LiveStreamRecorderBase$1.regionMatches();
            String message = key1 * 3 % key1 != 0 ? LiveStreamRecorderBase$1.regionMatches(55, "") : "";
            throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(5, message));
        }
    }

    private PenAttributes(PenSize pensize, FontStyle fontStyle, TextTag textTag, TextOffset offset, boolean italics, boolean underline, EdgeType edgeType) {
        this.pensize = pensize;
        this.fontStyle = fontStyle;
        this.textTag = textTag;
        this.offset = offset;
        this.italics = italics;
        this.underline = underline;
        this.edgeType = edgeType;
    }

    public PenSize getPensize() {
        return pensize;
    }

    public FontStyle getFontStyle() {
        return fontStyle;
    }

    public TextTag getTextTag() {
        return textTag;
    }

    public TextOffset getOffset() {
        return offset;
    }

    public boolean isItalics() {
        return italics;
    }

    public boolean isUnderline() {
        return underline;
    }

    public EdgeType getEdgeType() {
        return edgeType;
    }

    /**
     * Enum fields compare with ==, which matches equals for enum constants; the instanceof check
     * also admits subclass instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PenAttributes)) return false;
        PenAttributes that = (PenAttributes) o;
        return pensize == that.pensize && fontStyle == that.fontStyle &&
                textTag == that.textTag && offset == that.offset &&
                italics == that.italics && underline == that.underline &&
                edgeType == that.edgeType;
    }

    /**
     * Hashes exactly the fields equals compares, which keeps the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(pensize, fontStyle, textTag, offset, italics, underline, edgeType);
    }

    @Override
    public String toString() {
        int key = LiveStreamRecorderBase$1.regionMatches();
        String part0 = LiveStreamRecorderBase$1.regionMatches(5,
                key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(54, "") : "");
        int key1 = LiveStreamRecorderBase$1.regionMatches();
        String part1 = LiveStreamRecorderBase$1.regionMatches(10,
                key1 * 5 % key1 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 105));
        int key2 = LiveStreamRecorderBase$1.regionMatches();
        String part2 = LiveStreamRecorderBase$1.regionMatches(221,
                key2 * 3 % key2 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 9));
        int key3 = LiveStreamRecorderBase$1.regionMatches();
        String part3 = LiveStreamRecorderBase$1.regionMatches(2091,
                key3 * 3 % key3 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 109) : "");
        int key4 = LiveStreamRecorderBase$1.regionMatches();
        String part4 = LiveStreamRecorderBase$1.regionMatches(109,
                key4 * 3 % key4 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 27));
        int key5 = LiveStreamRecorderBase$1.regionMatches();
        String part5 = LiveStreamRecorderBase$1.regionMatches(13,
                key5 * 4 % key5 == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 114));
        int key6 = LiveStreamRecorderBase$1.regionMatches();
        String part6 = LiveStreamRecorderBase$1.regionMatches(75,
                key6 * 2 % key6 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 65) : "");
        // Interleaves the label pieces built above with each field's toString and closes with '}'.
        return part0 + pensize +
                part1 + fontStyle +
                part2 + textTag +
                part3 + offset +
                part4 + italics +
                part5 + underline +
                part6 + edgeType +
                '}';
    }

    @Override
    public byte[] getCommandBytes() {
        // Three bytes: the command byte -112 (0x90 unsigned), then the two parameter bytes in the
        // layout the public constructor reads.
        byte[] ret = new byte[3];
        ret[0] = -112;
        // Tag goes into bits 7-4, offset into bits 3-2 and size into bits 1-0; values are or'd
        // unmasked, so each must fit its field or it spills into the next.
        ret[1] = (byte)((textTag.value << 4) | (offset.value << 2) | (pensize.value));
        // Italics is bit 7, underline bit 6, edge type bits 5-3 and font style bits 2-0; the 0xC9
        // example above packs back to 0x80|0x40|0x08|0x01 = 0xC9 when each value equals its index.
        ret[2] = (byte)((italics?0x80:0x00)|(underline?0x40:0x00)|(edgeType.value << 3)|(fontStyle.value));
        return ret;
    }

    @Override
    public int getCommandSize() {
        return 3;
    }

    /**
     * The instance initializer sets the defaults before any with-method runs. Each with-method
     * overwrites one field and returns the builder for chaining. Nothing is checked, so a null
     * passed in is kept and fails later in getCommandBytes when its value field is read.
     */
    static class Builder {
        private PenSize penSize;
        private FontStyle fontStyle;
        private TextTag textTag;
        private TextOffset offset;
        private boolean italics;
        private boolean underline;
        private EdgeType edgeType;

        {
            penSize = PenSize.STANDARD;
            fontStyle = FontStyle.DEFAULT;
            textTag = TextTag.DIALOG;
            offset = TextOffset.NORMAL;
            italics = false;
            underline = false;
            edgeType = EdgeType.NONE;
        }

        /**
         * Creates a new instance on each call, so one builder can produce several.
         */
        public PenAttributes build() {
            return new PenAttributes(penSize, fontStyle, textTag, offset, italics, underline, edgeType);
        }

        public Builder withPenSize(PenSize penSize) {
            this.penSize = penSize;
            return this;
        }
        public Builder withFontStyle(FontStyle fontStyle) {
            this.fontStyle = fontStyle;
            return this;
        }
        public Builder withTextTag(TextTag textTag) {
            this.textTag = textTag;
            return this;
        }
        public Builder withOffset(TextOffset offset) {
            this.offset = offset;
            return this;
        }
        public Builder withItalics(boolean italics) {
            this.italics = italics;
            return this;
        }
        public Builder withUnderline(boolean underline) {
            this.underline = underline;
            return this;
        }
        public Builder withEdgeType(EdgeType edgeType) {
            this.edgeType = edgeType;
            return this;
        }
    }
}
