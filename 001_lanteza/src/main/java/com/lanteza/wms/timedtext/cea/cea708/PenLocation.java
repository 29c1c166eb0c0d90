/*
 * Holds an immutable pen position as a row and a column and converts it to and from bytes. The
 * public constructor masks two parameter bytes into row and column. The Builder starts at row 0,
 * column 0 and calls the private constructor. getCommandBytes writes both values behind a leading
 * command byte, and equality and hashing use both fields.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.Objects;

public class PenLocation implements CEA708Command {
    private final int row;
    private final int col;

    public static final PenLocation DEFAULT = new Builder().build();

    /**
     * Takes exactly two bytes: row keeps the low four bits (0 to 15) and column the low six (0 to
     * 63), so {0x1A, 0xFF} gives row 10, column 63. Null or any other length logs a warning and
     * throws IllegalArgumentException.
     */
    public PenLocation(byte[] commandBytes) {
        if(commandBytes != null && commandBytes.length == 2) {
            row = commandBytes[0] & 0x0f;
            col = commandBytes[1] & 0x3f;
        } else {
            WMSLogger logger = WMSLoggerFactory.getLogger(PenLocation.class);
            int key = LiveStreamRecorderBase$1.regionMatches();
            logger.warn(LiveStreamRecorderBase$1.regionMatches(6,
                    key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97)));
            int key1 = LiveStreamRecorderBase$1.regionMatches();
            String message = key1 * 4 % key1 == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(104, "");
            throw new IllegalArgumentException(LiveStreamRecorderBase$1.regionMatches(6, message));
        }
    }

    private PenLocation(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PenLocation)) return false;
        PenLocation that = (PenLocation) o;
        return row == that.row &&
                col == that.col;
    }

    @Override
    public int hashCode() {
        return Objects.hash(row, col);
    }

    @Override
    public String toString() {
        int key = CommandInterfaceRequestEncoder$1.replace();
        String part0 = CommandInterfaceRequestEncoder$1.replace(
                key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(8, ""), 4);
        int key1 = CommandInterfaceRequestEncoder$1.replace();
        String part1 = CommandInterfaceRequestEncoder$1.replace(
                key1 * 4 % key1 != 0 ? CommandInterfaceRequestEncoder$1.replace("", 9) : "", 459);
        return part0 + row +
                part1 + col +
                '}';
    }

    @Override
    public byte[] getCommandBytes() {
        // The command byte -110 (0x92 unsigned) comes first, then row and column. The casts keep
        // only the low eight bits, so a Builder column of 300 is written as 44, and nothing
        // narrows the values to the widths the constructor reads.
        return new byte[]{-110, (byte) row, (byte) col};
    }

    @Override
    public int getCommandSize() {
        return 3;
    }

    /**
     * Builder values are used as given with no range check, while decoded values are bounded by
     * the constructor's masks.
     */
    public static class Builder {
        private int row;
        private int col;

        {
            row = 0;
            col = 0;
        }

        public PenLocation build() {
            return new PenLocation(row, col);
        }

        public Builder withRow(int row) {
            this.row = row;
            return this;
        }
        public Builder withColumn(int col) {
            this.col = col;
            return this;
        }
    }
}
