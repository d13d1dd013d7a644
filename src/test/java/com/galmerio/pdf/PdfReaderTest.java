package com.galmerio.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmerio.printservicepluginlib.PdfRendering;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page count, first-page orientation and the rotated copy, for both kinds of cross-reference. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    static final File CLASSIC = new File("stubs/printer/sample.pdf");
    static final File XREF_STREAM = new File("src/test/resources/pdf/xrefstream.pdf");
    static final File LANDSCAPE = new File("src/test/resources/pdf/landscape.pdf");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static PdfPageTool open(File file) {
        PdfPageTool tool = new PdfPageTool();
        tool.open(file);
        return tool;
    }

    @Test
    public void pageCountAndOrientation() {
        assertEquals(3, open(CLASSIC).getPdfPageCount2());
        assertEquals(1, open(CLASSIC).getPdfPageOrientation2(RuntimeEnvironment.getApplication()));
        assertEquals(3, open(XREF_STREAM).getPdfPageCount2());
        assertEquals(1, open(XREF_STREAM).getPdfPageOrientation2(RuntimeEnvironment.getApplication()));
        assertEquals(1, open(LANDSCAPE).getPdfPageCount2());
        assertEquals(2, open(LANDSCAPE).getPdfPageOrientation2(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theRotatedCopyTurnsTheContentOfEachKindOfFile() throws Exception {
        File landscape = open(LANDSCAPE).createRotatedPdf(RuntimeEnvironment.getApplication());
        assertEquals(1, open(landscape).getPdfPageCount2());
        int[] box = PdfRendering.inkBox(landscape, folder.newFolder());
        assertTrue("landscape content turned upright", box[3] - box[1] > box[2] - box[0]);

        File portrait = open(XREF_STREAM).createRotatedPdf(RuntimeEnvironment.getApplication());
        assertEquals(3, open(portrait).getPdfPageCount2());
        box = PdfRendering.inkBox(portrait, folder.newFolder());
        assertTrue("portrait content turned on its side", box[2] - box[0] > box[3] - box[1]);
    }
}
