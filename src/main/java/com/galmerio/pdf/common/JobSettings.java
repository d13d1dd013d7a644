package com.galmerio.pdf.common;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Plain settings holder whose public fields the writers read and assign directly;
 * PassthroughWriter overwrites title on every passthrough call.
 */
public final class JobSettings implements Serializable
{
	// Required driver PJL attributes - set by driver

	public String title;			// file/print job name
	public String holdKey;			// private print code (PJL HOLDKEY)
	public String comments[];		// PJL COMMENT lines
	/**
	 * Only producer has a non-null string default; title, holdKey and comments stay null until
	 * set.
	 */
	public String producer = "";	// application generating job (e.g. Adobe Acrobat, Microsoft Word)

	// Optional driver PJL attributes - set by driver

	public char separator = 0x01;	// opt-PJL separator, default = 0x01
	public char padChar = 0x01;		// opt-PJL padding character, default = 0x01
	/**
	 * Starts empty, so no optional operator is enabled unless a bit is set.
	 */
	public BitSet enabledOps = new BitSet();	// bit values correspond to PJL operators below

	// ------- Client-defined operators -------

	public short orientation = 1;		// opt-PJL orientation (1-portrait, 2-landscape)
	public short paperSize = 1;		// opt-PJL paper size (DMPAPER code)
	public short copies = 1;			// opt-PJL number of copies
	public short paperSource = 7;		// opt-PJL paper source (DMBIN code, 7-auto)
	public short resolution = 600;		// opt-PJL resolution in DPI
	public short colorMode = 2;		// opt-PJL color mode (1-mono, 2-color)
	public short duplex = 1;			// opt-PJL duplex (DMDUP code: 1-simplex, 2-vertical, 3-horizontal)
	public short collate = 0;			// opt-PJL collate (1-on)
	public short quality = 1;			// opt-PJL print quality (draft, normal, high)
	public int mediaType = 284;			// opt-PJL media type (DMMEDIA code, 284-auto)
	public BitSet mediaTypeFlags = new BitSet();	// opt-PJL bit 0: an unlisted media type is NONE
	public byte pageRangeMode = 1;		// opt-PJL 1-all pages, 2-startPage to endPage

	// PJL extensions

	public short startPage = 0;		// opt-PJL first page, 1-based
	public short endPage = 0;			// opt-PJL last page, 1-based
	public BitSet duplexFlags = new BitSet();		// opt-PJL bit 1: duplex on, bit 5: long edge
	public BitSet finishing = new BitSet();		// opt-PJL bit 0: staple, bit 1: punch, bit 2: fold
	public byte pagesPerSheet = 1;		// opt-PJL pages per sheet (1, 2 or 4)
	public BitSet skipPages = new BitSet();			// opt-PJL pages to exclude from print job

	public byte stapleMode = 0;			// staple position
	public byte strokeMode = 1;			// Stroke/Fill
	public byte punchMode = 0;			// punch position
	public byte punchUnit = 1;			// punch unit for the positions that take one

	public boolean userLogin = false;	// send the user login
	public boolean grayscale = false;	// enable grayscale conversion
	public String encryptedPassword;	// PDF password, encrypted

	public boolean jobAccounting = false;	// send the job accounting ID
	public byte language = 7;			// page language (0-PCLXL, 1/2-PCL, 3-KPDL, 7-PDF)
	public byte printQuality = 5;		// print quality (1-draft, 3-normal, 5-high)
	public char[] loginPassword;		// user login password
	public char[] loginId;				// user login ID
	public char[] queueName;			// queue name
	public char[] userName;			// user name
	public char[] accountingId;		// job accounting ID
	public char escape = 0x00;			// escape character

	public boolean hold = false;		// hold the job at the printer

	public byte holdType = 4;			// hold type (3-private)

	/**
	 * When true, PdfWriter.finishOutput writes the PJL job body before the cached data and a
	 * closing header after it; when false, or with no settings, only the cached data is copied.
	 */
	public boolean autoFlush = true;	// auto write job
}
