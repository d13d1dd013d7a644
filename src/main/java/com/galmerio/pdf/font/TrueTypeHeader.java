package com.galmerio.pdf.font;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offset table at the start of a TrueType file and the table directory that follows it.
 */
public final class TrueTypeHeader {
	/** Size of the offset table in bytes, before the directory entries. */
	public static final int SIZE = 12;

	public int version;
	public short searchRange;
	public short entrySelector;
	public short rangeShift;

	private final Map<Integer, TableRecord> records = new LinkedHashMap<Integer, TableRecord>();

	TrueTypeHeader(ByteBuffer buffer) {
		version = buffer.getInt();
		int numTables = buffer.getShort() & 0xFFFF;
		searchRange = buffer.getShort();
		entrySelector = buffer.getShort();
		rangeShift = buffer.getShort();
		for (int i = 0; i < numTables; i++) {
			TableRecord record = new TableRecord(buffer);
			records.put(record.getTag(), record);
		}
	}

	/**
	 * Returns the directory entry for a tag such as 0x676C7966 ('glyf'), or null if the font has
	 * no such table.
	 */
	public TableRecord getTableRecord(int tag) {
		return records.get(tag);
	}
}
