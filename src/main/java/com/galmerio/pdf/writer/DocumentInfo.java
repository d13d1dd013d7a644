/*
 * Writes the document information dictionary as one PDF object and derives a document id from the
 * same metadata. writeContent emits the object header, a CreationDate string built from the
 * calendar and its zone and DST offsets, then Author, Creator, Producer and Title passed through
 * PdfUtils.encodeText, and closes the dictionary. getDocumentId hashes author, creator, producer
 * and the same date string with MD5 once and keeps the result in digest. Both methods dereference
 * creationDate directly, and getDocumentId also dereferences author, creator and producer.
 */
package com.galmerio.pdf.writer;

import com.galmerio.pdf.common.PdfUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class DocumentInfo extends PdfObject {

	private String title;
	private String author;
	private String creator;
	private String producer;
	private Calendar creationDate;
	private byte[] digest;

	@Override
	public void writeContent() {
		try {
			this.writeObjectHeader();
			// Calendar offsets are in milliseconds, so dividing by 1000 gives seconds; for
			// example, UTC+05:30 gives 19800.
			int utcOffset = (creationDate.get(Calendar.ZONE_OFFSET) + creationDate
					.get(Calendar.DST_OFFSET)) / 1000;
			// 19800 / 3600 gives 5 hours and (19800 % 3600) / 60 gives 30 minutes. West of UTC
			// both parts are negative, for example -12600 gives -3 and -30, so only the hours
			// carry the sign and the minutes are printed through Math.abs as -03'30'.
			int utcOffsetHours = utcOffset / 3600;
			int utcOffsetMinutes = (utcOffset % 3600) / 60;
			String dataStr = String.format("/%s",
					"CreationDate");
			// Calendar.MONTH is zero-based, hence the +1, and %+03d always prints a sign before
			// two hour digits, ending the string in a form such as +05'30'.
			dataStr += String.format(
					"%s%s%04d%02d%02d%02d%02d%02d%+03d'%02d'%s", "(",
					"D:", creationDate.get(Calendar.YEAR),
					creationDate.get(Calendar.MONTH) + 1,
					creationDate.get(Calendar.DAY_OF_MONTH),
					creationDate.get(Calendar.HOUR_OF_DAY),
					creationDate.get(Calendar.MINUTE),
					creationDate.get(Calendar.SECOND), (int)utcOffsetHours,
					Math.abs((int)utcOffsetMinutes), ")");
			dataStr += String.format("/%s", "Author");
			dataStr += String
					.format("%s", PdfUtils.encodeText(author));
			dataStr += String.format("/%s", "Creator");
			dataStr += String
					.format("%s", PdfUtils.encodeText(creator));
			dataStr += String.format("/%s", "Producer");
			dataStr += String
					.format("%s", PdfUtils.encodeText(producer));
			dataStr += String.format("/%s", "Title");
			dataStr += String.format("%s", PdfUtils.encodeText(title));
			this.writeRaw(dataStr.getBytes());
			this.writeEndObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public byte[] getDocumentId() {
		// The hash is computed on the first call and cached, so later field changes do not change
		// the id. If MD5 is unavailable the trace is printed, null is returned, and the next call
		// tries again.
		if (digest == null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(author.getBytes());
				md.update(creator.getBytes());
				md.update(producer.getBytes());
				int utcOffset = (creationDate.get(Calendar.ZONE_OFFSET) + creationDate
						.get(Calendar.DST_OFFSET)) / 1000;
				int utcOffsetHours = utcOffset / 3600;
				int utcOffsetMinutes = (utcOffset % 3600) / 60;
				md.update(String.format("%s%04d%02d%02d%02d%02d%02d%+03d'%02d'", "D:", 
						creationDate.get(Calendar.YEAR),
						creationDate.get(Calendar.MONTH) + 1,
						creationDate.get(Calendar.DAY_OF_MONTH),
						creationDate.get(Calendar.HOUR_OF_DAY),
						creationDate.get(Calendar.MINUTE),
						creationDate.get(Calendar.SECOND),
						(int)utcOffsetHours, Math.abs((int)utcOffsetMinutes)).getBytes());
				digest = md.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return digest;
	}

	protected DocumentInfo() {
		super(null);
	}
}
