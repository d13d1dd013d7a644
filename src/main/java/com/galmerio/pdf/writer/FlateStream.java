/*
 * A PdfStream that registers the FlateDecode filter as it is built. Instances come only from
 * create, since the constructor is private.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.ScratchFile;
import com.galmerio.pdf.common.PdfConstants.Filter;

public class FlateStream extends PdfStream {

	private FlateStream(ScratchFile output, int id) {
		super(output, id);
		addFilter(Filter.FLATEDECODE);
	}

	public static FlateStream create(ScratchFile output, int id) {
		return new FlateStream(output, id);
	}

}
