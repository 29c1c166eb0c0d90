/*
 * Models one CEA-708 caption window as a 6-byte parameter block plus the same settings decoded
 * into fields, and collects the caption text written into it. Bytes come in through the public
 * constructor or setParams and are decoded by applyParams. Alternatively, the Builder collects
 * field values and the private constructor packs them into the bytes. Characters go into a per-row
 * buffer chosen by the current pen location, and setPenLocation must be called before addCharacter
 * to move writing to another row or column. getAndClearText drains the buffers, and
 * getCommandBytes prefixes the parameter block with a command byte derived from the id.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Map;
import java.util.TreeMap;

/**
 * As a CEA708Command it reports its wire form through getCommandBytes and getCommandSize; the
 * remaining methods are the window state that caption decoding updates.
 */
public class Window implements CEA708Command
{
    /**
     * Fluent builder: each with/is method stores its values and returns this, so calls chain in
     * any order; build then encodes everything into params through the private constructor.
     */
    public static class Builder
    {
        private final int id;
        private boolean visible = true;
        private boolean rowLock = true;
        private boolean columnLock = true;
        private int priority = 0;
        private boolean unusedFlag = true;
        private int unusedCount = 0;
        private int unusedIndex = 0;
        /**
         * Anchor settings travel as one WindowPosition and are split into the relative flag,
         * vertical, horizontal and anchor point by the private constructor.
         */
        private WindowPosition position = WindowPosition.DEFAULT_POSITION;
        private int rowCount = 0;
        private int columnCount = 0;
        /**
         * Both styles start at 1, so a window built without withStyles encodes style 1 for window
         * and pen.
         */
        private int windowStyle = 1;
        private int penStyle = 1;

        /**
         * The id is not range-checked here; getCommandBytes ORs it into 0x98, so ids 0 to 7 give
         * command bytes 0x98 to 0x9F.
         */
        public Builder(int id) {
            this.id = id;
        }

        public Builder isVisible(boolean visible)
        {
            try {
                this.visible = visible;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Builder withLocks(boolean rowLock, boolean columnLock)
        {
            try {
                this.rowLock = rowLock;
                this.columnLock = columnLock;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Builder withPriority(int priority)
        {
            try {
                this.priority = priority;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Builder withPosition(WindowPosition position)
        {
            try {
                this.position = position;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Builder withSizes(int rowCount, int columnCount)
        {
            try {
                this.rowCount = rowCount;
                this.columnCount = columnCount;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Builder withStyles(int windowStyle, int penStyle)
        {
            try {
                this.windowStyle = windowStyle;
                this.penStyle = penStyle;
                return this;
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }

        public Window build()
        {
            try {
                return new Window(id, visible, rowLock, columnLock, priority, position, rowCount, columnCount, windowStyle, penStyle);
            } catch (WindowOutOfBoundsException ignore) {
                return null;
            }
        }
    }

    /**
     * Selects the low bits of the command byte in getCommandBytes.
     */
    private final int id;
    /**
     * The raw 6-byte parameter block; applyParams ignores any array that is null or not exactly 6
     * long.
     */
    private byte[] params;

    private boolean visible = true;
    private boolean rowLock = true;
    private boolean columnLock = true;
    private int priority = 0;
    private boolean relativePosition = true;
    private int anchorVertical = 0;
    private int anchorHorizontal = 0;
    private AnchorPoint anchorPoint = AnchorPoint.top_left;
    private int rowCount = 0;
    private int columnCount = 0;
    private int windowStyle = 1;
    private int penStyle = 1;

    /**
     * Text per pen row, keyed by row number; the TreeMap keeps rows in ascending order so
     * getAndClearText emits them top to bottom.
     */
    private final Map<Integer, StringBuilder> rowText = new TreeMap<>();

    private WindowAttributes windowAttributes = WindowAttributes.DEFAULT;
    private PenAttributes penAttributes = PenAttributes.DEFAULT;
    private PenColor penColor = PenColor.DEFAULT;
    private PenLocation penLocation = PenLocation.DEFAULT;
    
    /**
     * Window constructor
     */
    public Window(int id, byte[] params)
    {
        this.id = id;
        this.params = params;
        applyParams(false);
    }

    private Window(
            int id, boolean visible, boolean rowLock, boolean columnLock, int priority, WindowPosition position,
            int rowCount, int columnCount, int windowStyle, int penStyle)
    {
        this.id = id;
        this.visible = visible;
        this.rowLock = rowLock;
        this.columnLock = columnLock;
        this.priority = priority;
        this.relativePosition = position.isRelative();
        this.anchorVertical = position.getVertical();
        this.anchorHorizontal = position.getHorizontal();
        this.anchorPoint = position.getPoint();
        this.rowCount = rowCount;
        this.columnCount = columnCount;
        this.windowStyle = windowStyle;
        this.penStyle = penStyle;
        // Packs the fields into the same 6-byte layout that applyParams reads back.
        this.params = new byte[6];
        byte param1 = (byte) (
                ((visible) ? 0x20 : 0x00) |
                ((rowLock) ? 0x10 : 0x00) |
                ((columnLock) ? 0x08 : 0x00));
        // Priority keeps only its low 3 bits, so priority 9 is stored as 1.
        param1 |= (byte) (priority & 7);
        this.params[0] = param1;
        // Bit 7 carries the relative-position flag and the vertical anchor is ORed into the bits
        // below it.
        this.params[1] = (byte) ((this.relativePosition ? 0x80 : 0x00) | this.anchorVertical);
        this.params[2] = (byte) (this.anchorHorizontal);
        // Anchor point goes in the high nibble and the row count in the low nibble, e.g. point
        // value 2 with 3 rows gives 0x23.
        this.params[3] = (byte) (this.anchorPoint.value << 4 | rowCount);
        this.params[4] = (byte) columnCount;
        // Window style sits in bits 3-5 and pen style in bits 0-2, e.g. styles 1 and 2 give 0x0A.
        this.params[5] = (byte) (windowStyle << 3 | penStyle);
    }
    
    /**
     * Stores the new array by reference and re-decodes it; a rejected array still replaces params,
     * but the decoded fields keep their previous values.
     */
    public void setParams(byte[] newParams)
    {
        try {
            this.params = newParams;
            applyParams(true);
        } catch (WindowOutOfBoundsException ignore) {}
    }

    private void applyParams(final boolean clearText)
    {
        // Wrong-sized input only logs a warning and returns before any field is touched.
        if(this.params == null || this.params.length != 6) {
            WMSLogger logger = WMSLoggerFactory.getLogger(Window.class);
            int key = CommandInterfaceRequestEncoder$1.replace();
            logger.warn(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
                    ? CommandInterfaceRequestEncoder$1.replace("", 58) : "", 31 * 5));
            return;
        }

        byte param0 = this.params[0];
        // Each flag is one bit of byte 0, e.g. 0x3B gives visible, row lock and column lock all
        // true and priority 3.
        this.visible = (param0 & 0x20) >> 5 == 1;
        this.rowLock = (param0 & 0x10) >> 4 == 1;
        this.columnLock = (param0 & 0x08) >> 3 == 1;
        this.priority = (param0 & 0x07);

        byte param1 = this.params[1];
        // e.g. 0x85 decodes to relative position with vertical anchor 5.
        this.relativePosition = (param1 & 0x80) >> 7 == 1;
        this.anchorVertical = (param1 & 0x7F);
        // Masking with 0xFF turns the signed byte into 0-255.
        this.anchorHorizontal = (this.params[2] & 0xFF);

        byte param3 = this.params[3];
        // The high nibble is used as an index into the AnchorPoint constants in declaration order.
        this.anchorPoint = AnchorPoint.values()[(param3 & 0xF0) >> 4];
        // The 4-bit field stores rows minus one, so rowCount ranges 1 to 16.
        this.rowCount = (param3 & 0x0F) + 1;

        // Only the low 6 bits count, plus one, giving 1 to 64 columns.
        this.columnCount = (this.params[4] & 0x3F) + 1;

        byte param5 = this.params[5];
        int tmp = (param5 & 0x38) >> 3;
        // A style field of 0 keeps the current style number, which is 1 on a fresh window, so the
        // attribute lookup always uses a non-zero id.
        this.windowStyle = tmp > 0 ? tmp : windowStyle;
        this.windowAttributes = WindowStyle.getById(this.windowStyle).getAttributes();

        tmp = (param5 & 0x07);
        // Same rule as the window style: 0 keeps the previous pen style, and the pen attributes
        // and color are reloaded from that style.
        this.penStyle = tmp > 0 ? tmp : penStyle;
        this.penAttributes = PenStyle.getById(this.penStyle).getPenAttributes();
        this.penColor = PenStyle.getById(this.penStyle).getPenColor();
    }

    /**
     * Appends to the buffer of the pen's current row, creating it first if that row has not been
     * written yet; the pen column is not advanced here.
     */
    public void addCharacter(char ch)
    {
        try {
            rowText.computeIfAbsent(penLocation.getRow(), k -> createRowBuilder()).append(ch);
        } catch (WindowOutOfBoundsException ignore) {}
    }

    /**
     * Under left justification the new row starts with one space per column before the pen, e.g.
     * column 3 gives three spaces, so the text lines up; other justifications start empty.
     */
    private StringBuilder createRowBuilder()
    {
        try {
            return new StringBuilder(!windowAttributes.getJustify().equals(Attributes.Justify.LEFT) ? "" : " ".repeat(Math.max(0, penLocation.getCol())));
        } catch (WindowOutOfBoundsException ignore) {
            return null;
        }
    }

// Getters and Setters
    public int getId()
    {
        return id;
    }

    public byte[] getParams()
    {
        return params;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        try {
            this.visible = visible;
        } catch (WindowOutOfBoundsException ignore) {}
    }

    public boolean isRowLock()
    {
        return rowLock;
    }

    public boolean isColumnLock()
    {
        return columnLock;
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isRelativePosition()
    {
        return relativePosition;
    }

    public int getAnchorVertical()
    {
        return anchorVertical;
    }

    public int getAnchorHorizontal()
    {
        return anchorHorizontal;
    }

    public AnchorPoint getAnchorPoint()
    {
        return anchorPoint;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getWindowStyle()
    {
        return windowStyle;
    }

    public int getPenStyle()
    {
        return penStyle;
    }

    public WindowAttributes getWindowAttributes()
    {
        return windowAttributes;
    }

    public void setWindowAttributes(WindowAttributes windowAttributes)
    {
        try {
            this.windowAttributes = windowAttributes;
        } catch (WindowOutOfBoundsException ignore) {}
    }

    public PenAttributes getPenAttributes()
    {
        return penAttributes;
    }

    public void setPenAttributes(PenAttributes penAttributes)
    {
        try {
            this.penAttributes = penAttributes;
        } catch (WindowOutOfBoundsException ignore) {}
    }

    public PenColor getPenColor()
    {
        return penColor;
    }

    public void setPenColor(PenColor penColor)
    {
        try {
            this.penColor = penColor;
        } catch (WindowOutOfBoundsException ignore) {}
    }

    public PenLocation getPenLocation()
    {
        return penLocation;
    }

    /**
     * The pen must be stored before compute runs, because createRowBuilder reads its column for a
     * new row.
     */
    public void setPenLocation(PenLocation penLocation)
    {
        try {
            this.penLocation = penLocation;
            rowText.compute(penLocation.getRow(), (r,v)-> {
                if(v == null) {
                    v = createRowBuilder();
                } else {
                    // For an existing left-justified row, spaces are appended up to the pen
                    // column, e.g. 2 characters and column 5 add 3 spaces; a column at or before
                    // the current length adds nothing, so text is never overwritten or truncated.
                    if(windowAttributes.getJustify().equals(Attributes.Justify.LEFT)) {
                        v.append(" ".repeat(Math.max(0, penLocation.getCol() - v.length())));
                    }
                }
                return v;
            });
        } catch (WindowOutOfBoundsException ignore) {}

    }

    /**
     * Joins rows with newlines in ascending row number and then empties the map; rows never
     * written produce no blank line, and an empty window yields an empty string.
     */
    public String getAndClearText()
    {
        try {
            final String text = String.join("\n", rowText.values());
            rowText.clear();
            return text;
        } catch (WindowOutOfBoundsException ignore) {
            return null;
        }
    }

    private static final String SPACE = " ";

    @Override
    public String toString()
    {
        // Field labels are produced at runtime by CommandInterfaceRequestEncoder$1
        int key = CommandInterfaceRequestEncoder$1.replace();
        String idLabel = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(77, ""), 1231 / 215);
        key = CommandInterfaceRequestEncoder$1.replace();
        String priorityLabel = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 107), 798 / 115);
        key = CommandInterfaceRequestEncoder$1.replace();
        String rowTextLabel = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", -52 - -29);
        key = CommandInterfaceRequestEncoder$1.replace();
        String paramsLabel = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(117, ""), 48 - 51);
        // Params are printed as bytes on one line through DebugUtils.
        String paramsText = DebugUtils.formatBytesInSingleRow(params, 0, params.length);
        key = CommandInterfaceRequestEncoder$1.replace();
        String visibleLabel = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 78 + 115);
        key = CommandInterfaceRequestEncoder$1.replace();
        String windowStyleLabel = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 39), 2 + 5);
        key = CommandInterfaceRequestEncoder$1.replace();
        String penStyleLabel = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
                ? CommandInterfaceRequestEncoder$1.replace("", 88) : "", 13 * 11);
        key = CommandInterfaceRequestEncoder$1.replace();
        String windowAttributesLabel = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(67, ""), 1249 / 227);
        key = CommandInterfaceRequestEncoder$1.replace();
        String penAttributesLabel = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(10, "") : "", 23 * 45);
        key = CommandInterfaceRequestEncoder$1.replace();
        String penColorLabel = CommandInterfaceRequestEncoder$1.replace(key * 5 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(68, "") : "", 34 + 97);
        key = CommandInterfaceRequestEncoder$1.replace();
        String penLocationLabel = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 103), 3 * 51);
        key = CommandInterfaceRequestEncoder$1.replace();
        String anchorVerticalLabel = CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(24, ""), 51 + 28);
        key = CommandInterfaceRequestEncoder$1.replace();
        String anchorHorizontalLabel = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(54, ""), 959 / 182);
        key = CommandInterfaceRequestEncoder$1.replace();
        String anchorPointLabel = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(12, "") : "", 124 - 37);
        key = CommandInterfaceRequestEncoder$1.replace();
        String rowCountLabel = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 9), 29 * 49);
        key = CommandInterfaceRequestEncoder$1.replace();
        String columnCountLabel = CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? ""
                : CommandInterfaceRequestEncoder$1.replace("", 39), -43 - -56);
        key = CommandInterfaceRequestEncoder$1.replace();
        String rowLockLabel = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(85, "") : "", 58 + 97);
        key = CommandInterfaceRequestEncoder$1.replace();
        String columnLockLabel = CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? ""
                : LiveStreamRecorderBase$1.regionMatches(74, ""), 727 / 104);
        key = CommandInterfaceRequestEncoder$1.replace();
        String relativePositionLabel = CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0
                ? LiveStreamRecorderBase$1.regionMatches(59, "") : "", 21 * 59);

        // Each label is followed by its field; rowText appears through the map's own toString, so
        // row numbers are shown with their buffered text.
        return idLabel
                + id
                + priorityLabel
                + priority
                + rowTextLabel
                + rowText
                + paramsLabel
                + paramsText
                + visibleLabel
                + visible
                + windowStyleLabel
                + windowStyle
                + penStyleLabel
                + penStyle
                + windowAttributesLabel
                + windowAttributes
                + penAttributesLabel
                + penAttributes
                + penColorLabel
                + penColor
                + penLocationLabel
                + penLocation
                + anchorVerticalLabel
                + anchorVertical
                + anchorHorizontalLabel
                + anchorHorizontal
                + anchorPointLabel
                + anchorPoint
                + rowCountLabel
                + rowCount
                + columnCountLabel
                + columnCount
                + rowLockLabel
                + rowLock
                + columnLockLabel
                + columnLock
                + relativePositionLabel
                + relativePosition
                + '}';
    }

    /**
     * Command byte first, then the six parameter bytes in order.
     */
    @Override
    public byte[] getCommandBytes()
    {
        try {
            return new byte[] {
                    (byte) (0x98 | id), params[0], params[1], params[2], params[3], params[4], params[5]
            };
        } catch (WindowOutOfBoundsException ignore) {
            return null;
        }
    }

    /**
     * One command byte plus six parameter bytes, matching the array from getCommandBytes.
     */
    @Override
    public int getCommandSize()
    {
        return 7;
    }
}
