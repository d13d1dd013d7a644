/*
 * Fills its stream buffer with a ToUnicode CMap for one font, then writes it as an ordinary stream
 * through PdfStream.writeContent. The CMap name joins the font's subset tag, TT and the font
 * index, so tag ABCDEF and index 3 give ABCDEF+TT3+0, and that name serves as both /Registry and
 * /CMapName. The code space range and the single bfchar mapping cover only code 0000.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.ScratchFile;

public class ToUnicodeStream extends PdfStream {

	private FontObject fontInfo;
	
	protected ToUnicodeStream(ScratchFile output, int objectId, FontObject fontInfo) {
		super(output, objectId);
		this.fontInfo = fontInfo;
	}
	
	@Override
	public void writeContent() {
		String content = HEADER;
		String cmapName = String.format("%s+TT%d+%d", fontInfo.getSubsetTag(), fontInfo.getFontIndex(), 0);
		content += "/Registry (" + cmapName + ") ";
		content += "/Ordering (Identity) ";
		content += "/Supplement 0 >> def\n";
		content += "/CMapName /" + cmapName + " def\n";
		content += "/CMapType 2 def\n";
		content += "1 begincodespacerange";
		content += " <0000> <0000> endcodespacerange\n";	
		content += "1 beginbfchar\n";
		content += "<0000> <0000>\n";
		content += "endbfchar\n";
		content += FOOTER;
		
		// The text has to be in the buffer before super.writeContent runs, because that call
		// measures the file for /Length and copies it out.
		this.writeString(content);
		super.writeContent();
	}
	
	private static final String HEADER = 
			"/CIDInit /ProcSet findresource begin "
		+   "12 dict begin "
		+	"begincmap "
		+   "/CIDSystemInfo <<\n";
	
	private static final String FOOTER =
			"endcmap " +
			"CMapName currentdict /CMap defineresource pop " +
			"end " +
			"end";
}
