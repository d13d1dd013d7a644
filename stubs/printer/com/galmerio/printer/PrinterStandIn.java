/*
 * Stand-in for a Galmerio network printer (a device), on this machine. It answers SNMPv1
 * GetRequests on UDP 161 from a table of OID values (stubs/printer/snmp-table.txt), an unknown OID
 * with the error status noSuchName, and takes raw print jobs on TCP 9100, writing each job it
 * receives to a file. SNMP encoding is snmp4j's.
 */
package com.galmerio.printer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class PrinterStandIn {

    public static final File TABLE = new File("stubs/printer/snmp-table.txt");
    public static final String MODEL_OID = "1.3.6.1.4.1.1347.43.5.1.1.1.1";

    private final Map<String, Variable> table;
    private final File jobDir;
    private final LinkedBlockingQueue<File> jobs = new LinkedBlockingQueue<File>();
    private Snmp snmp;
    private ServerSocket raw;
    private int jobCount;

    public PrinterStandIn(Map<String, Variable> table, File jobDir) {
        this.table = table;
        this.jobDir = jobDir;
    }

    /**
     * Reads "OID type value" lines: type s is an OCTET STRING, i an INTEGER, x an OCTET STRING
     * given as hex bytes. Blank lines and lines starting with # are skipped.
     */
    public static Map<String, Variable> loadTable(File file) throws IOException {
        Map<String, Variable> table = new LinkedHashMap<String, Variable>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split(" ", 3);
                switch (parts[1]) {
                    case "i":
                        table.put(parts[0], new Integer32(Integer.parseInt(parts[2])));
                        break;
                    case "x":
                        table.put(parts[0], OctetString.fromHexStringPairs(parts[2]));
                        break;
                    default:
                        table.put(parts[0], new OctetString(parts[2]));
                }
            }
        }
        return table;
    }

    public Map<String, Variable> getTable() {
        return table;
    }

    /** Answers GetRequests on UDP 161 of 127.0.0.1. */
    public void startSnmp() throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161"));
        snmp = new Snmp(transport);
        snmp.addCommandResponder(new CommandResponder() {
            @Override
            public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
                PDU request = event.getPDU();
                // Only GetRequests are answered; a GetNextRequest gets no response here, unlike an
                // SNMPv1 agent, which answers it.
                if (request == null || request.getType() != PDU.GET) {
                    return;
                }
                PDU response = (PDU) request.clone();
                response.setType(PDU.RESPONSE);
                for (int i = 0; i < response.size(); i++) {
                    VariableBinding binding = response.get(i);
                    // The community string is never checked, unlike an SNMPv1 agent, which answers
                    // only communities it accepts.
                    Variable value = table.get(binding.getOid().toDottedString());
                    if (value == null) {
                        response.setErrorStatus(PDU.noSuchName);
                        response.setErrorIndex(i + 1);
                        break;
                    }
                    binding.setVariable(value);
                }
                try {
                    event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                            event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                            response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                            new StatusInformation());
                } catch (MessageException e) {
                    e.printStackTrace();
                }
                event.setProcessed(true);
            }
        });
        snmp.listen();
    }

    /** Takes raw jobs on TCP 9100 of 127.0.0.1; each connection's bytes become one job file. */
    public void startRaw() throws IOException {
        jobDir.mkdirs();
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
        raw = server;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        File job = new File(jobDir, "job-" + (++jobCount) + ".prn");
                        try (InputStream in = client.getInputStream(); OutputStream out = new FileOutputStream(job)) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                        jobs.add(job);
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "printer-stand-in-9100");
        accept.setDaemon(true);
        accept.start();
    }

    /** The next job received, or null when none arrives within the time given. */
    public File nextJob(long timeoutMillis) throws InterruptedException {
        return jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void stop() throws IOException {
        if (snmp != null) {
            snmp.close();
            snmp = null;
        }
        if (raw != null) {
            raw.close();
            raw = null;
        }
    }
}
