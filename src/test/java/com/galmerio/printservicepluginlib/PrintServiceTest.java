/*
 * Each test builds a fresh PrinterStandIn from the loaded SNMP table and a fresh PrintSpooler,
 * first clearing the static lists in PrintSettingsStore, and stops the printer afterwards. Tests
 * put a model string in the table and start SNMP so the spooler can discover and track the printer
 * at 127.0.0.1. They also start the raw listener whenever a job must be received. Sent jobs come
 * back through nextJob, and pdfOf cuts the PDF out of its PJL wrapper so it can be compared byte
 * for byte with the source file or measured by PdfRendering.
 */
package com.galmerio.printservicepluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;

import com.galmerio.printer.PrinterStandIn;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;
import com.galmerio.printservicepluginlib.printer.MediaOption;
import com.galmerio.printservicepluginlib.printer.Printer;
import com.galmerio.spooler.PrintSpooler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/** KMPrintService as the print spooler stand-in drives it, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    /**
     * The relative path resolves against the test's working directory, and three assertions below
     * expect this document to have three pages.
     */
    static final File SAMPLE = new File("stubs/printer/sample.pdf");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    PrinterStandIn printer;
    PrintSpooler spooler;

    @Before
    public void setUp() throws Exception {
        // PrintSettingsStore holds static state that outlives a test, so the saved, recent and
        // deleted lists and the current printer are reset before each one.
        PrintSettingsStore.getSavedPrinters().clear();
        PrintSettingsStore.getRecentPrinters().clear();
        PrintSettingsStore.getDeletedPrinters().clear();
        PrintSettingsStore.setPrinter(null);
        // Each test gets its own jobs folder under the rule's temporary root, so files from one
        // test never appear in another.
        printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), folder.newFolder("jobs"));
        spooler = new PrintSpooler();
    }

    @After
    public void tearDown() throws Exception {
        // Stops whatever startSnmp or startRaw began in the test, so the next test's printer can
        // start its own.
        printer.stop();
    }

    /** Connects, discovers the printer stand-in as that model and tracks it, as the print dialog does. */
    PrinterInfo track(String model) throws Exception {
        // The model is written into the table before SNMP starts, so discovery reads this model
        // and not the table's default.
        printer.getTable().put(PrinterStandIn.MODEL_OID, new OctetString(model));
        printer.startSnmp();
        // Returns the PrinterInfo that the tests read capabilities from; it also sets
        // PrintSettingsStore.getPrinter(), which later tests read paper sources from.
        return spooler.selectPrinter("127.0.0.1");
    }

    static PrintAttributes attributes(MediaSize size, int colorMode, int duplexMode) {
        // Resolution and margins are fixed, so between tests only the media size, colour mode and
        // duplex mode vary.
        return new PrintAttributes.Builder().setMediaSize(size).setColorMode(colorMode).setDuplexMode(duplexMode)
                .setResolution(new PrintAttributes.Resolution("Draft", "Draft", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    static byte[] pdfOf(byte[] job) {
        String text = new String(job, java.nio.charset.StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets. The slice
        // runs from the first "%PDF" up to, but not including, the last escape sequence. If either
        // marker is missing, copyOfRange throws.
        return Arrays.copyOfRange(job, text.indexOf("%PDF"), text.lastIndexOf("\033%-12345X"));
    }

    /**
     * Sets every persisted setting, disconnects, wipes the settings in memory and then connects a
     * new spooler. The values can only come back if disconnect stored them and connect loaded
     * them.
     */
    @Test
    public void disconnectSavesWhatTheNextConnectLoads() throws Exception {
        spooler.connect();
        PrintSettingsStore.getSavedPrinters().add(new Printer("GX-2040dn", "127.0.0.5", "", true, false));
        PrintSettingsStore.accountingId = "1234";
        PrintSettingsStore.loginUser = "alice";
        PrintSettingsStore.loginPassword = "secret";
        PrintSettingsStore.privatePrintCode = "4321";
        PrintSettingsStore.setStaple(1);
        PrintSettingsStore.setPaperSource(2);
        spooler.disconnect();

        PrintSettingsStore.getSavedPrinters().clear();
        // The chained assignment gives all four strings the same empty value.
        PrintSettingsStore.accountingId = PrintSettingsStore.loginUser = PrintSettingsStore.loginPassword = PrintSettingsStore.privatePrintCode = "";
        PrintSettingsStore.setStaple(0);
        PrintSettingsStore.setPaperSource(0);
        // A new PrintSpooler is used so that nothing held by the first spooler can supply the
        // restored values.
        new PrintSpooler().connect();

        assertEquals("127.0.0.5", PrintSettingsStore.getSavedPrinters().get(0).getIp());
        assertEquals(Arrays.asList("1234", "alice", "secret", "4321"), Arrays.asList(PrintSettingsStore.accountingId,
                PrintSettingsStore.loginUser, PrintSettingsStore.loginPassword, PrintSettingsStore.privatePrintCode));
        assertEquals(1, PrintSettingsStore.getStaple());
        assertEquals(2, PrintSettingsStore.getPaperSource());
    }

    @Test
    public void discoveryShowsFoundAndSavedPrintersAndRemovesDeletedAndVanishedOnes() throws Exception {
        printer.startSnmp();
        spooler.connect();
        PrintSettingsStore.getSavedPrinters().add(new Printer("GX-2040dn", "127.0.0.5", "", true, false));
        spooler.createSession();
        spooler.startDiscovery();
        // The lock count is read after startDiscovery returns, so discovery must release every
        // multicast lock it takes.
        assertEquals("the multicast lock is released", 0, shadowOf((WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertEquals("GX-4050ci (127.0.0.1)", spooler.printers.get(spooler.printerId("127.0.0.1")).getName());
        assertEquals("GX-2040dn (127.0.0.5)", spooler.printers.get(spooler.printerId("127.0.0.5")).getName());
        spooler.validate(spooler.printerId("127.0.0.1"));

        // The saved printer is deleted (it becomes a favourite) and the printer stops answering.
        PrintSettingsStore.getDeletedPrinters().add(PrintSettingsStore.getSavedPrinters().remove(0));
        printer.stop();
        // Restarting discovery makes a new pass see both the deleted printer and the silent one.
        // Both ids must then be in removed and nothing may remain listed.
        spooler.stopDiscovery();
        spooler.startDiscovery();
        assertTrue(spooler.removed.contains(spooler.printerId("127.0.0.5")));
        assertTrue(spooler.removed.contains(spooler.printerId("127.0.0.1")));
        assertTrue(spooler.printers.isEmpty());
        spooler.destroySession();
        spooler.disconnect();
    }

    @Test
    public void discoveryLeavesOutModelsMissingFromTheModelList() throws Exception {
        // The model is set before SNMP starts, so the only printer that answers reports a model
        // outside the list and must not be shown.
        printer.getTable().put(PrinterStandIn.MODEL_OID, new OctetString("ZZ-9000"));
        printer.startSnmp();
        spooler.connect();
        spooler.createSession();
        spooler.startDiscovery();
        assertTrue(spooler.printers.isEmpty());
    }

    @Test
    public void trackingReportsTheCapabilitiesOfAColourA3Model() throws Exception {
        PrinterCapabilitiesInfo caps = track("GX-4050ci").getCapabilities();

        // The Android bit flags are combined with OR, so monochrome (1) plus colour (2) gives 3,
        // and the three duplex modes (1, 2 and 4) give 7.
        assertEquals(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, caps.getDefaults().getColorMode());
        assertTrue(caps.getMediaSizes().containsAll(Arrays.asList(MediaSize.NA_LEDGER, MediaSize.ISO_A3, MediaSize.ISO_B4)));
        assertEquals(MediaSize.NA_LETTER, caps.getDefaults().getMediaSize());
        assertEquals(3, caps.getResolutions().size());
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE
                | PrintAttributes.DUPLEX_MODE_SHORT_EDGE, caps.getDuplexModes());

        // The paper sources and their media types come from the printer: Auto first, MP tray last.
        List<String> sources = new ArrayList<String>();
        // Paper sources are read from the printer that tracking put in PrintSettingsStore, not
        // from the PrinterInfo.
        for (MediaOption option : PrintSettingsStore.getPrinter().getCapabilities().getMediaOptions()) {
            sources.add(option.getName());
        }
        assertEquals(Arrays.asList("Auto", "Cassette 1", "Cassette 2", "MP tray"), sources);
        MediaOption mpTray = PrintSettingsStore.getPrinter().getCapabilities().getMediaOptions().get(3);
        assertEquals(Arrays.asList("Auto", "Plain", "Transparency", "Envelope", "Glossy"), mpTray.getLabels());
        // getCodes returns an array, so its first five entries are boxed into a list for the
        // comparison. Labels and codes match by index.
        assertEquals(Arrays.asList(1, 2, 12, 21, 0), Arrays.asList(mpTray.getCodes()[0], mpTray.getCodes()[1],
                mpTray.getCodes()[2], mpTray.getCodes()[3], mpTray.getCodes()[4]));
    }

    @Test
    public void trackingGivesEachSourceItsOwnMediaTypesAndEndsWhenThePrinterStopsAnswering() throws Exception {
        // This printer does not answer for paper sources it lacks. Cassette 1 is not available, and
        // Cassette 2 takes all 24 media types, so its 24-byte list has no end mark.
        Map<String, Variable> table = new LinkedHashMap<String, Variable>(PrinterStandIn.loadTable(PrinterStandIn.TABLE)) {
            // Only absent OIDs under this prefix throw, which makes the lookup fail in the way a
            // silent printer does. Other absent OIDs still return null as a normal map would.
            @Override
            public Variable get(Object oid) {
                if (((String) oid).startsWith("1.3.6.1.2.1.43.8.2.1.18.1.") && !containsKey(oid)) {
                    throw new IllegalStateException("no answer");
                }
                return super.get(oid);
            }
        };
        table.put("1.3.6.1.2.1.43.8.1.1.5.1.2", new Integer32(1));
        table.put("1.3.6.1.4.1.1347.43.8.1.1.13.1.3",
                OctetString.fromHexStringPairs("0102030405060708090a0b0c0d0e101115161718191a1b1c"));
        // This replaces the printer built in setUp, so tracking and tearDown both use the printer
        // built on this table.
        printer = new PrinterStandIn(table, folder.newFolder("silent"));
        // Tracking must still return capabilities even though some of the printer's lookups throw.
        assertNotNull(track("GX-4050ci").getCapabilities());

        List<MediaOption> options = PrintSettingsStore.getPrinter().getCapabilities().getMediaOptions();
        List<String> sources = new ArrayList<String>();
        for (MediaOption option : options) {
            sources.add(option.getName());
        }
        assertEquals(Arrays.asList("Auto", "Cassette 2", "MP tray"), sources);
        List<String> allTypes = new ArrayList<String>(Arrays.asList(
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.media_type_options)));
        // The expected Cassette 2 labels are the full media_type_options resource with "Custom 1"
        // shown as "Glossy", matching the label the MP tray uses.
        allTypes.set(allTypes.indexOf("Custom 1"), "Glossy");
        assertEquals(allTypes, options.get(1).getLabels());
        assertEquals(Arrays.asList("Auto", "Plain", "Transparency", "Envelope", "Glossy"), options.get(2).getLabels());
        // Auto's labels and codes are checked against the MP tray entry at index 2.
        assertEquals("Auto offers the first source's types", options.get(2).getLabels(), options.get(0).getLabels());
        assertTrue(Arrays.equals(options.get(2).getCodes(), options.get(0).getCodes()));
    }

    @Test
    public void trackingAMonoA4ModelOffersMonoAndNoLargeSizes() throws Exception {
        PrinterCapabilitiesInfo caps = track("GX-2040dn").getCapabilities();
        // The colour mode mask is exactly monochrome, so colour must not be offered at all.
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
        assertFalse(caps.getMediaSizes().contains(MediaSize.ISO_A3));
        assertFalse(caps.getMediaSizes().contains(MediaSize.NA_LEDGER));
    }

    @Test
    public void printSendsThePjlSettingsThenTheUnchangedPdf() throws Exception {
        track("GX-4050ci");
        printer.startRaw();
        // PageRange is zero-based, so PageRange(1, 2) is the second and third pages, which the PJL
        // below sends as KSTARTPAGE=2 and KENDPAGE=3.
        PrintJobInfo job = spooler.print(SAMPLE, spooler.printerId("127.0.0.1"), 2,
                attributes(MediaSize.ISO_A4, PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.DUPLEX_MODE_LONG_EDGE),
                new PageRange(1, 2));

        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        // nextJob is given 5000 as its timeout, so a job that arrives late still gets read.
        byte[] sent = Files.readAllBytes(printer.nextJob(5000).toPath());
        String pjl = new String(sent, "ISO-8859-1");
        assertTrue(pjl.startsWith("\033%-12345X@PJL\r\n@PJL JOB NAME=\"sample.pdf "));
        for (String line : new String[] {"@PJL SET COPIES=2", "@PJL SET KCOLORMODE=COLOR ", "@PJL SET DUPLEX=ON ",
                "@PJL SET BINDING=LONGEDGE ", "@PJL SET PAPER=A4", "@PJL SET LPARM:PDF KSTARTPAGE=2",
                "@PJL SET LPARM:PDF KENDPAGE=3", "@PJL ENTER LANGUAGE=PDF"}) {
            // Each expected line must appear whole between CRLFs, including any trailing space.
            // For example, "@PJL SET DUPLEX=ON " must end in a space.
            assertTrue(line, pjl.contains("\r\n" + line + "\r\n"));
        }
        // The PDF section must be byte-identical to the source file, so no settings are written
        // into the document itself.
        assertTrue(Arrays.equals(Files.readAllBytes(SAMPLE.toPath()), pdfOf(sent)));
        assertEquals("pages counted from the document", 3, TempFileManager.getPageCount());
        // The document is copied into the external cache while the job runs, and that copy must be
        // gone once the job completes.
        assertFalse("the document's copy is deleted",
                new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), SAMPLE.getName()).exists());
    }

    @Test
    public void aLandscapePdfOnPortraitMediaIsSentAsTheRotatedCopy() throws Exception {
        track("GX-4050ci");
        printer.startRaw();
        File landscape = new File("src/test/resources/pdf/landscape.pdf");
        PrintJobInfo job = spooler.print(landscape, spooler.printerId("127.0.0.1"), 1,
                attributes(MediaSize.ISO_A4, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE));

        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        byte[] pdf = pdfOf(Files.readAllBytes(printer.nextJob(5000).toPath()));
        byte[] original = Files.readAllBytes(landscape.toPath());
        // The sent PDF starts with every byte of the original and is longer, so the rotation is
        // appended to the file rather than rewriting it.
        assertTrue("an incremental update of the original", pdf.length > original.length
                && Arrays.equals(original, Arrays.copyOf(pdf, original.length)));
        File copy = folder.newFile("rotated.pdf");
        Files.write(copy.toPath(), pdf);
        int[] box = PdfRendering.inkBox(copy, folder.getRoot());
        // The height of the ink box (bottom minus top) must exceed its width (right minus left),
        // so the page content now has a portrait shape.
        assertTrue("content turned to a portrait shape", box[3] - box[1] > box[2] - box[0]);
    }

    @Test
    public void aPdfWithAnXrefStreamAndObjectStreamsPrints() throws Exception {
        track("GX-4050ci");
        printer.startRaw();
        PrintJobInfo job = spooler.print(new File("src/test/resources/pdf/xrefstream.pdf"), spooler.printerId("127.0.0.1"), 1,
                attributes(MediaSize.NA_LETTER, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE));
        // The page count of 3 must be read from a document whose cross-reference is a stream and
        // whose objects sit inside object streams.
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        assertEquals(3, TempFileManager.getPageCount());
        assertNotNull(printer.nextJob(5000));
    }

    @Test
    public void aJobFailsWithTheErrorMessageWhenNothingListensOnTheRawPort() throws Exception {
        track("GX-4050ci");
        // startRaw is never called, so nothing accepts the job's connection.
        PrintJobInfo job = spooler.print(SAMPLE, spooler.printerId("127.0.0.1"), 1,
                attributes(MediaSize.NA_LETTER, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE));
        assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
        // The message is kept in failures under the job id for a failed job.
        assertEquals("Printing failed", spooler.failures.get(job.getId()));
    }

    @Test
    public void aJobQueuedWhileAnotherRunsWaitsForItAndEachJobEndsOnItsOwn() throws Exception {
        // No printer is tracked, as when the service restarts with jobs still queued.
        spooler.connect();
        printer.startRaw();
        PrintAttributes letter = attributes(MediaSize.NA_LETTER, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE);
        File other = new File("src/test/resources/pdf/xrefstream.pdf");
        PrintJobInfo first = spooler.queue(SAMPLE, spooler.printerId("127.0.0.1"), 1, letter);
        PrintJobInfo second = spooler.queue(other, spooler.printerId("127.0.0.1"), 1, letter);
        PrintJobInfo third = spooler.queue(other, spooler.printerId("127.0.0.1"), 1, letter);
        // The second job is cancelled before settle, so it never reaches the printer, and the
        // third job still runs after the first.
        spooler.cancel(second);
        spooler.settle();

        assertEquals(PrintJobInfo.STATE_COMPLETED, first.getState());
        assertEquals(PrintJobInfo.STATE_CANCELED, second.getState());
        assertEquals(PrintJobInfo.STATE_COMPLETED, third.getState());
        // Jobs arrive in queue order, and each one holds exactly its own document.
        assertTrue(Arrays.equals(Files.readAllBytes(SAMPLE.toPath()), pdfOf(Files.readAllBytes(printer.nextJob(5000).toPath()))));
        assertTrue(Arrays.equals(Files.readAllBytes(other.toPath()), pdfOf(Files.readAllBytes(printer.nextJob(5000).toPath()))));
        // The short timeout confirms that the cancelled job sent nothing.
        assertNull("nothing else is sent", printer.nextJob(1000));
    }

    @Test
    public void aJobCancelledWhileRunningEndsCancelledAndTheNextJobSendsOnlyItsOwnDocument() throws Exception {
        track("GX-4050ci");
        printer.startRaw();
        PrintAttributes letter = attributes(MediaSize.NA_LETTER, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE);
        PrintJobInfo job = spooler.queue(SAMPLE, spooler.printerId("127.0.0.1"), 1, letter);
        // The job is cancelled straight after queue, and it must end cancelled without recording a
        // failure message.
        spooler.cancel(job);
        spooler.settle();
        assertEquals(PrintJobInfo.STATE_CANCELED, job.getState());
        assertNull(spooler.failures.get(job.getId()));

        File other = new File("src/test/resources/pdf/xrefstream.pdf");
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.print(other, spooler.printerId("127.0.0.1"), 1, letter).getState());
        File sent = null;
        // The queue is read until a 2000 timeout returns null, keeping the last file. Any bytes
        // the cancelled job sent come first, so the last job received must be the new one.
        for (File next; (next = printer.nextJob(2000)) != null; ) {
            sent = next;
        }
        assertTrue(Arrays.equals(Files.readAllBytes(other.toPath()), pdfOf(Files.readAllBytes(sent.toPath()))));
    }
}
