package com.galmerio.pdf.common;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PassthroughWriter class used to convert documents using {@link OutputStream
 * output stream}.
 */
public class PassthroughWriter
{
	private PdfWriter writer = null;	// PDF writer object
	private Context context = null;		// application context
	
	private long startTime = 0;			// request start time
	private boolean headerWritten = false;  // header flag
	
	/**
	 * Generates document header.
	 * 
	 * @param src job file
	 * @return job file title
	 */
	private String writeHeader(File src)
	{
		// The header is built once per instance; later calls return null, which passthrough then
		// stores in attr.title.
		if (headerWritten)
			return null;
		final Time now = new Time();
		now.setToNow();
		// Time.month is 0-based, hence +1; year minus 2000 keeps two digits, so the name gets an
		// MMDDYY HHMMSS suffix.
		String title = String.format("%s %02d%02d%02d %02d%02d%02d",
				src.getName(), now.month + 1, now.monthDay, now.year - 2000,
				now.hour, now.minute, now.second);
		writer.setTitle(title);
		headerWritten = true;
		return title;
	}
	
	/**
	 * Sends {@link InputStream input stream} to PDF writer object.
	 * 
	 * @param src input stream
	 * @param attr print job settings
	 */
	private void transfer(InputStream src, JobSettings attr)
	{
		// Settings go first because writeStream ends in finishOutput, which reads autoFlush from
		// them.
		writer.setSettings(attr);
		writer.writeStream(src);
	}
	
	/**
	 * Calls endDoc() function of PDF writer.
	 */
	private void finishWriter()
	{
		writer.endDoc();
	}
	
	/**
	 * Instantiates PDF writer and {@link #context application context}.
	 * 
	 * @param c application context
	 * @param dest output stream
	 */
	public PassthroughWriter(Context c, OutputStream dest)
	{
		writer = new PdfWriter(c, dest, null);
		context = c;
	}
	
	/**
	 * Finishes document.
	 * 
	 * @return always 0
	 */
	public int endDoc()
	{
		Log.i("JPDFLIB", String.format("%s::DrvEndDoc <<", this.getClass()
				.getName()));
		finishWriter();
		Log.i("JPDFLIB", String.format("%s::DrvEndDoc >>", this.getClass()
				.getName()));
		return 0;
	}

	/**
	 * Generates document title and passes file to writer.
	 * 
	 * @param src job file
	 * @param attr print job settings
	 * @return always 0
	 */
	public int passthrough(File src, JobSettings attr)
	{
		Log.i("JPDFLIB", String.format("%s::DrvPassthrough <<", this.getClass()
				.getName()));
		// Bit 0 makes the PJL body include the page range.
		writer.setFlag(0);
		try
		{
			FileInputStream in = new FileInputStream(src);
			attr.title = writeHeader(src);
			transfer(in, attr);
			in.close();
		}
		catch (IOException e)
		{
			// A missing file is only logged; the method still returns 0 and no data is
			// transferred.
			e.printStackTrace();
		}
		Log.i("JPDFLIB", String.format("%s::DrvPassthrough >>", this.getClass()
				.getName()));
		return 0;
	}
}
