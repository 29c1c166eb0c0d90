/*
 * Plain data record for one entry read from a container manifest. The container parser fills every
 * public field through the constructor, and the manifest reader then switches on type to build a
 * chunk, metadata, codec or time-map entry from only the fields that kind needs.
 */
package com.lanteza.wms.dvr.io.manifest;

public class DvrEntryHolder {
	public int index;
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;

	// for codec
	public String audioCodec;
	public String videoCodec;

	public String metadata;
	public long dvrTime;

	public long packetTime;
	public int chunkIndex;

	public long utcTime;
	public String name;

	// dvr chunk crypt info
	public String encBase64;

	/**
	 * Stores each argument as given, without checks, so the parser's defaults of 0 or null for
	 * absent attributes reach the fields unchanged.
	 */
	public DvrEntryHolder(int i, int t, long start, long stop, int size, String path,
			String audioCodec, String videoCodec, String metadata, long dvrTime,
			long packetTime, int chunkIndex, long utcTime, String name, String encBase64) {
		super();
		this.index = i;
		this.type = t;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;

		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;

		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;

		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}

	@Override
	public String toString() {
		// Formats every field into one string for log output, such as the reader's warning for an
		// unknown type. The array order differs from the field order (dvrTime before packetTime,
		// utcTime before chunkIndex), so a change to the format string must follow this array.
		String val = String
				.format(com.lanteza.util.Base64
						.valueOf(
								"",
								806 / 195),
						new Object[] {
								this.index, this.type, this.start, this.stop, this.size,
								this.path, this.dvrTime,
								this.packetTime, this.utcTime, this.chunkIndex,
								this.name, this.audioCodec, this.videoCodec, this.metadata,
								this.encBase64 });
		return val;
	}
}
