package com.galmerio.pdf.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Plain settings holder whose public fields the writers read and assign directly;
 * PassthroughWriter overwrites title on every passthrough call.
 */
public final class JobSettings implements Serializable
{
	// Required driver PJL attributes - set by driver

	public String title;			// file/print job name
	public String subject;			// document subject
	public String keywords[];		// document keywords (for search)
	/**
	 * Only producer has a non-null string default; title, subject and keywords stay null until
	 * set.
	 */
	public String producer = "";	// application generating job (e.g. Adobe Acrobat, Microsoft Word)

	// Optional driver PJL attributes - set by driver

	public char separator = 0x01;	// opt-PJL separator, default = 0x01
	public char padChar = 0x01;		// opt-PJL padding character, default = 0x01
	/**
	 * Starts empty, so no optional operator is enabled unless a bit is set.
	 */
	public BitSet enabledOps = new BitSet();	// bit values correspond to PJL operators below

	// ------- Client-defined operators -------

	public short scaleX = 1;			// opt-PJL scaling factor X
	public short scaleY = 1;			// opt-PJL scaling factor y
	public short rotation = 1;			// opt-PJL text rotation
	public short precision = 7;			// opt-PJL decimal digits of precision
	public short resolution = 600;		// opt-PJL resolution in DPI
	public short copies = 2;			// opt-PJL number of copies
	public short colorMode = 1;			// opt-PJL color mode (mono, duplex, color)
	public short offsetX = 0;			// opt-PJL X distance from origin (binding margin)
	public short quality = 1;			// opt-PJL print quality (draft, normal, high)
	public int codePage = 284;			// opt-PJL character code page
	public BitSet fontSubset = new BitSet();	// opt-PJL TrueType font subset table
	public byte compression = 1;		// opt-PJL image compression (0-none, 1-RLE, 2-G3/4)

	// PJL extensions

	public short marginLeft = 0;		// opt-PJL left page margin %
	public short marginTop = 0;			// opt-PJL top page margin %
	public BitSet pageRange = new BitSet();			// opt-PJL 1-based page range
	public BitSet duplexPages = new BitSet();		// opt-PJL White/black/color pages
	public byte orientation = 1;		// opt-PJL 0-portrait 1-landscape
	public BitSet skipPages = new BitSet();			// opt-PJL pages to exclude from print job

	public byte fillRule = 0;			// Non-Zero/Even-Odd
	public byte strokeMode = 1;			// Stroke/Fill
	public byte textMode = 0;			// Text rendering mode
	public byte blendMode = 1;			// Blend mode (Normal, Multiply)

	public boolean embedFonts = false;	// enable font embedding
	public boolean grayscale = false;	// enable grayscale conversion
	public String fontFile;				// path to font file

	public boolean drawBorders = false;	// draw images with border
	public byte thickness = 7;			// image border thickness
	public byte dotSize = 5;			// halftone screen dot size
	public char[] encodingNames;		// character encoding names
	public char[] glyphNames;			// character glyph names
	public char[] charWidths;			// character glyph widths
	public char[] fontFlags;			// character encoding flags
	public char[] hintTable;			// PostScript Type 1 font hints
	public char escape = 0x00;			// escape character

	public boolean flipped = false;		// enforce flip

	public byte levels = 4;				// color levels (0-2 = 1bpp, 3-5 = 3bpp, 6-8 = 8bpp)

	/**
	 * When true, PdfWriter.finishOutput writes the PJL job body before the cached data and a
	 * closing header after it; when false, or with no settings, only the cached data is copied.
	 */
	public boolean autoFlush = true;	// auto write job
}
