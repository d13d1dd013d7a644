package com.galmerio.printservicepluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmerio.printservicepluginlib.customui.SwitchPreference;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, its dialogs and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    SettingsActivity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        PrintSettingsStore.accountingId = PrintSettingsStore.loginUser = PrintSettingsStore.loginPassword = PrintSettingsStore.privatePrintCode = "";
        PrintSettingsStore.setAnalyticsEnabled(true);
        activity = Robolectric.setupActivity(SettingsActivity.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** Turns a switch on as a tap does, and returns the dialog it opens. */
    AlertDialog switchOn(String key) {
        ((SwitchPreference) activity.findPreference(key)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText field(AlertDialog dialog, int id) {
        return ((ClearableEditText) dialog.findViewById(id)).getEditText();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void jobAccountingIdIsStoredAndTurnsPrivatePrintOff() {
        prefs.edit().putBoolean("privatePrintSwitch", true).commit();
        // A tap on the row turns the switch on once.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == activity.findPreference("jobAccountingSwitch")) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(((SwitchPreference) activity.findPreference("jobAccountingSwitch")).isChecked());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        field(dialog, R.id.id_box).setText("123456789");
        assertEquals("at most 8 characters", "12345678", field(dialog, R.id.id_box).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("12345678", PrintSettingsStore.accountingId);
        assertTrue(prefs.getBoolean("jobAccountingSwitch", false));
        assertFalse(prefs.getBoolean("privatePrintSwitch", true));
    }

    @Test
    public void userLoginIsStoredTrimmedAndCancelTurnsTheSwitchOff() {
        prefs.edit().putBoolean("privatePrintSwitch", true).commit();
        AlertDialog dialog = switchOn("userLoginSwitch");
        field(dialog, R.id.username).setText("  alice ");
        field(dialog, R.id.password).setText("se\u0007cret");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("alice", PrintSettingsStore.loginUser);
        assertEquals("only printable characters", "secret", PrintSettingsStore.loginPassword);
        assertFalse(prefs.getBoolean("privatePrintSwitch", true));

        prefs.edit().putBoolean("userLoginSwitch", false).commit();
        dialog = switchOn("userLoginSwitch");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("userLoginSwitch", true));
        dialog = switchOn("userLoginSwitch");
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Back counts as Cancel", prefs.getBoolean("userLoginSwitch", true));
    }

    @Test
    public void privatePrintNeedsFourCharactersAndTurnsAccountingAndLoginOff() {
        prefs.edit().putBoolean("jobAccountingSwitch", true).putBoolean("userLoginSwitch", true).commit();
        AlertDialog dialog = switchOn("privatePrintSwitch");
        field(dialog, R.id.private_print_box).setText("123");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field(dialog, R.id.private_print_box).setText("12345");
        assertEquals("1234", field(dialog, R.id.private_print_box).getText().toString());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", PrintSettingsStore.privatePrintCode);
        assertTrue(prefs.getBoolean("privatePrintSwitch", false));
        assertFalse(prefs.getBoolean("jobAccountingSwitch", true));
        assertFalse(prefs.getBoolean("userLoginSwitch", true));
    }

    @Test
    public void dataCollectionConsentSwitchesAnalytics() {
        SwitchPreference analytics = (SwitchPreference) activity.findPreference("mobileAnalyticsSwitch");
        View row = analytics.getView(null, activity.getListView());
        assertEquals("Data collection", ((TextView) row.findViewById(R.id.title)).getText().toString());
        Switch toggle = (Switch) row.findViewById(R.id.switchWidget);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(analytics.isChecked());
        assertFalse("turning it off needs no dialog", PrintSettingsStore.isAnalyticsEnabled());
        // The row, recycled for another switch that is on, leaves this one off.
        ((SwitchPreference) activity.findPreference("jobAccountingSwitch")).setChecked(true);
        activity.findPreference("jobAccountingSwitch").getView(row, activity.getListView());
        assertFalse(analytics.isChecked());
        ((SwitchPreference) activity.findPreference("jobAccountingSwitch")).setChecked(false);

        AlertDialog dialog = switchOn("mobileAnalyticsSwitch");
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PrintSettingsStore.isAnalyticsEnabled());
        dialog = switchOn("mobileAnalyticsSwitch");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(PrintSettingsStore.isAnalyticsEnabled());
    }

    @Test
    public void aboutAndPrivacyPolicyOpenTheirPages() {
        activity.findPreference("about").getOnPreferenceClickListener().onPreferenceClick(activity.findPreference("about"));
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findPreference("privacy_policy").getOnPreferenceClickListener()
                .onPreferenceClick(activity.findPreference("privacy_policy"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
    }

    @Test
    public void theClearButtonEmptiesItsField() {
        AlertDialog dialog = switchOn("jobAccountingSwitch");
        field(dialog, R.id.id_box).setText("42");
        dialog.findViewById(R.id.id_box).findViewById(R.id.clear).performClick();
        assertEquals("", field(dialog, R.id.id_box).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
