package com.galmerio.pdf;

import android.graphics.RectF;
import android.util.Log;
import android.util.Pair;

import com.galmerio.pdf.writer.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PdfParser is a package-private class that is used to extract the necessary structures
 * and explicitly stated objects from a PDF file. Its main job is to verify that the
 * file is valid and accessible and then to find any necessary keys and references to
 * other parts within the file. It may use the keys to find the objects that they
 * reference and read data from those objects.
 */
class PdfParser {

	private final int chunkSize			= 4096;
	private final int unsetMarker		= -1;
	RandomAccessFile file				= null;

	/** Position where the %PDF- header token is found. */
	private int headerOffset;
	
	/** Length of the file in bytes. */
	private int fileLength;
	
	/** Total file size. */
	int fileSize;

	/** Version as read from the first header in the PDF file. */
	float pdfVersion;

	/** Number of pages found while parsing (acquired via the root reference). */
	int pageCount				= unsetMarker;

	/** First root object reference we'll find, required when parsing PDF file. */
	int[] rootRef 				= null;

	/** Object ID and generation of the Pages object. */
	int[] pagesRef				= null;

	/** Array of two integers that are the ID and generation of the encrypt dictionary. */
	int[] encryptRef			= null;
	
	/** Position where each xref table chunk starts. */
	IntArray xrefChain 			= new IntArray( 10 );
	
	/** Cache the first MediaBox we find in the PDF structure. */
	RectF mediaBox 				= null;
	
	/** Size entry of the first xref table/stream that has one. */
	int xrefSize 				= unsetMarker;
	
	/** First file ID parsed from the trailer, as bytes. */
	byte[] fileId = null;
	
	/** This structure holds all of the offsets and object IDs associated with the xref table. */
	ObjectTables xrefTables		= new ObjectTables();

	/** Encryption structure. Could be null if the file does not use encryption. */
	EncryptionDict encryption	= null;
	
	/** Does the current document use a XREF Stream or a legacy table? */
	boolean usesXrefStream 		= false;
	
	/** Object IDs of the Pages nodes already visited while collecting pages. */
	private final Set<Integer> visitedPageNodes = new HashSet<Integer>();
	
	/**
	 * Gets the object and reads its data, then parses it as the encryption dictionary.
	 * @return Returns a status code, 0 if successful, negative values otherwise.
	 */
	private final int readEncryption() {
		if( encryptRef == null ) return -7;
		
		byte[] objBytes = null;
		try{
			objBytes = readObjectBytes( encryptRef[0], encryptRef[1], xrefTables.offsets.get( encryptRef[0] ) );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			return -1;
		} catch( Throwable t ) {
			return -1;
		}
		if( objBytes == null ) return -1;
		
		encryption = new EncryptionDict( this, encryptRef[0], objBytes );
		return 0;
	}
	
	/**
	 * Reads the Root object and looks up its Pages reference.
	 * @param rootOffset File offset in the file where the root object is located.
	 * @return Returns 0 on success, negative otherwise
	 */
	private final int readRootPages( final int rootOffset ) {
		if( rootRef == null ) return -7;
		
		byte[] objBytes = null;
		try{
			if( xrefTables.flags.get( rootRef[0] ) ) {
				// The Root object is stored in an object stream, whose ID the offset holds.
				objBytes = new ObjectStreamIndex( this, this.chunkSize, readObjectBytes( rootOffset, 0, 0 ) ).getObjectBytes( rootRef[0] );
			} else {
				objBytes = readObjectBytes( rootRef[0], rootRef[1], rootOffset );
			}
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			return -1;
		} catch( Throwable t ) {
			return -1;
		}
		if( objBytes == null ) return -1;
		
		final String stream = new String( objBytes );
		final int[] temp_ref = new int[2];
		
		int result = lookupRef( stream, "Pages", temp_ref );
		switch( result ) {
			case 0:
				// /Pages found successfully
				break;
			case -4:
				// Error: Pages reference not found.
				pageCount = 0;
				break;
			case -1:
				// Catch all, something was wrong.
				return -1;
		}
		if( result == 0 ) pagesRef = temp_ref;
		
		return result;
	}
	
	/**
	 * Parses an xref stream for entries and stores each found in memory.
	 * 
	 * @param offset Offset in the data array where we should start reading entries.
	 * @param startObj Object ID to start at when reading entries.
	 * @param indexSize Number of entries to read.
	 * @param entrySizes Array of entry sizes (W value).
	 * @param bytes Array of entry data to be parsed.
	 * @return Offset in the data array where the next set of entry values begin.
	 */
	private int parseXrefStream( int offset, final int startObj, final int indexSize, final int[] entrySizes, final byte[] bytes ) {
		int currentObjectId = startObj;
		
		final int[] defaults = { 1, 0, 0 };
		boolean zTest = false;
		
		int[] rawValues = null;
		int cursor = offset;
		
		if( entrySizes == null || entrySizes.length < 3 || bytes == null || startObj < 0 ) return cursor;
		long entryLength = 0;
		for( int x = 0; x < 3; x++ ) {
			if( entrySizes[x] < 0 ) return cursor;
			entryLength += entrySizes[x];
		}
		if( entryLength == 0 ) return cursor;
		
		for( int i = 0; i < indexSize && ( (long)cursor + entryLength ) <= bytes.length; i++ ) {
			rawValues = new int[3];
			
			for( int x = 0; x < 3; x++ ) {
				if( entrySizes[x] == 0 ) {
					rawValues[ x ] = defaults[ x ];
				} else {
					rawValues[ x ] = readBigEndian( bytes, cursor, entrySizes[ x ] );
					cursor += entrySizes[ x ];
				}
			}
			
			final int type = rawValues[0];
			switch( type ) {
				case 0:
					currentObjectId++;
					
					// Remember whether this free entry was an all-zero one.
					zTest = ( rawValues[1] == 0 && rawValues[2] == 0 );
					continue;
					
				case 1:
					final int inUseOffset = rawValues[1];
					final int inUseGen = rawValues[2];
					boolean validEntry = true;
					
					// When the object ID equals the offset, check that the object found there has this ID.
					if( currentObjectId == inUseOffset ) {
						final byte[] testObjId = readBytes( currentObjectId, 20 );
						int k = 0;
						for( int x = 0; x < 20; x++ ) {
							if( testObjId[x] == ' ' || testObjId[x] == '\n' || testObjId[x] == '\r' ) {
								k = x;
								x = 20;
							}
						}
						
						if( k <= 0 || readDecimal( 0, k, testObjId ) != currentObjectId ) {
							validEntry = false;
						}
					}

					// Entries failing the check are skipped after an all-zero free entry.
					if( !validEntry && zTest ) {
						break;
					}
					
					recordXrefEntry( currentObjectId, inUseOffset, inUseGen, false );
					break;

					
				case 2:
					final int objStmId = rawValues[1];
					final int streamIndex = rawValues[2];
					
					recordXrefEntry( currentObjectId, objStmId, 0, true );
					break;
				
				default:
					break;
			}
			
			currentObjectId++;
		}
		
		return cursor;
	}

	/**
	 * Finds a decimal value and returns it. Handles negative values.
	 * @param begin Starting offset.
	 * @param end Ending offset.
	 * @param bytes Array of bytes convert.
	 * @return Decimal number, negated if a sign is found.
	 */
	public static int readDecimal( int begin, int end, byte[] bytes )  {
		int base = 0;
		boolean signFound = false;
		final int[] power = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
		
		if( bytes == null || bytes.length == 0 ) return 0;
		
		for( int i = end - 1, powCount = 0; i > (begin - 1) && i < bytes.length; i-- ) {
			if( bytes[i] == '-' ) {
				signFound = true;
			} else {
				base = base + (( bytes[i] - '0' )*power[powCount]);
				powCount++;
			}
		}
		
		if( signFound ) {
			return -base;
		}
		return base;
	}
	
	
	/**
	 * Verifies and parses object information, but does not parse the stream
	 * data. This method is typically called when to retrieve and parse a
	 * Page structure.
	 * @param objRef Reference pair of the object ID and Generation ID.
	 * @param pages List of Page objects to add each page to.
	 * @return Returns negative values on errors, zero on success. Appends each
	 * Page object to the List passed in as a parameter. This is recursive
	 * for Pages nodes, which point to their kids.
	 */
	private final int collectPages( final Pair<Integer,Integer> objRef, final List<Page> pages ) {
		if( objRef == null || pages == null ) return -3;
		Log.v( "JPDFUTIL::PdfParser", "Parsing object [" + objRef.first + " " + objRef.second + " obj]" );
		
		byte[] result = null;
		boolean compressed = xrefTables.flags.get( objRef.first );
		
		if( compressed ) {
			Log.v( "JPDFUTIL::PdfParser", "Object is located in an Object Stream.");
			try {
				final byte[] objStm = readObjectBytes( xrefTables.offsets.get( objRef.first ), 0, 0 );
				final ObjectStreamIndex objIndex = new ObjectStreamIndex( this, this.chunkSize, objStm );
				result = objIndex.getObjectBytes( objRef.first );

			} catch( IOException ioe ) {
				ioe.printStackTrace();
			}
		} else {
			try {
				result = readObjectBytes( objRef.first, objRef.second, xrefTables.offsets.get( objRef.first ) );
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
		if( result == null ) return -1;
		
		final String strData = new String( result );
		final String[] types = lookupNames( strData, "Type" );
		if( types == null ) return -1;
		
		if( types[0].equals("Page") ) {
			//read a new page
			final Page p = readPage( objRef, result );
			if( p != null ) {
				pages.add( p );
			}
		} else if( types[0].equals("Pages") ) {
			if( !visitedPageNodes.add( objRef.first ) ) return -1;
			//read kids recursively
			final List<Pair<Integer,Integer>> kids = lookupRefPairs( strData, "Kids" );
			if( kids == null ) return -1;
			
			if( kids.isEmpty() == false ) {
				for( int i = 0; i < kids.size(); i++ ) {
					collectPages( kids.get(i), pages );
				}
			}
		} else {
			Log.e( "JPDFUTIL::PdfParser", "Invalid object: Neither a Parent node or a Page node.");
			return -1;
		}
		return 0;
	}
	
	/**
	 * Handles signed integers, like the kind used in negative sized/indexed objects.
	 * @param val String representation of a decimal value.
	 * @return Returns an integer value.
	 */
	public static int parseSignedInt( final String val ) {
		int base = 0;
		byte[] compare = val.getBytes();
		boolean signFound = false;
		final int[] power = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
		
		for( int i = compare.length - 1, powCount = 0; i > -1; i-- ) {
			if( compare[i] == '-' ) {
				signFound = true;
			} else {
				base = base + (( compare[i] - '0' )*power[powCount]);
				powCount++;
			}
		}
		
		if( signFound ) {
			return -base;
		}
		return base;
	}
	
	/**
	 * Reads the desired number of bytes from the byte array passed in as a
	 * big-endian unsigned value.
	 * @param buf Source bytes.
	 * @param pos Position of the first byte to read.
	 * @param length Number of bytes to read.
	 * @return The value of the bytes read.
	 */
	public static int readBigEndian( byte[] buf, int pos, int length ) {
		int output = 0;
		for( int i = 0; i < length && (pos + i) < buf.length; i++ ) {
			output = (output << 8) + (buf[pos+i] & 0xff);
		}
		return output;
	}

	/**
	 * Records a single entry into this PDF parser's memory structures.
	 * @param objectNumber Object that this entry represents.
	 * @param fileOffset Byte position in file where the entry can be found.
	 * @param generation Generation number of the object.
	 * @param compressed True if the object is stored in a compressed stream.
	 */
	private void recordXrefEntry( final int objectNumber, final int fileOffset,
			final int generation, final boolean compressed ) {
		
		int currentIdCount = xrefTables.values.capacity();
		int srcGen = 0;
		int srcId = 0;
		if( objectNumber < currentIdCount ) {
			srcGen = xrefTables.values.get( objectNumber );
			srcId = xrefTables.offsets.get( objectNumber );
		}
		
		// Only overwrite when the generation is newer or no offset is recorded yet.
		if( srcGen < generation || srcId == 0 ) {
			xrefTables.offsets.set( fileOffset, objectNumber );
			xrefTables.values.set( generation, objectNumber );
			xrefTables.flags.set( compressed, objectNumber );
		}
	}
	
	/**
	 * Reads the indicated object into a byte array.
	 * <p><b><em>This requires that the file be opened for reading.</em></b></p>
	 * @param objectId Object ID to look for.
	 * @param generation Generation ID.
	 * @param offset The offset to start at; out-of-range values start at 0.
	 * @return Null if no object was found, otherwise a byte array containing
	 * the bytes between the object tag and endobj.
	 * @throws IOException
	 */
	private byte[] readObjectBytes( final int objectId, final int generation, int offset ) throws IOException {
		byte[] objBytes = null;
		if( offset < 0 || offset >= fileLength ) {
			offset = 0;
		}
		if( objectId < 0 || generation < 0 ) return null;

		final String objTag = String.format( "%d %d %s", objectId, generation, "obj" );
		final byte[] searchBuf = objTag.getBytes();
		boolean found = false;
		
		while( !found ) {
			final int refOffset = (int)this.indexOfBytes( searchBuf, offset );
			if( refOffset < 0 ) return null;
			
			final String prevChar = new String( readBytes( ( refOffset - 1 ), 1 ) );
			if( prevChar.matches( "[0-9]" ) ) {
				offset = refOffset + searchBuf.length;
			} else {
				final int streamBegin = refOffset + searchBuf.length;
				final byte[] streamEndPat = "endobj".getBytes();
				final int streamEnd = (int)this.indexOfBytes( streamEndPat, streamBegin );
				if( streamEnd < 0 ) return null;
				
				found = true;
				
				if( streamBegin < streamEnd ) {
					objBytes = readBytes( streamBegin, streamEnd - streamBegin );
				} else {
					objBytes = null;
					break;
				}
			}
		}
		
		return objBytes;
	}
	
	/**
	 * Reads the page dictionary for the specified reference.
	 * @param pageRef An ID and Generation reference to a page.
	 * @param pageData The page dictionary's bytes, read from the file or from its object stream.
	 * @return Page A page object that was found at the reference specified.
	 * If any errors occur while parsing, null is returned.
	 * @see Page
	 */
	private final Page readPage( final Pair<Integer,Integer> pageRef, final byte[] pageData ) {
		
		if( pageData == null || pageData.length == 0 ) return null;
		
		String data = new String( pageData );
		if( data.indexOf("Page") < 0 ) return null;
		
		Page parsedPage = Page.create( null, pageRef.first, 0 );
		int[] refValues = new int[2];
		if( lookupRef( data, "Parent", refValues ) == 0 ) {
			parsedPage.setParentId( refValues[0] );
		}
		
		RectF boxValues = new RectF();
		if( lookupRect( data, "MediaBox", boxValues ) == 0 || (boxValues = mediaBox) != null ) {
			parsedPage.setMediaBox( boxValues );
		}
		short rotateValue = (short) lookupInt( data, "Rotate" );
		parsedPage.setRotate( rotateValue < 0 ? (short)0 : rotateValue );
		
		final List<Pair<Integer,Integer>> contentRefs = lookupRefPairs( data, "Contents" );
		if( contentRefs != null && contentRefs.isEmpty() == false ) {
			for( Pair<Integer,Integer> cRef : contentRefs ) {
				parsedPage.addContents( cRef.first );
			}
			
		} else if( lookupRef( data, "Contents", refValues ) == 0 ) {
			
			parsedPage.addContents( refValues[0] );
			
		} else {
			Log.w( "JPDFUTIL::PdfParser", "Contents reference not found for the page.");
		}
		
		return parsedPage;
	}
	
	/**
	 * Reads the Pages object referenced by pagesRef from the given offset
	 * and collects all of its pages.
	 * @param pagesRefOffset File offset of the Pages object.
	 * @return List of Page objects that was found parsed on success, null
	 * if the pages could not be acquired.
	 * @see Page
	 */
	private final List<Page> readPagesLegacy( final int pagesRefOffset ) {
		Log.v( "JPDFUTIL::PdfParser", "Parsing Pdf Pages [LEGACY]");
		visitedPageNodes.clear();
		
		if( pagesRef == null ) return null;
		byte[] objBytes = null;
		
		try {
			objBytes = readObjectBytes( pagesRef[0], pagesRef[1], pagesRefOffset );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}
		if( objBytes == null ) return null;
		
		final String pagesStream = new String( objBytes );
		pageCount = lookupInt( pagesStream, "Count" );
		pageCount = (pageCount == -1) ? -1 : pageCount;
		
		mediaBox = new RectF();
		if( lookupRect( pagesStream, "MediaBox", mediaBox ) != 0 ) {
			mediaBox = null;
		}
		
		final List<Pair<Integer,Integer>> kids = lookupRefPairs( pagesStream, "Kids" );
		if( kids == null ) return null;
		Log.v( "JPDFUTIL::PdfParser", "Acquiring PDF Pages...\n");
		
		final List<Page> pages = new ArrayList<Page>();
		if( kids.isEmpty() == false ) {
			for( int i = 0; i < kids.size(); i++ ) {
				collectPages( kids.get(i), pages );
			}
		}
		Log.v( "JPDFUTIL::PdfParser", String.format( "Retrieved %d pages.", pages.size() ) );
		
		int j = 0;
		for( ; j < pages.size(); j++ ) {
			if( pages.get( j ) != null && pages.get( j ).getFirstContents() != null ) {
				Log.v( "JPDFUTIL::PdfParser", String.format( "Page Id: [%d] * Content Id: [%d]", pages.get( j ).getObjectId(), pages.get( j ).getFirstContents().getObjectId() ) );
			}
		}
		pageCount = pages.size() > 0 ? pages.size() : pageCount;
		
		return pages;
	}

	/**
	 * Parses an ASCII-encoded hex string into a byte array.
	 * @param theString ASCII-encoded hex string to be parsed.
	 * @return Byte array representation of the hex string. For odd lengths
	 * a "0" is inserted before the last character.
	 */
	public static byte[] hexToBytes( String theString ) {
		if( theString.length() % 2 > 0 ) {
			int lIndex = theString.length()-1;
			char lChar = theString.charAt( lIndex );
			theString = theString.substring( 0, lIndex ) + '0' + lChar;
		}
		
		byte[] byteValues = new byte[ theString.length() / 2 ];
		for( int i = 0; i < (theString.length() / 2); i++ ) {
			byteValues[i] = (byte)Integer.parseInt( theString.substring( (i*2), (i*2)+2 ), 16 );
		}
		return byteValues;
	}
	
	/**
	 * Parses a legacy xref table section and records each in-use entry.
	 * @param data Raw byte array extracted from the file at the correct offset.
	 * @return Status code - zero on success, negative otherwise.
	 */
	private final int parseXrefTable( final byte[] data ) {
		if( data == null || data.length == 0 ) return -3;
		if( data.length < 4 ) return -1;
		
		final char[] cArray = "xref".toCharArray();
		
		// Locate the keyword xref
		int header = 0;
		boolean foundToken = false;
		for( ; header < ( data.length - 3 ); header++ ) {
			if( data[ header ] == cArray[ 0 ] && 
				data[ header + 1 ] == cArray[ 1 ] &&
				data[ header + 2 ] == cArray[ 2 ] &&
				data[ header + 3 ] == cArray[ 3 ] ) {
				foundToken = true;
				break;
			}
		}
		if( foundToken == false ) return -1;
		
		final byte[] subSection = new byte[ data.length - header ];
		System.arraycopy( data, header, subSection, 0, subSection.length );
		String stream = new String( subSection );
		
		int xrefOffset = stream.indexOf( "xref" );
		if( xrefOffset < 0 ) return -1;
		
		int streamIndex = xrefOffset + "xref".length();
		final int refMaxItems = 5;
		final int loopingBound = subSection.length - (refMaxItems + 2);
		int charsRead = 0;
		final int[] numberStarts = new int[ refMaxItems ];
		final int[] numberEnds = new int[ refMaxItems ];
		
		// Skip to first element
		while( subSection[ streamIndex ] == '\n' || subSection[ streamIndex ] == '\r' ) {
			streamIndex = streamIndex + 1;
		}
		
		boolean skipSingleValue = false;
		boolean ignoreFirstXrefElement = true;
		int objNum = 0;
		
		// Loop through the entire buffer.
		while( streamIndex < loopingBound ) {
			// Find the end of the current line; a '%' starts a comment that is cut off.
			int cStreamIndex = streamIndex;
			int trailerIndex = -1;
			
			while( subSection[ streamIndex ] != '\n' && subSection[ streamIndex ] != '\r' ) {
				if( trailerIndex == -1 && subSection[ streamIndex ] == '%' ) {
					trailerIndex = streamIndex - 1;
				}
				streamIndex++;
			}
			if( trailerIndex == -1 ) {
				trailerIndex = streamIndex - 1;
			}

			// Skip preceding white space.
			while( subSection[ cStreamIndex ] == 0x20 ) {
				cStreamIndex++;
			}
			
			// Reverse to strip out trailing white space, manually do it.
			while( subSection[ trailerIndex ] == 0x20 ) {
				trailerIndex--;
			}
			streamIndex++;
			
			// This should contain only the xref data.
			charsRead = trailerIndex - cStreamIndex + 1;
			if( charsRead <= 0 ) continue;
			
			// Record where each space-separated number ends and where the next one starts.
			int startCharIndex = cStreamIndex;
			int numberIndex = 1;
			byte lastChar = 1;
			for( int j = 1; j < charsRead; j++ ) {
				if( subSection[ cStreamIndex + j ] == 0x20 && lastChar != 0x20 ) {
					numberEnds[numberIndex-1] = j;
					numberIndex++;
				} else if( subSection[ cStreamIndex + j ] != 0x20 && lastChar == 0x20 ) {
					numberStarts[numberIndex-1] = j;
				}
				lastChar = subSection[ cStreamIndex + j ];
			}
			numberEnds[numberIndex-1] = charsRead;
			
			if( numberIndex == 1 ) {
				if( skipSingleValue == true ) {
					skipSingleValue = false;
				}else {
					skipSingleValue = true;
					objNum = readDecimal( startCharIndex, numberEnds[0] + startCharIndex, subSection );
				}
				
			} else if ( numberIndex == 2 ) {
				objNum = readDecimal( startCharIndex, numberEnds[0] + startCharIndex, subSection );
					
			} else {
				// Get the table data and record the offset, generation and "flag"
				final int offset = readDecimal( startCharIndex, numberEnds[0] + startCharIndex, subSection );
				final int gen = readDecimal( numberStarts[1] + startCharIndex, numberEnds[1] + startCharIndex, subSection );
				final char indicator = (char)subSection[ startCharIndex + numberStarts[2] ];
				
				if( indicator == 'n' ) {
					int toCheck;
					int spanSize = refMaxItems * 4;
					if( offset + spanSize > this.fileLength ) {
						toCheck = this.fileLength - offset;
					} else {
						toCheck = spanSize;
					}
					
					if( toCheck > 0 ) {
						final byte[] objRange = readBytes( offset, toCheck );
						boolean objFound = false;
						for( int k = 4; k < toCheck; k++ ) {
							if( ( objRange[ k-3 ] == ' ' || objRange[ k-3 ] == '\n' ) && objRange[ k-2 ] == 'o' && objRange[ k-1 ] == 'b' && objRange[ k ] == 'j' ) {
								k = toCheck;
								objFound = true;
							}
						}
						
						if( objFound ) {
							if( ignoreFirstXrefElement == true ) {
								if( objRange[0] == '0' && objRange[1] != '0' && objNum == 1 ) {
									objNum = 0;
								} else if( objRange[0] == '1' && objRange[1] == ' ' ) {
									objNum = 1;
								}
								ignoreFirstXrefElement = false;
							}
							recordXrefEntry( objNum, offset, gen, false );
						}
					}
					objNum++;
										
				} else if( indicator == 'f' ){
					objNum++;
				}
			}
		} //while
		
		return 0;
	}
	
	/**
	 * Reads each xref stream it can find for all of the information in it,
	 * following the Prev chain.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 * @param offset File location of first Xref in a series of xref streams. This could
	 * be considered the initial/bootstrap location.
	 */
	private void readXrefChain( final int offset ) {
		// Start with the first known offset and follow the Prev chain.
		
		int currentOffset = offset;
		final Set<Integer> visitedOffsets = new HashSet<Integer>();
		while( currentOffset != -1 && visitedOffsets.add( currentOffset ) ) {
			seekTo( currentOffset );
			final String verifyStr = readLine();
			final int[] ref = new int[2];
			if( parseRef( verifyStr, ref ) != 0 ) break;
			
			byte[] objData;
			try {
				objData = readObjectBytes( ref[0], ref[1], currentOffset );
			} catch( IOException ioe ) {
				ioe.printStackTrace();
				return;
			}
			final XrefStream xStream = new XrefStream( this, ref[0], ref[1], objData );
			
			if( xrefSize == unsetMarker ) {
				xrefSize = xStream.findIndex( "Size" );
			}
			
			final int[] entry = xStream.findValues( "W" );
			final int[] subSecions = xStream.findValues( "Index" );
			final byte[] streamData = xStream.getRawData();
			
			// Read the entries of each Index subsection (first object, count).
			if( subSecions != null ) {
				int offsetValue = 0;
				for( int j = 0; (j+1) < subSecions.length; j += 2 ) {
					offsetValue = parseXrefStream( offsetValue, subSecions[j], subSecions[j+1], entry, streamData );
				}
			} else {
				parseXrefStream( 0, 0, xStream.findIndex( "Size" ), entry, streamData );
			}
			
			if( rootRef == null ) {
				rootRef = xStream.getRoot();
			}
			
			if( encryptRef == null ) {
				encryptRef = xStream.getEncrypt();
			}
			
			// Follow chain to next if available.
			currentOffset = xStream.findIndex( "Prev" );
		}
		
		// Set up encryption now
		readEncryption();
	}
	
	/**
	 * Parses a trailer and acquires the root and encrypt keys. This method also
	 * finds the Prev offset and adds it to the list of known ones.
	 * @param trailerStream The byte array of data representing a trailer.
	 * @return Returns negative values on errors. A return of 0 implies all found
	 * values interpreted as they should be.
	 */
	private final int parseTrailer( final byte[] trailerStream ) {
		if( trailerStream == null || trailerStream.length == 0 ) return -3;
		
		final int[] rootRef = new int[ 2 ];
		final int[] encryptRef = new int[ 2 ];
		
		String trailer = new String( trailerStream );
		if( trailerStream.length < 7 ) return -1;
		
		if( trailer.indexOf("trailer") < 0 ) return -1;
		
		int retVal = 0;
		if( this.rootRef == null ) {
			retVal = lookupRef( trailer, "Root", rootRef );
			if( retVal == 0 ) {
				this.rootRef = rootRef;
			}
		}

		if( this.encryptRef == null ) {
			retVal = lookupRef( trailer, "Encrypt", encryptRef );
			if( retVal == 0 ) {
				this.encryptRef = encryptRef;
				final String rContents = lookupHexId( trailer, "ID" );
				fileId = rContents != null ? hexToBytes( rContents ) : new byte[0];
			}
		}
		
		int prevVal = lookupInt( trailer, "Prev" );
		
		boolean knownPrev = false;
		for( int i = 0; i < xrefChain.size(); i++ ) {
			if( xrefChain.get( i ) == prevVal ) {
				knownPrev = true;
				break;
			}
		}
		
		if( prevVal > 0 && !knownPrev ) {
			xrefChain.add( prevVal );
		}

		if( this.xrefSize == unsetMarker ) {
			this.xrefSize = lookupInt( trailer, "Size" );
		}
		
		return retVal;
	}
	
	/**
	 * This method attempts to load as many xref tables and their associated trailers
	 * as can be discovered. Internally this method will start with the given offset.
	 * Then it will parse the xref table and the trailer that follows it. Next the
	 * trailer's Prev offset is read and the next chunk is collected and read in and
	 * so on forth until no more xref table entries can be found.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 * @param bootstrapPosition Offset to read and start parsing at.
	 */
	private void readLegacyXref( int bootstrapPosition ) {
		boolean finished = false;
		
		int currentPos = bootstrapPosition;
		
		while( !finished ) {			
			final int entries = xrefChain.size();
			
			byte[] result = null;
			try {
				result = readXrefSection( currentPos );
			} catch( Exception e ) {
				try {
					close();
				} catch (IOException ioe) {
					Log.e( "JPDFUTIL::PdfParser", "Exception " + e + " closing file" );
				}
			}
			
			if( result == null ) break;
			parseXrefTable( result );
			
			//Reading trailer...
			result = null;
			try {
				result = readTrailerBytes( currentPos );
			} catch( Exception e ) {
				try {
					close();
				} catch (IOException ioe) {
					Log.e( "JPDFUTIL::PdfParser", "Exception " + e + " closing file" );
				}
			}
			if( result == null ) break;
			parseTrailer( result );
			
			// Stop when the trailer added no new Prev offset.
			finished = (xrefChain.size() == entries);
			if( !finished ) {
				currentPos = xrefChain.get( entries );
			}
		}
		
		readEncryption();
	}
	
	/**
	 * Parses the given Pages object data, taken from an object stream, and
	 * collects all of its pages.
	 * @param pagesData Bytes of the Pages object.
	 * @return List of Page objects found, null if the pages could not be acquired.
	 * @see Page
	 */
	private final List<Page> readPagesObjectStream( final byte[] pagesData ) {
		Log.v( "JPDFUTIL::PdfParser", "Parsing Pdf Pages [OBJECT STREAM]");
		visitedPageNodes.clear();
		
		if( pagesData == null ) return null;
		
		final String pagesStream = new String( pagesData );
		pageCount = lookupInt( pagesStream, "Count" );
		pageCount = (pageCount == -1) ? -1 : pageCount;
		
		mediaBox = new RectF();
		if( lookupRect( pagesStream, "MediaBox", mediaBox ) != 0 ) {
			mediaBox = null;
		}
		
		final List<Pair<Integer,Integer>> kids = lookupRefPairs( pagesStream, "Kids" );
		if( kids == null ) return null;
		Log.v( "JPDFUTIL::PdfParser", "Acquiring PDF Pages...\n");
		
		final List<Page> pages = new ArrayList<Page>();
		if( kids.isEmpty() == false ) {
			for( int i = 0; i < kids.size(); i++ ) {
				collectPages( kids.get(i), pages );
			}
		}
		Log.v( "JPDFUTIL::PdfParser", String.format( "Retrieved %d pages.", pages.size() ) );
		
		int j = 0;
		for( ; j < pages.size(); j++ ) {
			if( pages.get( j ) != null && pages.get( j ).getFirstContents() != null ) {
				Log.v( "JPDFUTIL::PdfParser", String.format( "Page Id: [%d] * Content Id: [%d]", pages.get( j ).getObjectId(), pages.get( j ).getFirstContents().getObjectId() ) );
			}
		}
		pageCount = pages.size() > 0 ? pages.size() : pageCount;
		
		return pages;
	}
	
	/**
	 * Reads the bytes from the next "trailer" keyword up to the following
	 * "startxref" keyword.
	 * @param startPosition Starting location in the file to look for the trailer.
	 * @return Returns a newly allocated byte array containing the trailer or null if
	 * an error occurred.
	 */
	private byte[] readTrailerBytes( final int startPosition ) {
		final String trailer = "trailer";
		final String xRefMarker = "startxref";
		final int startPos = (int)indexOfBytes( trailer.getBytes(), startPosition );
		if( startPos == -1 ) return null;
		int endPos = (int)indexOfBytes( xRefMarker.getBytes(), startPos );
		if( endPos == -1 ) return null;
		return readBytes( startPos, (endPos - startPos) );
	}
	
	/**
	 * Reads the xref section that follows the given position, up to the
	 * trailer or startxref keyword. The file must be open for reading.
	 * @param startPosition Offset where the xref section is known to start.
	 * @return Byte array containing the xref section.
	 * @throws IOException
	 */
	private byte[] readXrefSection( final int startPosition ) throws IOException {
		final String xRefMarker = "startxref";
		final String trailer = "trailer";
		final int trLength = trailer.length();
		int xMatches = 0;
		int trMatches = 0;
		int foundCount = 0;
		// Matching the leading "start" of "startxref" is enough.
		final int xMatchSize = 5;
		final int trMatchSize = trLength;
		
		int startPos = (int)indexOfBytes( "xref".getBytes(), startPosition );
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int bytesRead = chunkSize;
		while( true ) {
			if( (startPos + chunkSize) > fileLength ) {
				bytesRead = fileLength - startPos;
			}
			if( bytesRead == 0 ) break;
			final byte[] segment = readBytes( startPos, bytesRead );
			
			startPos += bytesRead;
			boolean eegad = false;
			
			// Copy bytes until a keyword ending the section is matched.
			for( int i = 0; i < segment.length; i++ ) {
				if( segment[i] == xRefMarker.charAt(xMatches) ) {
					xMatches++;
				} else {
					xMatches = 0;
				}
				
				if( segment[i] == trailer.charAt(trMatches) ) {
					trMatches++;
				} else {
					trMatches = 0;
				}
				
				if( trMatches == trMatchSize ) {
					foundCount++;
				}
				
				if( xMatches == xMatchSize || foundCount > 0 ) {
					for( int j = 0; j < i + 1; j++ ) {
						baos.write( segment[j] );
					}
					eegad = true;
					break;
				}
			}
			if( !eegad ) {
				baos.write( segment );
			}
			
			if( xMatches == xMatchSize || foundCount > 0 ) break;
		}
		
		baos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Checks whether the xref at the given position is a stream rather than a
	 * legacy xref table, by checking if the position starts with the keyword xref.
	 * @param startPosition Offset in bytes.
	 * @return Returns true if it is likely that the file contains an xref stream.
	 */
	private boolean isCompressedStream( final int startPosition ) {
		if( startPosition > fileLength ) {
			Log.e( "JPDFUTIL::PdfParser", "isCompressedStream:: Invalid parameters!" );
			return false;
		}
		
		boolean yesItIs = true;
		final byte[] data = readBytes( startPosition, 4 );
		
		final String text = new String( data );
		final String xrefMarker = "xref";
		
		if( xrefMarker.equals( text ) ) {
			return false;
		}
		
		Log.i( "JPDFUTIL::PdfParser", "isCompressedStream::" + yesItIs );
		return yesItIs;
	}
	
	/**
	 * Scans the file line by line for objects and the root reference and records
	 * them. This is a backup plan in case we read in a bad startref offset.
	 * @return Zero when done, -1 if a Root entry could not be parsed.
	 */
	private int scanForRoot() {
		String lineToParse;
		int[] refVal = new int[2];
		seekTo( 0 );
		int position = 0;
		while( ( lineToParse = readLine() ) != null ) {			
			final int lineStart = position;
			position = (int) filePosition();
			
			int objPos = lineToParse.indexOf( " obj" );
			if( objPos != -1 ) {
				// This could indicate a valid object, now get the ref parts.
				objPos += " obj".length();
				String testBytes = lineToParse.substring( 0, objPos );
				int pRes = parseRef( testBytes, refVal );
				if( pRes == 0 ) {
					recordXrefEntry( refVal[0], lineStart, refVal[1], false );
				}
				continue;
			}
			
			int rootOffset = lineToParse.indexOf( "/Root" );
			if( rootOffset != -1 ) {
				int result = lookupRef( lineToParse, "Root", refVal );
				
				// If we could not find any valid reference we are in a bad position.
				if( result != 0 ) return -1;
				rootRef = refVal.clone();
				continue;
			}
			
			// Stop scanning at the first Encrypt entry.
			int encPos = lineToParse.indexOf( "/Encrypt" );
			if( encPos != -1 ) {
				break;
			}
		}
		
		return 0;
	}
	
	/**
	 * Finds the bootstrap offset of the last xref table/stream section
	 * referenced in the file, from the startxref value before the end-of-file
	 * marker, and adds it to the xref chain. The file is closed on errors.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 * @return The xref bootstrap offset in bytes, or a negative value on errors.
	 */
	private int findStartXref() {
		int startRef = unsetMarker; 
		final int byteBounds = 255;
		byte[] lastBytes = new byte[ chunkSize ];
		final int[] sequence = new int[]{ '%', '%', 'E', 'O' };
		boolean eofFound = false;
		int lastPos = sequence.length - 1;
		
		try {
			// Scan backwards in chunks of 255 bytes for the last "%%EO" marker.
			long position = fileLength;
			long eofPosition;
			while( true ) {
				final long chunkStart = position - byteBounds;
				byte[] inBytes = readBytes( chunkStart, byteBounds );
				int scanned = 0;
				
				for( int j = byteBounds - 1; j > -1; j-- ) {
					if( eofFound == false ) lastPos = 0x3;
					if( inBytes[ j ] == sequence[ lastPos ] ) {
						lastPos--;
						eofFound = true;
					} else {
						eofFound = false;
					}
					scanned++;
					
					if( lastPos < 0 ) j = -1;
				}
				
				if( lastPos < 0 ) {
					eofPosition = position - scanned;
					break;
				}
				if( chunkStart < 0 ) {
					// No marker found, use the end of the file.
					eofPosition = fileLength;
					break;
				}
				position = chunkStart;
			}
			
			// Read the bytes before the marker.
			int readStart = (int)( eofPosition - chunkSize );
			if( readStart < 0 ) {
				lastBytes = new byte[ fileLength ];
				readStart = 0;
			}
			lastBytes = readBytes( readStart, lastBytes.length );
		} catch( Exception exception ) {
			Log.e( "JPDFUTIL::PdfParser", "Exception " + exception + " reading last 1024 bytes" );
		}
		
		int startOffset = -1;
		for( int i = lastBytes.length - 5; i > -1; i-- ) {
			if( (lastBytes[i] == 't' && lastBytes[i+1] == 'x') || (lastBytes[i] == 'r' && lastBytes[i+1] == 't') ) {
				if( lastBytes[i+2] == 'r' && lastBytes[i+3] == 'e' && lastBytes[i+4] == 'f') {
					startOffset = i;
					break;
				}
			}
		}
		
		if( startOffset == -1 ) {
			try{
				close();
			} catch( IOException ioe ) {
				Log.e( "JPDFUTIL::PdfParser", "Exception " + ioe + " closing file" );
			}
			return startRef;
		}
		
		startOffset = startOffset + 5;
		
		// Skip white space after the keyword
		while( startOffset < chunkSize ) {
			if( lastBytes[ startOffset ] != '\n' && lastBytes[ startOffset ] != ' ' && lastBytes[ startOffset ] != '\r' ) {
				break;
			}
			startOffset++;
		}

		StringBuffer posBuffer = new StringBuffer( 10 );
		while( startOffset < chunkSize ) {
			if( lastBytes[ startOffset ] == '\n' || lastBytes[ startOffset ] == ' ' || lastBytes[ startOffset ] == '\r' ) {
				break;
			}
			posBuffer.append( (char)lastBytes[ startOffset ] );
			startOffset++;
		}
		
		if( posBuffer.length() > 0 ) {
			startRef = Integer.parseInt( posBuffer.toString() );
		} else {
			startRef = unsetMarker;
		}
		
		if( startRef == unsetMarker ) {
			//There is something wrong - could not discover startref!
			Log.e( "JPDFUTIL::PdfParser", "No Startref found in last 1024 bytes " );
			try{
				close();
			} catch( IOException ioe )
			{
				Log.e( "JPDFUTIL::PdfParser", "Exception " + ioe + " closing file" );
			}
		}
		
		xrefChain.add( startRef );
		return startRef;
	}
	
	/**
	 * Looks for a key and then converts the next number it can find
	 * in the text into a decimal value. Numbers may be separated by
	 * any non-digit character.
	 * @param text Dictionary information that contains the key, surrounding
	 * non-digit characters will be discarded.
	 * @param key Key to look for.
	 * @return Returns the value following the key, or -1 on a failure
	 * or if the parameters are null.
	 */
	public int lookupInt( final String text, final String key ) {
		if( text == null || key == null ) return -1;
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		if( keyIndex < 0 || ( keyIndex + fullKey.length() ) >= text.length() ) return -1;
		
		final String textToCheck = text.substring( keyIndex + fullKey.length(), text.length() );
		
		final String[] entries = textToCheck.split( "[\\D]+" );
		if( entries.length < 1 ) return -1;
		int arrayPosition = 0; 
		if( entries[0].length() == 0 ) {
			arrayPosition = 1;
		}
		final int position = textToCheck.indexOf( entries[arrayPosition], 0 );
		final int strLength = textToCheck.length();
		if( position > 0 && position < strLength && textToCheck.charAt(position-1) == '-') {
			entries[arrayPosition] = '-' + entries[arrayPosition];
		}
		return parseSignedInt( entries[arrayPosition] );
	}
	
	/**
	 * Looks for a key and parses the first four numbers of the array that
	 * follows it into the passed in rectangle, in the order left, bottom,
	 * right, top.
	 * @param text Dictionary information that contains the key.
	 * @param key Key to look for.
	 * @param result RectF structure to insert the 4 values found by parsing
	 * an array. This parameter must not be null before calling this method.
	 * @return 0 on success, -3 if the parameters are null, -1 on parsing failure.
	 */
	public int lookupRect( final String text, final String key, final RectF result ) {
		if( text == null || key == null || result == null ) return -3;
		
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		
		if( keyIndex < 0 ) return -1;
		final int rectStart = text.indexOf( "[", keyIndex );
		final int rectEnd = text.indexOf( "]", keyIndex );
		
		if( rectStart < 0 || rectEnd < 0 || (rectStart+1) >= rectEnd || rectEnd > text.length() ) return -1;
		
		// Replaces everything but numbers with spaces, then splits on the gaps.
		final String[] rEntries = text.substring(rectStart,rectEnd).replaceAll("[^0-9.-]+", " ").trim().split("[^0-9.-]+");
		
		if( rEntries.length < 4 ) return -1;
		result.left = Float.valueOf(rEntries[0]);
		result.bottom = Float.valueOf(rEntries[1]);
		result.right = Float.valueOf(rEntries[2]);
		result.top = Float.valueOf(rEntries[3]);
		
		return 0;
	}
	
	/**
	 * Looks for a key and then parses it and two numbers as a reference.
	 * @param text Dictionary information that contains the key.
	 * @param key Key to look for.
	 * @param reference Receives the object ID and generation. This parameter
	 * must not be null before calling this method.
	 * @return 0 on success, -3 if the parameters are null, -4 if the key
	 * was not found, other negative values on parsing failure.
	 */
	public int lookupRef( final String text, final String key, final int[] reference ) {
		if( text == null || key == null || reference == null ) return -3;
		
		final String fullKey = "/" + key;
		final int startIndex = text.indexOf( fullKey );
		
		if( startIndex < 0 ) return -4;
		
		final int refStart = startIndex + fullKey.length();
		final int refEnd = text.indexOf(" R", refStart)+1;
		
		if( refEnd >= 0 && refStart < refEnd && (refEnd+1) <= text.length() ) {
			final String refText = text.substring( refStart, (refEnd+1) );
			return parseRef( refText, reference );
		}
		
		return -1;
	}
	
	/**
	 * Method parses string data for references, likely from a lookupRef() call.
	 * @param refText Text to parse for 2 non-whitespace integer values.
	 * @param reference Receives the object ID and generation. Must hold at
	 * least two elements.
	 * @return Returns -3 if the parameters passed in were not properly
	 * initialized, -8 if the array is too small. Returns -1 if parsing
	 * failed. Returns zero if successful.
	 */
	public int parseRef( final String refText, final int[] reference ) {
		if( refText == null || reference == null ) return -3;
		if( reference.length <= 0 || 1 >= reference.length ) return -8;
		
		reference[1] = -1;
		reference[0] = -1;
		final String[] entries = refText.split( "[\\D]+" );
		if( entries.length < 2 ) return -1;
		int arrayPosition = 0; 
		if( entries[0].length() == 0 ) {
			arrayPosition = 1;
		}
		reference[0] = parseSignedInt( entries[arrayPosition] );
		arrayPosition++;
		reference[1] = parseSignedInt( entries[arrayPosition] );
		return 0;
	}
	
	/**
	 * Finds the index of a byte sequence in the opened file, starting at
	 * the given position.
	 * <p><em><b>Notes about Performance:</b></em></p> 
	 * This is a straight-forward comparison that reads the file in chunks.
	 * <p><em><b>This method is not Thread-safe.</b></em></p> 
	 * @param bytes Byte array of character representation of a key/string to 
	 * look for inside the file.
	 * @param startPosition Starting position offset.
	 * @return Returns -1 if the sequence was not found, otherwise the offset
	 * in the file where it starts.
	 */
	public long indexOfBytes( final byte[] bytes, final long startPosition ) {
		if( bytes.length <= 0 || startPosition > fileLength ) return -1;
		int charsToMatch = bytes.length;
		int byteLength = (startPosition + chunkSize) > fileLength ? (int)(fileLength-startPosition) : chunkSize;
		final byte[] localBytes = new byte[ byteLength ];
		
		long result = startPosition;
		seekTo( startPosition );
		
		// Only reads [chunkSize] bytes at a time
		while( readInto( localBytes ) > 0 ) {
			
			int i = 0;
			while( i < localBytes.length ) {
				if( charsToMatch == 0 ) break;
				if( localBytes[i] == bytes[ bytes.length - charsToMatch ] ) {
					charsToMatch--;
				} else {
					charsToMatch = bytes.length;
					if( localBytes[i] == bytes[ bytes.length - charsToMatch ] ) {
						charsToMatch--;
					}
				}
				i++;
			}
			
			if( charsToMatch == 0 ) {
				result = result + i - bytes.length;
				break;
			}
			
			// No complete match in this chunk; advance to the next one.
			result = result + localBytes.length;
		}
		
		return result >= fileLength ? -1 : result;
	}
	
	/**
	 * Reads the PDF object referenced by the given object number and generation.
	 * @param reference Pair of the object number and the generation.
	 * @return The object, or null on failures.
	 */
	public final PdfStream readObject( final Pair<Integer,Integer> reference ) {
		if( reference == null || reference.first < 0 ) return null;
		final int objectNumber = reference.first;
		final int generation = reference.second;
		
		final int offset = xrefTables.offsets.get( objectNumber );
		if( offset < 0 ) return null;
		
		byte[] objBytes = null;
		try {
			objBytes = readObjectBytes( objectNumber, generation, offset );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
			return null;
		} catch( Throwable t ) {
			return null;
		}
		if( objBytes == null ) return null;
		
		return new PdfStream( this, objectNumber, generation, objBytes );
	}
	
	/**
	 * This method seeks the position in file given argument passed in.
	 * It will catch the exceptions and log an error, if it occurs.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 */
	public void seekTo( final long position ) {
		try {
			if( position > file.length() ) {
				Log.e( "JPDFUTIL::PdfParser", String.format( "Attempting to access ref outside file." ));
			} else {
				file.seek( position );
			}
		} catch ( Exception e ) {
			Log.e( "JPDFUTIL::PdfParser", String.format( "Exception " + e + " moving pointer to  " + position + " in file." ) );
		}
	}
	
	/**
	 * Open the PDF file so that we can read from it. This should always be
	 * called before trying to access any of the data in the file. This
	 * method will store the file and file size once it's been parsed.
	 * @param pdfFile A PDF file.
	 */
	final void open( final File pdfFile ) throws IOException {
		try {
			file = new RandomAccessFile( pdfFile, "r" );
		} catch( FileNotFoundException e ) {
			Log.e( "JPDFUTIL::PdfParser", "File not found or cannot be accessed by the PDF Library!" );
			e.printStackTrace();
			return;
		}
		
		final String pdfHeaderToken = "%PDF-";
		byte[] buf = new byte[1024];
		file.seek( 0 );
		file.read( buf, 0, 1024 );
		
		headerOffset = new String( buf ).indexOf( pdfHeaderToken );
		if( headerOffset < 0 ) {
			// No PDF header in the first 1024 bytes.
			Log.e( "JPDFUTIL::PdfParser", String.format( "Invalid PDF file/stream." ) );
			file.close();
			file = null;
			return;
		}
		
		fileLength = fileSize = (int)file.length();
		Log.i( "JPDFUTIL::PdfParser", String.format( "PDF File Size: %d", this.fileLength ) );
	}
	
	/**
	 * Seek to the specified offset in file and read the desired number of bytes.
	 * @param offset Offset into the open file to start reading at.
	 * @param bounds Number of bytes to read.
	 * @return A byte array of the requested size; bytes that could not be
	 * read are left zero.
	 */
	public byte[] readBytes( final long offset, final int bounds ) {
		byte[] stream = null;
		
		stream = new byte[ bounds ];
		
		// Move our pointer in the file...
		seekTo( offset );
		
		try {
			if( file.read( stream ) < 0 ) {
				Log.e( "JPDFUTIL::PdfParser", "Error getting bytes!\n");
			}
		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}
		return stream;
	}
	
	/**
	 * Extract a dictionary from the byte array passed in. It scans for the first
	 * occurence of "&lt;&lt;", skipping any other text prior to the beginning of the
	 * dictionary, and copies up to the matching "&gt;&gt;".
	 * @param sourceArray Byte array, or any text. This should represent an object
	 * or other table, so we can extract the dictionary so we can parse it.
	 * @return Returns the dictionary or a zero-length array if none was found.
	 */
	public byte[] extractDictionary( final byte[] sourceArray ) {
		if( sourceArray == null ) return new byte[0];
		
		int idStart = -1;
		int idEnd = -1;
		int openCount = 0;
		for( int i = 0; (i+1) < sourceArray.length; i++ ) {
			if( sourceArray[ i ] == '<' && sourceArray[ i + 1 ] == '<') {
				i++;
				idStart = openCount == 0 ? (i - 1) : idStart;
				openCount++;
			}
			
			if( sourceArray[ i ] == '>' && sourceArray[ i + 1 ] == '>') {
				i++;
				openCount--;
				idEnd = openCount == 0 ? ((i+1) - 1) : idEnd;
			}
			if( idStart > 0 && idEnd > 0 ) break;
		}
		
		int objectSize = (idEnd - idStart) + 1;
		if( objectSize <= 0 ) return new byte[0];
		
		final byte[] objStrRef = new byte[ objectSize ];
		System.arraycopy( sourceArray, idStart, objStrRef, 0, objectSize );
		
		return objStrRef;
	}
	
	/**
	 * Extracts a string value from a byte array. The string must follow the
	 * given key and is delimited by parentheses; an escaped close parenthesis
	 * is part of the string.
	 * <p>BNF definition:</p>
	 * <i>string ::= "(" data ")"</i>
	 * @param sourceArray Source array of bytes to extract string from.
	 * @param key Key of the particular string to extract.
	 * @return Extracted string from the byte array passed in, or null if it
	 * was not found. Escape sequences are replaced by the characters they
	 * stand for.
	 */
	public byte[] extractStringValue( final byte[] sourceArray, final String key ) {
		if( sourceArray == null || key == null ) return null;
		
		final String keyFull = "/" + key;
		final byte[] matchStr = keyFull.getBytes();
		int i, x, idStart, idEnd;
		idStart = idEnd = -1;
		boolean foundMatch = false;
		
		for( i = 0; i + matchStr.length <= sourceArray.length; i++ ) {
			foundMatch = true;
			for( x = 0; x < matchStr.length; x++ ) {
				if( matchStr[x] != sourceArray[i+x] ) {
					foundMatch = false;
					break;
				}
			}
			
			if( foundMatch ) {
				idStart = i;
				break;
			}
		}
		if( idStart < 0 ) return null;
		
		int parenStart = -1;
		for( i = idStart; i < sourceArray.length; i++ ) {
			if( sourceArray[i] == '(' ) {
				parenStart = i;
				break;
			}
		}
		idStart = parenStart;
		
		for( i = idStart; idStart >= 0 && i < sourceArray.length; i++ ) {
			if( sourceArray[i] == ')' && !(sourceArray[i-1] == '\\' && sourceArray[i-2] != '\\') ) {
				idEnd = i;
				break;
			}
		}
		
		if( idStart < 0 || idEnd < 0 ) return null;
		
		final byte[] conversionBuffer = new byte[ sourceArray.length ];
		byte currentByte;
		int conversionIndex = 0;
		for( i = idStart + 1; i < idEnd; i++ ) {
			if( sourceArray[i] != '\\' ) {
				conversionBuffer[conversionIndex] = sourceArray[i];
			} else {
				currentByte = sourceArray[++i];
				switch( currentByte ) {
					case '(' :
					case ')' :
					case '\\' :
						conversionBuffer[conversionIndex] = sourceArray[i];
						break;
					
					case 'n' :
						conversionBuffer[conversionIndex] = '\n';
						break;
					case 'r' :
						conversionBuffer[conversionIndex] = '\r';
						break;
					case 't' :
						conversionBuffer[conversionIndex] = '\t';
						break;
					case 'f' :
						conversionBuffer[conversionIndex] = (byte)'\f';
						break;
					case 'b' :
						conversionBuffer[conversionIndex] = (byte)'\b';
						break;
					default :
						// \ddd: one to three octal digits give the byte's value.
						if( currentByte >= '0' && currentByte <= '7' ) {
							int octal = currentByte - '0';
							for( int d = 1; d < 3 && i + 1 < idEnd && sourceArray[i+1] >= '0' && sourceArray[i+1] <= '7'; d++ ) {
								octal = octal * 8 + ( sourceArray[++i] - '0' );
							}
							conversionBuffer[conversionIndex] = (byte)octal;
						}
						break;
				}
			}
			conversionIndex++;
		}
		
		final byte[] result = new byte[ conversionIndex ];
		System.arraycopy( conversionBuffer, 0, result, 0, result.length );
		
		return result;
	}
	
	/**
	 * Reads the PDF header found by open() and parses the version number.
	 * @return 0 on success, -4 if no version could be read, -7 if no header
	 * was found, -2 if the header offset lies past the end of the file.
	 */
	final int readVersion() {
		if( headerOffset < 0 ) return -7;
		if( headerOffset >= fileLength ) return -2;
		
		final String headerToken = "%PDF-";
		final int maxSize = 255;
		final String br = new String( readBytes( headerOffset, maxSize ) );
		
		int offset = br.indexOf( headerToken );
		int result = -4;
		if( offset < 0 ) return -4;
		offset = offset + headerToken.length();
		
		final String compareStr = br.substring( offset );
		if( compareStr.length() > 2 ) {
			final String testStr = compareStr.substring( 0, 3 );
			if( testStr.matches( "[0-9.]+" ) ) {
				pdfVersion = Float.valueOf( testStr );
				result = 0;
			}
		}
		
		Log.i( "JPDFUTIL::PdfParser", String.format( "PDF File Version: %f", pdfVersion ) );
		return result;
	}

	/**
	 * Reads a set of bytes from the opened file.
	 * @param buffer Empty buffer to read remaining file into.
	 * @return The number of bytes read from this call, -1 on
	 * errors. These kinds of calls are typically looped in the
	 * following manner:<br>
	 * {@code
	 * while( readInto( buffer ) > 0 ){ //do searching }
	 * }
	 */
	public int readInto( final byte[] buffer ) {
		int bytesRead = -1;
		try {
			bytesRead = file.read( buffer );
		} catch( IOException ioe ) {
			ioe.printStackTrace();
		}
		return bytesRead;
	}
	
	/**
	 * Parses the given String for a set of String entries separated by
	 * non-digit characters. The &quot;[&quot; and &quot;]&quot;
	 * characters are usually inspected for as they wrap array entries.
	 * @param text Dictionary to parse.
	 * @param key Key to any possible array values we want to parse.
	 * @return Valid array of numbers found given the key parameter, or null
	 * if none were found or an error occured.
	 */
	public String[] lookupNumberArray( final String text, final String key ) {
		if( text == null || key == null ) return null;
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		if( keyIndex < 0 ) return null;
		final int brStart = text.indexOf( "[", keyIndex );
		final int brEnd = text.indexOf( "]", keyIndex );
		if( brStart < 0 || brEnd < 0 ) return null;
		if( (brStart+1) >= brEnd || brEnd > text.length() ) return null;
		
		final String[] entries = text.substring( brStart+1, brEnd ).split("[\\D]+");
		if( entries.length < 1 ) return null;
		if( entries[0].length() == 0 ) {
			// An empty first entry means the array starts with a non-digit, such as "[ 1 2 1 ]"
			return Arrays.copyOfRange( entries, 1, entries.length );
		}
		
		return entries;
	}
	
	/**
	 * Parses a string for the first hex value wrapped in angle brackets
	 * after the key. Non-word characters separate the values.
	 * @param text Text data to parse.
	 * @param key Key to any hex ID to look for.
	 * @return A String containing the hex value to be discovered, or null
	 * if no data was found.
	 */
	public String lookupHexId( final String text, final String key ) {
		if( text == null || key == null ) return null;
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		if( keyIndex < 0 ) return null;
		final int brStart = text.indexOf( "<", keyIndex );
		final int brEnd = text.indexOf( ">", keyIndex );
		if( brStart < 0 || brEnd < 0 ) return null;
		if( (brStart+1) >= brEnd || brEnd > text.length() ) return null;
		
		final String[] entries = text.substring( brStart+1, brEnd ).split("[\\W]+");
		if( entries.length < 1 ) return null;

		for( int i = 0; i < entries.length; i++) {
			if( entries[i].length() != 0 ) return entries[i];
		}
		
		return null;
	}
	
	/**
	 * Convenience method that starts parsing the document at the position
	 * of the Root and reads all of its pages.
	 * @return ArrayList of the pages found, or null if they could not be read.
	 * @see Page
	 */
	public ArrayList<Page> readPages() {
		ArrayList<Page> pageList = null;
		
		if( rootRef != null ) {
			readRootPages( xrefTables.offsets.get( rootRef[0] ) );
			
			if( pagesRef != null ) {
				if( xrefTables.flags.get( pagesRef[0] ) == true ) {
					// The Pages object is stored in an object stream.
					
					try {
						
						final byte[] objStm = readObjectBytes( xrefTables.offsets.get( pagesRef[0] ), 0, 0 );
						final ObjectStreamIndex objIndex = new ObjectStreamIndex( this, this.chunkSize, objStm );
						
						final byte[] pageRef = objIndex.getObjectBytes( pagesRef[0] );
						if( pageRef != null ) {
							pageList = (ArrayList<Page>) readPagesObjectStream( pageRef );
						}
					} catch( IOException e ) {
						e.printStackTrace();
					}
					
				} else {
					pageList = (ArrayList<Page>) readPagesLegacy( xrefTables.offsets.get(pagesRef[0]) );
					
				}
			}
		}
		
		return pageList;
	}

	/**
	 * Finds the bootstrap location of the xref data and reads the xref
	 * stream chain or the legacy xref tables from there. If no location is
	 * found, the file is scanned for objects instead.
	 * @return Always 0.
	 */
	final int loadXref() {
		// Acquires the bootstrap location in the file
		int position = findStartXref();
		if( position < 0 ) {
			// Failed to find startref - scan the file for objects instead
			Log.i( "JPDFUTIL::PdfParser", "Pointer not if file - trying to manually find startref" );
			scanForRoot();
			
		} else if( isCompressedStream( headerOffset + position ) ) {
			readXrefChain( headerOffset + position );
			this.usesXrefStream = true;
			
		} else {
			// Read traditional trailers and follow Prev chain
			// XREF is a legacy table, and not an XREF STREAM
			Log.i( "JPDFUTIL::PdfParser" ,"===> Reading Legacy reference table <===" );
			readLegacyXref( headerOffset + position );
		}
		
		return 0;
	}
	
	/**
	 * Parses any static array of references for the given key. This differs
	 * from the lookupNumberArray() key in that the separator characters are
	 * also verified. Note that we assume correctly placed white-spaces.
	 * @param text Text block/dictionary with the array and key that should be parsed. 
	 * @param key Key to the array.
	 * @return A parsed array, or null if the key cannot be located or found or the contents
	 * of the array were not correct.
	 */
	public List<Pair<Integer,Integer>> lookupRefPairs( final String text, final String key ) {
		if( text == null || key == null ) return null;
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		if( keyIndex < 0 ) return null;
		final int brStart = text.indexOf( "[", keyIndex );
		final int brEnd = text.indexOf( "]", keyIndex );
		if( brStart < 0 || brEnd < 0 ) return null;
		
		// The next reference is not a valid reference if we've gone past the end array indicator
		int nextRef = text.indexOf( "/", keyIndex+1 );
		if( nextRef > 0 && (nextRef < brStart || nextRef < brEnd) ) return null;
		
		String[] vals = text.substring( brStart, brEnd ).split( "\\D+" );
		Log.v( "JPDFUTIL::PdfParser", "Number of entries: " + vals.length );
		
		String out = "";
		for(String s : vals) {
			out += "["+s+"] ";
		}
		Log.v( "JPDFUTIL::PdfParser", out );	
			
		if( vals.length % 2 > 0 ) {
			// An odd count means there are empty entries; drop them.
			List<String> newValues = new ArrayList<String>();
			for(String s : vals) {
				if( s.length() <= 0 ) continue;
				newValues.add(s);
			}
			if( newValues.size() > 0 ) {
				vals = newValues.toArray(  new String[ newValues.size() ] );
			}
		}
		List<Pair<Integer,Integer>> entries = new ArrayList<Pair<Integer,Integer>>( vals.length / 2);
		for( int k = 0; k < vals.length / 2; k++ ) {
			final int entry = k * 2;
			entries.add( new Pair<Integer,Integer>( Integer.parseInt( vals[entry] ), Integer.parseInt( vals[entry+1] ) ) );
		}
		
		return entries;
	}
	
	/**
	 * Returns the current position of the file pointer.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 * @return The offset of the file pointer in bytes, 0
	 * if the file pointer could not be acquired.
	 */
	public long filePosition() {
		long position = 0;
		try {
			position = file.getFilePointer();
		} catch ( Exception e ) {
			Log.e( "JPDFUTIL::PdfParser", String.format( "Exception " + e + " getting pointer in file." ));
		}
		return position;
	}
	
	/**
	 * Look for one or more names with the key passed in.
	 * @param text Text haystack.
	 * @param key the Key to check
	 * @return An array of names associated with the key, or null
	 * if there are none. Returns an array of length 1 if a single
	 * name was returned.
	 */
	public String[] lookupNames( final String text, final String key ) {
				
		if( text == null || key == null ) return null;
		final String fullKey = "/" + key;
		final int keyIndex = text.indexOf( fullKey );
		if( keyIndex < 0 ) return null;

		
		if( (keyIndex + fullKey.length()) >= text.length() ) return null;
		final String textToCheck = text.substring( keyIndex + fullKey.length() ).trim();
		
		int brStart = textToCheck.indexOf( "[" );
		int brEnd = textToCheck.indexOf( "]" );
		
		// An array follows unless a name comes before the first bracket.
		boolean isArray = false;
		int nextRef = textToCheck.indexOf( "/" );
		if( nextRef < 0 || ( brStart > 0 && brStart < nextRef ) ) {
			isArray = true;
		}
		
		String[] entries = null;
		List<String> names = null;

		if( isArray ) {
			if( brStart < 0 || brEnd < 0 ) return null;
			if( (brStart+1) >= brEnd || brEnd > textToCheck.length() ) return null;
			
			entries = textToCheck.substring( brStart+1, brEnd ).trim().split( "/" );
			if( entries == null ) return null;
			names = new ArrayList<String>();
			
			for( String name : entries ) {
				if( name.length() <= 0 ) continue;
				names.add( name.trim() );
			}
			if( names.size() <= 0 ) return null;
			
		} else {
			if( nextRef < 0 ) return null;
			
			entries = textToCheck.split( "(/|[>]+)" );
			if( entries == null ) return null;
			names = new ArrayList<String>();
			
			for( String name : entries ) {
				if( name.length() <= 0 ) continue;
				names.add( name.trim() );
				break;
			}
			if( names.size() <= 0 ) return null;
			
		}
		
		String[] nameArray = names.toArray( new String[ names.size() ] );
		
		for( String s : nameArray ) {
			Log.v( "JPDFUTIL::PdfParser", "[" + s.trim() + "] " );
		}
		
		return nameArray;
	}
	
	/**
	 * Reads the next line of text from the file. This method should be
	 * used for any parsing that requires lines.
	 * @return The next line after the current position of the file.
	 * Null if the end of file is reached or the file is not open.
	 * @see RandomAccessFile#readLine()
	 */
	public String readLine() {
		final RandomAccessFile raf = this.file;
		if( raf == null ) return null;
		
		String line = null;
		
		try {
			if( raf.getFilePointer() <= file.length() ) {
				line = file.readLine();
			} else {
				Log.e( "JPDFUTIL::PdfParser", String.format( "Attempting to access ref outside file." ));
			}
		} catch ( IOException e ) {
			Log.e( "JPDFUTIL::PdfParser", String.format( "IOException " + e + " reading in file." ));
			
		}
		
		return line;
	}
	
	/**
	 * Closes the file when the parser is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	/**
	 * Closes the file so that it is properly cleaned up for later opening.
	 * This method nulls the internal reference so that it can be collected
	 * by the garbage collector.
	 * <p><em><b>This method is not Thread-safe.</b></em></p>
	 * @throws IOException Thrown by the inline file.close() call.
	 */
	void close() throws IOException {
		if( file != null ) {
			file.close();
			file = null;
		}
	}

}
