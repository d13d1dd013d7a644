/*
 * Drives AdvancedPrintOptionsActivity with a print job intent and a stored printer whose media
 * options give the paper sources and their media types. Choices go through ListPreference values,
 * and the looper is idled after each so that dependent preferences update. The tests check
 * collate, staple, punch and duplex enablement, and the result returned on back. A final test
 * prints through a PrinterStandIn and checks that the options and the job-accounting code reach
 * the PJL. setUp resets the shared preferences and the static store so that one test's choices
 * cannot leak into another.
 */
package com.galmerio.printservicepluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;

import com.galmerio.printer.PrinterStandIn;
import com.galmerio.printservicepluginlib.customui.SwitchPreference;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printer.MediaOption;
import com.galmerio.printservicepluginlib.printer.Printer;
import com.galmerio.spooler.PrintSpooler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The advanced print options, their rules, and the job that reads them. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedPrintOptionsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Preferences and the PrintSettingsStore fields are global, so each is reset to its default:
     * 0, or null for the source name.
     */
    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        PrintSettingsStore.setStaple(0);
        PrintSettingsStore.setPunch(0);
        PrintSettingsStore.setPaperSource(0);
        PrintSettingsStore.setMediaType(0);
        PrintSettingsStore.setPaperSourceName(null);
    }

    /**
     * Builds a media option with a source name and its media-type labels in order.
     */
    static MediaOption option(String name, String... labels) {
        MediaOption option = new MediaOption();
        option.setName(name);
        option.setLabels(Arrays.asList(labels));
        return option;
    }

    /**
     * The third source carries an empty label. The menu built from it leaves that label out, as
     * the test below expects.
     */
    static void printerWithSources() {
        Printer printer = new Printer("GX-4050ci", "127.0.0.1", "", true, true);
        List<MediaOption> options = printer.getCapabilities().getMediaOptions();
        options.add(option("Auto", "Auto", "Plain", "Recycled"));
        options.add(option("Cassette 1", "Auto", "Plain", "Recycled"));
        options.add(option("MP tray", "Auto", "Plain", "Envelope", "", "Glossy"));
        PrintSettingsStore.setPrinter(printer);
    }

    /**
     * Copies and media size go into the PrintJobInfo. The printer id is set only when asked,
     * because the back-press result depends on it. The info travels under the extra key the print
     * framework uses.
     */
    static Intent jobIntent(MediaSize size, int copies, boolean withPrinter) {
        PrintJobInfo info = new PrintJobInfo();
        info.setCopies(copies);
        info.setAttributes(new PrintAttributes.Builder().setMediaSize(size).build());
        if (withPrinter) {
            info.setPrinterId(new PrintSpooler().printerId("127.0.0.1"));
        }
        return new Intent(RuntimeEnvironment.getApplication(), AdvancedPrintOptionsActivity.class)
                .putExtra("android.intent.extra.print.PRINT_JOB_INFO", info);
    }

    static ActivityController<AdvancedPrintOptionsActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the preferences are
        // built and their rules applied.
        return Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent).setup();
    }

    static ListPreference list(AdvancedPrintOptionsActivity activity, String key) {
        return (ListPreference) activity.findPreference(key);
    }

    /**
     * Idling runs the change listeners' posted work, so dependent preferences are updated before
     * the asserts.
     */
    static void choose(AdvancedPrintOptionsActivity activity, String key, String value) {
        list(activity, key).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void paperSourcesComeFromThePrinterAndAnotherSourceResetsTheMediaType() {
        printerWithSources();
        // Source index 1, Cassette 1, is preselected, so the media menu starts with its labels.
        PrintSettingsStore.setPaperSource(1);
        AdvancedPrintOptionsActivity activity = open(jobIntent(MediaSize.ISO_A4, 2, true)).get();
        assertEquals(Arrays.asList("Auto", "Cassette 1", "MP tray"),
                Arrays.asList(list(activity, "paperSourceKey").getEntryValues()));
        assertEquals(Arrays.asList("Auto", "Plain", "Recycled"), Arrays.asList(list(activity, "mediaTypeKey").getEntries()));

        choose(activity, "mediaTypeKey", "Recycled");
        // Choosing another source stores its index 2, resets the media type to Auto, and swaps the
        // menu to MP tray's labels without the empty one.
        choose(activity, "paperSourceKey", "MP tray");
        assertEquals(2, PrintSettingsStore.getPaperSource());
        assertEquals("Auto", list(activity, "mediaTypeKey").getSummary().toString());
        assertEquals(Arrays.asList("Auto", "Plain", "Envelope", "Glossy"), Arrays.asList(list(activity, "mediaTypeKey").getEntries()));
    }

    @Test
    public void collateFollowsCopiesStaplingAndPrivatePrint() {
        printerWithSources();
        // With one copy collate is off and cannot be changed.
        AdvancedPrintOptionsActivity one = open(jobIntent(MediaSize.ISO_A4, 1, true)).get();
        assertFalse(list(one, "collateKey").isEnabled());
        assertEquals("Off", list(one, "collateKey").getSummary().toString());

        AdvancedPrintOptionsActivity two = open(jobIntent(MediaSize.ISO_A4, 2, true)).get();
        assertTrue(list(two, "collateKey").isEnabled());
        // Stapling forces collate on and locks it, and turning stapling off unlocks it again.
        choose(two, "stapleKey", "Front");
        assertFalse("stapling forces collate on", list(two, "collateKey").isEnabled());
        assertEquals("On", list(two, "collateKey").getValue());
        choose(two, "stapleKey", "Off");
        assertTrue(list(two, "collateKey").isEnabled());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privatePrintSwitch", true).commit();
        AdvancedPrintOptionsActivity privatePrint = open(jobIntent(MediaSize.ISO_A4, 1, true)).get();
        assertTrue(list(privatePrint, "collateKey").isEnabled());
        assertEquals("On", list(privatePrint, "collateKey").getValue());
    }

    @Test
    public void smallMediaDisablesStaplePunchAndDuplex() {
        printerWithSources();
        // A5 blocks stapling but still allows punching. B6 blocks stapling, punching and duplex.
        AdvancedPrintOptionsActivity a5 = open(jobIntent(MediaSize.ISO_A5, 2, true)).get();
        assertFalse(list(a5, "stapleKey").isEnabled());
        assertTrue(list(a5, "punchKey").isEnabled());
        AdvancedPrintOptionsActivity b6 = open(jobIntent(MediaSize.ISO_B6, 2, true)).get();
        assertFalse(list(b6, "stapleKey").isEnabled());
        assertFalse(list(b6, "punchKey").isEnabled());
        assertFalse(list(b6, "duplexKey").isEnabled());
    }

    @Test
    public void backReturnsTheJobInfoOnlyWithAPrinter() {
        printerWithSources();
        AdvancedPrintOptionsActivity activity = open(jobIntent(MediaSize.ISO_A4, 2, true)).get();
        // With a printer, back returns RESULT_OK and the job info with its copies unchanged at 2.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintJobInfo returned = shadowOf(activity).getResultIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        assertEquals(2, returned.getCopies());

        AdvancedPrintOptionsActivity noPrinter = open(jobIntent(MediaSize.ISO_A4, 2, false)).get();
        // Without a printer id, back returns RESULT_CANCELED.
        noPrinter.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noPrinter).getResultCode());
    }

    @Test
    public void theChoicesAndSettingsReachThePrintJob() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), folder.newFolder());
        printer.startSnmp();
        printer.startRaw();
        PrintSpooler spooler = new PrintSpooler();
        try {
            spooler.selectPrinter("127.0.0.1");

            ActivityController<AdvancedPrintOptionsActivity> options = open(jobIntent(MediaSize.ISO_A4, 2, true));
            choose(options.get(), "stapleKey", "Front");
            choose(options.get(), "paperSourceKey", "Cassette 1");
            // Pausing stores the choices. Stapling Front is kept as 1.
            options.pause();
            assertEquals(1, PrintSettingsStore.getStaple());

            SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
            ((SwitchPreference) settings.findPreference("jobAccountingSwitch")).setChecked(true);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((ClearableEditText) dialog.findViewById(R.id.id_box)).getEditText().setText("777");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            spooler.print(PrintServiceTest.SAMPLE, spooler.printerId("127.0.0.1"), 2, PrintServiceTest.attributes(
                    MediaSize.ISO_A4, PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.DUPLEX_MODE_NONE));
            File job = printer.nextJob(5000);
            String pjl = new String(Files.readAllBytes(job.toPath()), "ISO-8859-1");
            // Stapling gives the staple and finish lines, the two copies give QTY=2, Cassette 1
            // gives INTRAY2, and the accounting code is quoted.
            for (String line : new String[] {"@PJL SET STAPLEOPTION=ONEOPPOSED ", "@PJL SET FINISH=STAPLE ",
                    "@PJL SET QTY=2", "@PJL SET KINTRAYSELECT=INTRAY2", "@PJL SET KJOBMANAGERCODE=\"777\""}) {
                assertTrue(line, pjl.contains("\r\n" + line + "\r\n"));
            }
        } finally {
            printer.stop();
        }
    }
}
