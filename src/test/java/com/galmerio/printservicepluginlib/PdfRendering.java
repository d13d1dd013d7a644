/*
 * Renders the first page of a PDF with the external pdftoppm tool as a 36 dpi grayscale PGM, then
 * reads that image back to find the box that holds its dark pixels. inkBox needs pdftoppm on the
 * PATH and a writable directory, where it leaves the file page.pgm.
 */
package com.galmerio.printservicepluginlib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** Renders a PDF's first page with pdftoppm and finds where its ink lies. */
public final class PdfRendering {

    private PdfRendering() {
    }

    /** The bounding box {left, top, right, bottom} in pixels of the first page's non-white pixels. */
    public static int[] inkBox(File pdf, File dir) throws Exception {
        File prefix = new File(dir, "page");
        Process p = new ProcessBuilder("pdftoppm", "-r", "36", "-gray", "-singlefile", pdf.getPath(), prefix.getPath())
                .inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("pdftoppm failed");
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(prefix.getPath() + ".pgm"))) {
            String[] header = new String[4];
            for (int i = 0; i < 4; i++) {
                StringBuilder token = new StringBuilder();
                // Leading whitespace is skipped while the token is empty. The whitespace that ends
                // a token is read and dropped, so after the fourth token (the maxval) the stream
                // is at the first raster byte.
                for (int c = in.read(); !Character.isWhitespace(c) || token.length() == 0; c = in.read()) {
                    if (!Character.isWhitespace(c)) {
                        token.append((char) c);
                    }
                }
                header[i] = token.toString();
            }
            int width = Integer.parseInt(header[1]);
            int height = Integer.parseInt(header[2]);
            // Each dark pixel lowers left and top and raises right and bottom. If no pixel is
            // dark, the box comes back as {width, height, -1, -1}, with right below left.
            int[] box = {width, height, -1, -1};
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Each sample is one byte, and a value below 128 counts as ink, so light gray
                    // is treated as white.
                    if (in.readUnsignedByte() < 128) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.max(box[2], x);
                        box[3] = Math.max(box[3], y);
                    }
                }
            }
            return box;
        }
    }
}
