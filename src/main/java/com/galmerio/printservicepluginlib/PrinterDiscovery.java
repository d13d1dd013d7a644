/*
 * Runs one printer discovery session for the print service. onStartPrinterDiscovery stores this
 * instance in a static field and starts an SNMP background task, passing this session as the
 * listener, so results come back through onDevicesFound or onNoDevices. Each result is merged with
 * the saved, recent and deleted lists in PrintSettingsStore: printers to show are queued in
 * foundPrinters and ids to drop in removedPrinterIds. When the system tracks one printer,
 * onStartPrinterStateTracking looks it up by IP, asks its capabilities object to load, and in the
 * callback builds a PrinterCapabilitiesInfo and publishes the printer again. Printer ids are
 * generated from the IP, so the IP is the key every lookup matches on.
 */
package com.galmerio.printservicepluginlib;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.galmerio.printservicepluginlib.discovery.DiscoveryListener;
import com.galmerio.printservicepluginlib.discovery.SnmpDiscoveryTask;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.devicelist.TempFileManager;
import com.galmerio.printservicepluginlib.printer.DeviceCapabilities;
import com.galmerio.printservicepluginlib.printer.Printer;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovery session for the print service. It merges printers found by the SNMP task with the
 * saved, recent and deleted lists in PrintSettingsStore, and builds capabilities when the system
 * starts tracking one printer.
 */
public class PrinterDiscovery extends PrinterDiscoverySession implements DiscoveryListener {

    static String LOG_TAG = "KPrinterDiscovery";
    /**
     * Static, so it is shared by every instance. It is set only by the constructor that takes the
     * service, and addPrinter does nothing while it is still null.
     */
    private static PrintService service;
    /**
     * Assigned in onStartPrinterDiscovery. Every addPrinters and removePrinters call goes through
     * this field, so discovery must have started before printers can be added or removed.
     */
    private static PrinterDiscoverySession discoverySession;
    // google List of Printer Info
    private List<PrinterInfo> foundPrinters = new ArrayList<>();
    /**
     * Ids waiting to be removed. They are kept across discovery results until the recent list is
     * non-empty, then sent and cleared together.
     */
    private List<PrinterId> removedPrinterIds = new ArrayList<>();
    //Background discovery task
    SnmpDiscoveryTask discoveryTask;

    public PrinterDiscovery() {
    }

    public PrinterDiscovery(GalmerioPrintService srv) {
        service = srv;
    }

    /**
     * Compares local ids exactly, so case matters here. The first match wins, and null is returned
     * when the id is not among the printers found so far.
     */
    private PrinterInfo findPrinterInfo(PrinterId id) {
        for (PrinterInfo printer : foundPrinters) {
            if (printer.getId().getLocalId().equals(id.getLocalId())) {
                return printer;
            }
        }
        return null;
    }

    /**
     * A new task is created on every start, and only the latest one is kept for cancelling in
     * onStopPrinterDiscovery.
     */
    private void startDiscoveryTask(Context context, int brand, DiscoveryListener listener) {
        discoveryTask = new SnmpDiscoveryTask(context, brand, listener);
        discoveryTask.execute();
    }

    /**
     * Only ids already in foundPrinters are added again. Unknown ids are skipped, and nothing is
     * sent when none match. Because foundPrinters is cleared when discovery stops, validation adds
     * nothing until the next result arrives.
     */
    private void validatePrinters(List<PrinterId> printerIds) {
        if (printerIds == null) {
            return;
        }

        // to be validated list
        List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
        for (PrinterId printerId : printerIds) {
            PrinterInfo info = findPrinterInfo(printerId);
            if (info != null) {
                Log.d(LOG_TAG, "Validated: " + info.getId().getLocalId());
                printers.add(info);
            }
        }
        if (!printers.isEmpty()) discoverySession.addPrinters(printers);
    }

    /**
     * Matches by IP, ignoring case.
     */
    private boolean containsPrinter(Printer printer, ArrayList<Printer> listPrinter) {
        for (Printer pr : listPrinter) {
            if (pr.getIp().equalsIgnoreCase(printer.getIp())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A PrinterInfo's local id is the IP it was generated from, so comparing it with the printer's
     * IP finds the same device.
     */
    private boolean containsPrinterInfo(Printer printer, List<PrinterInfo> listPrinter) {
        for (PrinterInfo info : listPrinter) {
            if (info.getId().getLocalId().equalsIgnoreCase(printer.getIp())) {
                return true;
            }
        }
        return false;
    }

    /**
     * search a printer by PrinterId using saved printers, then recent printers
     */
    private Printer findPrinterById(PrinterId printerId) {
        Printer extPrinter = null;
        // Saved printers are searched first, so when the same IP is in both lists the saved entry
        // is returned.
        for (Printer printer : PrintSettingsStore.getSavedPrinters()) {
            Log.d(LOG_TAG, "findPrinterByPrinterInfoID:addedPrinters = " + printer.getIp());
            if (printer.getIp().equalsIgnoreCase(printerId.getLocalId())) {
                Log.d(LOG_TAG, "findPrinterByPrinterInfoID: addedPrinters = " + printer);
                extPrinter = printer;
                Log.d(LOG_TAG, "findPrinterByPrinterInfoID: DEVCAPS = " + extPrinter.getCapabilities());
                return extPrinter;
            }
        }
        for (Printer printer : PrintSettingsStore.getRecentPrinters()) {
            if (printer.getIp().equalsIgnoreCase(printerId.getLocalId())) {
                Log.d(LOG_TAG, "findPrinterByPrinterInfoID: getKnownPrinters = " + printer);
                extPrinter = printer;
                Log.d(LOG_TAG, "findPrinterByPrinterInfoID: DEVCAPS = " + extPrinter.getCapabilities());
                return extPrinter;
            }
        }
        return null;

    }

    @Override
    public void onCancelled() {
        Log.i(LOG_TAG, "onDiscoveryCancelled()");
    }

    /**
     * Publishes the printer right away under the name "model (ip)", then remembers it in the saved
     * list so later discovery results and state tracking can find it.
     */
    public void addPrinter(Printer printer) {

        if (printer != null && service != null) {
            List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
            PrinterId printerId = service.generatePrinterId(printer.getIp());
            PrinterInfo printerinfo = new PrinterInfo.Builder(printerId, printer.getModel() + " " + "(" + printer.getIp() + ")", PrinterInfo.STATUS_IDLE).build();
            printers.add(printerinfo);
            discoverySession.addPrinters(printers);
            boolean isExist = false;
            List<Printer> savedPrinters = PrintSettingsStore.getSavedPrinters();
            for (Printer pr : savedPrinters) {
                if (pr.getIp().equalsIgnoreCase(printer.getIp())) {
                    isExist = true;
                }
            }
            // The duplicate check is by IP, ignoring case, so adding the same IP twice leaves one
            // saved entry.
            if (!isExist) PrintSettingsStore.getSavedPrinters().add(printer);
        }
    }

    @Override
    public void onDevicesFound(ArrayList<Printer> printers) {
        Log.i(LOG_TAG, "onDiscoveryCompleted()");

        // Each discovered printer is queued unless the session already shows a printer with its
        // IP.
        for (Printer pr : printers) {
            PrinterId id = service.generatePrinterId(pr.getIp());
            PrinterInfo info = new PrinterInfo.Builder(id, pr.getModel() + " " + "(" + pr.getIp() + ")", PrinterInfo.STATUS_IDLE).build();
            if (!containsPrinterInfo(pr, discoverySession.getPrinters())) {
                foundPrinters.add(info);
            }
        }
        // Saved printers are queued even when SNMP did not find them this time, unless the session
        // already shows them.
        for (Printer pr : PrintSettingsStore.getSavedPrinters()) {
            PrinterId id = service.generatePrinterId(pr.getIp());
            PrinterInfo info = new PrinterInfo.Builder(id, pr.getModel() + " " + "(" + pr.getIp() + ")", PrinterInfo.STATUS_IDLE).build();
            if (!containsPrinterInfo(pr, discoverySession.getPrinters())) {
                foundPrinters.add(info);
            }
        }
        // recent printers not found in this discovery get removed
        for (Printer pr : PrintSettingsStore.getRecentPrinters()) {
            // A recent printer counts as missing when its IP is not in this result.
            if (!containsPrinter(pr, printers)) {
                PrinterId id = service.generatePrinterId(pr.getIp());
                // Only the id of this PrinterInfo is kept, so its name has no effect.
                PrinterInfo info = new PrinterInfo.Builder(id, pr.getModel() + "(" + pr.getIp() + ")", PrinterInfo.STATUS_IDLE).build();
                removedPrinterIds.add(info.getId());

            }
        }

        // Every deleted printer is queued for removal on each discovery result.
        for (Printer pr : PrintSettingsStore.getDeletedPrinters()) {
            PrinterId id = service.generatePrinterId(pr.getIp());
            PrinterInfo info = new PrinterInfo.Builder(id, pr.getModel() + "(" + pr.getIp() + ")", PrinterInfo.STATUS_IDLE).build();
            removedPrinterIds.add(info.getId());

        }

        // Cleared after the ids are queued, so each deleted printer is removed only once.
        PrintSettingsStore.getDeletedPrinters().clear();


        // foundPrinters is sent as a whole and is not cleared here; it is emptied only in
        // onStopPrinterDiscovery.
        if (!foundPrinters.isEmpty()) discoverySession.addPrinters(foundPrinters);

        // Removals are sent only when the recent list is non-empty. Otherwise the queued ids,
        // including deleted printers, wait for a later result.
        if (!PrintSettingsStore.getRecentPrinters().isEmpty() && !removedPrinterIds.isEmpty()) {
            discoverySession.removePrinters(removedPrinterIds);
            // Cleared after sending, so the same ids are not sent again with the next result.
            removedPrinterIds.clear();
        }
        // Recent printers are extended only after removals are worked out, so missing printers are
        // judged against the previous recent list. Example: recent {A, B}, found {A, C}: B is
        // queued and removed, then C is appended, leaving recent {A, B, C}.
        for (Printer pr : printers) {
            if (!containsPrinter(pr, (ArrayList<Printer>) PrintSettingsStore.getRecentPrinters())) {
                PrintSettingsStore.getRecentPrinters().add(pr);
            }
        }
    }

    @Override
    public void onNoDevices() {
        Log.i(LOG_TAG, "onDiscoveryFailed()");
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> printerIds) {
        Log.i(LOG_TAG, "onStartPrinterDiscovery()");
        if (isDestroyed()) return;
        // Makes this instance the session that every later add and remove goes through, including
        // calls made from addPrinter.
        discoverySession = this;
        // Passes the brand value stored in PrintSettingsStore to the task.
        startDiscoveryTask(service.getApplicationContext(), PrintSettingsStore.getBrand(), this);
    }


    @Override
    public void onStartPrinterStateTracking(final PrinterId printerId) {
        Log.i(LOG_TAG, "onStartPrinterStateTracking()");
        if (isDestroyed()) return;


        // Only printers in the saved or recent lists get capabilities. For any other id no load
        // starts and the system gets no capabilities.
        Printer printer = findPrinterById(printerId);
        if (printer != null) {

            Log.d("BEFORE DiscoverySession", "printerID = " + printerId + " Printer = " + printer);
            Log.d("BEFORE DiscoverySession", "DEVCAPS = " + printer.getCapabilities());


            // Runs when loadCapabilities finishes. The result code is only logged. Color modes and
            // the extra paper sizes are chosen from the model lists in PrintSettingsStore, and the
            // other settings are fixed values.
            DeviceCapabilities.ResultListener listener = new DeviceCapabilities.ResultListener() {

                @Override
                public void onResult(int result) {
                    Log.e("DiscoverySession", "getDeviceCapabilities DONE = " + result);
                    PrinterCapabilitiesInfo.Builder builder = new PrinterCapabilitiesInfo.Builder(printerId);
                    builder.setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
                    // Looked up again because the lists may have changed while the capabilities
                    // were loading.
                    Printer printer = findPrinterById(printerId);


                    //-----------------------------------Color Mode-----------------------------------------------------------------------
                    // check if can print color or mono
                    if (printer != null) {
                        Log.d("AFTER DiscoverySession", "printerID = " + printerId + " Printer = " + printer);
                        Log.d("AFTER DiscoverySession", "Printer = " + printer);
                        Log.d("AFTER DiscoverySession", "DEVCAPS = " + printer.getCapabilities());

                        // The media option count is only logged and does not affect the sizes
                        // offered below.
                        int sizemedia = printer.getCapabilities().getMediaOptions().size();
                        Log.d("AFTER DiscoverySession", "Paper sources SIZE = " + sizemedia);
                        List<String> colorModels = PrintSettingsStore.getColorModels();
                        // Models listed in getColorModels get color and mono, with color as the
                        // default. Other known models get mono only. An unknown printer falls
                        // through to color.
                        if (colorModels.contains(printer.getModel())) {
                            builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
                        } else builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                    } else builder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME | PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);

                    //-----------------------------------Media Sizes-----------------------------------------------------------------------
                    boolean is12x18 = false;
                    if (printer != null) {
                        // Models listed in getA3Models also get Ledger, A3 and B4.
                        is12x18 = PrintSettingsStore.getA3Models().contains(printer.getModel());
                    }

                    // Letter is the default size. Ledger, A3 and B4 are offered only for models in
                    // the A3 list.
                    builder.addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true);
                    builder.addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false);
                    if (is12x18) builder.addMediaSize(PrintAttributes.MediaSize.NA_LEDGER, false);
                    if (is12x18) builder.addMediaSize(PrintAttributes.MediaSize.ISO_A3, false);
                    builder.addMediaSize(PrintAttributes.MediaSize.ISO_A4, false);
                    builder.addMediaSize(PrintAttributes.MediaSize.ISO_A5, false);
                    builder.addMediaSize(PrintAttributes.MediaSize.ISO_A6, false);
                    if (is12x18) builder.addMediaSize(PrintAttributes.MediaSize.ISO_B4, false);
                    builder.addMediaSize(PrintAttributes.MediaSize.ISO_B5, false);
                    builder.addMediaSize(PrintAttributes.MediaSize.ISO_B6, false);
                    //---------------------------------------Resolutions---------------------------------------
                    builder.addResolution(new PrintAttributes.Resolution("Draft", "Draft", 300, 300), true);
                    builder.addResolution(new PrintAttributes.Resolution("Normal", "Normal", 600, 600), false);
                    builder.addResolution(new PrintAttributes.Resolution("High", "High", 600, 600), false);

                    //------------------------------------Duplex support-----------------------------------------------------
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // Offers long edge, short edge and none, with none as the default.
                        builder.setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE | PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_SHORT_EDGE, PrintAttributes.DUPLEX_MODE_NONE);

                    }

                    PrinterCapabilitiesInfo cap = builder.build();
                    if (cap != null) {
                        Printer pr = findPrinterById(printerId);
                        if (pr != null) {
                            // Publishing again with the same id replaces the entry the session
                            // already holds, now with capabilities attached.
                            PrinterInfo info = new PrinterInfo.Builder(printerId, pr.getModel() + "(" + pr.getIp() + ")", PrinterInfo.STATUS_IDLE)
                                    .setCapabilities(cap).build();
                            List<PrinterInfo> listPrinters = new ArrayList<>();
                            listPrinters.add(info);

                            // saved printers are only added when reachable
                            boolean isExist = false;
                            List<Printer> savedPrinters = PrintSettingsStore.getSavedPrinters();
                            for (Printer saved : savedPrinters) {
                                if (saved.getIp().equalsIgnoreCase(pr.getIp())) {
                                    isExist = true;
                                }
                            }
                            // Saved printers are shown only if TempFileManager.isReachable accepts
                            // their IP, and are removed from the session otherwise. Printers found
                            // only in the recent list are published without that check.
                            // PrintSettingsStore.setPrinter is called only when the printer is
                            // published.
                            if (isExist) {
                                if (TempFileManager.isReachable(pr.getIp())) {
                                    discoverySession.addPrinters(listPrinters);
                                    PrintSettingsStore.setPrinter(pr);
                                } else {
                                    List<PrinterId> removeList = new ArrayList<>();
                                    listPrinters.add(info);
                                    removeList.add(info.getId());
                                    discoverySession.removePrinters(removeList);
                                }
                            } else {
                                discoverySession.addPrinters(listPrinters);
                                PrintSettingsStore.setPrinter(pr);
                            }
                        }
                    }
                }
            };
            printer.getCapabilities().loadCapabilities(printer, service.getApplicationContext(), listener);
        }
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.i(LOG_TAG, "onStopPrinterDiscovery()");
        if (isDestroyed()) return;

        // Stops the current task. foundPrinters is emptied so the next result starts from scratch.
        if (discoveryTask != null) discoveryTask.cancel(true);
        if (foundPrinters != null) foundPrinters.clear();
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Log.i(LOG_TAG, "onStopPrinterStateTracking()");
        if (isDestroyed()) return;
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.i(LOG_TAG, "onValidatePrinters()");
        if (isDestroyed()) return;
        validatePrinters(printerIds);
    }

}
