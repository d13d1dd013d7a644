/*
 * Streams each temp file of the current job to a printer over a raw TCP connection on port 9100,
 * through one PassthroughWriter. When TempFileManager holds no files, no connection is opened and
 * the method just returns. Files outside the page range are skipped unless the job uses
 * compression 1 or the document is a PDF or text file, and PDF files may be rotated before
 * sending. The socket is closed on both success and failure, and any error is rethrown to the
 * caller.
 */
package com.galmerio.printservicepluginlib.print;

import android.content.Context;
import android.util.Log;

import com.galmerio.pdf.common.PassthroughWriter;
import com.galmerio.pdf.common.JobSettings;
import com.galmerio.pdf.PdfPageTool;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class PrinterSender {
	private  static  String LOG_TAG = "Print";
	public static void sendFileToPrinter(Context currentContext, String documentPath, String printJobName, String hostNameOrIP, JobSettings printSettings) throws Exception {
		Log.i(LOG_TAG, "sendFileToPrinter() <<");

		// Check how many files we have to print
		int fileCount = TempFileManager.getFileCount();
		
		if (fileCount > 0) {
			// Establish the terminal connection to the printer
			Socket printerSocket;
			try {
				InetAddress ipAddress = InetAddress.getByName(hostNameOrIP);
				// Resolution and connection failures are logged and rethrown before anything is
				// written.
				printerSocket = new Socket (ipAddress, 9100);
			}  catch (Exception e) {
				Log.e(LOG_TAG, "Socket creation failed!");
				throw e;
			}

			try {
				// Open the output stream
				OutputStream socketOutputStream = printerSocket.getOutputStream();
					
				PassthroughWriter passthroughWriter = new PassthroughWriter(currentContext, socketOutputStream);
					
				int i = 0;

				// Runs once per temp file: i selects the file while fileCount counts down. For
				// example, 3 files give i = 0, 1, 2.
				do {
					// Example: a .jpg path with marginLeft 2, marginTop 3 and four files sends
					// only i = 1 and 2, because the range is 1-based.
					if (printSettings.compression == 1 || documentPath.toLowerCase().endsWith(".pdf") || documentPath.toLowerCase().endsWith(".txt") || ((i + 1) >= printSettings.marginLeft && (i + 1) <= printSettings.marginTop) ){
						
						String fileName = TempFileManager.getFile(i);
						File printFile = new File(fileName);
						if (fileName.toLowerCase().endsWith(".pdf")) {
							
							PdfPageTool pageTool = new PdfPageTool();
							pageTool.open(printFile);
							short defaultOrientation = pageTool.getPdfPageOrientation(currentContext);
							File rotatedFile;
							// Fall back to the original file when no rotated copy could be made
							if (printSettings.scaleX != defaultOrientation && printSettings.orientation == 1 && (rotatedFile = pageTool.createRotatedPdf(currentContext)) != null) {
								passthroughWriter.passthrough(rotatedFile, printSettings);
								rotatedFile.delete();
							}
							else {
								passthroughWriter.passthrough(printFile, printSettings);
							}
						}
						else {
							passthroughWriter.passthrough(printFile, printSettings);	
						}
					}
					// Flushed on every pass, including passes that skip their file.
					socketOutputStream.flush();
					i++;
				} while (--fileCount > 0);
				printerSocket.close();
			}
			catch (Exception e) {
				printerSocket.close();
				throw e;
			}

		} 
		Log.i(LOG_TAG, "sendFileToPrinter() >>");
	}
	

}
