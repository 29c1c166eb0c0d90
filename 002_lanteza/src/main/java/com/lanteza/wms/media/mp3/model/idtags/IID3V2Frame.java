/*
 * Contract for one ID3v2 frame: id, flags, sizes, and reading and writing its bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	int getBodySize();
	void deserializeBody(byte[] data, int offset, int end);
	int serializeBody(byte[] data, int p_off);
	int serialize(byte[] data, int p_off);
	String getIdStr();
	void setIdStr(String idStr);
	int getFlags();
	void setFlags(int flags);
	int getSize();
	String getMapIdStr();
}
