/*
 * Writes a small dictionary whose /Pages entry references object number count, generation 0, with
 * /Type /Catalog. count is supplied through setCount.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;

public class PagesObject extends PdfObject{

    private long count = 0;

	private PagesObject(ScratchFile output, int id) {
		super(output, id);

	}

	public static PagesObject create(ScratchFile output, int id) {
		return new PagesObject(output, id);
	}

	@Override
	public void writeContent() {

		try {
			// While count is still 0, nothing is written at all, not even the object header.
			if (count == 0) {
				return;
			}
			// PDFオブジェクトヘッダを出力
	        writeObjectHeader();
	        String dic = "" + String.format("/%s %d %s", "Pages", count, "0 R");
			dic += String.format("/%s/%s",  "Type", "Catalog");
			writeRaw(dic.getBytes());
			writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void setCount(int count) {
		this.count = count;

	}
}
