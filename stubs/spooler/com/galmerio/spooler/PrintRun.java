/*
 * The start: runs the printer stand-in and the print spooler stand-in against the real
 * KMPrintService. It connects, discovers the printer at 127.0.0.1, tracks it, prints the PDF named
 * by -Dpdf with the job options of -Doptions, shows the job's final state and the file where the
 * printer stand-in saved the job, and disconnects. Run it through JUnit's runner (see README).
 *
 * Options, comma-separated: copies=N, media=ISO_A4 (a media size id: NA_LETTER, ISO_A3, ...),
 * color=color|mono, duplex=none|long|short, pages=FIRST-LAST (1-based).
 */
package com.galmerio.spooler;

import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.galmerio.printer.PrinterStandIn;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintRun {

    private static final String[] STATES = {"", "CREATED", "QUEUED", "STARTED", "BLOCKED", "COMPLETED", "FAILED", "CANCELED"};

    @Test
    public void run() throws Exception {
        File pdf = new File(System.getProperty("pdf"));
        Map<String, String> options = new HashMap<String, String>();
        for (String option : System.getProperty("options", "").split(",")) {
            String[] pair = option.split("=", 2);
            if (pair.length == 2) {
                options.put(pair[0].trim(), pair[1].trim());
            }
        }
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.getStandardMediaSizeById(options.getOrDefault("media", "NA_LETTER")))
                .setColorMode("mono".equals(options.get("color")) ? PrintAttributes.COLOR_MODE_MONOCHROME : PrintAttributes.COLOR_MODE_COLOR)
                .setDuplexMode("long".equals(options.get("duplex")) ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                        : "short".equals(options.get("duplex")) ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : PrintAttributes.DUPLEX_MODE_NONE)
                .setResolution(new PrintAttributes.Resolution("Draft", "Draft", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PageRange[] pages = {};
        if (options.containsKey("pages")) {
            String[] range = options.get("pages").split("-");
            pages = new PageRange[] {new PageRange(Integer.parseInt(range[0]) - 1, Integer.parseInt(range[range.length - 1]) - 1)};
        }

        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), new File("target/printer-jobs"));
        printer.startSnmp();
        printer.startRaw();
        PrintSpooler spooler = new PrintSpooler();
        try {
            PrinterInfo tracked = spooler.selectPrinter("127.0.0.1");
            for (PrinterInfo info : spooler.printers.values()) {
                System.out.println("Printer in the print dialog: " + info.getName());
            }
            PrinterId printerId = spooler.printerId("127.0.0.1");
            System.out.println("Capabilities: " + (tracked == null ? "none" : tracked.getCapabilities()));
            PrintJobInfo job = spooler.print(pdf, printerId, Integer.parseInt(options.getOrDefault("copies", "1")), attributes, pages);
            System.out.println("Job " + job.getLabel() + ": " + STATES[job.getState()]
                    + (spooler.failures.containsKey(job.getId()) ? " (" + spooler.failures.get(job.getId()) + ")" : ""));
            File saved = printer.nextJob(2000);
            System.out.println("Printer saved the job to: " + (saved == null ? "nothing received" : saved.getAbsolutePath()));
            spooler.destroySession();
            spooler.disconnect();
        } finally {
            printer.stop();
        }
    }
}
