/*
 * Maps caption pen and window attribute codes to named constants. Each nested enum carries its
 * code in value, and in every one of them the code equals the constant's declaration position.
 * Colors are cached instances, one for each 6-bit value.
 */
package com.lanteza.wms.timedtext.cea.cea708;

// CEA-708 pen and window attribute values (codes as the SetPenAttributes, SetPenColor and
// SetWindowAttributes commands carry them)
public abstract class Attributes
{
	public enum Opacity
	{
		SOLID(0), FLASH(1), TRANSLUCENT(2), TRANSPARENT(3);

		public final int value;

		Opacity(int value)
		{
			this.value = value;
		}
	}

	// 2 bits each of red, green and blue
	public static final class Color
	{
		/**
		 * 2 bits for each of three components give 6 bits, that is 64 colors.
		 */
		private static final Color[] ALL = new Color[64];

		/**
		 * Runs before BLACK, GRAY and WHITE are initialised, because static initialisers run in
		 * textual order. Declaring those constants above ALL would make class loading fail.
		 */
		static
		{
			for (int i = 0; i < ALL.length; i++)
				ALL[i] = new Color(i);
		}

		public static final Color BLACK = ALL[0x00];
		/**
		 * 0x2a is binary 10 10 10, level 2 in each component; WHITE, 0x3f, is level 3 in each.
		 */
		public static final Color GRAY = ALL[0x2a];
		public static final Color WHITE = ALL[0x3f];

		public final int rgb;

		private Color(int rgb)
		{
			this.rgb = rgb;
		}

		public static Color get(int rgb)
		{
			// Masking keeps only the low 6 bits, so any int maps to a cached color. For example,
			// 0x7f and -1 both yield WHITE. Equal codes always give the same instance, so ==
			// comparison works.
			return ALL[rgb & 0x3f];
		}
	}

	public enum Direction
	{
		LEFT_TO_RIGHT(0), RIGHT_TO_LEFT(1), TOP_TO_BOTTOM(2), BOTTOM_TO_TOP(3);

		public final int value;

		Direction(int value)
		{
			this.value = value;
		}
	}

	public enum Justify
	{
		LEFT(0), RIGHT(1), CENTER(2), FULL(3);

		public final int value;

		Justify(int value)
		{
			this.value = value;
		}
	}

	public enum BorderType
	{
		NONE(0), RAISED(1), DEPRESSED(2), UNIFORM(3), SHADOW_LEFT(4), SHADOW_RIGHT(5);

		public final int value;

		BorderType(int value)
		{
			this.value = value;
		}
	}

	public enum DisplayEffect
	{
		SNAP(0), FADE(1), WIPE(2);

		public final int value;

		DisplayEffect(int value)
		{
			this.value = value;
		}
	}

	public enum EdgeType
	{
		NONE(0), RAISED(1), DEPRESSED(2), UNIFORM(3), LEFT_DROP_SHADOW(4), RIGHT_DROP_SHADOW(5);

		public final int value;

		EdgeType(int value)
		{
			this.value = value;
		}
	}

	public enum FontStyle
	{
		DEFAULT(0), MONO_SERIF(1), PROPORTIONAL_SERIF(2), MONO_SANS_SERIF(3), PROPORTIONAL_SANS_SERIF(4), CASUAL(5), CURSIVE(6), SMALL_CAPITALS(7);

		public final int value;

		FontStyle(int value)
		{
			this.value = value;
		}
	}

	public enum PenSize
	{
		SMALL(0), STANDARD(1), LARGE(2);

		public final int value;

		PenSize(int value)
		{
			this.value = value;
		}
	}

	public enum TextOffset
	{
		SUBSCRIPT(0), NORMAL(1), SUPERSCRIPT(2);

		public final int value;

		TextOffset(int value)
		{
			this.value = value;
		}
	}

	public enum TextTag
	{
		DIALOG(0), SOURCE_OR_SPEAKER_ID(1), ELECTRONIC_VOICE(2), FOREIGN_LANGUAGE(3), VOICEOVER(4), AUDIBLE_TRANSLATION(5),
		SUBTITLE_TRANSLATION(6), VOICE_QUALITY_DESCRIPTION(7), SONG_LYRICS(8), SOUND_EFFECT_DESCRIPTION(9),
		/**
		 * The reserved entries keep codes 12 to 14 filled, so NOT_TO_BE_DISPLAYED stays at
		 * position and code 15.
		 */
		MUSICAL_SCORE_DESCRIPTION(10), EXPLETIVE(11), RESERVED_12(12), RESERVED_13(13), RESERVED_14(14), NOT_TO_BE_DISPLAYED(15);

		public final int value;

		TextTag(int value)
		{
			this.value = value;
		}
	}
}
