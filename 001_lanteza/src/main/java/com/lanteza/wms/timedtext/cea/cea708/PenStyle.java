/*
 * Defines the seven fixed pen styles, each pairing a numeric id with pen attributes and a pen
 * color. All seven are built once in the static initializer and then indexed by id in a map that
 * getById reads. Instances are immutable value objects: equals and hashCode cover the id, the
 * attributes and the color together. Styles 2 to 5 change only the font style. Styles 6 and 7 also
 * add a uniform edge and a custom pen color.
 */
package com.lanteza.wms.timedtext.cea.cea708;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public class PenStyle
{
	/**
	 * Equals the id of STYLE_1, the style that uses default attributes and a default color.
	 */
	public static final int DEFAULT_PEN_STYLE = 1;
	public static final PenStyle STYLE_1;
	public static final PenStyle STYLE_2;
	public static final PenStyle STYLE_3;
	public static final PenStyle STYLE_4;
	public static final PenStyle STYLE_5;
	public static final PenStyle STYLE_6;
	public static final PenStyle STYLE_7;

	/**
	 * Filled only in the static block, after every constant exists; nothing shown here writes to
	 * it afterwards.
	 */
	private static final Map<Integer, PenStyle> STYLES_BY_ID;

	private final int id;
	private final PenAttributes penAttributes;
	private final PenColor penColor;

	public PenStyle(int id, PenAttributes penAttributes, PenColor penColor)
	{
		this.id = id;
		this.penAttributes = penAttributes;
		this.penColor = penColor;
	}

	/**
	 * The id is autoboxed for the map lookup; any id outside 1 to 7, including 0 and negatives,
	 * yields null.
	 */
	public static PenStyle getById(int id)
	{
		return STYLES_BY_ID.get(id);
	}

	public int getId()
	{
		return id;
	}

	public PenAttributes getPenAttributes()
	{
		return penAttributes;
	}

	public PenColor getPenColor()
	{
		return penColor;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof PenStyle))
		{
			return false;
		}

		PenStyle penStyle = (PenStyle) o;

		// Objects.equals lets a null attribute or color match another null, so a null field does
		// not make this throw.
		return id == penStyle.id && Objects.equals(penAttributes, penStyle.penAttributes) && Objects.equals(penColor, penStyle.penColor);
	}

	@Override
	public int hashCode()
	{
		// Hashes exactly the three fields that equals compares, so equal styles always share a
		// hash.
		return Objects.hash(id, penAttributes, penColor);
	}

	@Override
	public String toString()
	{
		// Joins label strings from helper calls with the id, the attributes and the color, then
		// closes with a brace.
		int seed = LiveStreamRecorderBase$1.regionMatches();
		String prefix = LiveStreamRecorderBase$1.regionMatches(41 + 89,
			seed * 3 % seed != 0 ? CommandInterfaceRequestEncoder$1.replace("", 108) : "");
		int id = this.id;
		seed = LiveStreamRecorderBase$1.regionMatches();
		String afterId = LiveStreamRecorderBase$1.regionMatches(305 / 90,
			seed * 5 % seed != 0 ? LiveStreamRecorderBase$1.regionMatches(60, "") : "");
		PenAttributes penAttributes = this.penAttributes;
		seed = LiveStreamRecorderBase$1.regionMatches();
		return prefix + id + afterId + penAttributes
			+ LiveStreamRecorderBase$1.regionMatches(30 + 23,
				seed * 2 % seed == 0 ? "" : LiveStreamRecorderBase$1.regionMatches(76, ""))
			+ penColor + '}';
	}

	/**
	 * The map is filled last, so every value in it is a fully constructed style.
	 */
	static
	{
		STYLE_1 = new PenStyle(1, PenAttributes.DEFAULT, PenColor.DEFAULT);
		STYLE_2 = new PenStyle(2,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.MONO_SERIF)
												 .build(),
								PenColor.DEFAULT);
		STYLE_3 = new PenStyle(3,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.PROPORTIONAL_SERIF)
												 .build(),
								PenColor.DEFAULT);
		STYLE_4 = new PenStyle(4,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.MONO_SANS_SERIF)
												 .build(),
								PenColor.DEFAULT);
		STYLE_5 = new PenStyle(5,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.PROPORTIONAL_SANS_SERIF)
												 .build(),
								PenColor.DEFAULT);
		// Same font as STYLE_4, plus a uniform black edge and a transparent background with no
		// background color.
		STYLE_6 = new PenStyle(6,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.MONO_SANS_SERIF)
												 .withEdgeType(Attributes.EdgeType.UNIFORM)
												 .build(),
								new PenColor.Builder()
											.withBackgroundColor(null)
											.withBackgroundOpacity(Attributes.Opacity.TRANSPARENT)
											.withEdgeColor(Attributes.Color.BLACK)
											.build());
		// Same font as STYLE_5, with the same edge and color changes as STYLE_6.
		STYLE_7 = new PenStyle(7,
								new PenAttributes.Builder()
												 .withFontStyle(Attributes.FontStyle.PROPORTIONAL_SANS_SERIF)
												 .withEdgeType(Attributes.EdgeType.UNIFORM)
												 .build(),
								new PenColor.Builder()
											.withBackgroundColor(null)
											.withBackgroundOpacity(Attributes.Opacity.TRANSPARENT)
											.withEdgeColor(Attributes.Color.BLACK)
											.build());

		STYLES_BY_ID = new HashMap<>();
		STYLES_BY_ID.put(1, STYLE_1);
		STYLES_BY_ID.put(2, STYLE_2);
		STYLES_BY_ID.put(3, STYLE_3);
		STYLES_BY_ID.put(4, STYLE_4);
		STYLES_BY_ID.put(5, STYLE_5);
		STYLES_BY_ID.put(6, STYLE_6);
		STYLES_BY_ID.put(7, STYLE_7);
	}
}
