package com.galmerio.pdf.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import com.galmerio.pdf.writer.CidFontObject;
import com.galmerio.pdf.writer.DocumentInfo;
import com.galmerio.pdf.writer.FontDescriptorObject;
import com.galmerio.pdf.writer.FontObject;
import com.galmerio.pdf.writer.Page;
import com.galmerio.pdf.writer.PageTree;
import com.galmerio.pdf.writer.PagesObject;
import com.galmerio.pdf.writer.PdfObject;
import com.galmerio.pdf.writer.ToUnicodeStream;
import com.galmerio.pdf.writer.TrailerObject;
import com.galmerio.pdf.writer.TrueTypeFontStream;
import com.galmerio.pdf.writer.XrefTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Stack;

/**
 * Responsible for writing PDF objects and PJL job data to an
 * {@link OutputStream output stream}.
 */
class PdfWriter extends PjlWriter
{
	private Context context;
	// Application context
	private OutputStream output;
	// Output stream
	private JobSettings settings;
	// Print job settings
	private BitSet options;
	// PDF options
	private ScratchFile tempFile;
	// Temporary file
	// Object references
	private Rect mediaBox;
	// Media bounds	
	private Rect clipBox;
	// Image clip bounds
	private Matrix transform;
	// Media transform matrix
	private DocumentInfo catalog;
	// Document information
	private TrailerObject trailer;
	// Document trailer
	private XrefTable objectWriter;
	// Xref table writer
	private PagesObject pages;
	// Page tree root node
	private int objectCount;
	// Object ID counter
	// Object collections
	private ArrayList<PageTree> pageList;
	// Page tree nodes
	private ArrayList<Page> resources;
	// Page objects
	private ArrayList<FontObject> pendingObjects;
	// Font objects
	private BitSet usedFlags;
	// Characters used
	private Stack<Object> stateStack;// Graphics context stack

	/**
	 * Instantiates PDF writer with the supplied
	 * {@link OutputStream output stream} and
	 * {@link com.galmerio.pdf.common.JobSettings print job settings}.
	 * 
	 * @param c application context
	 * @param dest output stream
	 * @param attr print job settings
	 */
	public PdfWriter(Context c, OutputStream dest, JobSettings attr)
	{
		super(dest, attr);
		context = c;
		output = dest;
		settings = attr;
		// Initialize PDF writer context
		options = new BitSet();
		// Multiplying by 720/254 is the millimetre-to-point factor, truncated toward zero; e.g. a
		// width of 215.9 gives 612 and a height of 279.4 gives 792.
		int width = (int) (PdfConstants.PaperSize.LETTER.getWidth() * 10.0 * 72.0) / 254;
		int height = (int) (PdfConstants.PaperSize.LETTER.getHeight() * 10.0 * 72.0) / 254;
		// Same scaling with 600 in place of 72, giving 600-DPI device units; e.g. 4.2 gives 99.
		int left = (int) (PdfConstants.PaperSize.LETTER.getLeftMargin() * 10.0 * 600.0) / 254;
		int top = (int) (PdfConstants.PaperSize.LETTER.getRightMargin() * 10.0 * 600.0) / 254;
		mediaBox = new Rect(0, 0, width, height);
		clipBox = new Rect(left, top, (int) PdfConstants.PaperSize.LETTER.getWidthUnits(),
				(int) PdfConstants.PaperSize.LETTER.getHeightUnits());
		transform = new Matrix();
		// 0.12 is 72/600, mapping 600-DPI units to points; the negative Y scale flips the axis,
		// and the translation shifts the origin to the clip box in points.
		transform.postScale(0.12f, -0.12f);
		transform
				.postTranslate((float) (clipBox.left * 72.0) / 600,
						(float) ((clipBox.top + clipBox.bottom) * 72.0) / 600);
		objectCount = 0;
		pageList = new ArrayList<PageTree>();
		resources = new ArrayList<Page>();
		pendingObjects = new ArrayList<FontObject>();
		usedFlags = new BitSet();
		stateStack = new Stack<Object>();
		// This is a static call, so it applies to PdfObject as a whole rather than to this writer.
		PdfObject.setContext(context);
		// The font asset is copied into app file storage only when absent; an existing file is
		// reused as is, and a partial copy is deleted, so a later writer copies it again.
		File fontFile = context.getFileStreamPath("Roboto-Regular.ttf");
		if (!fontFile.exists())
		{
			try (InputStream input = context.getAssets().open("fonts/Roboto-Regular.ttf");
					OutputStream output = new FileOutputStream(fontFile))
			{
				byte[] buffer = new byte[1024];
				int length;
				while ((length = input.read(buffer)) > 0)
				{
					output.write(buffer, 0, length);
				}
			}
			catch (IOException e)
			{
				fontFile.delete();
			}
		}
	}

	/**
	 * Writes PJL job attributes.
	 */
	private void writeBody()
	{
		// writeFileSize reads the temporary file length, so the body must be written before
		// flushBuffer deletes that file.
		writeHeader();
		writeJobName();
		writeHold();
		writeComments();
		writeFileSize(tempFile.getLength());
		writePassword();
		writeMultiPage();
		writeEcoPrint();
		// Only written once setFlag(0) has been called; this class never clears flags.
		if (options.get(0))
			writePageRange();
		writeColorMode();
		writeResolution();
		writeCopies();
		writePaper();
		writeMediaType();
		writeInputTray();
		writeDuplex();
		writeStaple();
		writePunch();
		writeFinishing();
		writeLogin();
		writeQueueName();
		writeUsername();
		writeJobManagerCode();
		writeLanguage();
	}
	
	/**
	 * Terminates driver commands.
	 */
	private void finishWriting()
	{
		writeHeader();
	}
	
	/**
	 * Flushes the cached data to {@link OutputStream output stream}.
	 */
	private void flushBuffer()
	{
		if (context == null)
		{
			Log.e("JPDFLIB", "flushBuffer() : Invalid application context!");
			return;
		}
		if (tempFile == null)
		{
			Log.e("JPDFLIB", "flushBuffer() : Temporary file not instantiated!");
			return;
		}
		// This name must match the one writeStream passes to ScratchFile.
		try (FileInputStream in = context.openFileInput("KddaLib.tmp"))
		{
			byte[] buffer = new byte[2048];
			int numRead;
			while ((numRead = in.read(buffer)) > 0)
				output.write(buffer, 0, numRead);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Deleted even when copying failed; afterwards sendStream, endDoc and further flushes
		// return early until writeStream opens a new file.
		tempFile.deleteFile();
		tempFile = null;
	}
	
	/**
	 * Writes {@link com.galmerio.pdf.writer.PageTree page tree}.
	 * 
	 * @param pages page tree collection
	 */
	private void writePageTree(ArrayList<PageTree> pages)
	{
		// Up to 16 nodes hang directly under one root. Larger lists are grouped into branches and
		// the method recurses on them, so each level shrinks until 16 or fewer remain.
		if (pages.size() <= 16)
		{
			PageTree root = PageTree.create(tempFile, ++objectCount);
			int pageCount = 0;
			for (int i = 0; i < pages.size(); i++)
			{
				PageTree page = pages.get(i);
				root.addKid(page.getObjectId());
				page.setParentId(root.getObjectId());
				pageCount += page.getCount();
			}
			root.setCount(pageCount);
			this.pages = PagesObject.create(tempFile, ++objectCount);
			this.pages.setCount(root.getObjectId());
			this.pages.writeObject();
			this.objectWriter.setOffset(this.pages.getObjectId(), this.pages.getOffset());
			root.setMediaBox(mediaBox);
			root.writeObject();
			this.objectWriter.setOffset(root.getObjectId(), root.getOffset());
			for (int i = 0; i < pages.size(); i++)
			{
				PageTree page = pages.get(i);
				page.writeObject();
				this.objectWriter.setOffset(page.getObjectId(), page.getOffset());
			}
		}
		else
		{
			ArrayList<PageTree> branches = new ArrayList<PageTree>();
			int numPages = 0;
			PageTree branch = PageTree.create(tempFile, ++objectCount);
			branches.add(branch);
			for (int i = 0; i < pages.size(); i++)
			{
				if (branch.isFull())
				{
					// A branch gets its page count only when it is closed; the last branch is
					// closed after the loop.
					branch.setCount(numPages);
					branch = PageTree.create(tempFile, ++objectCount);
					branches.add(branch);
					numPages = 0;
				}
				PageTree page = pages.get(i);
				branch.addKid(page.getObjectId());
				page.setParentId(branch.getObjectId());
				numPages += page.getCount();
			}
			branch.setCount(numPages);
			// Upper levels are written first, then this level's nodes, each with the parent ID set
			// above.
			writePageTree(branches);
			for (int i = 0; i < pages.size(); i++)
			{
				PageTree page = pages.get(i);
				page.writeObject();
				objectWriter.setOffset(page.getObjectId(), page.getOffset());
			}
		}
	}

	/**
	 * Copies the contents of {@link InputStream input stream} to the
	 * temporary file.
	 * 
	 * @param src
	 *            input stream
	 */
	private void sendStream(InputStream src)
	{
		if (tempFile == null || src == null)
			return;
		byte[] buffer = new byte[2048];
		try
		{
			int data;
			while ((data = src.read(buffer)) > 0)
				tempFile.write(buffer, 0, data);
		}
		catch (IOException ioe)
		{
			Log.e("JPDFLIB", "JPdfPrinter::sendStream: " + ioe.getMessage());
		}
	}
	
	/**
	 * Sends the cached data to printer.
	 */
	private void finishOutput()
	{
		if (settings != null && settings.autoFlush)
		{
			writeBody();
			flushBuffer();
			finishWriting();
		}
		else
			flushBuffer();
	}
	
	/**
	 * Writes pending font objects to {@link XrefTable cross
	 * reference table}.
	 */
	private void writePendingObjects()
	{
		for (FontObject font : pendingObjects)
		{
			if (font == null)
				continue;
			if (!font.isSimple())
			{
				// Composite fonts take a fresh object ID for their font file and write five
				// objects; simple fonts write one.
				font.setFontFile(++objectCount);
				font.writeObject();
				this.objectWriter.setOffset(font.getObjectId(), font.getOffset());
				CidFontObject cidFont = font.getCidFont();
				cidFont.writeObject();
				this.objectWriter.setOffset(cidFont.getObjectId(), cidFont.getOffset());
				ToUnicodeStream glyphs = font.getGlyphs();
				glyphs.writeObject();
				this.objectWriter.setOffset(glyphs.getObjectId(), glyphs.getOffset());
				FontDescriptorObject fontDescriptor = font.getFontDescriptor();
				fontDescriptor.writeObject();
				this.objectWriter.setOffset(fontDescriptor.getObjectId(), fontDescriptor.getOffset());
				TrueTypeFontStream fontStream = font.getEmbeddedFile();
				fontStream.writeObject();
				this.objectWriter.setOffset(fontStream.getObjectId(), fontStream.getOffset());
				font.flush();
			}
			else
			{
				font.writeObject();
				objectWriter.setOffset(font.getObjectId(), font.getOffset());
			}
		}
	}
	
	/**
	 * Writes the pending objects, page tree, cross reference table and
	 * trailer, then outputs the job.
	 */
	public void endDoc()
	{
		if (tempFile == null)
		{
			Log.e("JPDFLIB", "endDoc() : Temporary file not instantiated!");
			return;
		}
		writePendingObjects();
		Log.i("JPDFLIB", "Creating Page Tree...");
		// A single node is attached directly to the pages object and given the media box;
		// otherwise a tree is built.
		if (pageList.size() == 1)
		{
			PageTree page = pageList.get(0);
			page.setMediaBox(mediaBox);
			this.pages = PagesObject.create(tempFile, ++objectCount);
			this.pages.setCount(page.getObjectId());
			this.pages.writeObject();
			page.writeObject();
			this.objectWriter.setOffset(this.pages.getObjectId(), this.pages.getOffset());
			this.objectWriter.setOffset(page.getObjectId(), page.getOffset());
		}
		else
			writePageTree(pageList);
		this.catalog.writeObject();
		this.objectWriter.setOffset(this.catalog.getObjectId(), this.catalog.getOffset());
		if (objectWriter != null)
			objectWriter.writeObject();
		if (trailer != null)
		{
			// The count includes object 0, which the xref holds as the free entry; it must be read
			// before objectCount is reset below.
			trailer.setSize(objectCount + 1);
			if (objectWriter != null)
				trailer.setStartXref(objectWriter.getOffset());
			if (pages != null)
				trailer.setRoot(pages.getObjectId());
			if (catalog != null)
			{
				trailer.setInfo(catalog.getObjectId());
				trailer.setId(catalog.getDocumentId());
			}
			trailer.writeObject();
		}
		pageList.clear();
		resources.clear();
		objectCount = 0;
		finishOutput();
	}
	
	/**
	 * Marks the corresponding option supplied by an integer flag.
	 * 
	 * @param flag option flag
	 */
	public void setFlag(int flag)
	{
		options.set(flag);
	}
	
	/**
	 * Sets the print job configuration.
	 * 
	 * @param attr print job settings
	 */
	@Override
	public void setSettings(JobSettings attr)
	{
		settings = attr;
		super.setSettings(attr);
	}
	
	/**
	 * Caches the {@link InputStream input stream} in a temporary file and
	 * outputs it.
	 * 
	 * @param src input stream
	 */
	public void writeStream(InputStream src)
	{
		if (src == null)
			return;
		try
		{
			// A new temporary file is created on each call; if creation fails, the previous
			// reference stays, and sendStream returns early when it is null.
			tempFile = new ScratchFile(context.getFileStreamPath("KddaLib.tmp"));
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		sendStream(src);
		// The data is flushed at once, so tempFile is null when this returns.
		finishOutput();
	}
	
	/**
	 * Sets the document title.
	 * 
	 * @param title document title
	 */
	public void setTitle(String title)
	{
		if (settings != null)
		{
			if (title != null)
				settings.title = title;
		}
	}
}
