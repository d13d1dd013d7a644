/*
 * Public entry point over one PdfFile: open parses the file, and page count, first-page
 * orientation and the rotated copy are delegated to it. Before open each call falls back to 0,
 * portrait (1) or null.
 */
package com.galmerio.pdf;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 
 * Class to Create Rotated PDF
 */
public class PdfPageTool
{
	private PdfFile pdfFile = null;
	private Marker pageSource = null;
	
	public int getPdfPageCount()
	{
		Log.i("JPDFUTIL", String.format("%s::getPdfPageCount() <<", getClass().getName()));

		if (pdfFile == null)
		{
			Log.e("JPDFUTIL", String.format("%s::getPdfPageCount()::File not opened!\n", getClass().getName()));
			return 0;
		}

		int pages = pdfFile.getPageCount();		
		Log.i("JPDFUTIL", String.format("Page Count : %d", pages));
		Log.i("JPDFUTIL", String.format("%s::getPdfPageCount() >>", getClass().getName()));

		return pages;
	}
	
	public short getPdfPageOrientation(Context context)
	{
		Log.i("JPDFUTIL", String.format("%s::getPdfPageOrientation() <<", getClass().getName()));

		if (pdfFile == null)
    	{
			Log.e("JPDFUTIL", String.format("%s::getPdfPageOrientation()::Processing uninitialized PDF File.\n", getClass().getName()));
			// portrait
			return 1;		
    	}
		
		return pdfFile.getPageOrientation(context);
	}

	/**
	 * Each call replaces the previous file; a file that fails to parse still leaves pdfFile set,
	 * so later calls reach a partly read PdfFile.
	 */
	public void open(File file)
	{
		      pdfFile = new PdfFile(file);
	}

	/**
	 * Returns the new file in the context's private storage, or null if the copy or page read
	 * fails.
	 */
	public File createRotatedPdf(Context context)
	{
		Log.i("JPDFUTIL", String.format("%s::createPdfWithRotatedPages() <<", getClass().getName()));

		if (pdfFile == null)
    	{
			Log.e("JPDFUTIL", String.format("%s::createPdfWithRotatedPages()::Processing uninitialized PDF File.\n", getClass().getName()));
			return null;
    	}

		return pdfFile.rotatePages(context);
	}
}
