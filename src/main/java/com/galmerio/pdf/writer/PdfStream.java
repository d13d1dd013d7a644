/*
 * Buffers a stream object's body in a file under the app's file directory, then compresses it and
 * copies it into the PDF output when writeContent runs. The constructor opens a randomly named
 * file, and writeString, writeData and seek write into it at any position. finalizeStream runs
 * each filter from that file into a .tmp file and copies the result back, then takes the file size
 * as /Length. writeContent then emits the header with /Length and /Filter, the stream bytes and
 * endstream, and writeFileContent deletes the buffer file. Filters are applied in the order they
 * were added and listed in reverse order, so the last one applied is the first one decoded.
 */
package com.galmerio.pdf.writer;

import android.annotation.SuppressLint;
import android.util.Log;

import com.galmerio.pdf.common.PdfUtils;
import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.common.PdfConstants.Filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

@SuppressLint("DefaultLocale")
class PdfStream extends PdfObject {
	/**
	 * Set by finalizeStream and written as /Length; it is 0 until then.
	 */
	private int length = 0;
	private RandomAccessFile randomFile;
	private File file;
	/**
	 * Filters in the order they are applied.
	 */
	ArrayList<Filter> filters = new ArrayList<Filter>();

	public PdfStream(ScratchFile output, int objectId) {
		super(output, objectId);
		// open the file
		this.openFile();
	}

	private boolean compressFlate(InputStream inData, OutputStream outData)
			throws IOException {
		Log.i("JPDFLIB", "Flate Compressing...");
		byte[] buffer = new byte[8192];
		if (inData == null || outData == null) {
			return false;
		}
		// A default Deflater produces zlib-wrapped data, which is the format FlateDecode reads.
		Deflater deflater = new Deflater();
		DeflaterOutputStream dos = new DeflaterOutputStream(outData, deflater);
		int numRead;
		while ((numRead = inData.read(buffer)) > 0) {
			dos.write(buffer, 0, numRead);
		}
		// finish flushes the last compressed block, and closing the DeflaterOutputStream also
		// closes outData.
		dos.finish();
		dos.close();
		return true;
	}

	@Override
	public void writeContent() {
		try {
			// Nothing is written for an empty stream
			if (finalizeStream() == 0) {
				return;
			}

			// Write the stream content
			this.writeObjectHeader();
			this.writeStreamHeader();
			this.writeStreamStart();
			this.writeFileContent();
			this.writeEndStream();
			this.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the buffer file's pointer, so the next writeString or writeData writes at that
	 * position; TrueTypeFontStream uses this to place each table at its computed offset.
	 */
	public void seek(long position) {
		try {
			randomFile.seek(position);
		} catch (IOException e) {
			Log.e("JPDFLIB", String.format(
					"%s: Failed to move file pointer.", this.getClass().getName()));
			e.printStackTrace();
		}
	}
	
	public void writeString(String str) {
		if (str == null) {
			return;
		}
		try {
			randomFile.write(str.getBytes());
		} catch (IOException e) {
			Log.e("JPDFLIB", String.format(
					"%s: Failed to write stream.", this.getClass().getName()));
			e.printStackTrace();
		}
	}

	public void writeData(byte[] buffer) {
		try {
			if ((buffer != null) && (buffer.length > 0)) {
				randomFile.write(buffer, 0, buffer.length);
			}
		} catch (IOException e) {
			Log.e("JPDFLIB", String.format(
					"%s: Failed to write stream.", this.getClass().getName()));
			e.printStackTrace();
		}
	}

	public boolean addFilter(Filter filter) {
		// A duplicate filter returns false. When 16 filters are already stored, the new filter is
		// dropped but true is still returned.
		if (filters.size() < 16) {
			for (Filter f : filters) {
				if (f == filter) {
					Log.i("JPDFLIB",
							("JPdfStream::SetFilter(): 'Warning --- Duplicate filter! Duplicate Filter will be ignored.'"));
					return false;
				}
			}
		} else {
			return true;
		}
		filters.add(filter);
		return true;
	}

	public boolean encodeDct(InputStream inData, OutputStream outData)
			throws IOException {
		Log.i("JPDFLIB", "DCT Encoding...");
		if (inData == null || outData == null) {
			return false;
		} else {
			// DCT encoding copies the bytes unchanged, so the stream keeps whatever bytes were
			// written to it.
			return this.copyStream(inData, outData);
		}
	}

	public int finalizeStream() throws IOException {
		if ((file != null) && (file.length() <= 0)) {
			// Cannot write empty stream to file.
			return 0;
		}

		// Compress the Stream
		if (!filters.isEmpty()) {
			// The random-access handle is closed so the file can be read and rewritten through
			// plain streams; it is reopened after the filters have run.
			randomFile.close();
			randomFile = null;
			// Create desired compression file.
			File dataout = getContext().getFileStreamPath(
					file.getName() + ".tmp");
			FileInputStream dataStream = null;
			FileOutputStream dataoutStream = null;
			boolean isDataCompressed = false;
			Log.i("JPDFLIB",
					"JPdfStream::finalizeStream() --- << Compressing Stream >>\n");
			// Each filter reads the current file and writes the .tmp file, and that output then
			// replaces the file, so with two filters the second one works on the first one's
			// output.
			for (Filter f : filters) {
				dataStream = new FileInputStream(file);
				dataoutStream = new FileOutputStream(dataout);
				switch (f) {
				case FLATEDECODE:
					isDataCompressed = this.compressFlate(dataStream,
							dataoutStream);
					break;
				case DCTDECODE:
					isDataCompressed = this.encodeDct(dataStream, dataoutStream);
					break;
				default:
				}
				dataStream.close();
				dataoutStream.close();
				// When a filter returns false the loop ends, and the file keeps whatever the
				// filters before it produced.
				if (isDataCompressed) {
					// Copy temp file to data content
					dataStream = new FileInputStream(dataout);
					dataoutStream = new FileOutputStream(file);
					this.copyStream(dataStream, dataoutStream);
					dataStream.close();
					dataoutStream.close();
				} else {
					Log.w("JPDFLIB",
							("JPdfStream::finalizeStream() 'Warning --- Prematurely terminating compression!'"));
					break;
				}
			}
			Log.i("JPDFLIB",
					("JPdfStream::finalizeStream() --- << Compressing Stream Succesful! >>\n"));

			// Delete the temporary file
			dataout.delete();
			// The reopened handle lets writeFileContent find a non-null randomFile; without it, no
			// bytes would be copied to the PDF.
			randomFile = new RandomAccessFile(file, "rw");
		}

		// The stream length is the size of the (possibly compressed) file.
		length = (int) file.length();
		return length;
	}

	protected boolean copyStream(InputStream inStream, OutputStream outStream)
			throws IOException {
		if (inStream == null || outStream == null) {
			return false;
		}
		byte[] buffer = new byte[8192];
		int numRead;
		while ((numRead = inStream.read(buffer)) > 0) {
			outStream.write(buffer, 0, numRead);
		}
		return true;
	}

	public void openFile() {
		// The random id keeps the buffer files of different streams apart.
		String filename = "Kdda" + PdfUtils.randomId() + ".stream";
		Log.i("JPDFLIB", String.format("Stream Object Id: %d (%s)",
				this.getObjectId(), filename));
		// Without a Context no file is opened, and both file and randomFile stay null.
		if (this.getContext() != null) {
			file = getContext().getFileStreamPath(filename);
			try {
				randomFile = new RandomAccessFile(file, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeEndObject() throws IOException {
		// Overridden because writeStreamStart has already closed the dictionary with >>, so this
		// only ends the object after endstream.
		this.writeRaw("\rendobj\r".getBytes());
	}

	public void writeEndStream() throws IOException {
		this.writeRaw("endstream".getBytes());
	}

	public void writeStreamStart() throws IOException {
		// Closes the dictionary and starts the data; the stream keyword must be followed by an
		// end-of-line before the stream bytes.
		this.writeRaw((">>" + "stream\r\n").getBytes());
	}

	protected void writeStreamHeader() throws IOException {
		String dataStr = String
				.format("/%s %d", "Length", length);
		if (!filters.isEmpty() && filters.size() > 0) {
			dataStr += String.format("/%s", "Filter");
			if (filters.size() > 1) {
				dataStr += "[";
			}
			// Filters are listed in reverse order of application; for example, Flate added first
			// and DCT added second are listed DCT first.
			for (int i = filters.size() - 1; i >= 0; --i) {
				dataStr += String.format("/%s", filters.get(i).getPdfName());
			}
			if (filters.size() > 1) {
				dataStr += "]";
			}
		}
		this.writeRaw(dataStr.getBytes());
	}

	protected void writeFileContent() throws IOException {
		// Closing the handle flushes the buffer file before a FileInputStream reads it back. The
		// file is deleted once it has been copied, so the content can be written only once.
		if (randomFile != null) {
			int numOfBytes;
			randomFile.close();
			// read from the comp file and write it on to the PDF
			byte[] buffer = new byte[8192];
			FileInputStream fis = new FileInputStream(file);
			while ((numOfBytes = fis.read(buffer, 0, 8192)) > 0) {
				this.writeBytes(buffer, numOfBytes);
			}
			fis.close();
			file.delete();
		}
	}
}
