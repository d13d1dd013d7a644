package com.galmerio.pdf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galmerio.printservicepluginlib.PdfRendering;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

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
    /** Page 1 is 2000 x 1000 points; page 2's content stream is empty. */
    static final File WIDE = new File("src/test/resources/pdf/wide.pdf");
    /** Two landscape pages, without content, in an object stream; the xref streams have no Index
     * (the last object is a page) or the Index [0 3 5 4] (the pages are in its second part). */
    static final File XREF_NO_INDEX = new File("src/test/resources/pdf/xref-noindex.pdf");
    static final File XREF_INDEX = new File("src/test/resources/pdf/xref-index.pdf");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static PdfPageTool open(File file) {
        PdfPageTool tool = new PdfPageTool();
        tool.open(file);
        return tool;
    }

    @Test
    public void pageCountAndOrientation() {
        assertEquals(3, open(CLASSIC).getPdfPageCount());
        assertEquals(1, open(CLASSIC).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
        assertEquals(3, open(XREF_STREAM).getPdfPageCount());
        assertEquals(1, open(XREF_STREAM).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
        assertEquals(1, open(LANDSCAPE).getPdfPageCount());
        assertEquals(2, open(LANDSCAPE).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
        for (File file : new File[] {XREF_NO_INDEX, XREF_INDEX}) {
            assertEquals(file.getName(), 2, open(file).getPdfPageCount());
            assertEquals(file.getName(), 2, open(file).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
        }
    }

    @Test
    public void filesWithoutPagesOrMediaBoxCountAsPortraitAndGetNoRotatedCopy() {
        File noPages = new File("src/test/resources/pdf/nopages.pdf");
        assertEquals(1, open(noPages).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
        assertNull(open(noPages).createRotatedPdf(RuntimeEnvironment.getApplication()));
        assertEquals(1, open(new File("src/test/resources/pdf/nobox.pdf")).getPdfPageOrientation(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void streamDataKeepsTheLineEndsItsLengthCountsAndStringsDecodeOctalEscapes() throws Exception {
        PdfParser parser = new PdfParser();
        PdfStream stream = new PdfStream(parser, 1, 0, "<< /Length 4 >>\nstream\nab\r\n\nendstream\n".getBytes(ISO_8859_1));
        assertEquals("ab\r\n", new String(stream.decode(), ISO_8859_1));

        // A large compressed stream damaged in its middle decodes, in seconds, to the text before the damage.
        StringBuilder text = new StringBuilder();
        Random random = new Random(1);
        while (text.length() < 400000) {
            text.append(random.nextInt(1000)).append(' ').append(random.nextInt(1000)).append(" l\n");
        }
        Deflater deflater = new Deflater();
        deflater.setInput(text.toString().getBytes(ISO_8859_1));
        deflater.finish();
        byte[] packed = new byte[text.length()];
        int length = deflater.deflate(packed);
        Arrays.fill(packed, length / 2, length / 2 + 64, (byte) 0xff);
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(("<< /Length " + length + " /Filter /FlateDecode >>\nstream\n").getBytes(ISO_8859_1));
        object.write(packed, 0, length);
        object.write("\nendstream\n".getBytes(ISO_8859_1));
        long start = System.nanoTime();
        String decoded = new String(new PdfStream(parser, 1, 0, object.toByteArray()).decode(), ISO_8859_1);
        assertTrue("decoded in seconds", System.nanoTime() - start < 5_000_000_000L);
        assertTrue(decoded.length() < text.length() && decoded.startsWith(text.substring(0, 100000)));
        byte[] value = parser.extractStringValue("<< /O (\\101\\0623\\(\\5) >>".getBytes(ISO_8859_1), "O");
        assertEquals("A23(\u0005", new String(value, ISO_8859_1));
    }

    @Test
    public void theRotatedCopyTurnsTheContentOfEachKindOfFile() throws Exception {
        File landscape = open(LANDSCAPE).createRotatedPdf(RuntimeEnvironment.getApplication());
        assertEquals(1, open(landscape).getPdfPageCount());
        // Each xref entry, the original six and the two appended, takes 20 bytes: 18 and a two-byte
        // line end.
        Matcher entry = Pattern.compile("\\d{10} \\d{5} [fn]( ?\\r?\\n)").matcher(new String(Files.readAllBytes(landscape.toPath()), ISO_8859_1));
        int entries = 0;
        for (; entry.find(); entries++) {
            assertEquals(entry.group(), 2, entry.group(1).length());
        }
        assertEquals(8, entries);
        int[] box = PdfRendering.inkBox(landscape, folder.newFolder());
        assertTrue("landscape content turned upright", box[3] - box[1] > box[2] - box[0]);

        File portrait = open(XREF_STREAM).createRotatedPdf(RuntimeEnvironment.getApplication());
        assertEquals(3, open(portrait).getPdfPageCount());
        box = PdfRendering.inkBox(portrait, folder.newFolder());
        assertTrue("portrait content turned on its side", box[2] - box[0] > box[3] - box[1]);

        File wide = open(WIDE).createRotatedPdf(RuntimeEnvironment.getApplication());
        assertEquals(2, open(wide).getPdfPageCount());
        box = PdfRendering.inkBox(wide, folder.newFolder());
        assertTrue("wide content drawn and turned upright", box[2] > box[0] && box[3] - box[1] > box[2] - box[0]);
        assertNotNull("pages without content", open(XREF_INDEX).createRotatedPdf(RuntimeEnvironment.getApplication()));
    }
}
