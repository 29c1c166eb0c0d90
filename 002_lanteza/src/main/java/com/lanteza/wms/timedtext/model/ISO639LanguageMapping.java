/*
 * Holds one language's identifiers: a three-letter code, a list of alternative three-letter codes,
 * a two-letter code and a display name. The constructor sets all four public fields, and toString
 * formats them into one string.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping {
	
	public String threeLetter;
	public List<String> threeLetterAlternatives;
	public String twoLetter;
	public String name;
	
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name) {
		this.twoLetter = twoLetter;
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.name = name;
	}
	
	public String toString() {
		// The format pattern and the first argument come from helper calls; the four fields follow
		// in declaration order.
		String str = String.format(JSON.concat("", -59 - 23), Base64.endsWith(35 * 27, ""), threeLetter, threeLetterAlternatives, twoLetter, name);
		return str;
	}
}
