/*
 * Pairs a character with its CEA608 replacement character; both are set only in the constructor
 * and only the replacement has a getter.
 */
package com.lanteza.wms.timedtext.cea.cea608;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

public class CEAUTF8CharacterMapping {

		private Character character;
		private Character replacement;

		public CEAUTF8CharacterMapping(Character character, Character cea608character) {
			super();
			this.character = character;
			this.replacement = cea608character;
		}

		public Character getReplacement() {
			return replacement;
		}
		
		@Override
		public String toString() {
			
			int formatKey = LiveStreamRecorderBase$1.regionMatches();
			// Arguments are, in order, the character's numeric code, the character, the
			// replacement's code and the replacement; charValue on a null field throws
			// NullPointerException.
			return String.format(LiveStreamRecorderBase$1.regionMatches(947 / 136, formatKey * 3 % formatKey == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 72)), (int)character.charValue(), character, (int)replacement.charValue(), replacement);
		}
	}
