/*
 * Holds a map from characters to CEAUTF8CharacterMapping entries; the getter returns the field
 * itself, so callers change it directly.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import java.util.HashMap;
import java.util.Map;

public class CEACaptionConversionContext {

	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();
	
	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping() {
		return characterMapping;
	}
}
