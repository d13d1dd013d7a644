/*
 * Builds a cross-reference stream: the superclass extracts the stream body, which is decoded into
 * rawData, then the dictionary supplies Prev, Size, Index, W, Root, Encrypt and ID, served later
 * by findIndex, findValues and the getters. Each early return leaves the later fields at -1 or
 * null.
 */
package com.galmerio.pdf;

public class XrefStream extends PdfStream
{
	private int size = -1;
	private int[] index = null;
	private int prev = -1;
	private int[] root = null;
	private int[] encrypt = null;
	private int[] widths = null;
	private byte[] fileId = null;
	private byte[] rawData = null;

	XrefStream(PdfParser parser, int offset, int generation, byte[] data)
	{
		super(parser, offset, generation, data);

		try {
			// this.data is the stream body set by the superclass, while the bare data below is the
			// constructor argument holding the whole object.
			rawData = applyFilters(this.data);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		byte[] dict = parser.extractDictionary(data);
		if (dict == null)
			return ;
		
		String dString = new String(dict);
		prev = parser.lookupInt(dString, "Prev");
		size = parser.lookupInt(dString, "Size");

		String[] idx = parser.lookupNumberArray(dString, "Index");
		if (idx != null && idx.length > 0) {
			index = new int[idx.length];
			for(int i = 0; i < idx.length; i++) {
				index[i] = PdfParser.parseSignedInt(idx[i]);
			}
		} else if (idx == null && size > 0) {
			// Without an Index key, one range covering all Size objects is assumed, e.g. Size 12
			// gives {0, 12}.
			index = new int[2];
			index[0] = 0;
			index[1] = size;
		} else {
			return;
		}

		idx = parser.lookupNumberArray(dString, "W");
		if (idx != null && idx.length > 0) {
			// Always three widths: a shorter W leaves trailing zeros, e.g. [1 2] gives {1, 2, 0},
			// and extra entries are ignored.
			widths = new int[3];
			for(int i = 0; i < idx.length && i < 3; i++)
				widths[i] = PdfParser.parseSignedInt(idx[i]);
		}
		
		int[] rootRef = new int[2];
		if (parser.lookupRef(dString, "Root", rootRef) == 0)
			root = rootRef;

		int[] encryptRef = new int[2];
		// The file ID is read, and copied to the parser, only when an Encrypt reference is found.
		if (parser.lookupRef(dString, "Encrypt", encryptRef) == 0) {
			encrypt = encryptRef;
			String fid = parser.lookupHexId(dString, "ID");
			if (fid != null) {
				fileId = PdfParser.hexToBytes(fid);
				parser.fileId = fileId;
			}
		}
	}
	
	@Override
	public int findIndex(String key)
	{
		if (key.matches("Prev")) {
			return prev;
		} else if (key.matches("Size")) {
			return size;
		}
		return super.findIndex(key);
	}
	
	public byte[] getRawData()
	{
		return rawData;
	}
	
	public int[] getRoot()
	{
		return root;
	}
	
	@Override
	public int[] findValues(String key)
	{
		if (key.matches("Index")) {
			return index;
		} else if (key.matches("W")) {
			return widths;
		}
		return super.findValues(key);
	}

	public int[] getEncrypt()
	{
		return encrypt;
	}
}
