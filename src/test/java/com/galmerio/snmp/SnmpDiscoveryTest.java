package com.galmerio.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.galmerio.printer.PrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.snmp4j.smi.OctetString;

/** The hand-written SNMPv1 client against the printer stand-in's agent, and with no agent at all. */
@RunWith(RobolectricTestRunner.class)
public class SnmpDiscoveryTest {

    static SnmpDiscovery client() {
        return new SnmpDiscovery((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
    }

    @Test
    public void decodesStringsIntegersAndTheErrorForAnUnknownOid() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), null);
        // 150 characters: every length in the response, the value's too, takes two bytes.
        String longLocation = new String(new char[15]).replace("\0", "Building 7");
        printer.getTable().put("1.3.6.1.2.1.1.6.0", new OctetString(longLocation));
        printer.startSnmp();
        try {
            // MODEL_OID has no leading dot, while the OIDs below have one, so queryHost is given
            // both forms.
            SnmpVarBind model = client().queryHost("127.0.0.1", PrinterStandIn.MODEL_OID, "public", 2000);
            // 4 is the BER tag of OCTET STRING.
            assertEquals(4, model.type);
            assertEquals("GX-4050ci", model.asString());
            assertEquals(longLocation, client().queryHost("127.0.0.1", ".1.3.6.1.2.1.1.6.0", "public", 2000).asString());
            SnmpVarBind staple = client().queryHost("127.0.0.1", ".1.3.6.1.4.1.1347.43.9.1.1.8.1.1", "public", 2000);
            assertEquals(3, staple.asInt());
            SnmpVarBind unknown = client().queryHost("127.0.0.1", ".1.3.6.1.4.1.1347.43.9.1.1.8.1.2", "public", 2000);
            assertEquals("noSuchName carries a Null value", 5, unknown.type);
            // A Null binding reads as 0 and as the empty string rather than throwing.
            assertEquals(0, unknown.asInt());
            assertEquals("", unknown.asString());
        } finally {
            printer.stop();
        }
    }

    @Test
    public void aPrinterThatDoesNotAnswerGivesNoValue() throws Exception {
        SnmpDiscovery client = client();
        // Nothing listens on UDP 161 in this test, so the query waits out its 500 ms timeout and
        // returns null.
        assertNull(client.queryHost("127.0.0.1", PrinterStandIn.MODEL_OID, "public", 500));
        assertEquals("", client.getStringValue(0));
        assertEquals("", client.getHostAddress(0));
    }
}
