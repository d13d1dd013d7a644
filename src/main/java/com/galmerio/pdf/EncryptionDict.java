package com.galmerio.pdf;

/**
 * The encrypt dictionary named by a trailer or xref stream: its object number and the text of
 * its dictionary.
 */
class EncryptionDict extends PdfObjectBase
{
	String dictionary;

	EncryptionDict(PdfParser parser, int objectNumber, byte[] data)
	{
		super(objectNumber);
		byte[] dict = parser.extractDictionary(data);
		dictionary = dict == null ? "" : new String(dict);
	}
}
