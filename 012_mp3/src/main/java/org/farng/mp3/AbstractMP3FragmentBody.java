package org.farng.mp3;

// Part of the project's own small ID3 reader (see MP3File): the decoded body of one ID3v2 frame.

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	private Map<String, Object> objects = new HashMap<String, Object>();
	private String briefDescription = null;

	// id: the frame id (3 characters in ID3v2.2, else 4); data: the frame's content
	public AbstractMP3FragmentBody(String id, byte[] data)
	{
		// Empty data counts as encoding 0, read as ISO-8859-1.
		int enc = data.length > 0 ? data[0] & 0xff : 0;
		if (id.equals("APIC") || id.equals("PIC"))
		{
			int pos = 1;
			// An ID3v2.2 PIC has a fixed three-byte image format; an APIC has a zero-terminated
			// MIME type, always read as ISO-8859-1.
			int end = id.length() == 3 ? Math.min(4, data.length) : terminator(data, pos, 0);
			String mimeType = text(data, pos, end, 0);
			// Only the APIC MIME type has a terminator to skip.
			pos = id.length() == 3 ? end : end + 1;
			// A frame that ends here gives picture type 0.
			long pictureType = pos < data.length ? data[pos++] & 0xff : 0;
			end = terminator(data, pos, enc);
			String description = text(data, pos, end, enc);
			// Clamped to the data length so pictureData is empty rather than of negative size.
			pos = Math.min(data.length, end + width(enc));
			byte[] pictureData = new byte[data.length - pos];
			System.arraycopy(data, pos, pictureData, 0, pictureData.length);
			objects.put("textEncoding", Long.valueOf(enc));
			objects.put("mimeType", mimeType);
			objects.put("pictureType", Long.valueOf(pictureType));
			objects.put("description", description);
			objects.put("pictureData", pictureData);
			briefDescription = description;
		}
		else if (id.startsWith("COM"))
		{
			// encoding, 3 byte language, short description, text
			int end = terminator(data, Math.min(4, data.length), enc);
			// The three language bytes follow the encoding byte.
			objects.put("language", text(data, 1, Math.min(4, data.length), 0));
			objects.put("description", text(data, Math.min(4, data.length), end, enc));
			// The comment text becomes the brief description; the short description is kept apart.
			briefDescription = text(data, Math.min(data.length, end + width(enc)), data.length, enc);
		}
		else if (id.equals("TXXX") || id.equals("TXX") || id.equals("WXXX") || id.equals("WXX"))
		{
			int end = terminator(data, 1, enc);
			objects.put("description", text(data, 1, end, enc));
			// The URL of a WXXX or WXX frame is always ISO-8859-1, whatever the encoding byte
			// says.
			briefDescription = text(data, Math.min(data.length, end + width(enc)), data.length, id.charAt(0) == 'W' ? 0 : enc);
		}
		else if (id.charAt(0) == 'T')
			briefDescription = text(data, 1, data.length, enc);
		else if (id.charAt(0) == 'W')
			briefDescription = text(data, 0, data.length, 0);
		if (briefDescription != null)
			objects.put("text", briefDescription);
	}

	private static int width(int enc)
	{
		// UTF-16 (encodings 1 and 2) uses two-byte units; 0, 3 and unknown values use one byte.
		return enc == 1 || enc == 2 ? 2 : 1;
	}

	// the index of the string's terminator (one zero byte, or two at an even distance for UTF-16), or the end
	private static int terminator(byte[] data, int pos, int enc)
	{
		int w = width(enc);
		// For UTF-16 the search steps by 2 from pos, so a zero pair at an odd distance is not a
		// terminator.
		for (int i = pos; i + w <= data.length; i += w)
			if (data[i] == 0 && (w == 1 || data[i + 1] == 0))
				return i;
		return data.length;
	}

	private static String text(byte[] data, int start, int end, int enc)
	{
		if (start >= end)
			return "";
		// Encoding 1 decodes with UTF_16, which follows a byte order mark and reads big-endian
		// without one; unknown values fall back to ISO-8859-1.
		Charset cs = enc == 1 ? StandardCharsets.UTF_16 : enc == 2 ? StandardCharsets.UTF_16BE : enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		String str = new String(data, start, end - start, cs);
		int len = str.length();
		// Trailing zero characters, such as padding, are trimmed.
		while (len > 0 && str.charAt(len - 1) == 0)
			len--;
		return str.substring(0, len);
	}

	// the frame's text (for a comment its text, for a picture its description); null for frames without text
	public String getBriefDescription()
	{
		return briefDescription;
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}
}
