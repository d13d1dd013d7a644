/*
 * Keeps process-wide state for a print job: a list of temporary file paths to delete later, the
 * page count, a transform matrix, and the document path, which it stores in PrintSettingsStore.
 * cleanup deletes the listed cache files and resets the path, the matrix and the last printer
 * name, so the addFile calls made since the previous cleanup decide what gets removed. It also
 * checks host reachability through the system ping binary and provides a hex string for text, a
 * TIFF name check and a key listener for dialogs.
 */
package com.galmerio.printservicepluginlib.devicelist;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class TempFileManager {

    public static boolean enabled = true;
    public static boolean printEnabled = true;
    public static int pageCount = 1;
    public static Matrix matrix;
    public static String cacheDir;
    static List<String> files = new ArrayList<String>();
    private static String lastHost = null;
    private static String lastName = null;
    private static Locale locale = null;
    public static boolean logging = true;
    public static WebView webView = null;
    public static int limit = 10;
    public static int maxPages = 999;
    public static int maxWidth = 1200;
    /**
     * Computed once when the class loads, from the external storage paths; none of these
     * directories is created here.
     */
    public static final String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "download";
    public static final File galmerioPanelDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GalmerioPanel");
    public static final File tautaxPanelDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TAUTAXPanel");
    public static final File olivettiPanelDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OlivettiPanel");

    /**
     * Returns true, consuming the event, for search key events that are not auto-repeats, so a
     * dialog using this listener skips its default handling of a search press; every other key is
     * passed on.
     */
    public static DialogInterface.OnKeyListener searchKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    public static int currentYear(Context ctx) {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    public static String getDocumentPath() {
        return PrintSettingsStore.getDocumentPath();
    }

    /**
     * Turns the text's bytes, in the platform default charset, into one positive number written in
     * lower-case hex and zero-padded to at least 40 digits: "AB" gives 36 zeros then 4142, and
     * text longer than 20 bytes gives more than 40 digits.
     */
    public static String hexDigest(String plainText) {
        return String.format("%040x", new BigInteger(1, plainText.getBytes()));
    }

    /**
     * Only output containing "Unreachable" counts as unreachable, so the empty result of a ping
     * that could not start yields true.
     */
    public static boolean isReachable(String host) {
        String result = pingHost(host);
        return !result.contains("Unreachable");
    }


    /**
     * Blocks until ping's output stream ends, which with -c 8 comes after eight echo requests, and
     * returns all it printed, or "" if the process cannot be started or read.
     */
    public static String pingHost(String ipAddress) {
        String res = "";
        try {
            // the host is passed as a single argument so it cannot add options to ping
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "8", String.valueOf(ipAddress)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int numRead = 0;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            // read returns -1 at the end of the stream, which ends the loop; output is gathered in
            // chunks of up to 4096 chars.
            while ((numRead = reader.read(buffer)) > 0) {
                output.append(buffer, 0, numRead);
            }
            reader.close();
            // Ends ping if it still runs and closes its streams, the error stream too.
            process.destroy();

            res = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static String getFile(int index) {
        return files.get(index);
    }

    /**
     * A path already listed is ignored, so each path appears once and cleanup deletes it only
     * once.
     */
    public static void addFile(String file) {
        if (files.contains(file))
            return;
        files.add(file);
    }

    /**
     * The path goes to PrintSettingsStore while the matrix stays here; setDocumentPath passes null
     * and so clears the matrix.
     */
    public static void setDocumentPathWithMatrix(String documentPath, Matrix matrix) {
        PrintSettingsStore.setDocumentPath(documentPath);
        TempFileManager.matrix = matrix;
    }

    /**
     * Walks the list from the last entry to the first, deleting only paths that contain cacheDir
     * and contain neither clipboard.txt nor attachment; each lookup is caught on its own, so one
     * failure does not stop the rest. With an empty list, getFile(-1) throws, is caught, and the
     * loop ends because i is -1. Every path is then dropped from the list, deleted or not.
     */
    public static void cleanup() {
        int i = getFileCount();
        do {
            i--;
            try {
                String filename = getFile(i);
                if ((filename != null) && (filename.contains(cacheDir)) && !filename.contains("clipboard.txt") && !(filename.contains("attachment"))) {
                    deleteFile(filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (i > 0);
        files.clear();
        // Clears the shared document path directly and then the matrix, the same state
        // setDocumentPath(null) would reset.
        PrintSettingsStore.setDocumentPath(null);
        PrintSettingsStore.setLastPrinterName(null);
        matrix = null;
    }

    public static void setPageCount(int pageCount) {
        TempFileManager.pageCount = pageCount;
    }

    public static void deleteFile(String path) {
        File localFile = new File(path);
        // A failed delete is not reported to the caller.
        localFile.delete();
    }

    public static int getFileCount() {
        return files.size();
    }

    public static boolean isTiff(String file) {
        if (file == null) {
            return false;
        }
        // Matches .tif or .tiff in any letter case, so "SCAN.TIFF" gives true.
        return (file.toLowerCase().endsWith(".tif")) || (file.toLowerCase().endsWith(".tiff"));
    }

    public static int getPageCount() {
        return pageCount;
    }

    public static void setDocumentPath(String documentPath) {
        setDocumentPathWithMatrix(documentPath, null);
    }
}
