package com.galmerio.pdf.writer;

import android.util.Log;

import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.common.PdfConstants.Filter;
import com.galmerio.pdf.common.PdfConstants.SubFontType;
import com.galmerio.pdf.font.TableRecord;
import com.galmerio.pdf.font.TrueTypeFont;
import com.galmerio.pdf.font.TrueTypeHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.SortedSet;

/**
 * Writes a subsetted TrueType font program into the stream file: the file header, one directory
 * record per present table, then each table padded to a 4-byte boundary. The file is
 * Flate-compressed when the stream is finalized.
 */
public class TrueTypeFontStream extends PdfStream {
	
	private FontObject fontInfo;
	SubFontType subtype;
	private long length1;
	private long length2;
	private long length3;
	
	private TrueTypeFontStream(ScratchFile output, int objectId, FontObject fontInfo) {
		super(output, objectId);
		this.fontInfo = fontInfo;
		// fontInfo must be assigned before this call. computeFontLength writes every table into
		// the stream file here and stores the size in length1.
		Log.i("JPDFLIB", String.format("Font Program Size: %d bytes", this.computeFontLength()));
		this.addFilter(Filter.FLATEDECODE);
	}

	/**
	 * Only loca and glyf are rebuilt for the subset, and any other tag yields 0. A null buffer
	 * means only the size is wanted.
	 */
	private int writeTable(int tagId, byte[] data) {
		switch (tagId) {
		case 1819239265: // 'loca'
			return writeLocaTable(data);			
		case 1735162214: // 'glyf'
			return writeGlyfTable(data);
		}
		
		return 0;
	}

	public static TrueTypeFontStream create(ScratchFile output, int objectId,
			FontObject fontInfo) {
		return new TrueTypeFontStream(output, objectId, fontInfo);
	}
	
	/**
	 * Returns the size of the font's own loca table, so the subset keeps one entry per glyph. Only
	 * entries for used glyphs and the entry after each get written; the rest stay zero.
	 */
	private int writeLocaTable(byte[] data) {
		TrueTypeFont ttf = fontInfo.getFontProgram();
		byte[] table = ttf.getTable(1819239265); // 'loca'
		if (table == null) {
			return 0;
		}
		
		int tableSize = table.length;
		
		if (data != null) {
			SortedSet<Character> used = fontInfo.getFontStream().getCodes();
			long offset = 0;
			ByteBuffer buffer = ByteBuffer.wrap(data);
			
			if (ttf.getIndexToLocFormat() == 1) {
				/* Write out 4-byte entries */
				for (Character g : used) {
					// Entry g holds the glyph's start and entry g+1 its end. Offsets accumulate in
					// ascending glyph order, the same order writeGlyfTable copies the glyphs in.
					buffer.position(g * 4);
					buffer.putInt((int) offset);
					offset += ttf.getGlyphLength(g);
					buffer.putInt((int) offset);
				}
			} else {
				/* Write out 2-byte entries holding half the offset */
				for (Character g : used) {
					buffer.position(g * 2);
					// The short format stores half the byte offset, e.g. offset 200 is stored as
					// 100.
					buffer.putShort((short) (offset / 2));
					offset += ttf.getGlyphLength(g);
					buffer.putShort((short) (offset / 2));
				}
				
			}
		}
		
		return tableSize;
	}
	
	/**
	 * With a null buffer the size is the sum of getGlyphLength over the used glyphs. Otherwise it
	 * is the number of bytes copied, and glyphs whose data is null are skipped.
	 */
	private int writeGlyfTable(byte[] data) {
		TrueTypeFont ttf = fontInfo.getFontProgram();
		int tableSize = 0;
		
		SortedSet<Character> used = fontInfo.getFontStream().getCodes();
		
		if (data != null) {
			/* Write out glyph data */
			int offset = 0;
			for (Character g : used) {
				byte[] glyphData = ttf.getGlyph(g);
				if (glyphData != null) {
					System.arraycopy(glyphData, 0, data, offset, glyphData.length);
					offset += glyphData.length;
				}
			}
			tableSize = offset;
		} else {
			/* Just compute the table size */	
			for (Character g : used) {
				tableSize += ttf.getGlyphLength(g);
			}
		}
		
		return tableSize;
	}
	
	private int writeTables() throws IOException {
		TrueTypeFont ttf = fontInfo.getFontProgram();
		if (ttf == null) {
			return -1;
		}
		
		// Get the font header for this font
		TrueTypeHeader header = ttf.getHeader();
		
		/*
			Compute the size of the font so that we 
			can correctly size the buffer
		*/
		final int tags[] = new int[] {
				1751474532, // 'head'
				1751672161, // 'hhea'
				1835104368, // 'maxp'
				1330851634, // 'OS/2'
				1752003704, // 'hmtx'
				1668112752, // 'cmap'
				1718642541, // 'fpgm'
				1886545264, // 'prep'
				1668707360, // 'cvt '
				1819239265, // 'loca'
				1735162214, // 'glyf'
				1851878757, // 'name'
				1886352244  // 'post'
		};
		
		short tableCount = 0;
		
		// First, compute the table count
		for (int i = 0; i < tags.length; i++) {
			if (ttf.getTable(tags[i]) != null) {
				++tableCount;
			}
		}
		
		// Table data starts after the fixed header and one directory record for each present
		// table.
		int dataOffset = TrueTypeHeader.SIZE + TableRecord.SIZE * tableCount;
		int[] tableSizes = new int[tags.length];
		int[] tableOffsets = new int[tags.length];
		
		// Compute sizes and offsets for each table
		for (int i = 0; i < tags.length; i++) {
			if (tags[i] == 1819239265 || tags[i] == 1735162214) {
				/*
					Tables that depend on the glyph data 
					are sized by building their 
					subsetted versions
				*/
				tableSizes[i] = (writeTable(tags[i], null) + 3) & ~3;
			} else {
				if (ttf.getTable(tags[i]) != null) {
					tableSizes[i] = (ttf.getTable(tags[i]).length + 3) & ~3;
				}
			}
			// Absent or empty tables keep size 0 and offset 0, so they are left out of both the
			// directory and the data.
			if (tableSizes[i] > 0) {
				tableOffsets[i] = dataOffset;
				dataOffset += tableSizes[i];
			}
		}
    	
		// The whole 2048-byte array is written, including unused trailing zeros. Each table is
		// then placed by seeking to its offset.
		ByteBuffer headerBuffer = ByteBuffer.allocate(2048);
		headerBuffer.putInt(header.version);
		headerBuffer.putShort(tableCount);
		headerBuffer.putShort(header.searchRange);
		headerBuffer.putShort(header.entrySelector);
		headerBuffer.putShort(header.rangeShift);
    	
		for (int i = 0; i < tags.length; i++) {
			if (tableOffsets[i] > 0) {		
				TableRecord record = header.getTableRecord(tags[i]);
				headerBuffer.putInt(record.getTag());
				headerBuffer.putInt(record.getChecksum());
				headerBuffer.putInt(tableOffsets[i]);
				// The directory keeps the original table length from the font's record, but the
				// subset length for loca and glyf, and uses the newly computed offset.
				headerBuffer.putInt((tags[i] == 1819239265 || tags[i] == 1735162214)
						? writeTable(tags[i], null) : record.getLength());
			}
		}
    	
    	/* Write out the header data */
		writeData(headerBuffer.array());
    	
    	/* Write out table data */
		for (int i = 0; i < tags.length; i++) {
			if (tableSizes[i] > 0) {
				seek(tableOffsets[i]);
				byte[] data;
				/* Handle copying of various tables */
				if (tags[i] == 1819239265 || 
					tags[i] == 1735162214) {
					
					/* Build subsetted version of these tables */
					data = new byte[tableSizes[i]];
		    		writeTable(tags[i], data);
				} else {
					/* Just copy the table contents from the font program */
					data = ttf.getTable(tags[i]);
				}
				writeData(data);
			}
		}
		
		// The total is the end of the last padded table.
		return dataOffset;
	}
	
	@Override
	public void writeContent() {
		try {
			
			// Nothing is written for an empty stream
			if (finalizeStream() == 0) {
				return;
			}
			
			// Write the stream content
			this.writeObjectHeader();
			this.writeStreamHeader();
			String params = "";
			// Only positive lengths are emitted. Subtype is written only together with Length3.
			if (length1 > 0) {
				params += String.format("/%s %d", "Length1", length1); 
			}
			if (length2 > 0) {
				params += String.format("/%s %d","Length2", length2);
			}
			if (length3 > 0) {
				params += String.format("/%s/%s","Subtype", subtype.getPdfName());
				params += String.format("/%s %d", "Length3", length3);
			}
			this.writeRaw(params.getBytes());
			this.writeStreamStart();
        	this.writeFileContent();
        	this.writeEndStream();
        	this.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
        } 
	} 

	/**
	 * Returns the font program size and stores it in length1. It is 0 after an IOException and -1
	 * when there is no font program; neither of those is written as /Length1.
	 */
	public int computeFontLength() {
		long fontLength = 0;
		
		try {
			int s = writeTables();
			fontLength = s;
			length1 = fontLength;
		} catch (IOException e) {
			e.printStackTrace();
		} 
		
		return (int)fontLength;
	}
}
