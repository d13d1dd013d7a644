/*
 * Holds print settings, printer lists and device model lists in static fields shared by the whole
 * process, and persists part of them to the app-private file kyo_printplugin with Java object
 * streams. save writes three printer lists, four newline-ended strings, a boolean, five ints, a
 * UTF string and a final int, and load reads them back in that exact order, so a change to one
 * must be mirrored in the other. fileLock keeps save and load from running at the same time, while
 * resourceLock guards loadModelLists, which parses the bundled model list for the current brand.
 * Getters and setters touch the fields without either lock.
 */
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

public class PrintSettingsStore {

    static String logTag = "KPrintService";

    private static List<String> printerNames;
    private static List<String> scannerModels;
    private static List<String> colorModels;
    private static List<String> a3Models;
    /**
     * These three lists start empty and are replaced, not refilled, by load; a caller still
     * holding a list returned by a getter before load keeps the old object.
     */
    private static List<Printer> recentPrinters = new ArrayList<Printer>();
    private static List<Printer> savedPrinters = new ArrayList<Printer>();
    private static List<Printer> deletedPrinters = new ArrayList<Printer>();
    private static ReentrantLock fileLock = new ReentrantLock();
    private static Printer printer;


    /**
     * Starting values that stay in effect when load finds no file: analytics on and print quality
     * 2.
     */
    private static boolean analyticsEnabled = true;
    /**
     * Passed to every parse in loadModelLists, so it must be set before that call to take effect;
     * save does not write it.
     */
    private static int brand = 1;
    private static String documentPath = null;
    private static String lastPrinterName = null;
    private static int duplexMode;
    private static int printQuality = 2;
    private static int staple;
    private static int paperSource;
    private static int mediaType;
    private static String paperSourceName;
    private static int punch;

    /**
     * These four strings are saved and loaded as newline-ended lines, so their values must not
     * contain a newline or every field after them would be read out of step.
     */
    public static String privatePrintCode = new String();
    public static String accountingId = new String();
    public static String loginUser = new String();
    public static String loginPassword = new String();
    public static boolean debug = true;
    private static ReentrantLock resourceLock = new ReentrantLock();

    public static boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public static void setAnalyticsEnabled(boolean analyticsEnabled) {
        PrintSettingsStore.analyticsEnabled = analyticsEnabled;
    }

    /**
     * Returns the live list, so changes made through it are written by the next save.
     */
    public static List<Printer> getSavedPrinters() {
        return savedPrinters;
    }

    public static List<Printer> getDeletedPrinters() {
        return deletedPrinters;
    }

    public static List<Printer> getRecentPrinters() {
        return recentPrinters;
    }

    public static void setBrand(int brand) {
        PrintSettingsStore.brand = brand;
    }

    public static int getBrand() {
        return PrintSettingsStore.brand;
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
     * Writes the whole store under fileLock, replacing the file each time, since MODE_PRIVATE does
     * not append. Failures are only logged, so a caller cannot tell whether the write succeeded;
     * the lock is still released in finally.
     */
    public static void save(ContextWrapper context) {
        fileLock.lock();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(context.openFileOutput("kyo_printplugin", Context.MODE_PRIVATE));
            oos.writeObject(savedPrinters);
            oos.writeObject(deletedPrinters);
            oos.writeObject(recentPrinters);
            // writeBytes keeps only the low byte of each char and load's readLine turns each byte
            // back into a char, so only characters 0 to 255 come back unchanged.
            oos.writeBytes(accountingId + "\n");
            oos.writeBytes(loginUser + "\n");
            oos.writeBytes(loginPassword + "\n");
            oos.writeBytes(privatePrintCode + "\n");
            oos.writeBoolean(isAnalyticsEnabled());
            oos.writeInt(getDuplexMode());
            oos.writeInt(getPrintQuality());
            oos.writeInt(getStaple());
            oos.writeInt(getPunch());
            oos.writeInt(getPaperSource());
            if (paperSourceName == null) {
                // The default is stored back into the field, so getPaperSourceName returns it after a
                // save.
                paperSourceName = context.getString(R.string.auto);
            }
            oos.writeUTF(paperSourceName);
            oos.writeInt(getMediaType());
        } catch (final FileNotFoundException e) {
            // A missing file at open is logged at debug level only; an I/O error after opening
            // leaves a partly written file behind.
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
            // Unlocked after close, so a load waiting on the lock reads a fully flushed file.
            fileLock.unlock();
        }
    }

    /**
     * Parses the raw modellist resource four times from one stream, rewinding with reset before
     * each later parse. printerNames is assigned first; an I/O error from a reset or a later parse
     * is printed and leaves the remaining model lists at their previous values.
     */
    public static void loadModelLists(Resources resources) {
        resourceLock.lock();
        try {
            InputStream inputStream = resources.openRawResource(R.raw.modellist);
            XmlDeviceParser parser = new XmlDeviceParser();
            printerNames = parser.parsePrinters(inputStream, PrintSettingsStore.brand);

            try {
                inputStream.reset();
                scannerModels = parser.parseScanners(inputStream, PrintSettingsStore.brand);
                inputStream.reset();
                colorModels = parser.parseColors(inputStream, PrintSettingsStore.brand);
                inputStream.reset();
                a3Models = parser.parseA3Devices(inputStream, PrintSettingsStore.brand);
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

    public static void setPaperSourceName(String paperSourceName) {
        PrintSettingsStore.paperSourceName = paperSourceName;

    }

    public static int getDuplexMode() {
        return PrintSettingsStore.duplexMode;
    }

    /**
     * Reads the file back in save's order under fileLock. When the file is missing nothing is
     * assigned and every field keeps its current value; when the file ends early, the fields read
     * before the EOFException hold file values and the rest keep theirs. Caught errors are logged,
     * not rethrown.
     */
    public static void load(ContextWrapper context) {
        fileLock.lock();
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(context.openFileInput("kyo_printplugin"));
            savedPrinters = (ArrayList<Printer>) ois.readObject();
            deletedPrinters = (ArrayList<Printer>) ois.readObject();
            recentPrinters = (ArrayList<Printer>) ois.readObject();
            // readLine stops at the newline each string was written with, so after four calls the
            // stream sits at the boolean.
            accountingId = ois.readLine();
            loginUser = ois.readLine();
            loginPassword = ois.readLine();
            privatePrintCode = ois.readLine();
            analyticsEnabled = ois.readBoolean();
            duplexMode = ois.readInt();
            printQuality = ois.readInt();
            staple = ois.readInt();
            punch = ois.readInt();
            paperSource = ois.readInt();
            // Pairs with save's writeUTF, which always receives a non-null name.
            paperSourceName = ois.readUTF();
            mediaType = ois.readInt();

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

    public static int getPrintQuality() {
        return PrintSettingsStore.printQuality;
    }

    public static void setDocumentPath(String documentPath) {
        PrintSettingsStore.documentPath = documentPath;
    }

    public static void setPrintQuality(int printQuality) {
        PrintSettingsStore.printQuality = printQuality;
    }

    public static int getPunch() {
        return PrintSettingsStore.punch;
    }

    public static void setPunch(int punch) {
        PrintSettingsStore.punch = punch;
    }

    /**
     * Returns "" for null or empty text, the text unchanged when it already starts upper-case, and
     * otherwise the text with only its first char upper-cased, e.g. "maker" becomes "Maker".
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
     * When the model already starts with the manufacturer (case-sensitive), the model alone is
     * used, otherwise both are joined with a space: manufacturer "maker" with model "M1" gives
     * "Maker M1", and with model "maker M1" gives "Maker M1" as well.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static void setStaple(int staple) {
        PrintSettingsStore.staple = staple;

    }

    public static int getStaple() {
        return PrintSettingsStore.staple;
    }

    public static void setPaperSource(int paperSource) {
        PrintSettingsStore.paperSource = paperSource;
    }

    public static int getPaperSource() {
        return PrintSettingsStore.paperSource;
    }

    public static void setMediaType(int mediaType) {
        PrintSettingsStore.mediaType = mediaType;

    }

    /**
     * Null until setPaperSourceName, load or a save supplies a value.
     */
    public static String getPaperSourceName() {
        return PrintSettingsStore.paperSourceName;
    }

    public static int getMediaType() {
        return PrintSettingsStore.mediaType;
    }
}
