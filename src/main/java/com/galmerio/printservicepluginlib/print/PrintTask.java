/*
 * Sends the current temp document to a printer address in the background and reports the outcome
 * to a PrintListener. runPrintJob names the job after the document file, logs Google Analytics and
 * Firebase events when a printer is selected and analytics are enabled, then hands off to
 * PrinterSender; any exception turns the result into -1. onPreExecute must run first because it
 * creates the Firebase instance that sendFirebaseEvents uses. Temp files are cleaned up on both
 * the finish path and the cancel path.
 */
package com.galmerio.printservicepluginlib.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galmerio.pdf.common.JobSettings;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;

public class PrintTask extends AsyncTask<Void, Void, Integer> {
    static String LOG_TAG = "PrintTask";
    Context context;

    String printerAddress;
    JobSettings printSettings;

    PrintListener callback;
    private boolean  cancelReported = false;
    private FirebaseAnalytics analytics;
    
	private Tracker tracker = null;

    public PrintTask(Context currentContext, String printerAddress, JobSettings printSetting, PrintListener printJobCallback) {
        context = currentContext;
        callback = printJobCallback;
        this.printerAddress = printerAddress;
        this.printSettings = printSetting;
    }

    protected Integer runPrintJob(Void... params) {
        Log.i(LOG_TAG, "doInBackground()");
        int result;
        
        try {
			String documentPath = TempFileManager.getDocumentPath();
			Log.e("TAG","Globals.absFileName: " + documentPath);
			// Keeps the text after the last slash as the job title; for /data/x/report.pdf the
			// title is report.pdf, and a path with no slash is used whole.
			printSettings.title = documentPath.substring(documentPath.lastIndexOf("/") + 1);
			// Both analytics calls run before the document is sent, so they are logged even when
			// sending later fails, and an exception inside them also yields -1.
			sendTrackingEvents();
			sendFirebaseEvents();
			PrinterSender.sendFileToPrinter(context, documentPath, null, printerAddress, printSettings);

			// 1 means sent; deliverResult treats any other value as an error code and passes it to
			// onError.
			result = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = -1;
		}

        return result;
    }

    protected void deliverResult(Integer result) {
        Log.i(LOG_TAG, "onPostExecute()");
		super.onPostExecute(result);
        // Temp files are removed before the listener is called, whatever the outcome.
        TempFileManager.cleanup();
		if(callback != null){
            if (this.isCancelled() && !cancelReported) {
                callback.onCancelled();
            } else if (result.intValue() == 1) {
                callback.onSuccess();
            } else {
                callback.onError(result.intValue());
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return runPrintJob(params);
    }

    @Override
    protected void onCancelled() {
        Log.i(LOG_TAG, "onCancelled()");
        super.onCancelled();
        // onPostExecute does not run for a cancelled task, so its temp files are removed here.
        TempFileManager.cleanup();
        notifyCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        Log.i(LOG_TAG, "onPreExecute()");
        super.onPreExecute();
        // Created on the main thread before doInBackground runs, because sendFirebaseEvents reads
        // it there.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    private void notifyCancelled() {
        if (callback != null && this.isCancelled() && !cancelReported) {
            cancelReported = true;
            callback.onCancelled();
        }
    }

	/**
	 * Maps punch codes 14 and 15 to the two unit labels; any other code reads as Off.
	 */
	private String getPunchName(short code) {
		switch (code) {
			case 14:
				return "Punch unit 1";
			case 15:
				return "Punch unit 2";
			default:
				return "Off";
		}
	}
	
	/**
	 * Maps numeric paper size codes to names for the analytics label; unknown codes fall back to
	 * Letter, the same label as code 1.
	 */
	private String getPaperSizeName(short sizeCode) {
		switch (sizeCode) {
			case 1:
				return "Letter";
			case 5:
				return "Legal";
			case 4:
				return "Ledger";
			case 8:
				return "A3";
			case 9:
				return "A4";
			case 11:
				return "A5";
			case 70:
				return "A6";
			case 12:
				return "B4";
			case 13:
				return "B5";
			case 88:
				return "B6";
			default:
				return "Letter";
		}
	}

	/**
	 * Staple labels for codes 11, 10 and 3; any other code reads as Off.
	 */
	private String getStapleName(short code) {
		switch (code) {
			case 11:
				return "Front";
			case 10:
				return "Back";
			case 3:
				return "Booklet";
			default: 
				return "Off";
		}
	}

    private void sendTrackingEvents() {
		// Nothing is sent unless a printer is selected, settings exist and analytics are enabled
		// in the store.
		if (PrintSettingsStore.getPrinter() != null && printSettings != null && PrintSettingsStore.isAnalyticsEnabled()) {
	
			tracker = getTracker();
			if(tracker == null)
				return;
	
			tracker.send(new HitBuilders.EventBuilder().setCategory("Device Selection").setAction("Select").setLabel(PrintSettingsStore.getPrinter().getModel()).build());

			// Scan-enabled devices are labeled A4 Device.
			if (PrintSettingsStore.getPrinter().getScanEnabled()) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Device Selection").setAction("Select").setLabel("A4 Device").build());
			}
			
			if (PrintSettingsStore.getPrinter().getColor()) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Device Selection").setAction("Select").setLabel("Color Device").build());
			}
			
			//Print
			if(printSettings.copies == 2){
				// A copies value of 2 marks the job as a color print, both here and in
				// sendFirebaseEvents.
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Color Print").build());
			}
			
			// The paper size label comes from scaleY, passed through getPaperSizeName.
			tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel(getPaperSizeName(printSettings.scaleY)).build());
	
			if (printSettings.scaleX == 1) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Portrait").build());
			}
			
			boolean duplexTypeLongEdge = false;
			// Long edge applies when exactly one of colorMode == 2 and scaleX == 1 holds. For
			// example, colorMode 2 with scaleX 1 gives short edge.
			if(printSettings.pageRange.get(1) && ((printSettings.colorMode == 2) ^ (printSettings.scaleX == 1))){
				duplexTypeLongEdge = true;
			}
			
			// Sent only when bit 1 of pageRange is set, and the flip edge label comes from the
			// check above.
			if(printSettings.pageRange.get(1)){
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Duplex: " +  (duplexTypeLongEdge ? "Flip on long edge" : "Flip on short edge")).build());
			} 
		
			// The value of orientation is reported as the pages-per-sheet count, so values of 1 or
			// less send no event.
			if (printSettings.orientation > 1) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Pages Per Sheet").setValue(printSettings.orientation).build());
			}
			
			if(printSettings.offsetX == 1){
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Collate").build());
			}
			
			// Bits 0 and 1 of duplexPages turn on the staple and punch events, whose labels come
			// from fillRule and textMode.
			if(printSettings.duplexPages.get(0)){
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Staple: "+  getStapleName(printSettings.fillRule)).build());
			}
			
			if(printSettings.duplexPages.get(1)){
				tracker.send(new HitBuilders.EventBuilder().setCategory("Print").setAction("PDF Direct Print").setLabel("Punch " + getPunchName(printSettings.textMode)).build());
			}
			
			// The three Authentication events are driven in turn by embedFonts, drawBorders and
			// flipped.
			if(printSettings.embedFonts) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Feature").setAction("Authentication").setLabel("User Login").build());
			}
	
	        if(printSettings.drawBorders) {
	        	tracker.send(new HitBuilders.EventBuilder().setCategory("Feature").setAction("Authentication").setLabel("Job Accounting").build());
	        }
	        
	        if(printSettings.flipped) {
	        	tracker.send(new HitBuilders.EventBuilder().setCategory("Feature").setAction("Authentication").setLabel("Private Print").build());
	        }
			
		}
	}
	
	/**
	 * Example: marginLeft 2 and marginTop 6 give 5 pages; orientation 2 makes that ceil(5 / 2) =
	 * 3, and a rotation value of 2 doubles it to 6. Returns 0 only when the printer and the
	 * settings are both missing.
	 */
	private int calculateTotalPages(){
		int totalPrint = 0;
		if(PrintSettingsStore.getPrinter() != null || printSettings != null){
			// The copy count multiplied in below is read from rotation.
			short copies = printSettings.rotation;
			int pages = printSettings.marginTop - printSettings.marginLeft + 1;
			// With compression set to 1, the range is ignored and the document's full page count
			// is used.
			if (printSettings.compression == 1) {
				pages = TempFileManager.getPageCount();
			}
			
			if (printSettings.orientation > 1) {
				pages = (int)Math.ceil(pages  / (double)printSettings.orientation);
			}
	        
			// TIFF files are counted with all of their pages
			if(TempFileManager.isTiff(TempFileManager.getDocumentPath())) {
				pages = TempFileManager.getPageCount();
			}
			
			totalPrint =  pages;
			totalPrint = totalPrint * copies;
	    	Log.d(LOG_TAG, "addFirebaseGoogleAnalyticsData() - Total Print: " + totalPrint);
		}
		
		return totalPrint;
	}
	
    private void sendFirebaseEvents() {
		if(PrintSettingsStore.getPrinter() == null || printSettings == null || !PrintSettingsStore.isAnalyticsEnabled() || context == null){
			return;
		}
		// The first event carries the model, color or monochrome, and the page total; the second,
		// in a fresh bundle, carries only the total under an event name chosen by color.
		Bundle bundle = new Bundle();
		boolean isColorPrint = false;
		// Print
		if (printSettings.copies == 2){
			isColorPrint = true;
		}
		int totalPrint = calculateTotalPages();
		Log.d(LOG_TAG, "addFirebaseGoogleAnalyticsData() - isColorPrint: " + isColorPrint);

		bundle.putString("ModelName", PrintSettingsStore.getPrinter().getModel());
		bundle.putString("PrintedType", isColorPrint ? "Color" : "Monochrome");
		bundle.putInt("value", totalPrint);
		analytics.logEvent("GA_Print_Device_Model", bundle);
		
		bundle = new Bundle();
		String eventName = isColorPrint ? "GA_Print_Colored" : "GA_Print_Monochrome";
		bundle.putInt("value", totalPrint);
		analytics.logEvent(eventName, bundle);
    }
    
    /**
     * The tracker is created lazily once per task, and its choice depends on getBrand. The
     * method is synchronized so concurrent callers share one tracker.
     */
    public synchronized Tracker getTracker() {
		// The brand stored in PrintSettingsStore picks the tracking id: brand 1 gets the first,
		// and any other value gets the second.
		if(tracker == null){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			
			if(PrintSettingsStore.getBrand() == 1){
				tracker = analytics.newTracker("UA-XXXXXXXX-1");
			}else {
				tracker = analytics.newTracker("UA-XXXXXXXX-2");
			}
		}
		tracker.a(true);
	      
		return tracker;
	}
}
