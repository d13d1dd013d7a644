/*
 * Base for the objects the writer emits; it keeps the object id, the ScratchFile output and the
 * byte offset where the object starts. writeObject records the offset and then calls the
 * subclass's writeContent, which usually opens with writeObjectHeader ("N 0 obj" and "<<"), adds
 * its entries and closes with writeEndObject (">>" and "endobj"). A static Context is shared by
 * all instances, and subclasses read it to locate files.
 */
package com.galmerio.pdf.writer;

import android.content.Context;

import com.galmerio.pdf.common.ScratchFile;

import java.io.IOException;

public abstract class PdfObject {
	private int objectId = -1;
	private int generation = 0;
	/**
	 * Stays -1 until writeObject runs.
	 */
	private long offset = -1;
	private ScratchFile output;

	private static Context context;

	public static void setContext(Context context) {
		PdfObject.context = context;
	}

	public PdfObject(ScratchFile output) {
		this.output = output;
	}

	public PdfObject(ScratchFile output, int objectId) {
		this.output = output;
		this.objectId = objectId;
	}

	protected void writeBytes(byte[] buffer, int numOfBytes) throws IOException {
		// Writes nothing for a null buffer or a count of zero or less.
		if (buffer != null && numOfBytes > 0) {
			output.write(buffer, 0, numOfBytes);
		}
	}

	/**
	 * Returns null for null or empty input. Otherwise it wraps the text in parentheses, turns
	 * newline and carriage return into \n and \r, and backslash-escapes parentheses and
	 * backslashes, so a(b) becomes (a\(b\)).
	 */
	public String escapePdfString(String escapeString) {
		String retString = null;
		if ((escapeString != null) && (escapeString.length() > 0)) {

			retString = "(";

			for (int i = 0; i < escapeString.length(); i++) {
				switch (escapeString.charAt(i)) {
				case '\n':
					retString += "\\n";
					break;
				case '\r':
					retString += "\\r";
					break;
				case '(':
				case ')':
				case '\\':
					// escape the character, then append it below
					retString += "\\";
				default:				
					retString += escapeString.charAt(i);
				}
			}
			retString += ")";
		}
		return retString;
	}

	protected void writeRaw(byte[] buffer) throws IOException {
		if (buffer == null) {
			return;
		}
		output.write(buffer);
	}

	public void writeEndObject() throws IOException {
		output.write(">>\rendobj\r".getBytes());
	}

	public long getOffset() {
		return offset;
	}

	public int getObjectId() {
		return objectId;
	}

	public void writeObjectHeader() throws IOException {
		String dataStr = String.format("%d 0 obj", objectId);
		dataStr += "\r";
		dataStr += "<<";
		output.write(dataStr.getBytes());
	}

	public void writeObject() {
		// The offset is read before any byte of the object is written, so it points at the
		// object's first byte.
		offset = output.getLength();
		this.writeContent();
	}

	public abstract void writeContent();

	public Context getContext() {
		return context;
	}

	public ScratchFile getOutput() {
		return output;
	}
}
