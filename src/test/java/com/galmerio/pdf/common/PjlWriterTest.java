/*
 * Runs PassthroughWriter on a one-line PDF document and checks the PJL header it writes ahead of
 * it. Each test fills a JobSettings and matches expected lines through has(). One settings object
 * is reused across calls within a test, so fields set earlier still hold in later jobs.
 * aJobLeavesNoFileOpen instead looks at the process's open descriptors after a job.
 */
package com.galmerio.pdf.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PJL lines PassthroughWriter sends before the document, setting by setting. */
@RunWith(RobolectricTestRunner.class)
public class PjlWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String pjl(JobSettings settings) throws Exception {
        File doc = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("%PDF-1.4\n".getBytes());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PassthroughWriter(RuntimeEnvironment.getApplication(), out).passthrough(doc, settings);
        // ISO-8859-1 maps each byte to exactly one char, so the ESC byte of the UEL survives for
        // the string checks.
        String job = out.toString("ISO-8859-1");
        assertTrue(job.endsWith("@PJL ENTER LANGUAGE=PDF\r\n%PDF-1.4\n\033%-12345X@PJL\r\n"));
        return job.substring(0, job.indexOf("%PDF"));
    }

    /**
     * Each line must sit between two CRLFs. So a trailing space in an expected line must really be
     * sent, and a prefix of a longer line does not match.
     */
    static void has(String pjl, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in " + pjl, pjl.contains("\r\n" + line + "\r\n"));
        }
    }

    @Test
    public void copiesCollateColourAndPaper() throws Exception {
        JobSettings s = new JobSettings();
        // These values expect COPIES=3, MONO and LEDGER. The second set below keeps rotation 3 and
        // expects QTY=3, COLOR and CUSTOM instead.
        s.rotation = 3;
        s.copies = 1;
        s.scaleY = 4;
        has(pjl(s), "@PJL SET COPIES=3", "@PJL SET KCOLORMODE=MONO ", "@PJL SET PAPER=LEDGER");
        s.offsetX = 1;
        s.copies = 2;
        s.scaleY = 999;
        has(pjl(s), "@PJL SET QTY=3", "@PJL SET KCOLORMODE=COLOR ", "@PJL SET PAPER=CUSTOM");
    }

    @Test
    public void duplexAndBinding() throws Exception {
        JobSettings s = new JobSettings();
        // Default settings send DUPLEX=OFF. Bit 1 of pageRange turns duplex on with short-edge
        // binding. Adding bit 5 while bit 1 stays set gives long-edge binding.
        has(pjl(s), "@PJL SET DUPLEX=OFF ");
        s.pageRange.set(1);
        has(pjl(s), "@PJL SET DUPLEX=ON ", "@PJL SET BINDING=SHORTEDGE ");
        s.pageRange.set(5);
        has(pjl(s), "@PJL SET DUPLEX=ON ", "@PJL SET BINDING=LONGEDGE ");
    }

    @Test
    public void mediaTypeAndInputTray() throws Exception {
        JobSettings s = new JobSettings();
        String auto = pjl(s);
        has(auto, "@PJL SET MEDIATYPE=AUTO");
        // The AUTO media type is still sent, but no tray line is sent for it.
        assertFalse("automatic tray selection is not sent", auto.contains("KINTRAYSELECT"));
        s.codePage = 276;
        s.precision = 4;
        has(pjl(s), "@PJL SET MEDIATYPE=LABELS", "@PJL SET KINTRAYSELECT=INTRAY1");
        s.codePage = 266;
        s.precision = 14;
        has(pjl(s), "@PJL SET MEDIATYPE=CUSTOM1", "@PJL SET KINTRAYSELECT=INTRAY2");
    }

    @Test
    public void qualitySetsEcoPrintAndResolution() throws Exception {
        JobSettings s = new JobSettings();
        s.dotSize = 1;
        has(pjl(s), "@PJL SET ECOPRINT=ON", "@PJL SET RESOLUTION=300");
        s.dotSize = 3;
        has(pjl(s), "@PJL SET ECOPRINT=OFF", "@PJL SET RESOLUTION=600");
        s.dotSize = 5;
        has(pjl(s), "@PJL SET ECOPRINT=OFF", "@PJL SET RESOLUTION=1200");
    }

    @Test
    public void pageRangeAndPagesPerSheet() throws Exception {
        JobSettings s = new JobSettings();
        s.compression = 1;
        s.marginLeft = 1;
        s.marginTop = 1;
        String all = pjl(s);
        // With compression 1 and both margins 1, neither page-range nor pages-per-sheet lines
        // appear. The next case, with marginLeft 2 and marginTop 3, expects pages 2 to 3.
        assertFalse(all.contains("KSTARTPAGE") || all.contains("KMULTIPAGE"));
        s.compression = 2;
        s.marginLeft = 2;
        s.marginTop = 3;
        s.orientation = 2;
        has(pjl(s), "@PJL SET LPARM:PDF KSTARTPAGE=2", "@PJL SET LPARM:PDF KENDPAGE=3", "@PJL SET LPARM:PDF KMULTIPAGE=TWO ");
        s.orientation = 4;
        has(pjl(s), "@PJL SET LPARM:PDF KMULTIPAGE=FOUR ");
    }

    @Test
    public void stapleAndPunchWithTheirFinishing() throws Exception {
        JobSettings s = new JobSettings();
        String none = pjl(s);
        has(none, "@PJL SET FINISH=NONE ");
        // Without any finishing bits, FINISH=NONE is the only finishing line.
        assertFalse(none.contains("STAPLEOPTION") || none.contains("KPUNCHOPTION"));
        s.fillRule = 11;
        s.duplexPages.set(0);
        has(pjl(s), "@PJL SET STAPLEOPTION=ONEOPPOSED ", "@PJL SET FINISH=STAPLE ");
        // Bits of duplexPages persist between jobs. Bit 0 is cleared here so the punch case has
        // only bit 1, and it is set again for the combined case.
        s.duplexPages.clear(0);
        s.textMode = 14;
        s.duplexPages.set(1);
        has(pjl(s), "@PJL SET KPUNCHOPTION=MAIN ", "@PJL SET FINISH=KPUNCH ");
        s.duplexPages.set(0);
        s.fillRule = 3;
        s.textMode = 15;
        has(pjl(s), "@PJL SET STAPLEOPTION=TWO ", "@PJL SET KPUNCHOPTION=SUB1 ", "@PJL SET FINISH=KPNCHANDSTPL ");
        // A position with no PJL value sends no option line, so the next command keeps its own line.
        s.fillRule = 5;
        s.textMode = 2;
        s.blendMode = 4;
        String unknown = pjl(s);
        // Bits 0 and 1 of duplexPages are still set from above, so FINISH stays KPNCHANDSTPL even
        // with no option lines.
        has(unknown, "@PJL SET DUPLEX=OFF ", "@PJL SET FINISH=KPNCHANDSTPL ");
        assertFalse(unknown.contains("STAPLEOPTION") || unknown.contains("KPUNCHOPTION"));
        s.textMode = 1;
        assertFalse(pjl(s).contains("KPUNCHOPTION"));
    }

    @Test
    public void aJobLeavesNoFileOpen() throws Exception {
        pjl(new JobSettings());
        // /proc/self/fd holds one symbolic link per open descriptor of this process. A link into
        // the temporary folder, or to a path containing KddaLib.tmp, means the job left a file
        // open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = "";
            // A descriptor closed after the listing makes readSymbolicLink throw. Its target then
            // stays empty and passes the check.
            try {
                target = Files.readSymbolicLink(fd.toPath()).toString();
            } catch (IOException closedSinceListed) {
            }
            assertFalse(target, target.startsWith(folder.getRoot().getCanonicalPath()) || target.contains("KddaLib.tmp"));
        }
    }

    @Test
    public void privatePrintJobAccountingAndUserLogin() throws Exception {
        JobSettings s = new JobSettings();
        String plain = pjl(s);
        // With default settings, no hold, job-manager or login lines are sent.
        assertFalse(plain.contains("HOLD") || plain.contains("KJOBMANAGERCODE") || plain.contains("KLOGIN"));
        s.flipped = true;
        s.levels = 3;
        s.subject = "4321";
        // The quotes inside this name are dropped from the value, which gives USERNAME="Acme
        // Phone" below.
        s.fontFlags = "Acme \"Phone\"".toCharArray();
        s.drawBorders = true;
        s.hintTable = "1234".toCharArray();
        s.embedFonts = true;
        s.glyphNames = "alice".toCharArray();
        s.encodingNames = "secret".toCharArray();
        has(pjl(s), "@PJL SET HOLD=ON", "@PJL SET HOLDTYPE=PRIVATE", "@PJL SET HOLDKEY=\"4321\"",
                "@PJL SET USERNAME=\"Acme Phone\"", "@PJL SET KJOBMANAGERCODE=\"1234\"",
                "@PJL SET KLOGINID=\"alice\"", "@PJL SET KLOGINPWD=\"secret\"");
    }
}
