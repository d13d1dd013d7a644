/*
 * Builds the top-level font dictionary and owns the related objects: the CID font, descriptor,
 * ToUnicode stream and embedded font file. writeContent takes one of two paths. A non-simple font
 * gets subtype-specific entries and a subset-tagged BaseFont, while a simple font writes only its
 * encoding and plain name. Reference fields such as fontDescriptorRef, toUnicodeRef and
 * descendantRef must be set before writeContent, because they are written as given.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.GlyphTable;
import com.galmerio.pdf.common.PdfConstants.FontEncoding;
import com.galmerio.pdf.common.PdfConstants.FontType;
import com.galmerio.pdf.font.TrueTypeFont;

import java.io.IOException;

/**
 * 
 * PDFファイルに埋め込むフォントのオブジェクトを構成するためのクラス
 */
public class FontObject extends PdfObject {

	
	private TrueTypeFont fontProgram;
	private int fontIndex;
	private boolean simple;
	String fontName;
	private String subsetTag;
	FontType subtype;
	private GlyphTable fontStream;
	
	short[] widths;
	int firstChar;
	int lastChar;
	FontEncoding encoding;


	private ToUnicodeStream glyphs;
	private CidFontObject cidFont;
	private FontDescriptorObject fontDescriptor;
	private TrueTypeFontStream embeddedFile;

	// TrueTypeFont用
	long fontDescriptorRef;

	// Type0フォント用
	long toUnicodeRef;
	long descendantRef;

	protected FontObject() {
		super(null);
	}
	
	@Override
	public void writeContent() {
		try {
			// PDFオブジェクトヘッダを出力
			writeObjectHeader();
			String data = "";
			data += String.format("/%s/%s",  "Subtype", subtype.getPdfName());

			// For TrueType and Type0 the encoding field is overwritten with WinAnsi or Identity-H.
			// Any other subtype relies on encoding already being set, since it is dereferenced
			// below.
			if (!simple) {
				if (subtype == FontType.GS_FONTTYPE_TRUETYPE) {
					encoding = FontEncoding.GS_FONTENC_WINANSI;

					data += String.format("/%s %d %s", "FontDescriptor", fontDescriptorRef, "0 R" );
					data += String.format("/%s %d", "FirstChar", firstChar);
					data += String.format("/%s %d", "LastChar", lastChar);
					
					// A firstChar of 0xffff or a lastChar of 0 means no widths. Each width is
					// written with a trailing space and the final one closes the array, so
					// firstChar 32 and lastChar 34 give [w32 w33 w34]. The index stops at 0x100,
					// so widths must hold at least min(lastChar, 0x100) + 1 entries.
					if ((firstChar != 0xffff) && (lastChar != 0)) {
						data += String.format("/%s%s",  "Widths", "[");
						int i;
						for (i = firstChar; (i < lastChar) && (i < 0x100); i ++) {
							data += String.format("%d ", widths[i]);
						}
						data += String.format("%d%s", widths[i], "]");
					}
				} else if (subtype == FontType.GS_FONTTYPE_TYPE0) {
					encoding = FontEncoding.GS_FONTENC_IDENTITY_H;
					
					data += String.format("/%s%s%d %s%s", "DescendantFonts", "[", descendantRef, "0 R", "]"); 
					data += String.format("/%s %d %s", "ToUnicode", toUnicodeRef, "0 R"); 
				} 

				data += String.format("/%s/%s",	"Encoding", encoding.getPdfName());
				data += String.format("/%s/%s+%s",	"BaseFont", subsetTag, fontName);

			} else {
				data += String.format("/%s/%s",	"Encoding", encoding.getPdfName());
				data += String.format("/%s/%s",	"BaseFont", fontName);
				
			}
			data += String.format("/%s/%s",  "Type", "Font");

			writeRaw( data.getBytes() );
			writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the embedded TrueType stream under objectId. When a descriptor exists, its FontFile2
	 * reference is pointed at the same id.
	 */
	public void setFontFile(int objectId) {
		embeddedFile = TrueTypeFontStream.create(this.getOutput(), objectId, this);
		if (null != fontDescriptor) {
			fontDescriptor.setFontFileRef(objectId);
		}		
	}
	
	/**
	 * CidFontObject.writeContent reads glyph codes and widths from this glyph table, so this call
	 * comes after it.
	 */
	public void flush() {
		fontStream.clear();
		fontProgram.release();
	}

	public int getFontIndex() {
		return fontIndex;
	}
	
	public boolean isSimple() {
		return simple;
	}

	public String getSubsetTag() {
		return subsetTag;
	}

	public CidFontObject getCidFont() {
		return cidFont;
	}

	public FontDescriptorObject getFontDescriptor() {
		return fontDescriptor;
	}

	public ToUnicodeStream getGlyphs() {
		return glyphs;
	}

	public TrueTypeFontStream getEmbeddedFile() {
		return embeddedFile;
	}

	public String getFontName() {
		return fontName;
	}

	public TrueTypeFont getFontProgram() {
		return fontProgram;
	}

	public GlyphTable getFontStream() {
		return fontStream;
	}

}
