package com.galmerio.pdf;

/**
 * The encrypt dictionary named by a trailer or xref stream: its object number.
 */
class EncryptionDict extends PdfObjectBase
{
	EncryptionDict(PdfParser parser, int objectNumber, byte[] data)
	{
		super(objectNumber);
	}
}
