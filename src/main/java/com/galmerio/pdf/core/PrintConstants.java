package com.galmerio.pdf.core;

/**
 * Metrics of one glyph, as written into a font's width array.
 */
public final class PrintConstants {
	/** Advance width in glyph space units (1/1000 of the font size). */
	public int width;
}
