/*
 * Holds one caption row as a fixed-width array of character cells with its own cursor column.
 * drawCharacter fills the cell at the cursor and advances it, moveCursor pads with spaces or
 * jumps, and drawBackspace clears the cell before the cursor. Each of these returns or sets the
 * column that CEA608DisplayMemory copies back. The hasCharacters flag is kept in step by clear,
 * drawCharacter and drawBackspace.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	private int columns = CEA608DisplayMemory.DEFAULT_COLUMNS;
	
	public CEA608DisplayRow(int columns) {
		this.columns = columns;
		this.currentColumn = 0;
		this.clear();
	}

	/**
	 * All cells are replaced with nulls while currentColumn is left unchanged, so the next draw
	 * continues at the old position.
	 */
	public void clear() {
		try {
			this.hasCharacters = false;
			this.characters = new CEA608Character[columns];
		} catch(CEA608DisplayRowException e) {
			
		}
	}
	public int drawCharacter(Character character) {
		try {
			if (!isValid())
			{
				// Setting the column to -1 is copied back by the display memory, whose later draws
				// then report an error until the cursor is moved.
				this.currentColumn = -1;
				return this.currentColumn;
			}

			// At the right edge the last cell is overwritten: with 32 columns, a draw at column 32
			// writes cell 31 and leaves the cursor at 32.
			if (this.currentColumn == this.columns)
				this.currentColumn--;

			if (this.characters[this.currentColumn] == null)
				this.characters[this.currentColumn] = new CEA608Character(); 
			this.characters[this.currentColumn].drawCharacter(character);
			this.hasCharacters = true;
			this.currentColumn++;
			return this.currentColumn;
		} catch(CEA608DisplayRowException e) {
			
		}
		return 0;
	}

	public int getCurrentColumn() {
		return currentColumn;
	}


	public void setCurrentColumn(int currentColumn) {
		try {
		this.currentColumn = currentColumn;
		} catch(CEA608DisplayRowException e) {
			
		}
	}
	/**
	 * Moving right on a row with text draws spaces up to the target, so a move from 3 to 6 fills
	 * cells 3 to 5. An empty row or a leftward move just sets the column, without erasing
	 * anything. Either way the column is then clamped to the last cell.
	 */
	public void moveCursor(int column)
	{
	    if (this.hasCharacters && column > this.currentColumn)
	    {
	        // Fill with spaces.
	        for (int i = this.currentColumn; i<column; i++)
	        {
	        	if (i < columns)
	        		this.drawCharacter(' ');
	        }
	    }
	    else
	        this.currentColumn = column;
	    
	    if (this.currentColumn >= this.columns)
	        this.currentColumn = this.columns - 1;
	}
	
	/**
	 * A missing cell array or a negative column is invalid, and a negative column is also printed
	 * to standard output.
	 */
	private final boolean isValid()
	{
	    if (this.characters == null)
	        return false;
	    
	    if (this.currentColumn < 0)
	    {
	        int key = CommandInterfaceRequestEncoder$1.replace();
	        System.out.println(CommandInterfaceRequestEncoder$1.replace(key * 2 % key == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 97), 34 + 33) + this.currentColumn);
	        return false;
	    }
	    
	    return true;
	}

	@Override
	public String toString()
	{
	    String rowString = "";
	    for (CEA608Character pecChar : this.characters)
	    {	
	        if (pecChar == null)
	            rowString = rowString + "";
	        else
	        	rowString = rowString + pecChar.getCharacter();
	    }
	    
	    return rowString;
	}

	/**
	 * Empty cells are skipped, giving the same text as toString, so characters in cells 0 and 2
	 * come out side by side.
	 */
	public String getCaption()
	{
	    String rowString = "";
	    for (CEA608Character pecChar : this.characters)
	    {	
	        if (pecChar != null)
	        	rowString = rowString + pecChar.getCharacter();
	    }
	    
	    return rowString;
	}
	
	
	/**
	 * A column outside the array yields null instead of an exception.
	 */
	public CEA608Character getCharacter(int column)
	{
		CEA608Character pecChar;
		try
		{
		    pecChar = this.characters[column];
		} catch (Exception e)
		{
		    pecChar = null;
		}
		return pecChar;
	}
	
	/**
	 * At column 0 nothing changes. Otherwise the cell at the new column is cleared, and the flag
	 * is recomputed by scanning every cell.
	 */
	public int drawBackspace()
	{
		try {
		    if (this.currentColumn > 0)
		    {
		        this.currentColumn--;
		        this.characters[this.currentColumn] = null;
		        this.hasCharacters = this.hasAnyCharacter();
		    }
		    return this.currentColumn;
		} catch(CEA608DisplayRowException e) {
			
		}
		return 0;
	}

	private final boolean hasAnyCharacter()
	{
	    for (CEA608Character pecChar : this.characters)
	        if (pecChar != null)
	            return true;
	    return false;
	}

	public boolean hasCharacters()
	{
	    return this.hasCharacters;
	}


}
