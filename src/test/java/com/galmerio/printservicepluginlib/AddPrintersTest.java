/*
 * Exercises adding printers: AddPrintersActivity lists the saved printers, and
 * AddPrintersActivity_byIP takes four octet fields and probes the address. The octet helpers feed
 * keys one at a time into whichever field holds focus, so the fields' own filtering and
 * auto-advance decide where each key lands. PrintSettingsStore is static and shared, so setUp
 * empties its printer lists first. The probing tests run a PrinterStandIn on the loopback address
 * and stop it in finally.
 */
package com.galmerio.printservicepluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.printer.PrinterStandIn;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printer.Printer;
import com.galmerio.spooler.PrintSpooler;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.snmp4j.smi.OctetString;

/** The add printers list and adding a printer by its IP address. */
@RunWith(RobolectricTestRunner.class)
public class AddPrintersTest {

    /**
     * The saved and deleted lists live in static state and would carry over between tests without
     * this reset.
     */
    @Before
    public void setUp() {
        PrintSettingsStore.getSavedPrinters().clear();
        PrintSettingsStore.getDeletedPrinters().clear();
        PrintSettingsStore.setBrand(1);
        PrintSettingsStore.loadModelLists(RuntimeEnvironment.getApplication().getResources());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The row is built straight from the adapter without a convert view, so no layout pass is
     * needed.
     */
    static View row(AddPrintersActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.addPrinterListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns null for a view that is not visible, so a hidden IP text shows up as null.
     */
    static String text(View row, int id) {
        View view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Types into the focused octet field as the soft keyboard does. */
    static void type(AddPrintersActivity_byIP activity, String keys) {
        // Focus is looked up again for each key, because one key can move focus to the next field.
        // Inserting at the cursor passes through the field's filters just as typing does.
        for (char key : keys.toCharArray()) {
            EditText field = focused(activity);
            field.getText().insert(field.getSelectionStart(), String.valueOf(key));
        }
    }

    /**
     * Returns null when none of the four fields has focus.
     */
    static EditText focused(AddPrintersActivity_byIP activity) {
        for (EditText field : new EditText[] {activity.ip1Field, activity.ip2Field, activity.ip3Field, activity.ip4Field}) {
            if (field.hasFocus()) {
                return field;
            }
        }
        return null;
    }

    static AddPrintersActivity_byIP enter(String ip) throws Exception {
        AddPrintersActivity_byIP activity = Robolectric.setupActivity(AddPrintersActivity_byIP.class);
        idle();
        String[] octets = ip.split("\\.");
        for (int i = 0; i < octets.length; i++) {
            EditText field = focused(activity);
            type(activity, octets[i]);
            if (i < 3 && field.hasFocus()) {
                type(activity, ".");
            }
        }
        return activity;
    }

    /**
     * Waits up to 15 seconds for connectTask, then idles the looper so its posted result, a toast
     * or finishing, runs before the asserts.
     */
    static void pressOk(AddPrintersActivity_byIP activity) throws Exception {
        activity.findViewById(R.id.ok).performClick();
        activity.connectTask.get(15, TimeUnit.SECONDS);
        idle();
    }

    @Test
    public void addingByIpSavesTheProbedPrinterAndShowsItInTheDialogAndTheList() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), null);
        PrintSpooler spooler = new PrintSpooler();
        try {
            spooler.connect();
            spooler.createSession();
            spooler.startDiscovery();
            assertTrue(spooler.printers.isEmpty());
            printer.startSnmp();

            // Seen by an earlier discovery: the probe returns that printer.
            PrintSettingsStore.getRecentPrinters().clear();
            PrintSettingsStore.getRecentPrinters().add(new Printer("GX-4050ci", "127.0.0.1", "", true, true));
            AddPrintersActivity_byIP byIp = enter("127.0.0.1");
            pressOk(byIp);
            assertTrue(byIp.isFinishing());
            // The spooler shows the printer as its model with the address in parentheses.
            assertEquals("GX-4050ci (127.0.0.1)", spooler.printers.get(spooler.printerId("127.0.0.1")).getName());
        } finally {
            printer.stop();
        }
        // Exactly one printer is saved after the successful add.
        assertEquals(1, PrintSettingsStore.getSavedPrinters().size());

        View row = row(Robolectric.setupActivity(AddPrintersActivity.class), 0);
        assertEquals("GX-4050ci", text(row, R.id.listItemPrinterName));
        assertEquals("127.0.0.1", text(row, R.id.listItemPrinterIP));
        assertEquals("Floor 2, copy room", text(row, R.id.listItemPrinterLocation));
    }

    @Test
    public void anUnknownModelOrNoAnswerShowsTheConnectError() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.loadTable(PrinterStandIn.TABLE), null);
        // Replacing the model value makes the probe see a model the test expects to be refused.
        printer.getTable().put(PrinterStandIn.MODEL_OID, new OctetString("ZZ-9000"));
        printer.startSnmp();
        try {
            AddPrintersActivity_byIP byIp = enter("127.0.0.1");
            pressOk(byIp);
            assertEquals("Could not connect to the printer", ShadowToast.getTextOfLatestToast());
            // After an error the activity stays open so the address can be corrected.
            assertFalse(byIp.isFinishing());
        } finally {
            printer.stop();
        }
        ShadowToast.reset();
        pressOk(enter("127.0.0.1"));
        assertEquals("Could not connect to the printer", ShadowToast.getTextOfLatestToast());
        // Neither failure saves a printer.
        assertTrue(PrintSettingsStore.getSavedPrinters().isEmpty());
    }

    @Test
    public void octetFieldsFilterAdvanceStripAndGoBack() {
        AddPrintersActivity_byIP activity = Robolectric.setupActivity(AddPrintersActivity_byIP.class);
        idle();
        View ok = activity.findViewById(R.id.ok);
        // Trace: "25" stays in the first field, and "6" is dropped because 256 is out of range. A
        // dot moves to the second field. "30" jumps on because no third digit fits. DEL in the
        // empty third field goes back.
        type(activity, "25");
        assertEquals("a third digit may still fit", activity.ip1Field, focused(activity));
        type(activity, "6");
        assertEquals("256 is dropped", "25", activity.ip1Field.getText().toString());
        type(activity, ".");
        assertEquals("a dot moves on", activity.ip2Field, focused(activity));
        type(activity, "30");
        assertEquals("no digit fits after 30", activity.ip3Field, focused(activity));
        activity.ip3Field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("delete in an empty field goes back", activity.ip2Field, focused(activity));
        activity.ip3Field.requestFocus();
        // A leading 0 cannot be followed by another digit, so focus jumps straight to the fourth
        // field.
        type(activity, "0");
        assertTrue("no digit fits after 0", activity.ip4Field.hasFocus());
        activity.ip3Field.requestFocus();
        activity.ip3Field.setText("007");
        activity.ip4Field.requestFocus();
        // The fields now read 25, 30, 7 and an empty fourth field, so OK stays disabled until one
        // digit goes into the last field.
        assertEquals("leading zeros are stripped on leaving", "7", activity.ip3Field.getText().toString());
        assertFalse(ok.isEnabled());
        type(activity, "1");
        assertTrue("OK needs all four octets", ok.isEnabled());
    }

    @Test
    public void longPressDeletesAfterYesAndTheAddButtonOpensAddByIp() {
        AddPrintersActivity empty = Robolectric.setupActivity(AddPrintersActivity.class);
        // With no saved printers the list still has one placeholder row named "None" with its IP
        // hidden.
        assertEquals(1, ((ListView) empty.findViewById(R.id.addPrinterListView)).getAdapter().getCount());
        assertEquals("None", text(row(empty, 0), R.id.listItemPrinterName));
        assertEquals(null, text(row(empty, 0), R.id.listItemPrinterIP));

        PrintSettingsStore.getSavedPrinters().add(new Printer("GX-2040dn", "127.0.0.5", "", true, false));
        PrintSettingsStore.getSavedPrinters().add(new Printer("GX-4050ci", "127.0.0.6", "", true, true));
        ActivityController<AddPrintersActivity> controller = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        AddPrintersActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.addPrinterListView);

        // Long-pressing position 0 targets the first saved printer, 127.0.0.5. A null view is
        // enough for the listener.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getTitle().toString());
        // The negative button keeps both printers.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        // The removed printer is recorded in the deleted list.
        assertEquals("127.0.0.5", PrintSettingsStore.getDeletedPrinters().get(0).getIp());
        assertEquals("Printer deleted", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.addPrinter).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddPrintersActivity_byIP.class.getName(), next.getComponent().getClassName());
        PrintSettingsStore.getSavedPrinters().add(new Printer("GX-2040dn", "127.0.0.7", "", true, false));
        // Pausing and resuming reloads from the store: one printer left and one added give two
        // rows.
        controller.pause().resume();
        assertEquals("returning reloads the list", 2, list.getAdapter().getCount());
    }
}
