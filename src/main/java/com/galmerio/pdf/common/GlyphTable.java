package com.galmerio.pdf.common;

import com.galmerio.pdf.model.ObjectHolder;

import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A class that handles the mapping of glyph index to actual glyph data.
 */
public final class GlyphTable {
	/**
	 * The sorted map of a glyph index and glyph data.
	 */
	private SortedMap<Character, ObjectHolder> glyphs = new TreeMap<Character, ObjectHolder>();

	/**
	 * The list of codes for the PDF encoding array
	 */
	private SortedSet<Character> codes = new TreeSet<Character>();

	/**
	 * Gets the glyph for the supplied key.
	 * 
	 * @param glyphIndex
	 *            the key to look up.
	 * @return the data for the specified attribute with the supplied glyph
	 *         index.
	 */
	public ObjectHolder glyphFor(final char glyphIndex) {
		return glyphs.get(glyphIndex);
	}

	/**
	 * Gets the indecies of all mapped glyphs.
	 * 
	 * @return the set of all glyph indecies.
	 */
	public Set<Character> getGlyphCodes() {
		return glyphs.keySet();
	}

	/**
	 * Gets a sorted set of codes for the PDF encoding array.
	 *
	 * @return a sorted set of character codes, frist elt is the smallest code, the last is the largest code
	 */
	public SortedSet<Character> getCodes() {
		return codes;
	}

	/**
	 * Clears the map of glyphs.
	 */
	public void clear() {
		glyphs.clear();
		codes.clear();
	}

} // end of class GlyphTable
