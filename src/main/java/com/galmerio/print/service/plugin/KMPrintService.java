/*
 * Sets brand 1 in the shared print settings each time the system opens a printer discovery
 * session, then lets the library's service create the session.
 */
package com.galmerio.print.service.plugin;

import android.printservice.PrinterDiscoverySession;

import com.galmerio.printservicepluginlib.GalmerioPrintService;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;

public class KMPrintService extends GalmerioPrintService {

    private static String TAG2 = "KMPrintService";

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        PrintSettingsStore.setBrand(1);
        return super.onCreatePrinterDiscoverySession();
    }
}
