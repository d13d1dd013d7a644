package com.galmerio.pdf;

import android.util.Log;

import com.galmerio.pdf.common.PdfConstants.Filter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.Inflater;

class PdfStream extends PdfObjectBase
{
	private int predictor = 1;
	private int colors = 1;
	private int bitsPerComponent = 8;
	private int columns = 1;

	byte[] data = null;
	int length = 0;
	ArrayList<Filter> filters = new ArrayList<Filter>();
	PdfParser parser = null;

	PdfStream(PdfParser parser, int offset, int generation, byte[] objdata)
	{
		super(offset, generation);
		this.parser = parser;
		parseStream(objdata);
	}

	PdfStream(PdfParser parser, int offset, byte[] objdata)
	{
		super(offset);
		this.parser = parser;
		parseStream(objdata);
	}

	/**
	 * Applies the predictor for each row of color components.  If out is null, the function
	 * will only return the array size needed to store the unpredicted bytes.  Otherwise,
	 * if out is set, it will be the unpredicted array.
	 * 
	 * @param predictor The predictor algorithm
	 * @param in The stream of bytes to be unpredicted
	 * @param out The unpredicted byte array, null if the size is to be returned only
	 * @param colors Number of color components
	 * @param bpc Number of bits per component
	 * @param columns The number of color component columns
	 * @return The number of entries in the unpredicted array
	 * @throws IOException The error with the parsing for unpredictability
	 */
	private static int applyPredictor(final int predictor, final BufferedInputStream in, byte[] out,
			final int colors, final int bpc, final int columns) throws IOException
	{
		int avail = in.available();
		int consumed = 0;
		int pos = 0;
		long bitsPerPixel = (long) colors * bpc;
		if (bitsPerPixel <= 0 || columns <= 0 || bitsPerPixel > 8L * avail
				|| columns > (8L * avail) / bitsPerPixel) {
			// A single row does not fit into the available data
			return pos;
		}
		int bpp = (int) ((bitsPerPixel + 7) / 8);
		int rowsize = (int) ((columns * bitsPerPixel + 7) / 8) + bpp;
		byte[] line = new byte[rowsize];
		byte[] lastLine = new byte[rowsize];
		int predfn = 0;

		try {
			while(avail > consumed) {
				int rd = 0;
				if (predictor >= 10) {
					predfn = in.read();
					if (predfn == -1)
						break;
					predfn += 10; // Each PNG row starts with its filter type; map it to 10..14
				} else {
					predfn = predictor;
				}

				// Read the whole line
				for (int j = bpp; j < rowsize; j += rd) {
					rd = in.read(line, j, rowsize - j);
					if (rd == -1)
						break;
					consumed += rd;
				}
				if (rd == -1)
					break;

				switch (predfn) {
				case 2: // Tiff (sub from left)
				{
					for (int i = bpp; i < rowsize; i++) {
						line[i] = (byte) ((line[i] & 0xff) + (line[i - bpp] & 0xff));
						if (out != null)
							out[pos] = line[i];
						pos ++;
					}
				}
				break;
				case 10: // None
				{
					for (int i = bpp; i < rowsize; i++) {
						if (out != null)
							out[pos] = line[i];
						pos ++;
					}
				}
				break;
				case 11: // Left
				{
					for (int i = bpp; i < rowsize; i++) {
						line[i] = (byte) ((line[i] & 0xff) + (line[i - bpp] & 0xff));
						if (out != null)
							out[pos] = line[i];
						pos ++;
					}
				}
				break;
				case 12: // Up
				{
					for (int i = bpp; i < rowsize; i++) {
						line[i] = (byte) ((lastLine[i] & 0xff) + (line[i] & 0xff));
						if (out != null)
							out[pos] = line[i];
						pos++;
					}
				}
				break;
				case 13: // Average
				{
					for (int i = bpp; i < rowsize; i++) {
						line[i] = (byte) ((line[i] & 0xff) + (((line[i - bpp] & 0xff) + (lastLine[i] & 0xff)) / 2));
						if (out != null)
							out[pos] = line[i];
						pos ++;
					}
				}
				break;
				case 14: // Paeth
				{
					for (int i = bpp; i < rowsize; i++) {
						int a = line[i - bpp] & 0xff;
						int b = lastLine[i] & 0xff;
						int c = lastLine[i - bpp] & 0xff;
						int value = a + b - c;
						int absA = value - a;
						int absB = value - b;
						int absC = value - c;

						if (absA < 0) absA = -absA;
						if (absB < 0) absB = -absB;
						if (absC < 0) absC = -absC;
						
						if (absA <= absB && absA <= absC)
							line[i] += a;
						else if (absB <= absC)
							line[i] += b;
						else
							line[i] += c;
						if (out != null)
							out[pos] = line[i];
						pos ++;
					}
				}
				break;
				}
				System.arraycopy(line, 0, lastLine, 0, lastLine.length);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return pos;
	}

	private void parseStream(byte[] objdata)
	{		
		if (objdata == null)
			return;
		int startRaw = 0;
		int endRaw = 0;
		int endKeyword = 0;
		for (int j = 0; (j + 5) <= objdata.length ; j++) {
			if (((j + 5) <= objdata.length) &&
					objdata[j+0] == 's' &&
					objdata[j+1] == 't' &&
					objdata[j+2] == 'r' &&
					objdata[j+3] == 'e' &&
					objdata[j+4] == 'a' &&
					objdata[j+5] == 'm') {
				j = j + 6;
				while(objdata[j] == '\n' || objdata[j] == '\r')
					j++;
				startRaw = j;
				j--; // the end keyword may follow at once, for empty data
			} else if (((j+8) <= objdata.length) &&
					objdata[j+0] == 'e' &&
					objdata[j+1] == 'n' &&
					objdata[j+2] == 'd' &&
					objdata[j+3] == 's' &&
					objdata[j+4] == 't' &&
					objdata[j+5] == 'r' &&
					objdata[j+6] == 'e' &&
					objdata[j+7] == 'a' &&
					objdata[j+8] == 'm') {
				endKeyword = j;
				j--;
				while(j >= startRaw && (objdata[j] == '\n' || objdata[j] == '\r'))
					j--;
				endRaw = j;
			}
			if (startRaw != 0 && endRaw != 0)
				break;
		}
		int len = (endRaw - startRaw) + 1;
		String objstr = new String(objdata);
		String subobjdata = objstr.substring(0, startRaw);
		length = parser.lookupInt(subobjdata, "Length");
		// The Length key wins when it ends the data among the line ends before the end keyword:
		// the data's own last bytes may be CR or LF.
		if (length > len && startRaw + length <= endKeyword)
			len = length;
		data = new byte[len];
		System.arraycopy(objdata, startRaw, data, 0, len);
		if (length != len) {
			Log.d("JPDFUTIL", "Key Length=[" + length + "] Raw Data Size=[" + len + "]");
			Log.w("JPDFUTIL", "Mismatch value between Length key and size of parsed stream.");
			length = len;
		}
		Filter noFilter = null;
		String[] filterNames = parser.lookupNames(subobjdata, "Filter");
		if (filterNames != null) {
			for (String f : filterNames) {
				if (f.matches(noFilter.FLATEDECODE.getPdfName()))
					filters.add(noFilter.FLATEDECODE);
			}
		} else { // no filters specified in stream dictionary
			if(len > 0 && data[len - 1] != '\n' && data[len - 1] != '\r') {
				byte[] nd = new byte[len + 1];
				System.arraycopy(data, 0, nd, 0, len);
				nd[len] = '\n';
				data = nd;
			}
		}
		int pval = parser.lookupInt(subobjdata, "Predictor");
		if (pval > 0) {
			predictor = pval;

			int colorval = parser.lookupInt(subobjdata, "Colors");
			if (colorval > 0)
				colors = colorval;

			int bitval = parser.lookupInt(subobjdata, "BitsPerComponent");
			if (bitval > 0)
				bitsPerComponent = bitval;

			int colval = parser.lookupInt(subobjdata, "Columns");
			if (colval > 0)
				columns = colval;
		}
	}

	private byte[] inflate(byte[] rawData) throws IOException
	{
		boolean needMore = true;
		ByteArrayOutputStream baos = null;
		if (rawData != null) {
			byte[] src = rawData;
			while(needMore) {
				needMore = false;
				Inflater decompresser = new Inflater();
				decompresser.setInput(src);

				int origSize = src.length;
				baos = new ByteArrayOutputStream(origSize);
				int inputBytes = origSize;
				int maxBytes = 512000;
				int bytesToRead = (inputBytes < maxBytes) ? inputBytes : maxBytes;
				byte[] result = new byte[bytesToRead];

				try {
					while(!decompresser.finished()) {
						int bytesRead = decompresser.inflate(result);
						baos.write(result, 0, bytesRead);
						if (decompresser.getRemaining() != 0)
							continue;
						// Have reached the end of the currently
						// known data set.
						break;
					}
				} catch (Exception e) {
					// Inflating often fails on the last byte; drop it and retry once.
					// A failure elsewhere keeps what was decoded before it.
					if(src.length > 10 && src == rawData)
					{
						needMore = true;
						byte[] pos = new byte[src.length - 1];
						System.arraycopy(src, 0, pos, 0, src.length - 1);
						src = pos;
					}
				}
				decompresser.end();
			}

			byte[] result = baos.toByteArray();
			
			return unpredict(predictor, result, colors, bitsPerComponent, columns);
		}
		return null;
	}

	public byte[] decode()
	{
		try {
			return applyFilters(data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Applies the predictor for each row of color components.
	 * 
	 * @param predictor The predictor algorithm
	 * @param data The byte array to be unpredicted
	 * @param colors Number of color components
	 * @param bpc Number of bits per component
	 * @param columns The number of color component columns
	 * @return The unpredicted array
	 * @throws IOException The error with the parsing for unpredictability
	 */
	byte[] unpredict(final int predictor, byte[] data, final int colors, final int bpc, final int columns) throws IOException
	{
		if (predictor > 1) {
			int size = 0;
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			BufferedInputStream bis = new BufferedInputStream(bais);
			size = applyPredictor(predictor, bis, null, colors, bpc, columns);
			bais.close();
			bis.close();

			byte[] pd = new byte[size];

			bais = new ByteArrayInputStream(data);
			bis = new BufferedInputStream(bais);
			applyPredictor(predictor, bis, pd, colors, bpc, columns);
			bais.close();
			bis.close();

			return pd;
		}

		return data;
	}

	public byte[] applyFilters(byte[] olddata) throws IOException
	{
		byte[] newdata = olddata;
		for (Filter filter : filters) {
			switch (filter) {
			case FLATEDECODE:
				newdata = inflate(newdata);
				break;
			default:
				break;
			}
			if (newdata == null)
				break;
		}
		return newdata;
	}

	@Override
	public int findIndex(String key)
	{
		if (key.matches("Length")) {
			return length;
		}
		return super.findIndex(key);
	}
}
