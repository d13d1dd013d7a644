/*
 * Writes a descendant CIDFont dictionary. writeContent emits the object header, builds the whole
 * dictionary as one string, writes it and closes the object. The subtype, descriptor reference,
 * BaseFont name and /W widths come from the owning FontObject and from fields set elsewhere. An
 * IOException is printed, not thrown.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.PdfConstants.CidFontType;

import java.io.IOException;
import java.util.Iterator;

/**
 * 
 * PDFファイルに埋め込むCIDフォントのオブジェクトを構成するためのクラス
 */
public class CidFontObject extends PdfObject {
	private FontObject font;
    private CidSystemInfo systemInfo;
    private long fontDescriptorRef;
    private int cidType;
    private String cidToGidMap;
    private short defaultWidth;

	protected CidFontObject() {
		super(null);
	}
	
	@Override
	public void writeContent() {
		try {
			// PDFオブジェクトヘッダを出力
			writeObjectHeader();
			String data = "";

			// Types 0 and 1 both produce CIDFontType2 with a CIDToGIDMap entry. Type 2 produces
			// CIDFontType0 without one. Any other value writes no Subtype.
			switch (cidType) {
			case 0 :
                data += String.format("/%s/%s", "Subtype", CidFontType.GS_CIDFONTTYPE_TYPE2.getPdfName());

				data += String.format("/%s/%s", "CIDToGIDMap", cidToGidMap);
				break;
				
			case 1 :
				data += String.format("/%s/%s", "Subtype", CidFontType.GS_CIDFONTTYPE_TYPE2.getPdfName());
				
				data += String.format("/%s/%s", "CIDToGIDMap", cidToGidMap);
				break;
				
			case 2 :
				data += String.format("/%s/%s", "Subtype", CidFontType.GS_CIDFONTTYPE_TYPE0.getPdfName());
				break;
			}

			data += String.format("/%s %d %s", "FontDescriptor", fontDescriptorRef, "0 R"); 
			data += String.format("/%s/%s+%s", "BaseFont", font.getSubsetTag(), font.getFontName());
			
			// W groups consecutive codes in the order getGlyphCodes iterates them, so codes 65,
			// 66, 67, 70 give [65[w65 w66 w67]70[w70]]. A group opened after a gap holds only that
			// one code. The next code, even if it follows on, starts a new group in the outer
			// loop, so 70, 71 become 70[w70]71[w71].
			if(font.getFontStream() != null){
				data += String.format("/%s", "W");
				data += "[";
				
				Iterator<Character> it = font.getFontStream().getGlyphCodes().iterator(); 
				
				while(it.hasNext()){
					Character current = it.next();
					data += String.format("%d", (int) current.charValue());
					data += "[";
					data += String.format("%d", font.getFontStream().glyphFor(current.charValue()).metrics.width);
					while(it.hasNext()){
						Character next = it.next();
						
						if(current.charValue() == next.charValue()-1){
							data += String.format(" %d", font.getFontStream().glyphFor(next.charValue()).metrics.width);
							current = next;
							continue;
						}
						// 連続しないコードは新しい区間として出力する
						data += "]";
						data += String.format("%d", (int) next.charValue());
						data += "[";
						data += String.format("%d", font.getFontStream().glyphFor(next.charValue()).metrics.width);
						break;
					}
					data += "]";
				}
				data += "]";

			}
			
			data += String.format("/%s", "CIDSystemInfo");
			data += "<<";
			data += String.format("/%s %d", "Supplement", systemInfo.supplement);
			data += String.format("/%s ", "Ordering");
			data += escapePdfString(systemInfo.ordering);
			data += String.format("/%s", "Registry");
			data += escapePdfString(systemInfo.registry);
			data += ">>";

			data += String.format("/%s %d", "DW", defaultWidth);

			data += String.format("/%s/%s",  "Type", "Font");

			writeRaw( data.getBytes() );
			writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
