package com.galmerio.pdf.common;

import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the PDF reader and the object writers.
 */
public final class PdfUtils {

	private PdfUtils() {
	}

	/**
	 * A suffix that makes a copied file's name unique, e.g. "report_20261216170312123.pdf".
	 */
	public static String getUniqueSuffix() {
		return String.format(Locale.US, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS%1$tL", System.currentTimeMillis());
	}

	/**
	 * A random hexadecimal id, used to name the backing files of stream objects.
	 */
	public static String randomId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Encodes text as a PDF text string: a literal string with (, ) and \ escaped when every
	 * character is ASCII, otherwise a hexadecimal UTF-16BE string with its byte order mark.
	 * A null text gives the empty string "()".
	 */
	public static String encodeText(String text) {
		if (text == null) {
			return "()";
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 0x7E) {
				StringBuilder hex = new StringBuilder("<FEFF");
				for (char c : text.toCharArray()) {
					hex.append(String.format("%04X", (int) c));
				}
				return hex.append('>').toString();
			}
		}
		return "(" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
	}
}
