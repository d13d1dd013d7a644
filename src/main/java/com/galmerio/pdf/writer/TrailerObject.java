/*
 * Writes the classic trailer dictionary, then the startxref line and the %%EOF marker. Root and
 * Size are always written. Encrypt, Info and Prev appear only when nonzero, and ID only when it is
 * set. startXref must be set beforehand, because it is written as it stands.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;

public class TrailerObject extends PdfObject{


	/**
	 * Stays -1 until setStartXref is called, and that -1 would then appear after startxref.
	 */
	private long startXref = -1;
	long prev;
    long root;
    long encrypt;
	long size = 1;
    byte id[] = null;

	long info;
	private TrailerObject(ScratchFile output) {
		super(output);

	}

	public static TrailerObject create(ScratchFile output) {
		return new TrailerObject(output);
	}

	@Override
	public void writeContent() {

		try {
			String data = "";

			data += "trailer\r\n";
			data += "<<";
			data += "/Size " + size;
			data += "/Root " + root + " 0 R";

			if ( encrypt != 0 ) {
				data += "/Encrypt " + encrypt + " 0 R";
			}

			if ( info != 0 ) {
				data += "/Info " + info + " 0 R";
			}

			if ( prev != 0 ) {
				data += "/Prev " + prev;
			}
	        // Both ID strings are the same bytes in uppercase hex, so the bytes 0x0A 0xFF give
	        // /ID[<0AFF><0AFF>].
	        if (id != null) {
	            data += "/ID[<";
	            for(byte b:id) {
	                data+=String.format("%02X", b);
	            }
	            data += "><";
	            for(byte b:id) {
	                data+=String.format("%02X", b);
	            }
	            data += ">]";
	        }

			data += ">>";
			data += "\r\n";

			writeRaw(data.getBytes());

			writeStartXref();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void setSize(long size) {
		this.size = size;

	}
    public void setId(byte[] id) {
       	this.id = id;
    }

	public void writeStartXref() {
		try {
            String content = "startxref" + "\r\n";
            content += startXref + "\r\n";
            content += "%%EOF";
            content += "\r\n";
			writeRaw(content.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	public void setRoot(long root) {
		this.root = root;
	}
	public void setInfo(long info) {
		this.info = info;

	}

	public void setStartXref(long startXref) {
		this.startXref = startXref;
	}

    public void setPrev(long prev) {
        this.prev = prev;
    }
}
