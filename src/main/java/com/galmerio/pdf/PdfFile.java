/*
 * Opens a PDF, reads its version and cross-reference data, and from the page list reports page
 * count and first-page orientation, or writes a copy whose page contents are turned a quarter
 * turn. The page list is read once on demand and shared by all three operations. rotatePages
 * copies the source into app storage and appends to the copy a recompressed first content stream
 * per page under the same object number, prefixed with a cm transform. It then appends a
 * cross-reference stream, or a table and trailer, whose Prev points back at the existing data, as
 * in a PDF incremental update.
 */
package com.galmerio.pdf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import com.galmerio.pdf.common.PdfUtils;
import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.writer.FlateStream;
import com.galmerio.pdf.writer.Page;
import com.galmerio.pdf.writer.PdfObject;
import com.galmerio.pdf.writer.TrailerObject;
import com.galmerio.pdf.writer.XrefStream;
import com.galmerio.pdf.writer.XrefTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

class PdfFile extends PdfParser
{
	private File sourceFile = null;
	/**
	 * Null until the first call that needs pages; readPages may also leave it null.
	 */
	private ArrayList<Page> pages;

	public PdfFile(File filePath)
	{
		Log.i("JPDFUTIL::PdfFileObject", "PdfFile <<");
		// A null file leaves sourceFile null, so cloneFile and rotatePages later return null.
		if (filePath == null)
		{
			Log.e("JPDFUTIL::PdfFileObject", "Invalid file parameter!");
			return;
		}
		Log.i("JPDFUTIL::PdfFileObject", String.format("PDF File: %s", filePath.getAbsolutePath()));
		
		sourceFile = filePath;
		try
		{
			// Parse failures are only printed, so the object still exists with whatever state open
			// reached.
			open(sourceFile);
			scanForRoot();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		Log.i("JPDFUTIL::PdfFileObject", "PdfFile >>");
	}
	
    /**
     * Copies the source byte for byte into the context's private files as stem + "_" + unique
     * suffix + ".pdf", so "report.pdf" becomes "report_<suffix>.pdf"; a failed copy deletes the
     * partial file and returns null.
     */
    private File cloneFile(Context context)
    {
    	if (context == null)
    	{
    		Log.e("JPDFUTIL::PdfFileObject", "clone(): Invalid Context.");    	
    		return null;
    	}
    	
    	if (sourceFile == null)
    	{
    		Log.e("JPDFUTIL::PdfFileObject", "clone(): Processing uninitialized PDF File.");    		
    		return null;
    	}
    	
    	String filename = sourceFile.getName();
    	int offset = filename.lastIndexOf('.');
    	// offset > 0 keeps a name that starts with its only dot, such as ".pdf", whole as the
    	// stem.
    	if (offset > 0) filename = filename.substring(0, sourceFile.getName().lastIndexOf('.'));
    	filename += "_" + PdfUtils.getUniqueSuffix() + ".pdf";
    	Log.v("JPDFLIB", String.format("Clone PDF Filename: (%s)", filename));
    	File cloneFile = context.getFileStreamPath(filename);
    		    	
    	try
    	{
    		FileInputStream inputStream = new FileInputStream(sourceFile);
    		FileOutputStream outputStream = new FileOutputStream(cloneFile); 
    		byte[] buffer = new byte[8 * 1024];
    		int bytesRead = 0;
    		
    		try
    		{
    			while ((bytesRead = inputStream.read(buffer)) > 0)
    				outputStream.write(buffer, 0, bytesRead);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			cloneFile.delete();
    			return null;
    		}
    		finally
    		{
    			try
    			{
    				inputStream.close();
    				outputStream.close();
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}

    	return cloneFile;
    }

	private void scanForRoot()
	{
		if (this.file == null) return;

		// The version must be read here, since getPageCount refuses to read pages while pdfVersion
		// is not positive.
		readVersion();
		loadXref();
	}

	public int getPageCount()
	{
		// A page count already known to the parser wins over counting the page list.
		if (this.pageCount >= 0)
			return this.pageCount;
		if(this.pdfVersion <= 0.0F)
		{
			Log.e("JPDFUTIL::PdfFileObject", "Invalid PDF file; version was not initialized!");
			return 0;
		}
		if (this.pages == null) this.pages = readPages();
		// Returns -1 when the page list cannot be read, as distinct from 0 for a missing version.
		return this.pages == null ? -1 : this.pages.size(); 
	}

	public File rotatePages(Context context)
	{        
		Log.i("JPDFUTIL::PdfFileObject", String.format("%s::rotatePDFPages() <<", getClass().getName()));

		if (pages == null)
        {
            pages = readPages();        		
        	if (pages == null || pages.isEmpty()) return null;
        }
		
    	File scratchFile = cloneFile(context);
    	if (scratchFile == null) return null;
		ScratchFile scratch = null;
		
		try
		{
			scratch = new ScratchFile(scratchFile, true);
			// Seeking to the end makes every object written below an append after the copied
			// bytes.
			long offset = scratch.getLength();
			try
			{
				scratch.seek(offset);
			}
			catch (IOException e)
			{
				try
				{
					scratch.close();
				}
				catch (IOException e0)
				{
					e0.printStackTrace();
				}
				e.printStackTrace();
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
		
		PdfObject.setContext(context);
		// Both writers are built, but only the one matching usesXrefStream gets entries and is
		// written.
		XrefTable xrefTable = XrefTable.create(scratch);
		xrefTable.setSparse(true);
		XrefStream xrefStream = XrefStream.create(scratch, this.xrefSize);
		
		for (int i = 0; i < pages.size(); i++)
    	{
    		Page page = pages.get(i);
    		if (page == null)
    		{
    			Log.w("JPDFUTIL::PdfFileObject", String.format("[%s] Found NULL page; Skipping page.", getClass().getName()));
    			continue;
    		}

    		RectF mediaBox = page.getMediaBox();
    		if (mediaBox == null)
    		{
    			Log.e("JPDFUTIL::PdfFileObject", String.format("[%s] No Media box found for Object [%d]", getClass().getName(), page.getObjectId()));
    			continue;
    		}
    		else
    		{
    			Log.v("JPDFUTIL::PdfFileObject", String.format(Locale.US, "Object [%d] : MediaBox[%.3f %.3f %.3f %.3f]", page.getObjectId(), 
    					mediaBox.left, mediaBox.bottom, mediaBox.right, mediaBox.top));
    		}
    		// Does the mediabox exist and is it valid?
    		if ((mediaBox.right <= 0) || (mediaBox.top <= 0)) continue;
    		// A page without content streams is blank and has nothing to turn.
    		if (page.getFirstContents() == null) continue;

    		// Now, we determine which is the largest content box; width or height
    		float scale;
    		float offset, translate;
    	
    		// Portrait 612x792 gives scale 0.773, translate 612 and offset about 159.5, centring
    		// the turned page vertically; landscape 792x612 gives scale 0.773, translate 612 and
    		// offset 0.
    		if (mediaBox.right < mediaBox.top)
    		{
    			scale = mediaBox.right/mediaBox.top;
    			translate = mediaBox.right;
    			offset = (mediaBox.top - (mediaBox.right * scale))/2;
    		}
    		else
    		{
    			scale = mediaBox.top/mediaBox.right;
    			translate = mediaBox.top;
    			offset = (mediaBox.top - (mediaBox.right * scale))/2;
    		}
    	
    		Matrix matrix = new Matrix();
    		matrix.postScale(scale, scale);
    		// After scaling by s, the -90 turn maps (x, y) to (s*y, -s*x) before the translation
    		// is added.
    		matrix.postRotate(-90);
    		matrix.postTranslate(translate, offset);
    		
    		float[] fmatrix = new float[9];
    		matrix.getValues(fmatrix);
    	
    		// Now, write the rotation to the stream; the line ends with a newline (10)
			String stream = String.format(Locale.US, "%.3f %.3f %.3f %.3f %.3f %.3f %s%c", 
				fmatrix[0], fmatrix[1], fmatrix[3], fmatrix[0], fmatrix[2], fmatrix[5], "cm", 10);
    		// Whole numbers lose their ".000", so "612.000" prints as "612".
    		stream = stream.replaceAll("\\.000", "");
    	    // Turns a negative zero followed by a separator, such as "-0 ", into "0 "; "-0." is
    	    // left alone because the dot is excluded.
    	    stream = stream.replaceAll("-0[^\\.]", "0 ");
    	    
    	    // Page content streams are drawn as one sequence, so a cm placed at the start of the
    	    // first stream applies to all of them; the new stream reuses that object number so it
    	    // replaces the old one.
    	    byte [] bytes = this.readObject(new Pair<Integer, Integer>(page.getFirstContents().getObjectId(), 0)).decode();
    		FlateStream flateStream = FlateStream.create(scratch, page.getFirstContents().getObjectId());
    		flateStream.writeString(stream);
    		flateStream.writeData(bytes);
    		flateStream.writeObject();
    		
    		if (this.usesXrefStream)
    			xrefStream.setOffset(flateStream.getObjectId(), flateStream.getOffset());
    		else
    			xrefTable.setOffset(flateStream.getObjectId(), flateStream.getOffset()); 
        }

		if (this.usesXrefStream)
		{
			// The stream form records its own offset, and its Size is one more than the xrefSize
			// used by the table trailer.
			xrefStream.setOffset(xrefStream.getObjectId(), xrefStream.getOffset());
			xrefStream.setSize(this.xrefSize + 1);
			xrefStream.setRoot(this.rootRef[0]);
			// Prev links to the first section in xrefChain so readers can still reach every
			// unchanged object.
			xrefStream.setPrev(this.xrefChain.get(0));
			xrefStream.writeObject();
		}
		else
		{
			xrefTable.writeObject();
			TrailerObject trailerObj = TrailerObject.create(scratch);
			trailerObj.setSize(this.xrefSize);
			trailerObj.setRoot(this.rootRef[0]);
			trailerObj.setPrev(this.xrefChain.get(0));
			trailerObj.setStartXref(xrefTable.getOffset());
			trailerObj.writeObject();
		}
		
		try
		{
			// A failed close is only printed; the file path is still returned.
			scratch.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return scratchFile;
	}
    
	/**
	 * Returns 1 for portrait and 2 for landscape from the first page: 612x792 at rotation 0 gives
	 * 1, the same page at rotation 90 gives 2, and a square page or any other rotation value gives
	 * 2.
	 */
	public short getPageOrientation(Context context)
    {
    	Log.i("JPDFUTIL::PdfFileObject", String.format("%s::getPdfPageOrientation() <<", getClass().getName()));

		if (pages == null)
        {
            pages = readPages();        		
        }
        // portrait when there is no first page or it has no media box
        if (pages == null || pages.isEmpty() || pages.get(0).getMediaBox() == null) return 1;
        
        Page page = pages.get(0);
        float width = Math.abs(page.getMediaBox().width());
        float height = Math.abs(page.getMediaBox().height());
        short contentRotate = page.getRotate();
        Log.i("JPDFUTIL::PdfFileObject", "width = " + width+" height = " + height+" rotation = " + contentRotate);
        if ((width < height && (contentRotate == 0 || contentRotate == 180))
        		|| (width > height && (contentRotate == 90 || contentRotate == 270)))
        {
        	Log.i("JPDFUTIL::PdfFileObject", "Devmode.DMORIENT_PORTRAIT");
        	return 1;
        }
        else
        {
        	Log.i("JPDFUTIL::PdfFileObject", "Devmode.DMORIENT_LANDSCAPE");
        	return 2;
        }
    }
}
