package com.galmerio.pdf.font;

import java.nio.ByteBuffer;

/**
 * One entry of a TrueType table directory: tag, checksum, offset and length of a table.
 */
public final class TableRecord {
	/** Size of a directory entry in bytes. */
	public static final int SIZE = 16;

	private final int tag;
	private final int checksum;
	private final int offset;
	private final int length;

	TableRecord(ByteBuffer buffer) {
		tag = buffer.getInt();
		checksum = buffer.getInt();
		offset = buffer.getInt();
		length = buffer.getInt();
	}

	public int getTag() {
		return tag;
	}

	public int getChecksum() {
		return checksum;
	}

	int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
