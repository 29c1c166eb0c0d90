/*
 * Renders an atom tree as indented text, one line per atom, and can print it to standard output.
 * The plain formatters label each atom with its toString; for atoms whose id equals a fixed
 * string, they add a type name picked by the atom's first 16 data bytes. The detailed formatters
 * instead parse recognised atom ids and GUIDs through AtomDetailParser. Both kinds recurse over
 * getAtoms, prepending a fixed string to the indent at each level.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.List;

public class AtomDebugUtils
{
	public static void dumpAtomTree(String heading, IAtom atom)
	{
		// The heading is passed as the indent, so it prefixes every line of the tree, not only the
		// root line.
		System.out.println(formatAtomTree(atom, heading));	
	}

	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));	
	}

	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, ""); //$NON-NLS-1$
	}

	/**
	 * A child at depth n carries n copies of the fixed indent string ahead of the caller's indent.
	 * The result is built by repeated string concatenation.
	 */
	public static String formatAtomTree(IAtom atom, String indent)
	{
		String ret = indent + getAtomLabel(atom) + "\n"; //$NON-NLS-1
		List<IAtom> atomList = atom.getAtoms();

		for(IAtom child : atomList)
		{
			ret += formatAtomTree(child, Base64.endsWith(-42 - -6, "")+indent); //$NON-NLS-1
		}
		
		return ret;
	}

	private static String getAtomLabel(IAtom atom)
	{
		String ret = atom.toString();
		// Only atoms with this fixed id get a fixed substring of their toString replaced by a
		// marker plus the GUID-derived type name.
		if(JSON.concat("", 817/158) //$NON-NLS-1$
				.equals(atom.getId()))
		{
			ret = ret.replace(Base64.endsWith(33+76, ""), Base64.endsWith(-11 - -16, "") //$NON-NLS-1$ 
					+ getUuidAtomType(atom));
		}
		return ret;
	}

	private static String getUuidAtomType(IAtom atom)
	{
		// arraycopy throws IndexOutOfBoundsException if the atom data is shorter than 16 bytes.
		// The first GUID that matches wins, and no match keeps the default string.
		byte[] guid = new byte[16];
		String ret = JSON.concat("", 43*9); //$NON-NLS-1
		System.arraycopy(atom.getData(), 0, guid, 0, 16);
		if(BufferUtils.startsWith(guid, MP4FragmentWriter.DURATION_GUID_BYTES))
		{
			ret = JSON.concat("", 1313/204); //$NON-NLS-1 
		}
		else if(BufferUtils.startsWith(guid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			ret = JSON.concat("", 6+44); //$NON-NLS-1 
		}
		else if(BufferUtils.startsWith(guid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			ret = Base64.endsWith(-1-46, ""); //$NON-NLS-1
		}
		else if(BufferUtils.startsWith(guid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			ret = Base64.endsWith(55*13, ""); //$NON-NLS-1
		}
		else if(BufferUtils.startsWith(guid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			ret = JSON.concat("", 11*47); //$NON-NLS-1 
		}
		return ret;
	}

	public static void dumpDetailedAtomTree(String heading, IAtom atom)
	{
		// Unlike dumpAtomTree, the heading is printed once, directly before the root line.
		System.out.println(heading + formatDetailedAtomTree(atom));
	}

	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, ""); //$NON-NLS-1 
	}

	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String ret = indent + getDetailedAtomLabel(atom) + "\n"; //$NON-NLS-1 
		List<IAtom> atomList = atom.getAtoms();

		for(IAtom child : atomList) {
			ret += formatDetailedAtom(child, Base64.endsWith(312/54, "") + indent); //$NON-NLS-1
		}
		
		return ret;
	}

	private static String getDetailedAtomLabel(IAtom atom)
	{
		String ret = atom.toString();
		String atype = atom.getId();
		byte[] data = atom.getData();
		
		// Atoms with this fixed id are parsed according to their leading data bytes. An
		// unrecognised GUID falls back to toString with a fixed substring removed. Ids that match
		// none of the branches keep their plain toString.
		if(Base64.endsWith(17+24, "") //$NON-NLS-1
				.equals(atype)) {
			
			if(BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES)) {
				
				ret = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES)) {
				
				ret = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES)) {
				
				ret = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				ret = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if(BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				ret = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
			{
				ret = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			}
			else {
				ret = atom.toString().replace(JSON.concat("", -49-23), ""); //$NON-NLS-1 		
			}
		}
		else if(JSON.concat("", 1389/224) //$NON-NLS-1 
				.equals(atype))
		{
			ret = AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if(Base64.endsWith(-65 - -9, "") //$NON-NLS-1
				.equals(atype))
		{
			ret = AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if(JSON.concat("", 42-1) //$NON-NLS-1
				.equals(atype))
		{
			ret = AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if(JSON.concat("", 580/158) //$NON-NLS-1
				.equals(atype))
		{
			ret = AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		return ret;

	}
}
