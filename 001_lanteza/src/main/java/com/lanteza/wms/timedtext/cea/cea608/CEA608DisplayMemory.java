/*
 * Keeps a grid of up to 16 caption rows and a cursor into which decoded characters are drawn,
 * moved, tabbed, backspaced and returned to column zero. Rows are created only when first drawn
 * into or moved onto, and each row handles its own column, which is copied back into currentColumn
 * after every draw or backspace. Each draw or backspace widens the recorded minimum and maximum
 * row and column bounds, and getCaption joins the text of every row holding characters with
 * newlines. The bad cursor states that the checks detect are reported to the owning converter as
 * parser errors or warnings instead of being thrown.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class CEA608DisplayMemory {

	/**
	 * The rows array is always allocated at this size, and rowCount starts from it.
	 */
	private static final int MAX_ROWS = 16;
	/**
	 * This is package-visible so that CEA608DisplayRow can use the same value as its default
	 * width.
	 */
	static final int DEFAULT_COLUMNS = 32;

	/**
	 * Callers can set this field directly, so drawCharacter and doCR check its range again before
	 * using it.
	 */
	public int currentRow = 0;
	private int currentColumn = 0;
	public CEA608DisplayRow[] rows = null;
	private int rowCount = MAX_ROWS;
	/**
	 * A value of -1 in these four bounds means nothing has been drawn yet, and updateBounds takes
	 * the cursor as-is for that case. clearDisplay resets only the row bounds to -1; the column
	 * bounds keep their values.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	private int columns;
	/**
	 * Receives every parser warning and error through logParseWarning and logParseError, so it
	 * must be non-null before any check fails.
	 */
	private CEA608ToTimedTextSingleFieldConverter converter;
	

	private short channel;
	
	
	/**
	 * All row entries start as null, so clearDisplay finds nothing to clear here and only resets
	 * the row bounds.
	 */
	public CEA608DisplayMemory(short channel, CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.channel = channel;
		this.converter = converter;
		rowCount = MAX_ROWS;
		columns = DEFAULT_COLUMNS;
		rows = new CEA608DisplayRow[rowCount];
		clearDisplay();
	}
	
	public void clearDisplay() {
		try {
			clearRows();
			minRow = maxRow = -1;
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}

	private final void clearRows() {
		try {
			if (rows != null)
			{
				for (int i=0; i<rows.length; i++)
					clearRow(i);
			}	
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}

	
	/**
	 * Null rows are left null. The index must lie in 0 to 15, or an ArrayIndexOutOfBoundsException
	 * escapes, since only the package exception is caught elsewhere.
	 */
	public void clearRow(int row)
	{
		if (rows[row] == null)
			return ;
		else
			rows[row].clear();
	}

	
	
	/**
	 * Missing rows, a negative row or a negative column are reported as errors and nothing is
	 * drawn. A column past the width or a row past the last row only produces a warning, and
	 * drawing goes on.
	 */
	public void drawCharacter(Character character)
	{
	    if (rows == null)
	    {
	    	int key = CommandInterfaceRequestEncoder$1.replace();
	    	String format = CommandInterfaceRequestEncoder$1.replace(key * 4 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 17), 56 - 31);
	    	int argKey = CommandInterfaceRequestEncoder$1.replace();
			logParseError(String.format(format, (short)character.charValue(), character,
					CommandInterfaceRequestEncoder$1.replace(argKey * 5 % argKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(63, ""), 123 + 52)));
	        return;
	    }
	    
	    if (currentRow < 0)
	    {
	    	int key = CommandInterfaceRequestEncoder$1.replace();
	    	String format = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 51) : "", 52 - -53);
	    	int argKey = CommandInterfaceRequestEncoder$1.replace();
			logParseError(String.format(format, (short)character.charValue(), character,
					CommandInterfaceRequestEncoder$1.replace(argKey * 5 % argKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 76), 11 * 3),
					currentRow));
	        return;
	    }
	    
	    if (currentColumn < 0)
	    {
	    	int key = CommandInterfaceRequestEncoder$1.replace();
	    	String format = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(78, "") : "", -65 - -15);
	    	int argKey = CommandInterfaceRequestEncoder$1.replace();
			logParseError(String.format(format, (short)character.charValue(), character,
					CommandInterfaceRequestEncoder$1.replace(argKey * 2 % argKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 42), 13 - 36),
					currentColumn));
	        return;
	    }

	    // This is only a warning and drawing continues. The row draws at its own column, which
	    // CEA608DisplayRow steps back by one when it equals the width.
	    if (currentColumn >= columns)
	    {
	    	int key = CommandInterfaceRequestEncoder$1.replace();
	    	String format = CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 64) : "", 35 * 59);
	    	int argKey = CommandInterfaceRequestEncoder$1.replace();
			logParseWarning(String.format(format, (short)character.charValue(), ""+character,
					CommandInterfaceRequestEncoder$1.replace(argKey * 4 % argKey != 0 ? LiveStreamRecorderBase$1.regionMatches(124, "") : "", -33 - -23),
					currentColumn));
	    }
	    
	    // The row is clamped so the character lands on the bottom row; with 16 rows, row 16
	    // becomes 15.
	    if (currentRow >= rowCount)
	    {
	    	int key = CommandInterfaceRequestEncoder$1.replace();
	    	String format = CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 30) : "", 414 / 81);
	    	int argKey = CommandInterfaceRequestEncoder$1.replace();
			logParseWarning(String.format(format, (short)character.charValue(), character,
					CommandInterfaceRequestEncoder$1.replace(argKey * 2 % argKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(118, ""), 969 / 224)));
	        currentRow = rowCount-1;
	    }
	    
	    // A row object is created on first use, so untouched rows stay null and are skipped by
	    // getCaption, toString and hasCharacters.
	    if (rows[currentRow] == null)
	        rows[currentRow] = new CEA608DisplayRow(columns);

	    rows[currentRow].drawCharacter(character);
	    // The row advances its column after drawing, and copying it back keeps both cursors in
	    // step for later moves, tabs and backspaces.
	    currentColumn = rows[currentRow].getCurrentColumn();
	    updateBounds();
	}

	/**
	 * The bounds are widened with the cursor as it stands after the draw, so the recorded column
	 * is one past the last drawn cell; drawing at column 3 records column 4.
	 */
	private final void updateBounds()
	{
	    if (minRow == -1)
	        minRow = currentRow;
	    else
	        minRow = Math.min(minRow, currentRow);
	    
	    if (maxRow == -1)
	    	maxRow = currentRow;
	    else
	    	maxRow = Math.max(maxRow, currentRow);
	    
	    if (minColumn == -1)
	        minColumn = currentColumn;
	    else
	        minColumn = Math.min(minColumn, currentColumn);
	    
	    if (maxColumn == -1)
	        maxColumn = currentColumn;
	    else
	        maxColumn = Math.max(maxColumn, currentColumn);
	}
	
	/**
	 * The code's row and column go straight to moveCursor, which does all range checking.
	 */
	public void handlePreambleControl(PreambleAddressCode pau)
	{
		try {
			moveCursor(pau.row, pau.column);
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}

	/**
	 * Negative values are rejected with an error and the cursor stays where it was. There is no
	 * upper check on row, so it must be below rowCount. A column past the width is clamped by the
	 * row to its last cell.
	 */
	public void moveCursor(int row, int column)
	{
		try {
			if (rows == null)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				logParseError(CommandInterfaceRequestEncoder$1.replace(key * 3 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(90, "") : "", -16 - 6));
				return;
			}
				
			if (row < 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				logParseError(CommandInterfaceRequestEncoder$1.replace(key * 4 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 1) : "", 13 * 25) + row);
				return;
			}
			
			if (column < 0)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				logParseError(CommandInterfaceRequestEncoder$1.replace(key * 2 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 99) : "", 111 + 81) + column);
				return;
			}
			
			currentRow = row;
			currentColumn = column;
			
			if (rows[currentRow] == null)
				rows[currentRow] = new CEA608DisplayRow(columns);
			// On a row that already has text, a move to the right pads with spaces; otherwise the
			// cursor simply jumps there.
			rows[currentRow].moveCursor(column);
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}
	
	
	/**
	 * The cursor returns to column zero of the current row, after clamping an out-of-range row to
	 * the bottom one. It neither moves to another row nor clears text.
	 */
	public void doCR()
	{
		try {
			if (rows == null)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				logParseError(CommandInterfaceRequestEncoder$1.replace(key * 5 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 63), 78 + 16));
				return;
			}
				
			if (currentRow >= rowCount)
			{
				int key = CommandInterfaceRequestEncoder$1.replace();
				logParseWarning(CommandInterfaceRequestEncoder$1.replace(key * 3 % key == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(27, ""), 31 + 80));
				currentRow = rowCount-1;
			}
			
			moveCursor(currentRow, 0);
		} catch(CEA608DisplayMemoryException e) {
			
		}
		
		
	}
	/**
	 * The offset is added to the column, so column 5 with offset 2 goes to 7. A row with text gets
	 * spaces drawn in cells 5 and 6.
	 */
	public void handleTab(int tabOffset)
	{
		try {
			moveCursor(currentRow, currentColumn+tabOffset);
		} catch(CEA608DisplayMemoryException e) {
			
		}
		
	}
	
	/**
	 * Returns null when no row holds characters. Rows 14 and 15 holding "A" and "B" give "A\nB",
	 * in row order from the top.
	 */
	public String getCaption()
	{
		String rc = null;
	    for (int i=0; i<rows.length; i++)
	    	if (rows[i] != null && rows[i].hasCharacters)
	    		rc = (rc==null?"":rc+"\n") + rows[i].getCaption();
	    
	    return rc;
	}
	
	
	/**
	 * After the same checks as drawCharacter, the row clears the cell before its cursor and
	 * returns the new column, which is copied back and folded into the bounds. The bounds only
	 * ever widen, so a backspace can lower the minimum column but never raises it.
	 */
	public void drawBackspace()
	{
		try {
			if (rows == null)
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				logParseError(LiveStreamRecorderBase$1.regionMatches(57 * 33, key * 3 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 112)));
				return;
			}
				
			if (currentRow < 0)
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				logParseError(LiveStreamRecorderBase$1.regionMatches(47 - 59, key * 3 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 2) : "") + currentRow);
				return;
			}
			
			if (currentColumn < 0)
			{
				int key = LiveStreamRecorderBase$1.regionMatches();
				logParseError(LiveStreamRecorderBase$1.regionMatches(1108 / 178, key * 5 % key != 0 ? CommandInterfaceRequestEncoder$1.replace("", 87) : "") + currentColumn);
				return;
			}
			
			if (rows[currentRow] == null)
				return;			// nothing to do
			
			currentColumn = rows[currentRow].drawBackspace();
			updateBounds();			
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}
	
	/**
	 * Any failure, such as a missing row or an out-of-range index, yields null. After a draw the
	 * cursor sits one past the last character, so this often returns an empty cell.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character theChar;
		try
		{
		    theChar = this.rows[this.currentRow].getCharacter(this.currentColumn);
		} catch (Exception e)
		{
		    theChar = null;
		}
		return theChar;
	}

	public void handleBackgroundControl(int background)
	{
	}

	public void handleForegroundControl(long foreground, boolean flash, boolean underline)
	{
	}

	
	/**
	 * These four getters return -1 for any bound not yet set by a draw or backspace.
	 */
	public int getMinRow()
	{
		return minRow;
	}
	
	public int getMaxRow()
	{
		return maxRow;
	}
	
	public int getMinColumn()
	{
		return minColumn;
	}
	
	public int getMaxColumn()
	{
		return maxColumn;
	}

	
	/**
	 * Failures are forwarded to the converter without being handled here.
	 */
	public void logParseWarning(String message)
	{
		try {
			converter.notifyParserWarning(message);
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}

	public void logParseError(String message)
	{
		try {
			converter.notifyParserError(message);
		} catch(CEA608DisplayMemoryException e) {
			
		}
	}

	/**
	 * Starts with a header built from the cursor row and column, then adds one formatted entry for
	 * each row holding characters, using its index and the row's toString.
	 */
	@Override
	public String toString()
	{
		int key = LiveStreamRecorderBase$1.regionMatches();
		String display = String.format(LiveStreamRecorderBase$1.regionMatches(960 / 195, key * 2 % key != 0 ? LiveStreamRecorderBase$1.regionMatches(9, "") : ""),
				Integer.valueOf(currentRow), Integer.valueOf(currentColumn));
		for (int i=0; i<rows.length; i++)
			if (rows[i] != null && rows[i].hasCharacters)
			{
				int rowKey = LiveStreamRecorderBase$1.regionMatches();
				display += String.format(LiveStreamRecorderBase$1.regionMatches(21 * 55, rowKey * 3 % rowKey == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(108, "")),
						Integer.valueOf(i), rows[i]);
			}
		return display;
	}

	/**
	 * Returns false when the cursor is at -1 or there are no rows; otherwise it returns true as
	 * soon as any created row has its flag set.
	 */
	public boolean hasCharacters()
	{
		try {
	    if (currentColumn == -1 || currentRow == -1 || rows == null)
	        return false;
	    for (int i=0; i<rowCount; i++)
	        if (rows[i] != null && rows[i].hasCharacters())
	            return true;
	    return false;
		} catch(CEA608DisplayMemoryException e) {
			
		}		
		return false;
	}



}
