/*
 * Builds a page-tree node that holds up to 16 child object ids and writes them as a /Type /Pages
 * dictionary with /Count, an optional /Parent and /MediaBox, and a /Kids array of references.
 * addKid fills the fixed kids array in order and raises both kidCount and count. isFull reports
 * when all 16 slots are used, which lets a caller start another node.
 */
package com.galmerio.pdf.writer;

import android.graphics.Rect;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;

public class PageTree extends PdfObject {

	private long parentId;
	private long[] kids;
	private int kidCount;
	private int count;
	private Rect mediaBox;

	private PageTree(ScratchFile output, int objectId) {
		super(output, objectId);
		// -1 marks a missing parent; writeContent emits /Parent only for positive ids.
		parentId = -1;
		kids = new long[16];
		mediaBox = null;
	}

	public static PageTree create(ScratchFile output, int objectId) {
		return new PageTree(output, objectId);
	}

	@Override
	public void writeContent() {
		try {
			this.writeObjectHeader();
			String dataStr = "";
			if (parentId > 0) {
				dataStr += String.format("/%s %d %s",
						"Parent", parentId, "0 R");
			}
			if (mediaBox != null) {
				dataStr += String.format("/%s[0 0 %d %d]",
						"MediaBox", mediaBox.width(), mediaBox.height());
			}
			dataStr += String.format("/%s %d",
					"Count", count);
			dataStr += String.format("/%s/%s",
					"Type",
					"Pages");
			dataStr += String.format("/%s[", "Kids");
			// The loop stops at the first zero slot, because unused slots keep their default value
			// of 0.
			for (int i = 0; (i < kids.length) && (kids[i] != 0); i++) {
				if (i > 0) {
					dataStr += " ";
				}
				dataStr += String.format("%d %s", kids[i], "0 R");
			}
			dataStr += "]";
			this.writeRaw(dataStr.getBytes());
			this.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setMediaBox(Rect rect) {
		this.mediaBox = new Rect(rect);
	}

	public long getCount() {
		return count;
	}

	public boolean addKid(int objectId) {
		// Once 16 kids are stored, further ids are refused with false and nothing changes.
		if (kidCount == 16) {
			return false;
		}
		kids[kidCount] = objectId;
		kidCount++;
		count++;
		return true;
	}

	/**
	 * Overrides /Count independently of the number of kids added; the kids stay as they are.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public boolean isFull() {
		return kidCount == 16;
	}
}
