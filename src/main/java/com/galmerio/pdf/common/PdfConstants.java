/*
 * Holds PDF-related constants as nested enums. The filter, font, subfont, encoding and
 * procedure-set enums each pair a constant with the name string written in PDF, exposed through
 * getPdfName. The tray and media enums carry no such name. Each named enum fills a private
 * name-to-constant map in its static initializer, which runs after all constants are built, so
 * every constant's name is already set when it is read. PaperSize instead stores fixed page
 * dimensions and margins for each constant.
 */
package com.galmerio.pdf.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Container class for constants related to PDF.
 *
 */
public final class PdfConstants {
	/**
	 * An empty byte array.
	 */
	public static final byte[] emptyBytes = new byte[] {};

	/**
	 * Enum for PDF filter types.
	 */
	public enum Filter {
		/**
		 * The string passed to each constant becomes its pdfName, and declaration order fixes each
		 * constant's ordinal value.
		 */
		NOFILTER("NoFilter"), ASCIIHEXDECODE("ASCIIHexDecode"), ASCII85DECODE(
				""), LZWDECODE("LZWDecode"), FLATEDECODE("FlateDecode"), RUNLENGTHDECODE(
				"RunLengthDecode"), CCITTFAXDECODE(""), DCTDECODE("DCTDecode"), JBIG2DECODE(
				"JBIG2Decode"), JPXDECODE("JPXDecode");

		/**
		 * Final and set once in the constructor, so a constant's name cannot change after class
		 * initialization.
		 */
		private final String pdfName;

		Filter(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		/**
		 * Keyed by pdfName; since a HashMap keeps one value per key, two constants with the same
		 * name leave only one entry.
		 */
		private static final Map<String, Filter> byName = new HashMap<String, Filter>();
		static {
			// EnumSet.allOf iterates in declaration order, so when names collide the constant
			// declared later overwrites the earlier one in the map.
			for (Filter e : EnumSet.allOf(Filter.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for CID PDF font types.
	 */
	public enum CidFontType {
		/**
		 * Same pattern as Filter: a name string, its getter, and a private lookup map filled in a
		 * static block.
		 */
		GS_CIDFONTTYPE_UNKNOWN("Unknown"), GS_CIDFONTTYPE_TYPE0("CIDFontType0"), GS_CIDFONTTYPE_TYPE2(
				"CIDFontType2");

		private final String pdfName;

		CidFontType(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		private static final Map<String, CidFontType> byName = new HashMap<String, CidFontType>();
		static {
			for (CidFontType e : EnumSet.allOf(CidFontType.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for PDF subfont types.
	 */
	public enum SubFontType {
		/**
		 * Each subfont kind gets its name string, and the lookup map is built the same way as in
		 * the other named enums.
		 */
		GS_SUBFONT_UNKNOWN("Unknown"), GS_SUBFONT_TYPE1("Type1C"), GS_SUBFONT_TYPE0_CID(
				"CIDFontType0C"), GS_SUBFONT_OPENTYPE("OpenType");

		private final String pdfName;

		SubFontType(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		private static final Map<String, SubFontType> byName = new HashMap<String, SubFontType>();
		static {
			for (SubFontType e : EnumSet.allOf(SubFontType.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for PDF font types.
	 */
	public enum FontType {
		/**
		 * GS_FONTTYPE_UNKNOWN carries "Unknown", as do the unknown constants of CidFontType and
		 * SubFontType, so these names stay distinct from the real font type names.
		 */
		GS_FONTTYPE_UNKNOWN("Unknown"), GS_FONTTYPE_TYPE0("Type0"), GS_FONTTYPE_TYPE1(
				"Type1"), GS_FONTTYPE_MMTYPE1("MMType1"), GS_FONTTYPE_TRUETYPE(
				"TrueType"), GS_FONTTYPE_TYPE3("Type3");

		private final String pdfName;

		FontType(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		private static final Map<String, FontType> byName = new HashMap<String, FontType>();
		static {
			for (FontType e : EnumSet.allOf(FontType.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for PDF encodings.
	 */
	public enum FontEncoding {
		/**
		 * FontEncoding follows the same name-and-map pattern as the enums above.
		 */
		GS_FONTENC_UNKNOWN(""), GS_FONTENC_STANDARD("StandardEncoding"), GS_FONTENC_WINANSI(
				"WinAnsiEncoding"), GS_FONTENC_IDENTITY_H("Identity-H"), GS_FONTENC_IDENTITY_V(
				"Identity-V");

		private final String pdfName;

		FontEncoding(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		private static final Map<String, FontEncoding> byName = new HashMap<String, FontEncoding>();
		static {
			for (FontEncoding e : EnumSet.allOf(FontEncoding.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for PDF PROCSET types.
	 */
	public enum ProcSet {
		/**
		 * Five constants, each with its own name string and an entry in the lookup map.
		 */
		GS_PROCSET_PDF("PDF"), GS_PROCSET_TEXT("Text"), GS_PROCSET_IMAGEB(
				"ImageB"), GS_PROCSET_IMAGEC("ImageC"), GS_PROCSET_IMAGEI(
				"ImageI");

		private final String pdfName;

		ProcSet(String pdfName) {
			this.pdfName = pdfName;
		}

		public String getPdfName() {
			return pdfName;
		}

		private static final Map<String, ProcSet> byName = new HashMap<String, ProcSet>();
		static {
			for (ProcSet e : EnumSet.allOf(ProcSet.class)) {
				byName.put(e.getPdfName(), e);
			}
		}
	}

	/**
	 * Enum for input media trays.
	 */
	public enum InputTray {
		/**
		 * Plain enum with no PDF name or lookup map, so only its constants and ordinals are
		 * available.
		 */
		INTRAY1, INTRAY2, INTRAY3, INTRAY4, INTRAY5, INTRAY6, INTRAY7, INTRAY8, INTRAY9
	};

	/**
	 * Enum for media types.
	 */
	public enum MediaType {
		/**
		 * Plain enum, like InputTray, with no attached strings or map.
		 */
		PLAIN, TRANSPARENCY, PREPRINTED, LABELS, BOND, RECYCLED, VELLUM, ROUGH, LETTERHEAD, COLOR, PREPUNCHED, ENVELOPE, CARDSTOCK, COATED, SECONDSIDE, THICK, FINE, CUSTOM1, CUSTOM2, CUSTOM3, CUSTOM4, CUSTOM5, CUSTOM6, CUSTOM7, CUSTOM8, AUTO, NONE
	};

	/**
	 * Enum for sizes of paper.
	 */
	public enum PaperSize {
		// in mm
		LETTER(215.9, 279.4, 4.2, 2.8, 4900, 6466), LEGAL(215.9, 355.6, 4.2,
				2.8, 4900, 8266), LEDGER(279.4, 431.8, 4.2, 2.8, 6400, 10066), STATEMENT(
				139.7, 215.9, 4.2, 4.2, 3100, 4900), EXECUTIVE(184.2, 266.7,
				4.2, 2.8, 4150, 6166), A3(297.0, 420.0, 4.2, 3.5, 6814, 9758), A4(
				210.0, 297.0, 4.2, 3.5, 4760, 6850), A5(148.0, 210.0, 4.2, 3.5,
				3308, 4791), A6(105.0, 148.0, 4.2, 3.5, 2275, 3341), FOLIO(210.0,
				330.0, 4.2, 4.2, 4760, 7591), B4(257.0, 364.0, 4.2, 3.5, 5870,
				8433), B5(182.0, 257.0, 7.4, 4.2, 3950, 5870), B6(128.0, 182.0,
				4.2, 3.5, 2833, 4133), ISOB5(176.0, 250.0, 4.2, 4.2, 3956, 5700), ENV_10(
				104.8, 241.3, 4.2, 2.8, 2274, 5566), ENV_9(98.4, 225.4, 4.2,
				2.8, 2126, 5191), ENV_MONARCH(98.4, 190.5, 4.2, 2.8, 2124, 4366), ENV_6(
				92.1, 165.1, 4.2, 2.8, 1976, 3766), ENV_C4(229.0, 324.0, 4.2,
				3.5, 5208, 7491), ENV_C5(162.0, 229.0, 4.2, 3.5, 3626, 5241), ENV_DL(
				110.0, 220.0, 4.2, 3.5, 2398, 5033), OFICIO2(215.9, 330.2, 4.2,
				4.2, 4900, 7600), DMPAPER_8K(273.0, 394.0, 4.2, 4.2, 6248, 9107), DMPAPER_16K(
				197.0, 273.0, 4.2, 4.2, 4453, 6248), JPOST(100.0, 148.0, 3.5,
				3.5, 2191, 3333), OUFUKU_HAGAKI(148.0, 200.0, 3.5, 3.5, 3333,
				4558), YOUKEI2(114.0, 162.0, 4.2, 4.2, 2494, 3628), YOUKEI4(
				105.0, 235.0, 4.2, 4.2, 2280, 5352), DMPAPER_85X135(216.0,
				340.0, 4.2, 4.2, 4902, 7832), DMPAPER_12X18(305.0, 457.0, 3.0,
				3.0, 7060, 10660), STOCK(279.4, 381.0, 4.2, 3.5, 6600, 9000), CUSTOM(
				215.9, 215.9, 4.2, 4.2, 4900, 4900);

		/**
		 * Width and height are in millimetres per the comment above; for example, A4 stores 210.0
		 * by 297.0 and LETTER stores 215.9 by 279.4.
		 */
		private final double width;
		private final double height;
		private final double leftMargin;
		private final double rightMargin;
		/**
		 * Declared double although the constructor receives int arguments, so the values are
		 * widened on assignment; A4's 4760 becomes 4760.0.
		 */
		private final double widthUnits;
		private final double heightUnits;

		PaperSize(double width, double height, double leftMargin,
				double rightMargin, int widthUnits, int heightUnits) {
			this.width = width;
			this.height = height;
			this.leftMargin = leftMargin;
			this.rightMargin = rightMargin;
			this.widthUnits = widthUnits;
			this.heightUnits = heightUnits;
		}

		/**
		 * Each getter returns its stored value unchanged; no conversion between units happens
		 * here.
		 */
		public double getWidth() {
			return width;
		}

		public double getHeight() {
			return height;
		}

		public double getLeftMargin() {
			return leftMargin;
		}

		public double getRightMargin() {
			return rightMargin;
		}

		public double getWidthUnits() {
			return widthUnits;
		}

		public double getHeightUnits() {
			return heightUnits;
		}
	}
}
