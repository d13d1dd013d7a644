/*
 * Stand-in for Android's print spooler, the host program that binds a print service, under
 * Robolectric. It builds KMPrintService as Android does, binds it with a client of its own, opens
 * a discovery session, starts discovery, validates and tracks printers, queues jobs for PDF files,
 * cancels them, destroys the session and disconnects. It records what the service reports:
 * printers added and removed (with their capabilities), job states and fail messages.
 */
package com.galmerio.spooler;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.galmerio.print.service.plugin.KMPrintService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PrintSpooler {

    /** The printers the print dialog shows, by id, with the latest info the service reported. */
    public final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<PrinterId, PrinterInfo>();
    /** Every printer id the service asked to remove, in order. */
    public final List<PrinterId> removed = new ArrayList<PrinterId>();
    /** Queued jobs by id; the service moves their state through the client. */
    public final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<PrintJobId, PrintJobInfo>();
    /** The message of each job that failed. */
    public final Map<PrintJobId, String> failures = new LinkedHashMap<PrintJobId, String>();

    private final Map<PrintJobId, File> documents = new LinkedHashMap<PrintJobId, File>();
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<KMPrintService> controller;
    private IPrintService service;

    /**
     * Puts this machine on the Wi-Fi DHCP settings the plug-in reads: address 127.0.0.1 with
     * netmask 255.255.255.255, so its subnet broadcast reaches the printer stand-in.
     */
    public PrintSpooler() {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        ShadowPausedAsyncTask.overrideExecutor(countingExecutor);
    }

    /** Binds the service and hands it the client: the service's onConnected runs. */
    public void connect() throws Exception {
        controller = Robolectric.buildService(KMPrintService.class).create();
        service = IPrintService.Stub.asInterface(controller.get().onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(client);
        settle();
    }

    /** Takes the client away (onDisconnected runs) and destroys the service. */
    public void disconnect() throws Exception {
        service.setClient(null);
        settle();
        controller.destroy();
    }

    public void createSession() throws Exception {
        service.createPrinterDiscoverySession();
        settle();
    }

    /** Starts discovery in the open session and waits until the search is over. */
    public void startDiscovery() throws Exception {
        service.startPrinterDiscovery(new ArrayList<PrinterId>());
        settle();
    }

    public void stopDiscovery() throws Exception {
        service.stopPrinterDiscovery();
        settle();
    }

    public void validate(PrinterId printerId) throws Exception {
        List<PrinterId> ids = new ArrayList<PrinterId>();
        ids.add(printerId);
        service.validatePrinters(ids);
        settle();
    }

    /** Tracks a printer and waits for its capabilities; returns what the dialog then shows. */
    public PrinterInfo track(PrinterId printerId) throws Exception {
        service.startPrinterStateTracking(printerId);
        settle();
        return printers.get(printerId);
    }

    /**
     * Does what opening the print dialog and choosing a printer does: connects, opens a session,
     * discovers, then tracks the printer at this address. Returns what the dialog shows for it.
     */
    public PrinterInfo selectPrinter(String localId) throws Exception {
        connect();
        createSession();
        startDiscovery();
        return track(printerId(localId));
    }

    public void destroySession() throws Exception {
        service.destroyPrinterDiscoverySession();
        settle();
    }

    /** The id the service gives the printer at this address. */
    public PrinterId printerId(String localId) {
        return new PrinterId(new ComponentName(context, KMPrintService.class), localId);
    }

    /** Queues a job for a PDF file without waiting for it; print() waits. */
    public PrintJobInfo queue(File pdf, PrinterId printerId, int copies, PrintAttributes attributes,
                              PageRange... pages) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(pdf.getName());
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setPages(pages.length == 0 ? new PageRange[] {PageRange.ALL_PAGES} : pages);
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(pdf.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        service.onPrintJobQueued(info);
        return info;
    }

    /** Queues a job and waits until the service has finished with it. */
    public PrintJobInfo print(File pdf, PrinterId printerId, int copies, PrintAttributes attributes,
                              PageRange... pages) throws Exception {
        PrintJobInfo info = queue(pdf, printerId, copies, attributes, pages);
        settle();
        return info;
    }

    public void cancel(PrintJobInfo info) throws Exception {
        service.requestCancelPrintJob(info);
    }

    /**
     * Runs the main looper until the service's messages and background tasks are all done, the
     * way the main thread of the spooler's process would.
     */
    public void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Background tasks not yet finished; a task's result is posted before it counts as done. */
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    /** AsyncTasks run one after another on a background thread, as on Android, and are counted. */
    private final Executor countingExecutor = new Executor() {
        @Override
        public void execute(final Runnable task) {
            running.incrementAndGet();
            background.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        running.decrementAndGet();
                    }
                }
            });
        }
    };

    private final IPrintServiceClient client = new IPrintServiceClient.Stub() {
        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            return new ArrayList<PrintJobInfo>(jobs.values());
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            return jobs.get(printJobId);
        }

        @Override
        public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
            PrintJobInfo info = jobs.get(printJobId);
            if (info == null) {
                return false;
            }
            info.setState(state);
            if (state == PrintJobInfo.STATE_FAILED) {
                failures.put(printJobId, error);
            }
            return true;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
            jobs.get(printJobId).setTag(tag);
            return true;
        }

        /** Writes the whole document before returning: the service closes the pipe after. */
        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
            try (InputStream in = new FileInputStream(documents.get(printJobId))) {
                OutputStream out = new FileOutputStream(fd.getFileDescriptor());
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setProgress(PrintJobId printJobId, float progress) {
        }

        @Override
        public void setStatus(PrintJobId printJobId, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
        }

        @Override
        public void onPrintersAdded(ParceledListSlice printers) {
            for (Object info : printers.getList()) {
                PrintSpooler.this.printers.put(((PrinterInfo) info).getId(), (PrinterInfo) info);
            }
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice printerIds) {
            for (Object id : printerIds.getList()) {
                printers.remove(id);
                removed.add((PrinterId) id);
            }
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    };
}
