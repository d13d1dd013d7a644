/*
 * Runs an Android print service that prints one job at a time. When a job is queued and no task is
 * running, the service starts the job, copies its document into the external cache and registers
 * the copy with TempFileManager. It then fills a JobSettings from the job's attributes, the
 * default shared preferences and values held in PrintSettingsStore, and runs a PrintTask with
 * itself as listener. The success, error and cancel callbacks settle currentJob and call
 * startNextJob, which clears printTask and passes the first still-queued active job back to
 * onPrintJobQueued. PrintSettingsStore is loaded on connect and saved on disconnect.
 */
package com.galmerio.printservicepluginlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.galmerio.pdf.common.JobSettings;
import com.galmerio.pdf.PdfPageTool;
import com.galmerio.printservicepluginlib.devicelist.MediaTypeMapper;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;
import com.galmerio.printservicepluginlib.print.PrintListener;
import com.galmerio.printservicepluginlib.print.PrintTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Print service that copies each queued job's document into the external cache, builds
 * JobSettings from the job attributes and saved preferences, and runs a PrintTask whose outcome
 * comes back through the PrintListener callbacks below.
 */
public class GalmerioPrintService extends PrintService implements PrintListener {
	
    static String TAG = "KPrintService";
    
    /**
     * Set true in onConnected and false in onDisconnected.
     */
    boolean connected;
    
    /**
     * Only one job is tracked: one job prints at a time, and a job queued meanwhile stays queued
     * until the running task reports, so the completion and cancel callbacks act on this job.
     */
    PrintJob currentJob;
    
    /**
     * The task for currentJob, or null before the first job and after startNextJob;
     * onPrintJobQueued reads it to tell whether a job is still in progress.
     */
    PrintTask printTask;

	@Override
    protected void onConnected() {
        Log.i(TAG, "onConnected()");        
        connected = true;
        
        // Stored settings are loaded here, before any job reads the printer, paper source or media
        // type from PrintSettingsStore, and are written back in onDisconnected.
        PrintSettingsStore.load(this);
    	
        // The mapper gets the resources on connect, before applyPrintPreferences asks it for media
        // type names.
        MediaTypeMapper.setResources(this.getResources());
        
        super.onConnected();
    }

    @Override
    protected void onDisconnected() {
        Log.i(TAG, "onDisconnected()");
        
        connected = false;
    	
        PrintSettingsStore.save(this);
        
        super.onDisconnected();
    }

    @Override
    protected void onPrintJobQueued(final PrintJob job) {
        Log.i(TAG, "onPrintJobQueued()");
        // While a task runs, the job stays queued; startNextJob starts it when the task reports.
        if (printTask != null && printTask.getStatus() != AsyncTask.Status.FINISHED) {
        	return;
        }
        // currentJob is replaced before the null check, so a null job leaves nothing tracked and
        // starts no task.
        currentJob = job;
        
        if (currentJob == null) {
        	return;
        }
        
        // The start call is skipped for a job that is no longer queued; jobs passed in by
        // startNextJob are always queued, because that loop checks isQueued first.
        if (currentJob.isQueued()) {
        	currentJob.start();
        }
        
        // The copy sets TempFileManager's document path, cache directory and page count before the
        // task for this job is created.
        copyJobDataToCache(job);
        // A job whose document could not be copied has failed already and gets no task.
        if (job.isFailed()) {
        	startNextJob();
        	return;
        }
        
        JobSettings printerSettings = buildJobSettings(job);

        // Without a stored printer only an error is logged; the task below is still created and
        // run.
        if (PrintSettingsStore.getPrinter() != null) {
            PrintSettingsStore.getPrinter().setListener(printerSettings);
        } else {
            Log.e(TAG, getString(R.string.err_device_connect));
        }

        // The task gets the application context, the printer's local id, the settings and this
        // service as PrintListener, so its outcome arrives in onSuccess, onError or onCancelled.
        printTask = new PrintTask(getApplicationContext(), job.getInfo().getPrinterId().getLocalId(), printerSettings, this);
        printTask.execute();
    }
    
	/**
	 * Streams the job's document into a file under the external cache directory, registers that
	 * file with TempFileManager and records the PDF's page count. Any exception on the way,
	 * including a rejected name, marks the job failed with the exception message; the caller tests
	 * isFailed afterwards instead of getting an error back.
	 */
	private void copyJobDataToCache(PrintJob printJob) {
		FileInputStream from = null;
		FileOutputStream to = null;
		File dest = null;

		if (printJob != null) {

			// getName keeps only the last path part, so a document named "docs/report.pdf" is
			// written to report.pdf directly in the cache directory.
			String jobName = new File(printJob.getDocument().getInfo().getName()).getName();

			dest = new File(this.getExternalCacheDir(), jobName);

			try {

				// An empty name, "." or ".." would resolve to the cache directory itself or its
				// parent, so the throw sends these names to the catch block, which fails the job.
				if (jobName.isEmpty() || jobName.equals(".") || jobName.equals("..")) {
					throw new IOException("Invalid document name: " + jobName);
				}

				to = new FileOutputStream(dest);
				from = new FileInputStream(printJob.getDocument().getData()
						.getFileDescriptor());

				// read returns the number of bytes filled or -1 at the end, and only n bytes are
				// written; a 2500-byte document is copied as 1024, 1024 and 452 bytes.
				byte[] buf = new byte[1024];
				for (int n; (n = from.read(buf)) != -1;) {
					to.write(buf, 0, n);
				}

				// Closing here makes the file complete before PdfPageTool opens it; the finally
				// block closes the streams again and ignores any error from the repeated close.
				to.close();
				from.close();

				// The path is registered before the PDF is opened, so if opening or counting pages
				// throws, the file is already recorded and the job is failed in the catch block.
				TempFileManager.setDocumentPath(dest.getAbsolutePath());
				TempFileManager.cacheDir = this.getExternalCacheDir().getAbsolutePath();
				TempFileManager.addFile(dest.getAbsolutePath());
				PdfPageTool tool = new PdfPageTool();
				tool.open(dest.getAbsoluteFile());
				TempFileManager.setPageCount(tool.getPdfPageCount());

			} catch (Exception ex) {
				ex.printStackTrace();
				printJob.fail(ex.getMessage());
			} finally {
				// On failure paths these closes are the only ones, so a stream opened before the
				// exception is still released.
				if (to != null) {
					try {
						to.close();
					} catch (Exception ex) {

					}
				}

				if (from != null) {
					try {
						from.close();
					} catch (Exception ex) {

					}
				}
			}
		}

	}

	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.i(TAG, "onRequestCancelPrintJob()");
        
        // A job still waiting for the running one is cancelled at once.
        if (currentJob != null && !printJob.getId().equals(currentJob.getId())) {
        	printJob.cancel();
        } else if (printTask != null) {
        	// For the running job only its task is cancelled here; the cancel call on the job
        	// itself is made in onCancelled. With neither a current job nor a task, the request
        	// does nothing.
        	printTask.cancel(true);
        }
	}

	/**
	 * Creates a PrinterDiscoverySession.
	 */
	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
	    Log.i(TAG, "onCreatePrinterDiscoverySession()");		
	    // The model lists are reloaded from resources on each new discovery session, before
	    // PrinterDiscovery is built.
	    PrintSettingsStore.loadModelLists(this.getResources());
		
	    return new PrinterDiscovery(this);
	}	
	
    /**
     * Returns null when the job, its info or its attributes are missing. Otherwise it fills fields
     * from the job's copies, pages, color, media size and, from API 23 (M) on, duplex mode, then
     * applies preferences and accounting options. The preference step runs last because its pre-M
     * duplex branch reads the scaleX value set here.
     */
    private JobSettings buildJobSettings(final PrintJob job) {
    	
        JobSettings printerSettings = new JobSettings();
        
        if (job == null) {
        	return null;
        }
        
        if (job.getInfo() == null || job.getInfo().getAttributes() == null) {
        	return null;
        }
        
        PrintAttributes printAttributes = job.getInfo().getAttributes();
        // Copies
        printerSettings.rotation = (short) job.getInfo().getCopies();
        Log.d(TAG, "dmCopies = " + printerSettings.rotation);
        
    	// Pages
    	PageRange[] pages = job.getInfo().getPages();
    	
    	// Only a single non-null range whose text lacks "all pages" selects range mode. Null,
    	// empty or multiple ranges all fall back to mode 1 with bounds 1 and 1. As an example,
    	// range 0..4 gives marginLeft 1 and marginTop 5.
    	if (pages == null || pages.length != 1 || pages[0] == null || pages[0].toString().contains("all pages")) {
    		
	        printerSettings.compression     = 1;    // 1 = all pages, 2 = page range
	        printerSettings.marginLeft      = 1;
		    printerSettings.marginTop       = 1;
    		
    	} else {
    	
    		printerSettings.compression     = 2;                 		    		
    		printerSettings.marginLeft = (short) (pages[0].getStart() + 1);  // Android pages start at 0, the native ones at 1
    		printerSettings.marginTop = (short) (pages[0].getEnd() + 1);	    	
    	}

         // Color mode
         if (printAttributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR) {
             printerSettings.copies = 2;  // 1 = black & white, 2 = color
         } else {
             printerSettings.copies = 1;
         }
         
         Log.d(TAG, "dmColor = " + printerSettings.copies);
         
         // landscape is true when the media is narrower than it is tall, so for Letter at 8500 by
         // 11000 mils it is true.
         boolean landscape = false;
         if (printAttributes.getMediaSize().getWidthMils() < printAttributes.getMediaSize().getHeightMils()) {
        	 landscape = true;
         }
                          
         // Orientation
         if (printAttributes.getMediaSize().isPortrait() && landscape) {
        	 printerSettings.scaleX = 1;
        	 
         } else {
        	 printerSettings.scaleX = 2;
         }
         
         Log.d(TAG, "dmOrientation = " + printerSettings.scaleX);
         
         // The paper code depends only on the media size id; see getMediaSizeCode.
         printerSettings.scaleY = getMediaSizeCode(job);
         
         Log.d(TAG, "dmPaperSize = " + printerSettings.scaleY);

         // From API 23 (M) on, duplex comes from the job's attributes; on older versions
         // applyPrintPreferences takes it from the duplexKey preference instead.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
             // Duplex
             if (printAttributes.getDuplexMode() == PrintAttributes.DUPLEX_MODE_NONE) {
                 printerSettings.pageRange.set(1, false);    // disable duplex
                 printerSettings.colorMode = 1;
             } else {
                 printerSettings.pageRange.set(1, true);     // enable duplex
                 // Bit 5 of pageRange records long-edge binding; it is set only for
                 // DUPLEX_MODE_LONG_EDGE.
                 printerSettings.pageRange.set(5, (printAttributes.getDuplexMode() == PrintAttributes.DUPLEX_MODE_LONG_EDGE));

                 // The XOR is true when exactly one of long-edge and portrait holds: short edge on
                 // portrait media gives 2, and long edge on portrait media gives 3.
                 if ((printAttributes.getDuplexMode() == PrintAttributes.DUPLEX_MODE_LONG_EDGE) ^ printAttributes.getMediaSize().isPortrait()) {
                     printerSettings.colorMode = 2;
                 } else {
                     printerSettings.colorMode = 3;
                 }
             }

             Log.d(TAG, "dmDuplex = " + printerSettings.colorMode);
         }
         
         // settings from preferences
         applyPrintPreferences(printerSettings);
         
         // accounting
         applyAccountingSettings(printerSettings);
         
         return printerSettings;
    }
    
    /**
     * Compares the media size id case-insensitively against ten standard sizes in turn. Any other
     * id, a custom size included, gets 1, the same code as Letter.
     */
    private short getMediaSizeCode(PrintJob job) {
    	
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.NA_LETTER.getId())) {
        	return 1;  	// DMPAPER_LETTER
        }
         
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A4.getId())) {
        	return 9;  	// DMPAPER_A4
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.NA_LEGAL.getId())) {
        	return 5;  	// DMPAPER_LEGAL
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.NA_LEDGER.getId())) {
        	return 4;  	// DMPAPER_LEDGER
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A3.getId())) {
        	return 8;  	// DMPAPER_A3
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A5.getId())) {
        	return 11;  // DMPAPER_A5
        }

        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A6.getId())) {
        	return 70;  // DMPAPER_A6
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B4.getId())) {
        	return 12;  // DMPAPER_B4
        }
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B5.getId())) {
        	return 13;  // DMPAPER_B5
        }  
        
        if (job.getInfo().getAttributes().getMediaSize().getId().equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B6.getId())) {
        	return 88;  // DMPAPER_B6_JIS
        }  
        
        return 1;      		// DMPAPER_LETTER
    }
    
    /**
     * Store selected job accounting options from the preference menu in the current {@link JobSettings} as well.
     * @param currentSettings The current {@link JobSettings}
     */
    private void applyAccountingSettings(JobSettings currentSettings) {

    	if (currentSettings == null) {
    		return;
    	}
    	
    	// The switch defaults to false; when it is on, the stored accounting id is copied into
    	// hintTable as a char array.
    	currentSettings.drawBorders = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("jobAccountingSwitch", false);
    	if (currentSettings.drawBorders) {
        	Log.d(TAG, "jobAccounting = " + currentSettings.drawBorders);
        	currentSettings.hintTable = PrintSettingsStore.accountingId.toCharArray();
        }
        
    	
        currentSettings.embedFonts = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("userLoginSwitch", false);
        // User and password are copied only when the switch is on and both are non-null; otherwise
        // glyphNames and encodingNames keep their previous values.
        if (currentSettings.embedFonts && PrintSettingsStore.loginUser != null && PrintSettingsStore.loginPassword != null) {
        	Log.d(TAG, "userLogin = " + (currentSettings.embedFonts && PrintSettingsStore.loginUser != null && PrintSettingsStore.loginPassword != null));
        	currentSettings.glyphNames = PrintSettingsStore.loginUser.toCharArray();
        	currentSettings.encodingNames = PrintSettingsStore.loginPassword.toCharArray();
        }
        
        // Private print sets levels to 3, the code and the device name only when its switch is on
        // and a code is stored.
        currentSettings.flipped = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("privatePrintSwitch", false);
        if (currentSettings.flipped && PrintSettingsStore.privatePrintCode != null) {
        	currentSettings.levels = 3;
        	Log.d(TAG, "privatePrint = " + (currentSettings.flipped && PrintSettingsStore.privatePrintCode != null));
        	currentSettings.subject = PrintSettingsStore.privatePrintCode;
        	currentSettings.fontFlags = PrintSettingsStore.getDeviceName().toCharArray();
        }
    }

    /**
     * Store selected option from the preference menu in the current {@link JobSettings} as well.
     * @param currentSettings The current {@link JobSettings}
     */
    private void applyPrintPreferences(JobSettings currentSettings) {

    	if (currentSettings == null) {
    		return;
    	}

        // Keys read below come from the app's default shared preferences, each with a fallback
        // default.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs == null) {
            return;
        }       
       
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Duplex
            String duplexPref = prefs.getString("duplexKey", getString(R.string.off));
            if (duplexPref.equalsIgnoreCase(getString(R.string.off))) {
                currentSettings.pageRange.set(1, false);    // disable duplex
                currentSettings.colorMode = 1;
            } else {
                currentSettings.pageRange.set(1, true);     // enable duplex
                currentSettings.pageRange.set(5, duplexPref.equalsIgnoreCase(getString(R.string.flip_long)));

                boolean sideToFlipIsShort = ((currentSettings.scaleX == 1) ^ duplexPref.equalsIgnoreCase(getString(R.string.flip_long)));
                if (sideToFlipIsShort) {
                    currentSettings.colorMode = 2;
                } else {
                    currentSettings.colorMode = 3;
                }
            }

            Log.d(TAG, "dmDuplex = " + currentSettings.colorMode);
        }

        // Page Per Sheet
        currentSettings.orientation = (byte) Integer.parseInt(prefs.getString("pagesPerSheetKey", "1"));
        Log.d(TAG, "nNup = " + currentSettings.orientation);
        // Quality
        String qualityPref = prefs.getString("printQualityKey", getString(R.string.draft));

        // high gives 5, normal gives 3, and any other text, the draft default included, gives 1.
        if (qualityPref.equalsIgnoreCase(getString(R.string.print_quality_high))) {
            currentSettings.dotSize = 5; // high
        } else if (qualityPref.equalsIgnoreCase(getString(R.string.print_quality_normal))) {
            currentSettings.dotSize = 3; // normal
        } else {
            currentSettings.dotSize = 1; // draft
        }

        Log.d(TAG, "nQuality = " + currentSettings.dotSize);

        // Collate
        String collatePref = prefs.getString("collateKey", getString(R.string.off));
        // Only text matching the "on" string turns collate on; any other value leaves it off.
        if (collatePref.equalsIgnoreCase(getString(R.string.on))) {
            currentSettings.offsetX = 1;    // enable collate
        } else {
            currentSettings.offsetX = 0;    // disable collate
        }

        Log.d(TAG, "dmCollate = " + currentSettings.offsetX);

        // Staple
        String staplePref = prefs.getString("stapleKey", getString(R.string.off));
        // Unrecognised text, including the default "off", selects mode 0.
        if (staplePref.equalsIgnoreCase(getString(R.string.staple_back))) {
            currentSettings.fillRule = 10;  // set staple mode to STAPLE_BACK
            Log.d(TAG, "nStapleMode = STAPLE_BACK");
        } else if (staplePref.equalsIgnoreCase(getString(R.string.staple_front))) {
            currentSettings.fillRule = 11;  // set staple mode to STAPLE_FRONT
            Log.d(TAG, "nStapleMode = STAPLE_FRONT");
        } else if (staplePref.equalsIgnoreCase(getString(R.string.staple_booklet))) {
            currentSettings.fillRule = 3;   // set staple mode to STAPLE_BOOKLET
            Log.d(TAG, "nStapleMode = STAPLE_BOOKLET");
        } else {
            currentSettings.fillRule = 0;   // set staple mode to NO_STAPLE
            Log.d(TAG, "nStapleMode = NO_STAPLE");
        }

        // Flag whether stapling is used
        currentSettings.duplexPages.set(0, (currentSettings.fillRule != 0));

        // Punch
        String punchPref = prefs.getString("punchKey", getString(R.string.off));
        if (punchPref.equalsIgnoreCase(getString(R.string.punch_main_unit))) {
            currentSettings.textMode = 14;  // set punch mode to PUNCH_MAIN_UNIT
            Log.d(TAG, "nPunchMode = PUNCH_MAIN_UNIT");
        } else if (punchPref.equalsIgnoreCase(getString(R.string.punch_sub_unit))) {
            currentSettings.textMode = 15;  // set punch mode to PUNCH_SUB_UNIT
            Log.d(TAG, "nPunchMode = PUNCH_SUB_UNIT");
        } else {
            currentSettings.textMode = 0;   // set punch mode to NO_PUNCH
            Log.d(TAG, "nPunchMode = NO_PUNCH");
        }

        // Flag whether punching is used
        currentSettings.duplexPages.set(1, (currentSettings.textMode != 0));
       
        // The index of the paper source selected in the list view.
        int paperSourceListViewIndex = PrintSettingsStore.getPaperSource();
        
        Log.e(TAG, "paperSourceListViewIndex = " + paperSourceListViewIndex);

        // The last media option is tested before the switch. With five options, index 4 gives 4
        // (manual) rather than case 4's 257, and an index that matches both the last option and a
        // case takes the manual value.
        if (PrintSettingsStore.getPrinter() != null && paperSourceListViewIndex == (PrintSettingsStore.getPrinter().getCapabilities().getMediaOptions().size() - 1)) {
            currentSettings.precision = 4;  // Manual >> DMBIN_MANUAL
            Log.e(TAG, "dmDefaultSource = DMBIN_MANUAL >> MP Tray");
        } else {
            // Indices 1 to 7 pick a tray code; 0 and any index outside the cases get the auto
            // value 7.
            switch (paperSourceListViewIndex) {
                case 1:
                    currentSettings.precision = 14;  // Cassette1 >> DMBIN_CASSETTE
                    Log.e(TAG, "dmDefaultSource = DMBIN_CASSETTE >> Cassette1");
                    break;
                case 2:
                    currentSettings.precision = 3; // Cassette2 >> DMBIN_MIDDLE
                    Log.e(TAG, "dmDefaultSource = DMBIN_MIDDLE >> Cassette2");
                    break;
                case 3:
                    currentSettings.precision = 2; // Cassette3 >> DMBIN_LOWER
                    Log.e(TAG, "dmDefaultSource = DMBIN_LOWER >> Cassette3");
                    break;
                case 4:
                    currentSettings.precision = 257; // Cassette4 >> DMBIN_USER_TRAY4
                    Log.e(TAG, "dmDefaultSource = DMBIN_USER_TRAY4 >> Cassette4");
                    break;
                case 5:
                    currentSettings.precision = 258; // Cassette5 >> DMBIN_USER_TRAY5
                    Log.e(TAG, "dmDefaultSource = DMBIN_USER_TRAY5 >> Cassette5");
                    break;
                case 6:
                    currentSettings.precision = 259; // Cassette6 >> DMBIN_USER_TRAY6
                    Log.e(TAG, "dmDefaultSource = DMBIN_USER_TRAY6 >> Cassette6");
                    break;
                case 7:
                    currentSettings.precision = 260; // Cassette7 >> DMBIN_USER_TRAY7
                    Log.e(TAG, "dmDefaultSource = DMBIN_USER_TRAY7 >> Cassette7");
                    break;
                default:
                    currentSettings.precision = 7;  // Auto >> DMBIN_AUTO
                    Log.e(TAG, "dmDefaultSource = DMBIN_AUTO >> Auto");
            }
        }



        Log.e(TAG, "dmDefaultSource = " + currentSettings.precision);

        // It starts as null so the finally block can tell that no media type name was obtained.
        String mediaTypeSelected = null;
        
        try {
        
        	// The media type name is looked up by the getMediaType index. A NullPointerException
        	// anywhere in this block is caught and printed.
        	mediaTypeSelected = MediaTypeMapper.getMediaTypes(this).get(PrintSettingsStore.getMediaType());
        	
            Log.e(TAG, "mediaTypeSelected = " + mediaTypeSelected);
            
            // Any selection other than auto takes its code from codeByIndex at the same
            // getMediaType index used for the name. It falls back to 284 when the media option at
            // the paper source index is null.
            if (!mediaTypeSelected.contentEquals(this.getResources().getString(R.string.auto))) {
            	// fall back to the default media type when the selected paper source has no entry
            	int paperSource = PrintSettingsStore.getPaperSource();
            	
            	// The paper source entry is looked up at the getPaperSource index, the same index
            	// used for the tray choice above.
            	if (PrintSettingsStore.getPrinter().getCapabilities().getMediaOptions().get(paperSource) == null) {
            		
            		currentSettings.codePage = 284; // default media type
            		
            	} else {
            	
	            	currentSettings.codePage = MediaTypeMapper.codeByIndex.get(PrintSettingsStore.getMediaType());
	            	Log.e(TAG, "dmMediaType = " + currentSettings.codePage + " mediaTypeSelected = " + mediaTypeSelected);
            	}
            	
            } else {
            
            	currentSettings.codePage = 284;    // default media type
            }
        
        } catch (NullPointerException npe) {
        	npe.printStackTrace();
        } finally {
        	// A null name from the list makes contentEquals throw, and the NPE is caught above.
        	// This fallback then sets 284, as it does when the lookup throws before the
        	// assignment.
        	if (mediaTypeSelected == null) {
        		currentSettings.codePage = 284;    // default media type
        	}
        }
    }

    /**
     * Notified that the print operation has finished normally.
     */
	@Override
	public void onSuccess() {
		Log.i(TAG, "onPrintCompleted()");
		
		// Finishes currentJob, the job of the task that reports completion.
		currentJob.complete();
		
		// Cleanup of the cache directory runs before the next queued job is started.
		this.getExternalCacheDir().delete();
		// startNextJob clears printTask first, so the next job's onPrintJobQueued call is not
		// turned away by the finishing task.
		startNextJob();
	}

    /**
     * Notified that the print operation has stopped.
     */
	@Override
	public void onError(int cause) {
        Log.i(TAG, "onPrintCancelled()");
        // the job is failed only for cause -1
    	if (cause == -1 && currentJob != null) {
    		// Other causes leave the job's state unchanged, yet the next queued job is still
    		// started below.
    		currentJob.fail(this.getResources().getString(R.string.err_print));
    	}
    	
    	this.getExternalCacheDir().delete();
    	startNextJob();
	}
	
    /**
     * Notified that the print operation was cancelled.
     */
	@Override
	public void onCancelled() {
        Log.i(TAG, "onPrintCancelled()");
        
    	if (printTask != null) {
        	// cancel(true) is requested again on the task, which may interrupt its thread, before
        	// the job is marked cancelled.
        	printTask.cancel(true);
        }

    	if (currentJob != null) {
        	currentJob.cancel();
        }

    	this.getExternalCacheDir().delete();
    	startNextJob();
	}

	/**
	 * Starts the first job still queued, once the current job has ended.
	 */
	private void startNextJob() {
		// printTask is cleared before the loop, because a task that is still set and not yet
		// FINISHED would make onPrintJobQueued return early.
		printTask = null;
		// Only the first queued job in the active list is started. If its copy fails,
		// onPrintJobQueued calls back here, and because a failed job is no longer queued the
		// search moves on to the next one.
		for (PrintJob job : getActivePrintJobs()) {
			if (job.isQueued()) {
				onPrintJobQueued(job);
				return;
			}
		}
	}

}
