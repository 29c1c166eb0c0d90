/*
 * Reads the fields of an ID3v1 trailer straight out of the byte array given to the constructor,
 * which is kept as the caller's own array and read again on each call. Every text getter goes
 * through field for a fixed slot. hasTrack chooses between the v1 and v1.1 layout of the comment
 * slot, and the last byte maps into the genre name list.
 */
package org.farng.mp3.id3;

// Part of the project's own small ID3 reader (see org.farng.mp3.MP3File): the 128 byte ID3v1/v1.1
// trailer ("TAG", title 30, artist 30, album 30, year 4, comment 30 or 28 + 0 + track, genre 1).

import java.nio.charset.StandardCharsets;

public class AbstractID3v1
{
	// the ID3v1 genre list (0-79)
	private static final String[] GENRES = {"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge",
		"Hip-Hop", "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno",
		"Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient",
		"Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
		"Sound Clip", "Gospel", "Noise", "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative",
		"Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
		"Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40", "Christian Rap",
		"Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll",
		"Hard Rock"};

	/**
	 * Must hold at least 128 bytes, since offsets up to 127 are read with no length check.
	 */
	private byte[] tag;

	public AbstractID3v1(byte[] tag)
	{
		this.tag = tag;
	}

	private String field(int off, int len)
	{
		int end = off;
		// Stops at the first zero byte inside the slot, so "Abba" followed by 26 zero bytes gives
		// "Abba"; trim then drops any space padding.
		while (end < off + len && tag[end] != 0)
			end++;
		return new String(tag, off, end - off, StandardCharsets.ISO_8859_1).trim();
	}

	private boolean hasTrack()
	{
		// A zero at 125 followed by a nonzero byte at 126 marks v1.1; with a track byte of 0 the
		// whole 30 byte slot is read as the comment.
		return tag[125] == 0 && tag[126] != 0;
	}

	public String getSongTitle()
	{
		return field(3, 30);
	}

	public String getLeadArtist()
	{
		return field(33, 30);
	}

	public String getAlbumTitle()
	{
		return field(63, 30);
	}

	public String getYearReleased()
	{
		return field(93, 4);
	}

	public String getSongComment()
	{
		return field(97, hasTrack() ? 28 : 30);
	}

	public String getTrackNumberOnAlbum()
	{
		// Masked so track bytes 128 to 255 come out positive rather than negative.
		return hasTrack() ? Integer.toString(tag[126] & 0xff) : "";
	}

	// the genre's name; its number where the list has no name; empty when unset (255)
	public String getSongGenre()
	{
		// Masked so bytes above 127 stay positive and 0xff reaches 255; for example, 0x11 gives
		// 17, which the list names "Rock".
		int genre = tag[127] & 0xff;
		if (genre == 255)
			return "";
		return genre < GENRES.length ? GENRES[genre] : Integer.toString(genre);
	}
}
