package com.galmerio.printservicepluginlib.devicelist;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.galmerio.printservicepluginlib.R;
import com.galmerio.printservicepluginlib.printer.Printer;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide print settings and printer lists kept in static fields and persisted to the private
 * file "kyo_printplugin".
 */
public class PrintSettingsStore {

    static String logTag = "KPrintService";

    private static List<String> printerNames;
    private static List<String> scannerModels;
    private static List<String> colorModels;
    private static List<String> a3Models;
    /**
     * Getters hand out these live lists, so callers' edits reach the next save.
     */
    private static List<Printer> recentPrinters = new ArrayList<Printer>();
    private static List<Printer> savedPrinters = new ArrayList<Printer>();
    private static List<Printer> favoritePrinters = new ArrayList<Printer>();
    /**
     * Serializes save and load so one never reads a half-written file.
     */
    private static ReentrantLock fileLock = new ReentrantLock();
    private static Printer printer;


    private static boolean enabled = true;
    private static int priority = 1;
    private static String documentPath = null;
    private static String lastPrinterName = null;
    /**
     * Defaults below apply until load reads a saved value.
     */
    private static int duplexMode;
    private static int sides = 2;
    private static int colorMode;
    private static int resolution;
    private static int layout;
    private static String paperName;
    private static int zoom;

    /**
     * These start as empty strings so a first save writes empty lines rather than "null".
     */
    public static String model = new String();
    public static String address = new String();
    public static String domain = new String();
    public static String serial = new String();
    public static boolean debug = true;
    private static ReentrantLock resourceLock = new ReentrantLock();

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        PrintSettingsStore.enabled = enabled;
    }

    public static List<Printer> getSavedPrinters() {
        return savedPrinters;
    }

    public static List<Printer> getFavoritePrinters() {
        return favoritePrinters;
    }

    public static List<Printer> getRecentPrinters() {
        return recentPrinters;
    }

    public static void setPriority(int priority) {
        PrintSettingsStore.priority = priority;
    }

    public static int getPriority() {
        return PrintSettingsStore.priority;
    }

    public static Printer getPrinter() {
        return PrintSettingsStore.printer;
    }

    public static List<String> getPrinterNames() {
        return PrintSettingsStore.printerNames;
    }

    public static List<String> getColorModels() {
        return colorModels;
    }

    public static List<String> getScannerModels() {
        return PrintSettingsStore.scannerModels;
    }

    public static String getDocumentPath() {
        return documentPath;
    }

    public static List<String> getA3Models() {
        return a3Models;
    }

    public static void setDuplexMode(int duplexMode) {
        PrintSettingsStore.duplexMode = duplexMode;
    }

    /**
     * Write order is the file format: load reads the same fields in this exact order, so add or
     * move fields in both. Errors are logged, not thrown, which can leave a partial file.
     */
    public static void save(ContextWrapper context) {
        fileLock.lock();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput("kyo_printplugin", Context.MODE_PRIVATE));
            oos.writeObject(savedPrinters);
            oos.writeObject(favoritePrinters);
            oos.writeObject(recentPrinters);
            // writeBytes keeps only the low byte of each char; the trailing newline lets load read
            // the value back with readLine.
            oos.writeBytes(address + "\n");
            oos.writeBytes(domain + "\n");
            oos.writeBytes(serial + "\n");
            oos.writeBytes(model + "\n");
            oos.writeBoolean(isEnabled());
            oos.writeInt(getDuplexMode());
            oos.writeInt(getSides());
            oos.writeInt(getColorMode());
            oos.writeInt(getZoom());
            oos.writeInt(getResolution());
            if (paperName == null) {
                // The default is stored back into the field, so getPaperName returns it after a
                // save.
                paperName = context.getString(R.string.auto);
            }
            oos.writeUTF(paperName);
            oos.writeInt(getLayout());
        } catch (final FileNotFoundException e) {
            Log.d(logTag, e.getMessage(), e);
        } catch (final IOException e) {
            Log.e(logTag, e.getMessage(), e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (final IOException e) {
                Log.e(logTag, e.getMessage(), e);
            }
            fileLock.unlock();
        }
    }

    /**
     * One raw resource stream is parsed four times, rewound before each pass. If a rewind fails,
     * the lists not yet parsed keep their previous values.
     */
    public static void loadModelLists(Resources resources) {
        resourceLock.lock();
        try {
            InputStream inputStream = resources.openRawResource(R.raw.modellist);
            XmlDeviceParser parser = new XmlDeviceParser();
            printerNames = parser.parsePrinters(inputStream, PrintSettingsStore.priority);

            try {
                inputStream.reset();
                scannerModels = parser.parseScanners(inputStream, PrintSettingsStore.priority);
                inputStream.reset();
                colorModels = parser.parseColors(inputStream, PrintSettingsStore.priority);
                inputStream.reset();
                a3Models = parser.parseA3Devices(inputStream, PrintSettingsStore.priority);
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } finally {
            resourceLock.unlock();
        }
    }

    public static void setPrinter(Printer printer) {
        PrintSettingsStore.printer = printer;
    }

    public static void setPaperName(String paperName) {
        PrintSettingsStore.paperName = paperName;

    }

    public static int getDuplexMode() {
        return PrintSettingsStore.duplexMode;
    }

    /**
     * Reads fields in the order save wrote them. On a missing or truncated file, fields read
     * before the failure keep their new values and the rest keep their old ones.
     */
    public static void load(ContextWrapper context) {
        fileLock.lock();
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(context.openFileInput("kyo_printplugin"));
            // Only the list type is checked here; element types are not.
            savedPrinters = (ArrayList<Printer>) ois.readObject();
            favoritePrinters = (ArrayList<Printer>) ois.readObject();
            recentPrinters = (ArrayList<Printer>) ois.readObject();
            address = ois.readLine();
            domain = ois.readLine();
            serial = ois.readLine();
            model = ois.readLine();
            enabled = ois.readBoolean();
            duplexMode = ois.readInt();
            sides = ois.readInt();
            colorMode = ois.readInt();
            zoom = ois.readInt();
            resolution = ois.readInt();
            paperName = ois.readUTF();
            layout = ois.readInt();

        } catch (final FileNotFoundException e) {
            Log.d(logTag, e.getMessage(), e);
        } catch (final EOFException e) {
            Log.d(logTag, e.getMessage(), e);
        } catch (final NotSerializableException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final IOException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (final ClassNotFoundException e) {
            Log.e(logTag, e.getMessage(), e);
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (final IOException e) {
                Log.e(logTag, e.getMessage(), e);
            }
            fileLock.unlock();
        }
    }

    public static void setLastPrinterName(String printerName) {
        lastPrinterName = printerName;
    }

    public static int getSides() {
        return PrintSettingsStore.sides;
    }

    public static void setDocumentPath(String documentPath) {
        PrintSettingsStore.documentPath = documentPath;
    }

    public static void setSides(int sides) {
        PrintSettingsStore.sides = sides;
    }

    public static int getZoom() {
        return PrintSettingsStore.zoom;
    }

    public static void setZoom(int zoom) {
        PrintSettingsStore.zoom = zoom;
    }

    /**
     * Upper-cases just the first character; null or empty input gives "".
     */
    private static String capitalize(String text) {
        if ((text == null) || (text.length() == 0)) {
            return "";
        }
        char charAt = text.charAt(0);
        if (Character.isUpperCase(charAt)) {
            return text;
        }
        return Character.toUpperCase(charAt) + text.substring(1);
    }

    /**
     * Avoids repeating the maker when the model already starts with it (case-sensitive). Example:
     * maker "acme", model "X1" gives "Acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static void setColorMode(int colorMode) {
        PrintSettingsStore.colorMode = colorMode;

    }

    public static int getColorMode() {
        return PrintSettingsStore.colorMode;
    }

    public static void setResolution(int resolution) {
        PrintSettingsStore.resolution = resolution;
    }

    public static int getResolution() {
        return PrintSettingsStore.resolution;
    }

    public static void setLayout(int nup) {
        PrintSettingsStore.layout = nup;

    }

    public static String getPaperName() {
        return PrintSettingsStore.paperName;
    }

    public static int getLayout() {
        return PrintSettingsStore.layout;
    }
}
