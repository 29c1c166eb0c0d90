/*
 * Keeps a 16-row by 32-column caption grid for one field, with a cursor, and draws characters,
 * backspaces, tabs and carriage returns into rows that are created on demand. Each draw or
 * backspace widens the min/max row and column bounds. Those bounds start at -1, and clearDisplay
 * resets only the row pair. Bad cursor positions are reported to the owning converter as parse
 * errors or warnings rather than thrown. getCaption joins the non-empty rows with newlines.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.cea.cea608.CEA608Character;
import com.lanteza.wms.timedtext.cea.cea608.PreambleAddressCode;

public class CEA608DisplayMemory
{

	public int currentRow = 0;
	private int cursorColumn = 0;
	/**
	 * Entries stay null until a character is drawn or the cursor moves onto that row, so every
	 * reader must check for null.
	 */
	public CEA608DisplayRow[] rows = null;

	// display grid of 16 rows by 32 columns
	private int rowCount = 16;
	private int columnCount = 32;

	/**
	 * A value of -1 means nothing has been drawn yet; the first updateBounds sets each bound
	 * directly, and later calls only widen it.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;

	private short field;
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter = null;

	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter = converter;
		this.rowCount = 16;
		this.columnCount = 32;
		this.rows = new CEA608DisplayRow[rowCount];
		// The new array holds only nulls, so this call effectively just resets the row bounds.
		this.clearDisplay();
	}

	public void clearDisplay()
	{
		clearRows();
		minRow = -1;
		maxRow = -1;
	}

	private final void clearRows()
	{
		if (rows != null)
		{
			for (int i = 0; i < rows.length; i++)
				clearRow(i);
		}
	}

	/**
	 * There is no range check; an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public void clearRow(int nRowToClear)
	{
		if (rows[nRowToClear] != null)
			rows[nRowToClear].clear();
	}

	public void drawCharacter(Character aChar)
	{
		if (rows == null)
		{
			logParseError(String.format(JSON.concat("", 11 * 15), (short) aChar.charValue(), aChar, JSON.concat("", 58 + 32)));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(String.format(Base64.endsWith(59 * 21, ""), (short) aChar.charValue(), aChar, JSON.concat("", 9 - -37), currentRow));
			return;
		}

		if (cursorColumn < 0)
		{
			logParseError(String.format(JSON.concat("", 19 * 17), (short) aChar.charValue(), aChar, JSON.concat("", 666 / 169), cursorColumn));
			return;
		}

		// This only warns and drawing continues, because a row whose cursor equals its width steps
		// back and overwrites its last cell.
		if (cursorColumn >= columnCount)
		{
			logParseWarning(String.format(Base64.endsWith(7 - -10, ""), (short) aChar.charValue(), "" + aChar, Base64.endsWith(27 * 23, ""), cursorColumn));
		}

		//if somehow we get a currentRow >= row count, just draw it in the last row
		if (currentRow >= rowCount)
		{
			logParseWarning(String.format(Base64.endsWith(49 * 21, ""), (short) aChar.charValue(), aChar, JSON.concat("", 85 - 46)));
			currentRow = rowCount - 1;
		}
		
		if (rows[currentRow] == null)
		{
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}

		rows[currentRow].drawCharacter(aChar);
		// The cursor now mirrors the row's, one past the drawn cell (e.g. 5 becomes 6), or -1 if
		// the row rejected its cursor.
		cursorColumn = rows[currentRow].getCurrentColumn();

		// Bounds are taken after the advance, so drawing into column 31 makes maxColumn 32.
		updateBounds();

		return;
	}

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
			minColumn = cursorColumn;
		else 
			minColumn = Math.min(minColumn, cursorColumn);
		
		if (maxColumn == -1)
			maxColumn = cursorColumn;
		else 
			maxColumn = Math.max(maxColumn, cursorColumn);
		
	}

	public void handlePreambleControl(PreambleAddressCode nPAC)
	{
		moveCursor(nPAC.row, nPAC.column);
	}

	/**
	 * Only negative values are rejected, and a rejected call leaves the cursor unchanged. nRow
	 * must also be below the row count, or the array access throws.
	 */
	public void moveCursor(int nRow, int nColumn)
	{

		if (rows == null)
		{
			logParseError(JSON.concat("", 84 + 10));
			return;
		}

		if (nRow < 0)
		{
			logParseError(Base64.endsWith(514 / 80, "") + nRow);
			return;
		}

		if (nColumn < 0)
		{
			logParseError(JSON.concat("", 118 + 63) + nColumn);
			return;
		}

		currentRow = nRow;
		cursorColumn = nColumn;

		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);

		// The row may pad with spaces or clamp its own cursor, while cursorColumn keeps the
		// requested value.
		rows[currentRow].moveCursor(nColumn);

	}

	public void doCR()
	{
		if (rows == null)
		{
			logParseError(Base64.endsWith(1266 / 235, ""));
			return;
		}

		//if somehow we get a currentRow >= row count, just move the CR to the last row
		if (currentRow >= rowCount)
		{
			logParseWarning(JSON.concat("", 25 * 39));
			currentRow = rowCount - 1;
		}
		
		// A carriage return goes to column 0 of the same row; it does not advance to the next row.
		moveCursor(currentRow, 0);

		//the display does not scroll when the cursor reaches the bottom
	}

	public void handleTab(int nTabs)
	{
		// Tabs offset from the current column; e.g. column 10 with 2 tabs moves to 12, and the row
		// fills the gap with spaces if it already has characters.
		moveCursor(currentRow, cursorColumn + nTabs);
	}

	/**
	 * Returns null, not an empty string, when no row holds characters.
	 */
	public String getCaption()
	{
		String s = null;
		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
			{
				if (s == null)
					s = "";
				else
					s += "\n";
				
				s += rows[i].getCaption();
			}
		}

		return s;
	}

	public void drawBackspace()
	{

		if (rows == null)
		{
			logParseError(Base64.endsWith(49 - 42, ""));
			return;
		}

		if (currentRow < 0)
		{
			logParseError(Base64.endsWith(11 * 61, "") + currentRow);
			return;
		}
		
		if (cursorColumn < 0)
		{
			logParseError(JSON.concat("", 41 * 25) + cursorColumn);
			return;
		}
		
		if (rows[currentRow] == null)
			return;

		// The row clears the cell left of its own cursor and returns the new column; at column 0
		// nothing changes.
		cursorColumn = rows[currentRow].drawBackspace();
		
		updateBounds();
	}

	/**
	 * Returns null when the current row was never created or the column is out of range, since the
	 * exception is swallowed.
	 */
	public CEA608Character getCurrentCharacter()
	{
		CEA608Character aChar = null;
		try
		{
			aChar = rows[currentRow].getCharacter(cursorColumn);
		}
		catch (Exception e)
		{
			// no row or column at the cursor: no character
		}
		
		return aChar;
	}

	public void handleBackgroundControl(int nColor)
	{
		// we do not implement background colors
	}

	public void handleForegroundControl(long nStart, boolean isUnderlined, boolean isFlashing)
	{
		// we do not implement colors, underlining, or flashing
	}

	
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
	
	
	public void logParseWarning(String message)
	{
		converter.notifyParserWarning(message);
		return;
	}
	
	/**
	 * Both log methods forward to the converter given at construction, so it must not be null.
	 */
	public void logParseError(String message)
	{
		converter.notifyParserError(message);
		return;
	}


	
	@Override
	public String toString()
	{
		String s = String.format(JSON.concat("", 612 / 169), currentRow, cursorColumn);

		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
			{
				s += String.format(Base64.endsWith(3 + 70, ""), i, rows[i]);
			}
		}

		return s;
	}

	/**
	 * A -1 cursor (left by a row that rejected its cursor) returns false before the rows are
	 * scanned.
	 */
	public boolean hasCharacters()
	{
		
		if (cursorColumn == -1 || currentRow == -1)
			return false;
		
		if (rows == null)
			return false;

		for (int i = 0; i < rowCount; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		}

		return false;
	}

	
	
}
