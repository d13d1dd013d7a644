/*
 * Writes the PJL header of a print job onto an output stream, one command per method, each line
 * ending in CR LF. Every writer reads the shared JobSettings and decides whether its command
 * applies. When settings is null, every writer except writeHeader and writeFileSize writes
 * nothing. An IOException is printed and dropped, so later writers still run. Call order matters:
 * writeHeader starts the job, writeEcoPrint overwrites settings.resolution, which writeResolution
 * then reads, and writeLanguage switches the printer out of PJL, so it belongs last. Free text
 * from settings passes through pjlText before it is placed in a command.
 */
package com.galmerio.pdf.common;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class PjlWriter {
	/**
	 * Destination of every command. No code here flushes or closes it, so the caller owns its
	 * lifetime; it must be non-null because the writers catch only IOException.
	 */
	private OutputStream output;
	/**
	 * May be null, which turns every settings-reading writer into a no-op. writeEcoPrint also
	 * writes to its resolution field.
	 */
	private JobSettings settings;
	
	public PjlWriter(OutputStream output, JobSettings settings) {
		this.output = output;
		this.settings = settings;
	}

	
	/**
	 * Maps the numeric paper code in scaleY to a PaperSize for writePaper. A null settings gives
	 * LETTER and an unlisted code gives CUSTOM, e.g. 9 gives A4 while 10 gives CUSTOM.
	 */
	public static PdfConstants.PaperSize paperSizeFor(JobSettings settings) {

		if (settings == null) {
			return PdfConstants.PaperSize.LETTER;
		}

		PdfConstants.PaperSize papersizev = PdfConstants.PaperSize.LETTER;
		switch (settings.scaleY) {
		case 1:
			papersizev = PdfConstants.PaperSize.LETTER;
			break;
		case 5:
			papersizev = PdfConstants.PaperSize.LEGAL;
			break;
		case 9:
			papersizev = PdfConstants.PaperSize.A4;
			break;
		case 12:
			papersizev = PdfConstants.PaperSize.B4;
			break;
		case 13:
			papersizev = PdfConstants.PaperSize.B5;
			break;
		case 8:
			papersizev = PdfConstants.PaperSize.A3;
			break;
		case 4:
			papersizev = PdfConstants.PaperSize.LEDGER;
			break;
		case 6:
			papersizev = PdfConstants.PaperSize.STATEMENT;
			break;
		case 7:
			papersizev = PdfConstants.PaperSize.EXECUTIVE;
			break;
		case 11:
			papersizev = PdfConstants.PaperSize.A5;
			break;
		case 88:
			papersizev = PdfConstants.PaperSize.B6;
			break;
		case 70:
			papersizev = PdfConstants.PaperSize.A6;
			break;
		case 65:
			papersizev = PdfConstants.PaperSize.ISOB5;
			break;
		case 19:
			papersizev = PdfConstants.PaperSize.ENV_9;
			break;
		case 20:
			papersizev = PdfConstants.PaperSize.ENV_10;
			break;
		case 27:
			papersizev = PdfConstants.PaperSize.ENV_DL;
			break;
		case 37:
			papersizev = PdfConstants.PaperSize.ENV_MONARCH;
			break;
		case 43:
			papersizev = PdfConstants.PaperSize.JPOST;
			break;
		case 291:
			papersizev = PdfConstants.PaperSize.OFICIO2;
			break;
		case 28:
			papersizev = PdfConstants.PaperSize.ENV_C5;
			break;
		case 30:
			papersizev = PdfConstants.PaperSize.ENV_C4;
			break;
		case 14:
			papersizev = PdfConstants.PaperSize.FOLIO;
			break;
		default:
			papersizev = PdfConstants.PaperSize.CUSTOM;
			break;
		}

		return papersizev;
	}

	/**
	 * Does not read settings, so it writes even when settings is null; the size is a plain
	 * decimal, e.g. 52340 gives KFILESIZE=52340.
	 */
	void writeFileSize(long filesize) {
		String commandstr = String.format("%s%d\r\n",
				"@PJL SET LPARM:PDF KFILESIZE=", filesize);
		try {
			output.write(commandstr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the settings read by every later writer call; earlier output is not affected.
	 */
	protected void setSettings(JobSettings settings) {
		this.settings = settings;
	}

	/**
	 * Filters text before it goes into a command so it cannot break the line: control characters
	 * other than tab, and DEL, are dropped, and in quoted mode double quotes are dropped too.
	 * value must be non-null; callers check first.
	 */
	private static String pjlText(String value, boolean quoted) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Example: "a\"b\r\n" in quoted mode becomes "ab"; unquoted it becomes "a\"b".
			if ((c < 0x20 && c != '\t') || c == 0x7F || (quoted && c == '"')) {
				continue;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	void writeHeader() {
		try {
			output.write("\033%-12345X@PJL\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one COMMENT line for each non-empty keyword, in list order. Empty strings are
	 * skipped, and a null list writes nothing.
	 */
	void writeComments() {
		if (settings == null || settings.keywords == null) {
			return;
		}

		for (String comment : settings.keywords) {
			if (comment.length() > 0) {
				String commandstr = String.format("%s\"%s\"\r\n","@PJL COMMENT=", pjlText(comment, true));
				try {
					output.write(commandstr.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The stored value is passed through StringCipher.decrypt; a null result writes nothing. The
	 * password is sent unquoted, filtered only for control characters.
	 */
	void writePassword() {
		if (settings == null || settings.fontFile == null) {
			return;
		}
		String pwd = StringCipher.decrypt(settings.fontFile);
		if (pwd == null) {
			return;
		}
		
		String passwordstr;
		// An empty password is still sent, as a pair of quotes, so the command carries an explicit
		// empty value.
		if (pwd.length() > 0) {
			passwordstr = String.format("%s%s\r\n", "@PJL SET LPARM:PDF KPASSWORD=", pjlText(pwd, false));
		} else {
			passwordstr = String.format("%s\"\"\r\n","@PJL SET LPARM:PDF KPASSWORD=");
		}
				
		try {
			output.write(passwordstr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Orientation 0 or 1 sends nothing; 4 gives FOUR and any other value above 1 gives TWO, e.g. 3
	 * gives TWO.
	 */
	void writeMultiPage() {
		if (settings == null) {
			return;
		}
		
		if (settings.orientation <= 1) {
			return;
		}
		String multiPage = String.format("%s%s", "@PJL SET LPARM:PDF KMULTIPAGE=", settings.orientation != 4 ? "TWO \r\n" : "FOUR \r\n");
		try {
			output.write(multiPage.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void writeEcoPrint() {
		if (settings == null) {
			return;
		}
		
		// Besides writing the ECOPRINT line, each branch sets settings.resolution, so
		// writeResolution called later sees 300, 1200 or 600. dotSize 1 gives 300 with eco on, 5
		// gives 1200, any other value gives 600.
		String ecoPrint = "";
		// ECO Toner option
		switch (settings.dotSize) {
		case 1:
			settings.resolution = 300;
			ecoPrint += String.format("%s\r\n", "@PJL SET ECOPRINT=ON");	
			break;
		case 5:
			settings.resolution = 1200;
			ecoPrint +=  String.format("%s\r\n", "@PJL SET ECOPRINT=OFF");
			break;
		default:
			settings.resolution = 600;
			ecoPrint +=  String.format("%s\r\n", "@PJL SET ECOPRINT=OFF");
			break;
		}
		
		if (ecoPrint.length() > 0) {
			try {
				output.write(ecoPrint.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a start and end page only when compression is 2 and 0 < marginLeft <= marginTop.
	 * Example: 3 and 7 give KSTARTPAGE=3 and KENDPAGE=7; 8 and 7 send nothing.
	 */
	void writePageRange() {
		if (settings == null) {
			return;
		}
		// Output PageRange start and end
		if (settings.compression == 2 
				&& settings.marginLeft > 0
				&& settings.marginTop > 0 
				&& settings.marginLeft <= settings.marginTop) {
			String start = String.format("%s%d\r\n", "@PJL SET LPARM:PDF KSTARTPAGE=", settings.marginLeft);
			String end = String.format("%s%d\r\n", "@PJL SET LPARM:PDF KENDPAGE=", settings.marginTop);
			try {
				output.write(start.getBytes());
				output.write(end.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs embedFonts or grayscale plus both glyphNames and encodingNames; if either is missing
	 * neither line is written, so id and password always appear together.
	 */
	void writeLogin() {
		if (settings == null) {
			return;
		}
		
		if ((settings.embedFonts || settings.grayscale)
				&& settings.glyphNames != null
				&& settings.encodingNames != null) {
			String kloginidstr = String.format("%s\"%s\"\r\n",  "@PJL SET KLOGINID=", pjlText(new String(settings.glyphNames), true));
			String kloginpwdstr = String.format("%s\"%s\"\r\n", "@PJL SET KLOGINPWD=", pjlText(new String(settings.encodingNames), true));
			try {
				output.write(kloginidstr.getBytes());
				output.write(kloginpwdstr.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sent only when grayscale is set and charWidths is non-null, quoted after filtering.
	 */
	void writeQueueName() {
		if (settings == null || settings.grayscale == false) {
			return;
		}

		if (settings.charWidths == null) {
			return;
		}
		String outstr = String.format("%s\"%s\"\r\n", "@PJL SET QUEUENAME=", pjlText(new String(settings.charWidths), true));
		try {
			output.write(outstr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sent only when drawBorders is set and hintTable is non-null.
	 */
	void writeJobManagerCode() {
		if (settings == null || settings.drawBorders == false) {
			return;
		}
		if (settings.hintTable == null) {
			return;
		}
		String outstr = String.format("%s\"%s\"\r\n","@PJL SET KJOBMANAGERCODE=",  pjlText(new String(settings.hintTable), true));
		try {
			output.write(outstr.getBytes());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * copies equal to 1 selects MONO; any other value, including 0, selects COLOR.
	 */
	void writeColorMode() {
		if (settings == null) {
			return;
		}
		
		// Color depth 
		String color = settings.copies == 1 ? "@PJL SET KCOLORMODE=MONO \r\n" : "@PJL SET KCOLORMODE=COLOR \r\n";
		try {
			output.write(color.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts from 600 so unlisted values fall back to it, e.g. 450 gives 600. A 1200 request with
	 * thickness 2 is also lowered to 600.
	 */
	void writeResolution() {
		if (settings == null) {
			return;
		}

		// Output resolution
		String resolution = "600\r\n";
		if (settings.resolution == 1200) {
			if (settings.thickness == 2 || settings.thickness == 2) {
				resolution = "600\r\n";
			} else {
				resolution = "1200\r\n";
			}
		} else if (settings.resolution == 600) {
			resolution = "600\r\n";
		} else if (settings.resolution == 300) {
			resolution = "300\r\n";
		} else if (settings.resolution == 150) {
			resolution = "150\r\n";
		}
		
		String res = String.format("%s%s", "@PJL SET RESOLUTION=", resolution);
		try {
			output.write(res.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * rotation supplies the count; offsetX equal to 1 sends it as QTY, anything else as COPIES,
	 * e.g. offsetX 0 and rotation 3 give COPIES=3.
	 */
	void writeCopies() {
		if (settings == null) {
			return;
		}

		String copiesOut = "";	
		if (settings.offsetX == 1) {
			copiesOut = String.format("%s%d\r\n", "@PJL SET QTY=", settings.rotation);
		} else {
			copiesOut = String.format("%s%d\r\n", "@PJL SET COPIES=", settings.rotation);
		}
		try {
			output.write(copiesOut.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The PaperSize name is written as returned by toString.
	 */
	void writePaper() {
		if (settings == null) {
			return;
		}

		String paper = String.format("%s%s\r\n", "@PJL SET PAPER=",
				paperSizeFor(settings).toString());
		try {
			output.write(paper.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps codePage to a MediaType; 284 and 285 both give AUTO. The name is written as returned by
	 * toString.
	 */
	void writeMediaType() {
		if (settings == null) {
			return;
		}
		
		PdfConstants.MediaType mediatype = PdfConstants.MediaType.PLAIN;
		switch (settings.codePage) {
		case 1:
			mediatype = PdfConstants.MediaType.PLAIN;
			break;
		case 2:
			mediatype = PdfConstants.MediaType.TRANSPARENCY;
			break;
		case 288:
			mediatype = PdfConstants.MediaType.THICK;
			break;
		case 286:
			mediatype = PdfConstants.MediaType.COATED;
			break;
		case 257:
			mediatype = PdfConstants.MediaType.BOND;
			break;
		case 265:
			mediatype = PdfConstants.MediaType.CARDSTOCK;
			break;
		case 276:
			mediatype = PdfConstants.MediaType.LABELS;
			break;
		case 260:
			mediatype = PdfConstants.MediaType.ROUGH;
			break;
		case 263:
			mediatype = PdfConstants.MediaType.PREPUNCHED;
			break;
		case 261:
			mediatype = PdfConstants.MediaType.LETTERHEAD;
			break;
		case 277:
			mediatype = PdfConstants.MediaType.PREPRINTED;
			break;
		case 262:
			mediatype = PdfConstants.MediaType.COLOR;
			break;
		case 258:
			mediatype = PdfConstants.MediaType.RECYCLED;
			break;
		case 259:
			mediatype = PdfConstants.MediaType.VELLUM;
			break;
		case 264:
			mediatype = PdfConstants.MediaType.ENVELOPE;
			break;
		case 287:
			mediatype = PdfConstants.MediaType.SECONDSIDE;
			break;
		case 284:
		case 285:
			mediatype = PdfConstants.MediaType.AUTO;
			break;
		case 290:
			mediatype = PdfConstants.MediaType.NONE;
			break;
		case 289:
			mediatype = PdfConstants.MediaType.FINE;
			break;
		case 266:
			mediatype = PdfConstants.MediaType.CUSTOM1;
			break;
		case 267:
			mediatype = PdfConstants.MediaType.CUSTOM2;
			break;
		case 268:
			mediatype = PdfConstants.MediaType.CUSTOM3;
			break;
		case 269:
			mediatype = PdfConstants.MediaType.CUSTOM4;
			break;
		case 270:
			mediatype = PdfConstants.MediaType.CUSTOM5;
			break;
		case 271:
			mediatype = PdfConstants.MediaType.CUSTOM6;
			break;
		case 272:
			mediatype = PdfConstants.MediaType.CUSTOM7;
			break;
		case 273:
			mediatype = PdfConstants.MediaType.CUSTOM8;
			break;
		default:
			// unlisted type: NONE when bit 0 is set, otherwise AUTO
			mediatype = PdfConstants.MediaType.AUTO;
			if (settings.fontSubset.get(0)) {
				mediatype = PdfConstants.MediaType.NONE;
			}
			break;
		}
        String mediatypestr = String.format("%s%s\r\n", "@PJL SET MEDIATYPE=", mediatype.toString());
		try {
			output.write(mediatypestr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps precision to a tray; each mapped case logs the chosen tray. Code 7 and unlisted codes
	 * return early, so no KINTRAYSELECT line is written for them.
	 */
	void writeInputTray() {

		if (settings == null) {
			return;
		}

		PdfConstants.InputTray intray = null;

		Log.i("JPDFLIB", "m_pDevmode.dmDefaultSource = " + settings.precision);
		switch (settings.precision) {
		case 4:
			intray = PdfConstants.InputTray.INTRAY1;
			Log.i("JPDFLIB", "PaperSource = INTRAY1");
			break;
		case 14:
			intray = PdfConstants.InputTray.INTRAY2;
			Log.i("JPDFLIB", "PaperSource = INTRAY2");
			break;
		case 3:
			intray = PdfConstants.InputTray.INTRAY3;
			Log.i("JPDFLIB", "PaperSource = INTRAY3");
			break;
		case 5:
			intray = PdfConstants.InputTray.INTRAY4;
			Log.i("JPDFLIB", "PaperSource = INTRAY4");
			break;
		case 2:
			intray = PdfConstants.InputTray.INTRAY5;
			Log.i("JPDFLIB", "PaperSource = INTRAY5");
			break;
		case 7:
			Log.i("JPDFLIB", "PaperSource = AUTO -- this is not sent");
			return;
		case 257:
			intray = PdfConstants.InputTray.INTRAY6;
			Log.i("JPDFLIB", "PaperSource = INTRAY6");
			break;
		case 258:
			intray = PdfConstants.InputTray.INTRAY7;
			Log.i("JPDFLIB", "PaperSource = INTRAY7");
			break;
		case 259:
			intray = PdfConstants.InputTray.INTRAY8;
			Log.i("JPDFLIB", "PaperSource = INTRAY8");
			break;
		case 260:
			intray = PdfConstants.InputTray.INTRAY9;
			Log.i("JPDFLIB", "PaperSource = INTRAY9");
			break;
		default:
			return;
		}

		// Every path that reaches this line has set intray, as the other cases returned above.
		String intraystr = String.format("%s%s\r\n","@PJL SET KINTRAYSELECT=",intray.toString());
		try {
			output.write(intraystr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Duplex stays off only when colorMode is at most 1 and pageRange bit 1 is clear. Otherwise
	 * DUPLEX=ON is sent with a BINDING line, LONGEDGE when bit 5 is set and SHORTEDGE when it is
	 * not.
	 */
	void writeDuplex() {
		if (settings == null) {
			return;
		}
		
		String duplex = "";
		if (settings.colorMode <= 1 && !settings.pageRange.get(1)) {
			duplex = "@PJL SET DUPLEX=OFF \r\n";	
		} else {
			duplex = String.format("%s%s", "@PJL SET DUPLEX=ON \r\n", "@PJL SET BINDING=");
			duplex += settings.pageRange.get(5) ? "LONGEDGE \r\n" : "SHORTEDGE \r\n";		
		}
		
		try {
			output.write(duplex.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when duplexPages bit 0 is set, the same bit writeFinishing reads as staple.
	 * fillRule 3 gives TWO, 10 ONE, 11 ONEOPPOSED.
	 */
	void writeStaple() {
		
		if (settings == null) {
			return;
		}

		if (settings.duplexPages.get(0) == false) {
			return;
		}
		
		String staple = "@PJL SET STAPLEOPTION=";
		switch (settings.fillRule) {
		case 3:
			staple += "TWO \r\n";
			break;
		case 10:
			staple += "ONE \r\n";
			break;
		case 11:
			staple += "ONEOPPOSED \r\n";
			break;
		default:
			// unknown position: nothing is sent
			return;
		}
		try {
			output.write(staple.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when duplexPages bit 1 is set. textMode picks the position and, for 2, 4, 5, 6 and
	 * 7, blendMode refines it.
	 */
	void writePunch() {
		if (settings == null) {
			return;
		}
		
		if (!settings.duplexPages.get(1)) {
			return;
		}
		String punch = "@PJL SET KPUNCHOPTION=";
		switch (settings.textMode) {
		case 11:
		case 15:
			punch += "SUB1 \r\n";
			break;
		case 3:
			punch += "MAIN \r\n";
			break;
		// Example: textMode 6 with blendMode 2 gives RIGHTSUB; any other blendMode gives
		// RIGHTMAIN.
		case 6:
			if (settings.blendMode == 2) {
				punch += "RIGHTSUB \r\n";
			} else {
				punch += "RIGHTMAIN \r\n";
			}
			break;
		case 7:
			if (settings.blendMode == 2) {
				punch += "UPPERSUB \r\n";
			} else {
				punch += "UPPERMAIN \r\n";
			}
			break;
		case 5:
			if (settings.blendMode == 2) {
				punch += "SUB1 \r\n";
			} else {
				punch += "LEFTMAIN \r\n";
			}
			break;
		case 14:
			punch += "MAIN \r\n";
			break;
		case 8:
			punch += "LEFTMAIN \r\n";
			break;
		case 9:
			punch += "RIGHTMAIN \r\n";
			break;
		case 10:
			punch += "UPPERMAIN \r\n";
			break;
		case 12:
			punch += "RIGHTSUB \r\n";
			break;
		case 13:
			punch += "UPPERSUB \r\n";
			break;
		case 2:
			if (settings.blendMode == 1) {
				punch += "DEFAULT \r\n";
			} else if (settings.blendMode == 3) {
				punch += "MAIN \r\n";
			} else if (settings.blendMode == 2) {
				punch += "SUB1 \r\n";
			}
			break;
		case 4:
			if (settings.blendMode == 4) {
				punch += "DEFAULT \r\n";
			} else if (settings.blendMode == 3) {
				punch += "SUB1 \r\n";
			}
			break;
		case 0:
			punch += "DEFAULT \r\n";
			break;
		default:
			break;
		}
		// An unknown position, or a blendMode not listed for it, gives no value: nothing is sent.
		if (!punch.endsWith("\r\n")) {
			return;
		}

		try {
			output.write(punch.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always writes one FINISH line, checking duplexPages bits in order: 0 and 1 together give
	 * staple and punch, then 0 alone, then 1 alone, then 2 for fold. Fold is sent only when
	 * neither bit 0 nor bit 1 is set.
	 */
	void writeFinishing() {
        if (settings == null) {
        	return;
        }
        String finish = "";
        if (settings.duplexPages.get(0)
                && settings.duplexPages.get(1)) {
            finish = "@PJL SET FINISH=KPNCHANDSTPL \r\n"; //Staple&Punch
        } else if (settings.duplexPages.get(0)) {
            finish = "@PJL SET FINISH=STAPLE \r\n"; //Staple
        } else if (settings.duplexPages.get(1)) {
            finish = "@PJL SET FINISH=KPUNCH \r\n"; //Punch
        } else if (settings.duplexPages.get(2)) {
            finish = "@PJL SET FINISH=KFOLD \r\n"; //Fold
        } else {
            finish = "@PJL SET FINISH=NONE \r\n"; //None
        }
		try {
			output.write(finish.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * thickness 0 gives PCLXL, 1 or 2 PCL, 3 KPDL, anything else PDF. After ENTER LANGUAGE the
	 * printer reads the following bytes in that language, so PJL commands written afterwards are
	 * not treated as PJL.
	 */
	void writeLanguage() {
	    if (settings == null) {
	        return;
	    }

		String lang = "PDF";
		switch (settings.thickness) {
		case 0:
			lang = "PCLXL";
			break;
		case 1:
		case 2:
			lang = "PCL";
			break;
		case 3:
			lang = "KPDL";
			break;
		case 7:
		default:
			lang = "PDF";
			break;
		}

		String languagestr = String.format("%s%s", "@PJL ENTER LANGUAGE=", lang+"\r\n");
		try {
			output.write(languagestr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null title writes no JOB line; otherwise the title is quoted after filtering.
	 */
	void writeJobName() {
		if (settings == null || settings.title == null) {
			return;
		}
		String jobnamestr = String.format("%s\"%s\"%s", "@PJL JOB NAME=", pjlText(settings.title, true), "\r\n");
		try {
			output.write(jobnamestr.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes nothing unless flipped is set.
	 */
	void writeHold() {
		if (settings == null) {
			return;
		}
		// hold job setting
		if (settings.flipped) {
			String holdstr = String.format("%s%s%s", "@PJL SET HOLD=", "ON", "\r\n");
			// without a private hold the HOLD line is sent a second time
			String kholdstr = holdstr;
			try {
				output.write(holdstr.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// levels 3 selects a private hold, whose key is subject turned to text by string
			// concatenation, then filtered and quoted.
			if (settings.levels == 3) {
				kholdstr = String.format("%s%s%s", "@PJL SET HOLDTYPE=", "PRIVATE", "\r\n");
				kholdstr += "@PJL SET HOLDKEY=\"" + pjlText("" + settings.subject, true) + "\"\r\n";
			}
			try {
				output.write(kholdstr.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sent when grayscale is set or when a private hold is requested (flipped with levels 3),
	 * matching the condition in writeHold; fontFlags supplies the name and null writes nothing.
	 */
	void writeUsername() {
		if (settings == null) {
			return;
		}
				
		if (settings.grayscale || (settings.flipped && settings.levels == 3)) {
			if (settings.fontFlags == null) {
				return;
			} 
			
			String name = pjlText(new String(settings.fontFlags), true);
			String usernamestr = String.format("%s\"%s\"\r\n", "@PJL SET USERNAME=", name);
			try {
				output.write(usernamestr.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
