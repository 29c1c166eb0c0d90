/*
 * Every AMFPacket method overridden here forwards to the wrapped packet, so reads and writes act
 * on that object rather than on the superclass state created by super(). Any AMFPacket method not
 * overridden here works on that separate inherited state instead. Only utcTime is held by this
 * object itself, and clone and toString combine it with the wrapped packet's values.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * Wraps an instance of AMFPacket and tracks a UTC time for the packet.
 */
public class DvrAMFPacket extends AMFPacket {

	/**
	 * The constructor does not check this for null, so a null packet makes each delegating method
	 * throw NullPointerException.
	 */
	private AMFPacket packet = null;
	/**
	 * Stored only in this wrapper; the wrapped packet never sees it.
	 */
	private long utcTime = 0;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		super();
		this.packet = packet;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone() {
		// Clones the inner packet and wraps that clone with the same utcTime, so the copy stays a
		// DvrAMFPacket.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket() {
		return packet;
	}
	
	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}
	
	@Override
	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buf) {
		packet.setDataBuffer(buf);
	}

	@Override
	public void setDataBuffer(byte[] buffer) {
		packet.setDataBuffer(buffer);
	}

	@Override
	public int addData(byte[] pData, int dataOffset, int dataLength) {
		return packet.addData(pData, dataOffset, dataLength);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long absTimecode, long deltaTimecode) {
		packet.setTimecodes(absTimecode, deltaTimecode);
	}

	@Override
	public void setTimecode(long deltaTimecode) {
		packet.setTimecode(deltaTimecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode) {
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] pData, int dataOffset, int dataLength, int dataType) {
		return packet.addDataEx(pData, dataOffset, dataLength, dataType);
	}

	@Override
	public String toString() {
		// Every value except utcTime comes from the wrapped packet, in the order size, type,
		// source, sequence, absolute timecode and timecode.
		return String.format( JSON.concat("", 55*55), 
				packet.getSize(), 
				packet.getType(), 
				packet.getSrc(),
				packet.getSeq(),
				packet.getAbsTimecode(),
				packet.getTimecode(),
				utcTime);
	}
}
