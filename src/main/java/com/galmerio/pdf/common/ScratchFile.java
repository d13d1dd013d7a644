package com.galmerio.pdf.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An extension of the RandomAccessFile that truncates the file at the time of
 * construction.
 */
public class ScratchFile extends RandomAccessFile {
	File file;

	/**
	 * Creates an instance of this class for the given file and truncates it.
	 * 
	 * @param file
	 *            a file which has been created already.
	 */
	public ScratchFile(File file) throws FileNotFoundException {
		super(file, "rw");

		this.file = file;

		try {
			setLength(0);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Creates an instance of this class for the given file.
	 * 
	 * @param file
	 *            a file which has been created already.
	 * @param enabled
	 *            if true, the existing content is kept; otherwise the file is
	 *            truncated.
	 */
	public ScratchFile(File file, boolean enabled) throws FileNotFoundException {
		super(file, "rw");

		this.file = file;

		if (enabled == false) {
			try {
				setLength(0);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes this file and deletes it from disk.
	 */
	public void deleteFile() {
		try {
			close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		file.delete();
	}
	
	public long getLength() {
		return file.length();
	}
}
