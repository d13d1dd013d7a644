/*
 * Writes a font descriptor dictionary. After the object header it joins metrics, flags, family and
 * the embedded-file reference into one string, writes it and closes the object. FontName comes
 * from the owning FontObject with its subset tag in front. fontFileRef is filled in through
 * setFontFileRef, which FontObject.setFontFile calls.
 */
package com.galmerio.pdf.writer;

import android.graphics.Rect;

import java.io.IOException;

/**
 * 
 * PDFファイルに埋め込むフォントのフォントディスクリプタを構成するためのクラス
 */
public class FontDescriptorObject extends PdfObject {
	private FontObject font;

	private long flags;
	private Rect bbox;
	private float italicAngle;
	private short ascent;
	private short capHeight;
	private short descent;
	private short xHeight;
	private short stemV;

	private String fontFamily;

	private long fontFileRef;
	private long fontWeight;
	
	protected FontDescriptorObject() {
		super(null);
	}
	
	@Override
	public void writeContent() {
		try {
			// PDFオブジェクトヘッダを出力
			writeObjectHeader();
			
			String data = "";

			data += String.format("/%s %d", "StemV", stemV);
			data += String.format("/%s/%s+%s", "FontName", font.getSubsetTag(), font.getFontName());

			data += String.format("/%s %d %s",  "FontFile2", fontFileRef, "0 R"); 
			data += String.format("/%s %d", "FontWeight", fontWeight);
			data += String.format("/%s %d", "Flags", flags);
			data += String.format("/%s %d", "Descent", descent);
			data += String.format("/%s[%d %d %d %d]", "FontBBox", bbox.left, bbox.bottom, bbox.right, bbox.top);
			data += String.format("/%s %d", "Ascent", ascent);
			data += String.format("/%s", "FontFamily");
			data += escapePdfString(fontFamily);
			data += String.format("/%s %d", "CapHeight", capHeight);

			// XHeight is optional here: a zero or negative value leaves the key out.
			if (xHeight > 0) {
				data += String.format("/%s %d", "XHeight", xHeight);
			}

			data += String.format("/%s/%s",  "Type", "FontDescriptor");
			// %.0f rounds the angle to a whole number, so -11.5 is written as -12.
			data += String.format("/%s %.0f",  "ItalicAngle", italicAngle);

			writeRaw( data.getBytes() );
			writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * FontObject.setFontFile calls this with the embedded font stream's object id.
	 */
	public void setFontFileRef(long fontFileRef) {
		this.fontFileRef = fontFileRef;
	}

}
