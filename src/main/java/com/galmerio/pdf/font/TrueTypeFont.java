package com.galmerio.pdf.font;

import java.nio.ByteBuffer;

/**
 * A TrueType font program held in memory: its table directory, its tables and, through the
 * 'loca' table, the outline data of each glyph in 'glyf'.
 */
public class TrueTypeFont {
	private static final int HEAD = 0x68656164;
	private static final int LOCA = 0x6C6F6361;
	private static final int GLYF = 0x676C7966;

	private byte[] data;
	private final TrueTypeHeader header;

	public TrueTypeFont(byte[] data) {
		this.data = data;
		this.header = new TrueTypeHeader(ByteBuffer.wrap(data));
	}

	public TrueTypeHeader getHeader() {
		return header;
	}

	/**
	 * Returns a copy of the table with the given tag, or null when the font has none or has been
	 * released.
	 */
	public byte[] getTable(int tag) {
		TableRecord record = header.getTableRecord(tag);
		if (record == null || data == null) {
			return null;
		}
		byte[] table = new byte[record.getLength()];
		System.arraycopy(data, record.getOffset(), table, 0, table.length);
		return table;
	}

	/**
	 * indexToLocFormat from the 'head' table: 0 for 2-byte 'loca' entries, 1 for 4-byte ones.
	 */
	public int getIndexToLocFormat() {
		return ByteBuffer.wrap(data).getShort(header.getTableRecord(HEAD).getOffset() + 50);
	}

	private int glyphOffset(int glyph) {
		int loca = header.getTableRecord(LOCA).getOffset();
		ByteBuffer buffer = ByteBuffer.wrap(data);
		if (getIndexToLocFormat() == 1) {
			return buffer.getInt(loca + glyph * 4);
		}
		return (buffer.getShort(loca + glyph * 2) & 0xFFFF) * 2;
	}

	/**
	 * Length in bytes of the glyph's outline; 0 for a glyph without one, such as a space.
	 */
	public int getGlyphLength(int glyph) {
		return glyphOffset(glyph + 1) - glyphOffset(glyph);
	}

	/**
	 * The glyph's outline bytes from 'glyf', or null for a glyph without one.
	 */
	public byte[] getGlyph(int glyph) {
		int length = getGlyphLength(glyph);
		if (length <= 0) {
			return null;
		}
		byte[] glyphData = new byte[length];
		System.arraycopy(data, header.getTableRecord(GLYF).getOffset() + glyphOffset(glyph), glyphData, 0, length);
		return glyphData;
	}

	/**
	 * Drops the font data once the font stream has been written.
	 */
	public void release() {
		data = null;
	}
}
