/*
 * Writes a cross-reference stream. setOffset records object offsets, and writeContent turns them
 * into binary rows, /Index subsections and the stream dictionary, then appends startxref and
 * %%EOF. buildIndex must write the rows before finalizeStream is called, because those row bytes
 * are the stream's data. Nothing is written when no offset was ever recorded or when
 * finalizeStream returns 0.
 */
package com.galmerio.pdf.writer;

import android.util.Pair;

import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.common.PdfConstants.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class XrefStream extends PdfStream {


	/**
	 * size is written as /Size unchanged, so it shows -1 if setSize is never called.
	 */
	private long size = -1;
	private long startXref = -1;
	private long prev = -1;
	private Pair<Integer, Integer> root = null;
    private Pair<Integer, Integer> encrypt = null;
    private Pair<Integer, Integer> info = null;
    private int widths[];
    private Pair<byte[], byte[]> id = null;
    /**
     * offsets is indexed by object number, with slot 0 as a placeholder. usedIndices keeps the
     * recorded numbers sorted for building the Index runs.
     */
    private ArrayList<Long> offsets = new ArrayList<Long>();
    private Set<Integer> usedIndices = new TreeSet<Integer>();

	private XrefStream(ScratchFile output, int id) {
		super(output, id);

		offsets.add((long) 0);
		// Each row is 1 type byte, 4 offset bytes and 1 generation byte, 6 bytes in all.
		widths = new int[3];
		widths[0] = 1;
		widths[1] = 4;
		widths[2] = 1;

		addFilter(Filter.FLATEDECODE);

	}

	public static XrefStream create(ScratchFile output, int id) {
		return new XrefStream(output, id);
	}
	
    /**
     * Returns the low size bytes of v in big-endian order. v 0x12345678 with size 1 gives {0x78},
     * and with size 4 gives all four bytes. A size of 8 places the four bytes after four leading
     * zeros.
     */
    private static final byte[] intToBytes( final int v, int size) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (v >>> 24);
        bytes[1] = (byte) (v >>> 16);
        bytes[2] = (byte) (v >>> 8);
        bytes[3] = (byte) (v);
        byte[] ret = new byte[size];
        if(size<=4) {
        	int j =0;
        	for(int i=4-size;i<bytes.length;i++) {
        		ret[j++] = bytes[i];
        	}
        } else {
        	int j = 4;
        	for(int i=0;i<bytes.length;i++) {
        		ret[j++] = bytes[i];
        	}
        	
        }
        return ret;

    }

    private List<Pair<Integer, Integer> > buildIndex() {
        if(usedIndices.isEmpty()){
            return null;
        }
        

        // The stream records its own position as its own xref entry, and the same value becomes
        // startxref. The list must already have a slot at this object's id.
        startXref = getOffset();
        offsets.set(getObjectId(), startXref);
        List<Pair<Integer, Integer> > indices = new ArrayList<Pair<Integer,Integer>>();
        int objectOffset = 0;
        int count = 1;
        // Builds (first, count) runs. objectOffset starts at 0, so {1, 2, 3, 7} gives (0, 4) then
        // (7, 1), and the first run always begins at object 0.
        for(int i : usedIndices) {
            if(i-objectOffset == count) {
                ++count;
            } else {
                indices.add(Pair.create(objectOffset, count));
                count = 1;
                objectOffset = i;
            }
        }
        indices.add(Pair.create(objectOffset, count));

        // Row for object 0: type 0, a next-free field of -1 written as FF FF FF FF, and generation
        // 0.
        int e[] = {0, -1, 0};
        
        writeData(intToBytes(e[0], widths[0]));
        writeData(intToBytes(e[1], widths[1]));
        writeData(intToBytes(e[2], widths[2]));
        e[0] = 1;
        
        // Type-1 rows follow for each positive offset in object-number order; zero slots get no
        // row.
        for(int i=1;i<offsets.size();i++) {
            if(offsets.get(i)>0) {
            	e[1] = offsets.get(i).intValue();

            	writeData(intToBytes(e[0], widths[0]));
            	writeData(intToBytes(e[1], widths[1]));
            	writeData(intToBytes(e[2], widths[2]));

            }
        }
        return indices;
    }

	@Override
	public void writeContent() {

		try {
			// The index comes back null only when nothing was recorded, and that ends the write
			// with no output.
			List<Pair<Integer, Integer>> index = buildIndex();

			if (index == null) {
				return;
			}

			if (0 == finalizeStream()) {
				return;
			}

			// PDFオブジェクトヘッダを出力
			writeObjectHeader();

			// PDFストリームヘッダを出力
			writeStreamHeader();

			String data = "";

			 if(id !=null ){
                 data += "/ID[<";
                 for(byte b:id.first) {
                     data+=String.format("%02X", b);
                 }
                 data += "><";
                 for(byte b:id.second) {
                     data+=String.format("%02X", b);
                 }
                 data += ">]";
             }
			 
			 if(index !=null ){
                 data += "/Index[";
                 for(Pair<Integer, Integer> i:index) {
                     data+=i.first + " " + i.second + " ";
                 }
                 data = data.trim() + "]";
             }
			 
			 if ( info != null) {
					 data += "/Info " + String.valueOf( info.first ) + " " + String.valueOf( info.second ) + " R";
			 }
			 if ( root != null ) {
					 data += "/Root " + String.valueOf( root.first ) + " " + String.valueOf( root.second ) + " R";
			 }
			 if(prev > 0) {
				 data += "/Prev " + prev;
			 }

			 data += "/Size " + size;
             
             if(widths != null && widths.length == 3) {
                 data += "/W";
                 data += "[" + widths[0] + " " + widths[1] + " " + widths[2] + "]";
             }

			data += String.format("/%s/%s", "Type", "XRef");
			writeRaw(data.getBytes());

			// ストリームデータ情報を出力
			writeStreamStart();

			writeFileContent();

			writeRaw("\r".getBytes());
			writeEndStream();

			writeEndObject();

			writeStartXref();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    

	}
	/**
	 * Grows offsets with zeros up to objectId, so setOffset(5, 900) on a new stream leaves slots 1
	 * to 4 at 0. It also marks the id as used for /Index.
	 */
	public void setOffset(int objectId, long offset) {
		if (objectId+1>offsets.size()) {
			for(int i=offsets.size();i<objectId+1;i++) {
				offsets.add( (long) 0 );
			}
		}
		offsets.set(objectId, offset);
        usedIndices.add(objectId);
	}

	public void setSize(long size) {
		this.size = size;
		
	}

	public void setRoot(long objectId) {
		root = Pair.create( (int) objectId, 0);
	}

	public void setPrev(long prev) {
		this.prev = prev;		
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

}
