/*
 * Stores one caption line as a fixed array of CEA608Character cells with its own cursor. Drawing
 * fills the cell at the cursor and advances it; backspace clears the cell before it. hasCharacters
 * records whether any cell is set.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.cea.cea608.CEA608Character;

public class CEA608DisplayRow
{

	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columnCount = 32;

	public CEA608DisplayRow(int nColumns)
	{
		this.columnCount = nColumns;
		this.currentColumn = 0;
		this.clear();
	}

	public void clear()
	{
		hasCharacters = false;
		// The array is replaced rather than emptied, and currentColumn is kept.
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character aChar)
	{

		if (!isCursorValid())
		{
			currentColumn = -1;
			return currentColumn;
		}

		// A cursor at the width means the last cell was just filled, so it steps back and
		// overwrites it; e.g. width 32 with cursor 32 draws into 31.
		if (currentColumn == columnCount)
			currentColumn--;

		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();

		characters[currentColumn].drawCharacter(aChar);

		hasCharacters = true;

		currentColumn = (int) currentColumn + 1;

		return currentColumn;
	}

	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int nCol)
	{
		currentColumn = nCol;
	}

	public void moveCursor(int nColumn)
	{

		//tab
		if (hasCharacters && nColumn > currentColumn)
		{
			for (int i = currentColumn; i < nColumn; i++)
			{
				if (i < columnCount)
					drawCharacter(' ');
			}
		}
		else
		{

			currentColumn = nColumn;
		}

		// The clamp applies after padding as well; e.g. padding to 32 leaves the cursor at 31.
		if (currentColumn >= columnCount)
			currentColumn = columnCount - 1;
	}

	private final boolean isCursorValid()
	{
		if (characters == null)
			return false;

		if (currentColumn < 0)
		{
			System.out.println(JSON.concat("", 11 - 9) + currentColumn);
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		String s = "";
		for (CEA608Character c : characters)
		{
			if (c == null)
				s += "";
			else
				s += c.getCharacter();
		}
		return s;
	}

	/**
	 * Empty cells are skipped, not turned into spaces, so gaps between words drawn apart close up.
	 */
	public String getCaption()
	{
		String s = "";
		for (CEA608Character c : characters)
		{
			if (c != null)
				s += c.getCharacter();
		}
		return s;
	}

	public CEA608Character getCharacter(int nColumn)
	{
		CEA608Character aChar = null;
		try
		{
			aChar = characters[nColumn];
		}
		catch (Exception e)
		{
			// column out of range: no character
		}
		
		return aChar;
	}

	/**
	 * At column 0 or below, the column is returned unchanged. Otherwise it clears the cell left of
	 * the cursor and rescans every cell to recompute hasCharacters.
	 */
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;

		currentColumn--;
		characters[currentColumn] = null;
		hasCharacters = hasAnyCharacter();

		return currentColumn;
	}

	private final boolean hasAnyCharacter()
	{
		for (CEA608Character c : characters)
		{
			if (c != null)
				return true;
		}

		return false;
	}

	public boolean hasCharacters()
	{
		return hasCharacters;
	}

}
