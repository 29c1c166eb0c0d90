package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderBase$1;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.server.CommandInterfaceRequestEncoder$1;

/**
 * Helper utility to get or dump a text representation of a parsed atom tree.
 */
public class AtomDebugUtils
{
	/**
	 * Returns a text representation of a parsed atom tree.
	 * @param atom Top level atom object in the tree. This object, and all it's children 
	 * {@link com.lanteza.wms.parsers.atom.IAtom} will have their {@link com.lanteza.wms.parsers.atom.IAtom#toString()}
	 * functions called.
	 * @return Text version of the parsed atom tree.
	 */
	public static String formatAtomTree(IAtom atom)
	{
		try
		{
			String atomTreeStr = formatAtomTree(atom, "");
			return atomTreeStr;
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
			return null;
		}
	}

	/**
	 * Returns a text representation of a parsed atom tree.
	 * @param atom Top level atom object in the tree. This object, and all it's children 
	 * {@link com.lanteza.wms.parsers.atom.IAtom} will have their {@link com.lanteza.wms.parsers.atom.IAtom#toString()}
	 * functions called.
	 * @param parentPrefix Prefix added to the string at each new atom level. Parent prefix is included in child prefix of the next level
	 * @return Text version of the parsed atom tree.
	 */
	public static String formatAtomTree(IAtom atom, String parentPrefix)
	{
		String atomTreeStr = parentPrefix + describeAtom(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms())
		{
			int guard = LiveStreamRecorderBase$1.regionMatches();
			atomTreeStr += formatAtomTree(childAtom, LiveStreamRecorderBase$1.regionMatches(57 + 125,
					guard * 4 % guard == 0 ? "" : CommandInterfaceRequestEncoder$1.replace("", 48)) + parentPrefix);
		}

		return atomTreeStr;
	}

	/**
	 * Prints a text representation of a parsed atom tree to system out.
	 * @param atom Top level atom object in the tree.
	 * @see #formatAtomTree(IAtom)
	 */
	public static void dumpAtomTree(IAtom atom)
	{
		try
		{
			String atomTreeStr = formatAtomTree(atom);
			System.out.println(atomTreeStr);
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
		}
	}
	
	/**
	 * Prints a text representation of a parsed atom tree to system out.
	 * @param prefix Prefix of the top level atom line, included in the prefix of every deeper level.
	 * @param atom Top level atom object in the tree.
	 * @see #formatAtomTree(IAtom, String)
	 */
	public static void dumpAtomTree(String prefix, IAtom atom)
	{
		try
		{
			String atomTreeStr = formatAtomTree(atom, prefix);
			System.out.println(atomTreeStr);
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
		}
	}

	/**
	 * Creates the description string of an atom.
	 * @param atom Atom object.
	 * @return Description of the atom.
	 */
	private static String describeAtom(IAtom atom)
	{
		String atomStr = atom.toString();
		int guard = CommandInterfaceRequestEncoder$1.replace();
		if (CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
				? CommandInterfaceRequestEncoder$1.replace("", 85) : "", 726 / 130).equals(atom.getId()))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			String target = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 68), 51 * 51);
			guard = CommandInterfaceRequestEncoder$1.replace();
			atomStr = atomStr.replace(target, CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
					? CommandInterfaceRequestEncoder$1.replace("", 53) : "", 5 - 57) + getGuidLabel(atom));
		}

		return atomStr;
	}

	/**
	 * Returns a label for the GUID at the start of the atom data.
	 * @param atom Atom object.
	 * @return Label of the GUID.
	 */
	private static String getGuidLabel(IAtom atom)
	{
		byte[] guidBuf = new byte[16];
		System.arraycopy(atom.getData(), 0, guidBuf, 0, guidBuf.length);
		int guard = CommandInterfaceRequestEncoder$1.replace();
		String label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
				? LiveStreamRecorderBase$1.regionMatches(126, "") : "", 317 / 78);
		if (BufferUtils.startsWith(guidBuf, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			label = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 120), 434 / 101);
		}
		else if (BufferUtils.startsWith(guidBuf, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			label = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
					? CommandInterfaceRequestEncoder$1.replace("", 38) : "", 31 * 55);
		}
		else if (BufferUtils.startsWith(guidBuf, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			label = CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0
					? CommandInterfaceRequestEncoder$1.replace("", 115) : "", 1143 / 201);
		}
		else if (BufferUtils.startsWith(guidBuf, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			label = CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(86, ""), 41 - -40);
		}
		else if (BufferUtils.startsWith(guidBuf, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			guard = CommandInterfaceRequestEncoder$1.replace();
			label = CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard != 0
					? LiveStreamRecorderBase$1.regionMatches(32, "") : "", 21 * 51);
		}
		return label;
	}

	/**
	 * Prints a detailed text representation of a parsed atom tree to system out.
	 * @param prefix Text printed before the tree.
	 * @param atom Top level atom object in the tree.
	 * @see #formatDetailedAtomTree(IAtom)
	 */
	public static void dumpDetailedAtomTree(String prefix, IAtom atom)
	{
		try
		{
			String atomTreeStr = formatDetailedAtomTree(atom);
			System.out.println(prefix + "" + atomTreeStr);
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
		}
	}

	/**
	 * Returns a detailed text representation of a parsed atom tree.
	 * Known atoms are described using {@link com.lanteza.wms.parsers.atom.AtomDetailParser}.
	 * 
	 * @param atom Top level atom object in the tree.
	 * @return Text version of the parsed atom tree.
	 */
	public static String formatDetailedAtomTree(IAtom atom)
	{
		try
		{
			return formatDetailedAtom(atom, "");
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
			return null;
		}
	}

	/**
	 * Returns a detailed text representation of a parsed atom and its children.
	 * Known atoms are described using {@link com.lanteza.wms.parsers.atom.AtomDetailParser}.
	 * 
	 * @param atom Atom to be formatted.
	 * @param parentPrefix Prefix added to the string at each new atom level. Parent prefix is included in child prefix of the next level
	 * @return Text version of the parsed atom tree.
	 */
	public static String formatDetailedAtom(IAtom atom, String parentPrefix)
	{
		String atomTreeStr = parentPrefix + describeDetailedAtom(atom) + "\n";
		for (IAtom childAtom : atom.getAtoms())
		{
			int guard = CommandInterfaceRequestEncoder$1.replace();
			atomTreeStr += formatDetailedAtom(childAtom, CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
					? CommandInterfaceRequestEncoder$1.replace("", 31) : "", 941 / 193) + parentPrefix);
		}

		return atomTreeStr;
	}

	/**
	 * Creates the detailed description string of an atom.
	 * Known atoms are described using {@link com.lanteza.wms.parsers.atom.AtomDetailParser}.
	 * @param atom Atom object.
	 * @return Description of the atom.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		try
		{
			String atomStr = atom.toString();

			String atomId = atom.getId();
			byte[] atomData = atom.getData();
			int guard = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
					? LiveStreamRecorderBase$1.regionMatches(44, "") : "", -32 - 17).equals(atomId))
			{
				if (BufferUtils.startsWith(atomData, MP4FragmentWriter.DURATION_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
				else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
				else if (BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
				else if (BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
				else if (BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
				else if (BufferUtils.startsWith(atomData, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
					atomStr = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
				else
				{
					guard = CommandInterfaceRequestEncoder$1.replace();
					String target = CommandInterfaceRequestEncoder$1.replace(guard * 2 % guard != 0
							? LiveStreamRecorderBase$1.regionMatches(114, "") : "", 69 + 43);
					guard = CommandInterfaceRequestEncoder$1.replace();
					atomStr = atomStr.replace(target, CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? ""
							: CommandInterfaceRequestEncoder$1.replace("", 107), -47 - 33));
				}
				return atomStr;
			}

			guard = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(guard * 4 % guard == 0 ? ""
					: CommandInterfaceRequestEncoder$1.replace("", 39), 33 * 29).equals(atomId))
				return AtomDetailParser.parseMfhdAtom(atom).toString();

			guard = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(guard * 5 % guard != 0
					? LiveStreamRecorderBase$1.regionMatches(66, "") : "", 29 * 61).equals(atomId))
				return AtomDetailParser.parseTfhdAtom(atom).toString();

			guard = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard != 0
					? LiveStreamRecorderBase$1.regionMatches(37, "") : "", 7 * 61).equals(atomId))
				return AtomDetailParser.parseTrunAtom(atom).toString();

			guard = CommandInterfaceRequestEncoder$1.replace();
			if (CommandInterfaceRequestEncoder$1.replace(guard * 3 % guard == 0 ? ""
					: LiveStreamRecorderBase$1.regionMatches(36, ""), 395 / 77).equals(atomId))
				return AtomDetailParser.parseSdtpAtom(atom).toString();

			return atomStr;
		}
		catch (AtomDebugUtils$ParseException parEx)
		{
			return null;
		}
	}
}
