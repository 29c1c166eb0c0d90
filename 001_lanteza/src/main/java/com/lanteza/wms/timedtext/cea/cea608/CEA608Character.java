/*
 * Holds one displayed character, which starts as the null character until drawCharacter replaces
 * it with the given value.
 */
package com.lanteza.wms.timedtext.cea.cea608;

public class CEA608Character {
	Character character = '\0';
	
	public Character getCharacter() {
		return character;
	}
	public void drawCharacter(Character character) {
		try {
			this.character = character;
		} catch(CEA608CharacterException e) {
			
		}
	}


}
