/*
 * Writes a classic xref table from offsets indexed by object number, with slot 0 as the free-list
 * head. Non-sparse output is one subsection covering every slot. Sparse output writes the head,
 * then a one-entry subsection for each positive offset.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;
import java.util.ArrayList;

public class XrefTable extends PdfObject {
	private boolean sparse = false;
	private ArrayList<Long> offsets = new ArrayList<Long>();

    private XrefTable(ScratchFile out) {
        super(out);
        offsets.add((long) 0);
    }

    public static XrefTable create(ScratchFile out) {
    	return new XrefTable(out);
	}

    @Override
    public void writeContent() {
        try {
        	String data = "";
			// After setOffset(3, 500), sparse output lists only 0 1 and 3 1. The other branch
			// writes 0 4, with slots 1 and 2 as free entries of offset 0.
			if (sparse) {
				data += String.format("%s%s", "xref", "\r\n");
				data += String.format("0 1\n");
				data += String.format("0000000000 65535 %s %s", "f", "\n");
				for (int i = 1; i < offsets.size(); i++) {
					if (0 < offsets.get(i)) {
						data += String.format("%d 1 %s", i, "\n");
						data += String.format("%010d 00000 %c %s", offsets.get(i), (offsets.get(i) > 0) ? 'n' : 'f', "\n");
					}
				}
			} else {
				data += String.format("%s%s", "xref", "\r\n");
				data += String.format("0 %d\n", offsets.size());
				data += String.format("0000000000 65535 %s %s", "f", "\n");
				for (int i = 1; i < offsets.size(); i++) {
					data += String.format("%010d 00000 %c %s", offsets.get(i), (offsets.get(i) > 0) ? 'n' : 'f', "\n");
				}
			}
            writeRaw(data.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
     }

	/**
	 * Missing slots up to objectId are filled with 0, and the non-sparse branch writes those as
	 * free entries.
	 */
	public void setOffset(int objectId, long offset) {
		if (objectId+1>offsets.size()) {
			for(int i=offsets.size();i<objectId+1;i++) {
				offsets.add( (long) 0 );
			}
		}
		offsets.set(objectId, offset);
	}

	public void setSparse(boolean sparse) {
		this.sparse = sparse;
	}

}
