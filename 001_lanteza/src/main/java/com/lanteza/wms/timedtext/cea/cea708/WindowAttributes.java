/*
 * Holds the window settings of a CEA-708 caption window as an immutable value: justification,
 * print and scroll direction, display effect, effect speed, fill and border. Values come in either
 * by decoding the four parameter bytes in the public constructor or through Builder, whose
 * defaults also make up DEFAULT. getCommandBytes writes them back as the five-byte Set Window
 * Attributes command led by 0x97, and getCommandSize reports that length. equals and hashCode
 * cover every field, so two instances with the same settings are equal, which WindowStyle's own
 * equality depends on. The word-wrap flag is fixed at false and is neither read from nor written
 * to the bytes.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Objects;

public class WindowAttributes extends Attributes implements CEA708Command {

    /**
     * Built from the Builder defaults: left justify, left-to-right print, bottom-to-top scroll,
     * snap effect at speed 0, solid black fill, no border and black border colour.
     */
    public static final WindowAttributes DEFAULT = new Builder().build();

    private final Justify justify;
    private final Direction printDirection;
    private final Direction scrollDirection;
    /**
     * Neither constructor sets this, and equals, hashCode and toString all use the literal false
     * in its place.
     */
    private final boolean wordWrap = false;
    private final DisplayEffect displayEffect;
    private final Direction effectDirection;
    /**
     * When decoded from bytes this is the upper nibble of the fourth byte, so 0 to 15; the builder
     * stores whatever int it is given.
     */
    private final int effectSpeed;
    private final Color fillColor;
    private final Opacity fillOpacity;
    private final BorderType borderType;
    private final Color borderColor;

    /**
     * Takes only the four parameter bytes, without the leading command code; a null array or any
     * length other than 4 logs a warning and throws IllegalArgumentException before any field is
     * set.
     */
    public WindowAttributes(byte[] bytes) {
        if (bytes == null || bytes.length != 4) {
            WMSLogger logger = WMSLoggerFactory.getLogger(WindowAttributes.class);
            int seed = LiveStreamRecorderBase$1.regionMatches();
            logger.warn(LiveStreamRecorderBase$1.regionMatches(38 + 112,
                    seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 69) : ""));
            seed = LiveStreamRecorderBase$1.regionMatches();
            throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(43 * 59,
                    seed * 4 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 50)));
        }

        // Decode the four attribute bytes that follow the command code
        byte first = bytes[0];
        // The enum arrays are indexed by raw bit values, so each enum's declaration order must
        // match its bit codes; for example, a first byte of 0b01000011 gives Opacity index 1 and
        // colour code 3.
        fillOpacity = Opacity.values()[(first & 0b11000000) >> 6];
        fillColor = Color.get(first & 0b00111111);

        byte second = bytes[1];
        // The top two bits of the second byte do not belong to the border colour; they are kept
        // here and become the low two bits of the border type index below.
        int hiBorderColor = (second & 0b11000000) >> 6;
        borderColor = Color.get(second & 0b00111111);

        byte third = bytes[2];
        // Bit 7 of the third byte is shifted down to bit 2 (value 4) and ORed with the two bits
        // saved from the second byte, giving an index from 0 to 7. For example, bit 7 set and
        // saved bits 0b10 give 4 | 2 = 6. An index past BorderType's constants throws
        // ArrayIndexOutOfBoundsException.
        borderType = BorderType.values()[((third & 0b10000000) >> 5) | hiBorderColor];
        // Bits 5-4 of the third byte; bit 6 is not read.
        printDirection = Direction.values()[(third & 0b00110000) >> 4];
        scrollDirection = Direction.values()[(third & 0b00001100) >> 2];
        justify = Justify.values()[third & 0b00000011];

        byte fourth = bytes[3];
        // The masked value is an int, so the shift yields 0 to 15 even when the byte itself is
        // negative.
        effectSpeed = (fourth & 0b11110000) >> 4;
        effectDirection = Direction.values()[(fourth & 0b00001100) >> 2];
        displayEffect = DisplayEffect.values()[fourth & 0b00000011];
    }

    /**
     * Reached through Builder.build; stores the values exactly as given with no checks, so null
     * fields are kept.
     */
    private WindowAttributes(Justify justify, Direction printDirection, Direction scrollDirection,
                             DisplayEffect displayEffect, Direction effectDirection, int effectSpeed, Color fillColor,
                             Opacity fillOpacity, BorderType borderType, Color borderColor) {
        this.justify = justify;
        this.printDirection = printDirection;
        this.scrollDirection = scrollDirection;
        this.displayEffect = displayEffect;
        this.effectDirection = effectDirection;
        this.effectSpeed = effectSpeed;
        this.fillColor = fillColor;
        this.fillOpacity = fillOpacity;
        this.borderType = borderType;
        this.borderColor = borderColor;
    }

    public Justify getJustify() {
        return justify;
    }

    public Direction getPrintDirection() {
        return printDirection;
    }

    public Direction getScrollDirection() {
        return scrollDirection;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public DisplayEffect getDisplayEffect() {
        return displayEffect;
    }

    public Direction getEffectDirection() {
        return effectDirection;
    }

    public int getEffectSpeed() {
        return effectSpeed;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Opacity getFillOpacity() {
        return fillOpacity;
    }

    public BorderType getBorderType() {
        return borderType;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WindowAttributes)) return false;
        WindowAttributes that = (WindowAttributes) o;
        // Fields are compared with ==, which is reference identity for the object-typed ones. The
        // wordWrap term is always true, since the field is false on both sides.
        return false == that.wordWrap &&
                effectSpeed == that.effectSpeed &&
                justify == that.justify &&
                printDirection == that.printDirection &&
                scrollDirection == that.scrollDirection &&
                displayEffect == that.displayEffect &&
                effectDirection == that.effectDirection &&
                fillColor == that.fillColor &&
                fillOpacity == that.fillOpacity &&
                borderType == that.borderType &&
                borderColor == that.borderColor;
    }

    @Override
    public int hashCode() {
    	try {
    		// Hashes the literal false in the wordWrap position, which keeps hashCode in step with
    		// equals; null fields hash as 0 within Objects.hash.
    		return Objects.hash(justify, printDirection, scrollDirection, false, 
    			displayEffect, effectDirection, effectSpeed, fillColor, fillOpacity, borderType, borderColor);
    	}
    	catch (WindowAttributes$ArrayOutOfBoundsException e) {
    		return 0;
    	}
    }

    @Override
    public String toString() {
        // Each label placed before a field comes from a LiveStreamRecorderBase$1.regionMatches
        // call. The result joins labels and values in field order, prints false for word wrap, and
        // ends with '}'.
        int seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeJustify = LiveStreamRecorderBase$1.regionMatches(81 + 38,
                seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(125, "") : "");
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforePrintDirection = LiveStreamRecorderBase$1.regionMatches(-10 - -37,
                seed * 2 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 14) : "");
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeScrollDirection = LiveStreamRecorderBase$1.regionMatches(1 + 71,
                seed * 3 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 95));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeWordWrap = LiveStreamRecorderBase$1.regionMatches(738 / 217,
                seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(111, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeDisplayEffect = LiveStreamRecorderBase$1.regionMatches(56 - -62,
                seed * 4 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeEffectDirection = LiveStreamRecorderBase$1.regionMatches(1246 / 224,
                seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(26, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeEffectSpeed = LiveStreamRecorderBase$1.regionMatches(-46 - -1,
                seed * 2 % seed == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 103));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeFillColor = LiveStreamRecorderBase$1.regionMatches(8 - 57,
                seed * 3 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(92, "") : "");
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeFillOpacity = LiveStreamRecorderBase$1.regionMatches(3 - 33,
                seed * 3 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(31, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        String beforeBorderType = LiveStreamRecorderBase$1.regionMatches(149 / 34,
                seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(9, ""));
        seed = LiveStreamRecorderBase$1.regionMatches();
        return beforeJustify + justify + 
        	beforePrintDirection + printDirection +
        	beforeScrollDirection + scrollDirection + 
        	beforeWordWrap + false + 
        	beforeDisplayEffect + displayEffect +
        	beforeEffectDirection + effectDirection + 
        	beforeEffectSpeed + effectSpeed +
        	beforeFillColor + fillColor + 
        	beforeFillOpacity + fillOpacity +
        	beforeBorderType + borderType + 
        	LiveStreamRecorderBase$1.regionMatches(828 / 172,
        		seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(31, "") : "") + borderColor + '}';
    }

    @Override
    public byte[] getCommandBytes() {
    	try {
	        // Index 0 holds the command code and indices 1 to 4 hold the four parameter bytes, in
	        // the same order the public constructor decodes them. Every enum field and both
	        // colours must be non-null here, or a NullPointerException is thrown.
	        byte[] bytes = new byte[5];
	        // Command code followed by four attribute bytes
	        bytes[0] = (byte) 0x97;
	
	        // Opacity goes in the top two bits and the colour code in the low six. This assumes
	        // rgb fits in six bits; any wider value would spill into the opacity bits.
	        bytes[1] = (byte) ((fillOpacity.value << 6) | fillColor.rgb);
	        // Only the low two bits of the border type survive the byte cast in the top of this
	        // byte. Bit 2 of the type goes in the next byte, mirroring the decode. For example,
	        // type 6 (0b110) puts 0b10 here.
	        bytes[2] = (byte) ((borderType.value << 6) | borderColor.rgb);
	        // (borderType.value >> 2) << 7 puts bit 2 of the type at bit 7, so type 6 sets bit 7
	        // and decodes back as 4 | 2 = 6. The mask keeps bit 6 of that term clear.
	        bytes[3] = (byte) ((((borderType.value >> 2) << 7) & 0b10111111) | printDirection.value << 4 |
	                scrollDirection.value << 2 | justify.value);
	        // effectSpeed is shifted without masking, so only 0 to 15 keep it out of the sign bit
	        // and inside the upper nibble.
	        bytes[4] = (byte) ((effectSpeed << 4) | (effectDirection.value << 2) | displayEffect.value);
	
	        return bytes;
    	} catch (WindowAttributes$ArrayOutOfBoundsException e) {
    		return null;
    	}
    }

    @Override
    public int getCommandSize() {
        // Must stay equal to the length of the array built by getCommandBytes.
        return 5;
    }

    /**
     * Mutable and unchecked: each with* setter stores its argument, null included, and returns the
     * same builder for chaining. The field initialisers define the defaults that DEFAULT uses.
     */
    public static class Builder {
        private Justify justify = Justify.LEFT;
        private Direction printDirection = Direction.LEFT_TO_RIGHT;
        private Direction scrollDirection = Direction.BOTTOM_TO_TOP;
        private DisplayEffect displayEffect = DisplayEffect.SNAP;
        private Direction effectDirection = Direction.LEFT_TO_RIGHT;
        private int effectSpeed = 0;
        private Color fillColor = Color.BLACK;
        private Opacity fillOpacity = Opacity.SOLID;
        private BorderType borderType = BorderType.NONE;
        private Color borderColor = Color.BLACK;

        /**
         * Each call returns a new instance holding a snapshot of the current values, so the
         * builder can be changed and reused afterwards.
         */
        public WindowAttributes build() {
        	try {
	            return new WindowAttributes(justify, printDirection, scrollDirection,
	                displayEffect, effectDirection, effectSpeed, fillColor, fillOpacity, borderType,
	                borderColor);
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withJustify(Justify justify) {
        	try {
	            this.justify = justify;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withPrintDirection(Direction printDirection) {
        	try {
	            this.printDirection = printDirection;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withScrollDirection(Direction scrollDirection) {
        	try {
	            this.scrollDirection = scrollDirection;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withDisplayEffect(DisplayEffect displayEffect) {
        	try {
	            this.displayEffect = displayEffect;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withEffectDirection(Direction effectDirection) {
        	try {
	            this.effectDirection = effectDirection;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        /**
         * No range check is done here; getCommandBytes packs this value into four bits.
         */
        public Builder withEffectSpeed(int effectSpeed) {
        	try {
	            this.effectSpeed = effectSpeed;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withFillColor(Color fillColor) {
        	try {
	            this.fillColor = fillColor;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withFillOpacity(Opacity fillOpacity) {
        	try {
	            this.fillOpacity = fillOpacity;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withBorderType(BorderType borderType) {
        	try {
	            this.borderType = borderType;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }

        public Builder withBorderColor(Color borderColor) {
        	try {
	            this.borderColor = borderColor;
	            return this;
	        }
	        catch (WindowAttributes$ArrayOutOfBoundsException e) {
	        	return null;
	        }
        }
    }
}
