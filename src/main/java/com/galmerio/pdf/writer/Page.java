/*
 * Describes one page object and serialises the entries that have been set into a /Type /Page
 * dictionary that references its parent, its contents and its resources by object id. Instances
 * come from the static create factory with the shared output, the page's own object id and the
 * parent page-tree id. addContents makes a FlateStream on the same output for each call, and the
 * page keeps them in contentsList.
 */
package com.galmerio.pdf.writer;

import android.graphics.Rect;
import android.graphics.RectF;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;
import java.util.ArrayList;

public class Page extends PdfObject {

	private RectF mediaBox = null;
	private Rect cropBox = null;
	private short rotate;
	private ArrayList<Object> annotations = new ArrayList<Object>();
	private ArrayList<FlateStream> contentsList;
	private FlateStream contents;
	private ResourceDictionary resources;
	private int contentsId;
	private int parentId;
	private int resourcesId;

	private Page(ScratchFile output, int objectId, int parentObjectId) {
		super(output, objectId);
		parentId = parentObjectId;
	}

	public static Page create(ScratchFile output, int objectId,
			int parentObjectId) {
		return new Page(output, objectId, parentObjectId);
	}

	@Override
	public void writeContent() {
		try {
			this.writeObjectHeader();
			String dataStr = String.format("/%s %d %s",
					"Parent", parentId, "0 R");				
			// contentsId holds the id from the first addContents call, the stream getFirstContents
			// hands out.
			if (contents != null) {
				dataStr += String.format("/%s %d %s",
						"Contents", contentsId, "0 R");
			}
			if (resources != null) {
				dataStr += String.format("/%s %d %s",
						"Resources", resourcesId, "0 R");
			}
			// Rotate is written only for positive values, so 0 and negative values leave the entry
			// out.
			if (rotate > 0) {
				dataStr += String.format("/%s %d",
						"Rotate", rotate);
			}
			if (mediaBox != null) {
				// The box always starts at the origin and uses the rounded width and height; for
				// example, a RectF from (10,10) to (622.4,802) becomes [0 0 612 792].
				dataStr += String.format("/%s[0 0 %d %d]",
						"MediaBox", Math.round(mediaBox.width()), Math.round(mediaBox.height()));
			}
			
			if (cropBox != null) {
				// The crop box keeps the Rect's integer edges as given, in left, top, right,
				// bottom order.
				dataStr += String.format("/%s[%d %d %d %d]",
						"CropBox",
						cropBox.left, cropBox.top, cropBox.right, cropBox.bottom);
			}
			dataStr += String.format("/%s/%s",
					"Type",
					"Page");
			this.writeRaw(dataStr.getBytes());
			this.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setMediaBox(RectF rect) {
		// Stores a copy, so later changes to the caller's RectF do not reach the page.
		this.mediaBox = new RectF(rect);
	}
	
	public void setRotate(short degrees) {
		this.rotate = degrees;
	}
	
	public RectF getMediaBox() {
		return mediaBox;
	}

   /**
    * The first call creates the list and keeps that stream as contents, with its id as contentsId.
    * Later calls only append a stream.
    */
   public void addContents(int objectId) {
    	FlateStream stream = FlateStream.create(getOutput(), objectId);
    	if (contentsList == null) {
    		contentsList = new ArrayList<FlateStream>();
    		this.contents = stream;
    		contentsId = objectId;
    	}
    	contentsList.add(stream);
    }
   
	public short getRotate() {
		return rotate;
	}

	public FlateStream getFirstContents() {
		// Returns null until addContents has run at least once.
		if (contentsList != null && contents != null && !contentsList.isEmpty()) {
			return contents;
		}
		
		return null;
	}


}
