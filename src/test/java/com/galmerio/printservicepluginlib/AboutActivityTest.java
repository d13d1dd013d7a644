package com.galmerio.printservicepluginlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Locale.setDefault is global to the JVM, so the Japanese test would otherwise leak into later
     * tests.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    private static String loadedEula(AboutActivity activity) {
        activity.findViewById(R.id.legal).performClick();
        // The dialog is only shown once the main looper runs its posted work. Its custom view is
        // the WebView whose last URL is returned.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView eula = (WebView) shadowOf(dialog).getView();
        return shadowOf(eula).getLastLoadedUrl();
    }

    @Test
    public void showsBrandVersionAndYearAndOpensTheEula() {
        // Brand 1 gives the EXAMPLECO prefix of the version text.
        PrintSettingsStore.setBrand(1);
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        assertEquals("EXAMPLECO print service, version 1.0.0",
                ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // The year is read from the clock at run time, so no fixed year is assumed.
        assertTrue(((TextView) activity.findViewById(R.id.copyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertEquals("file:///android_asset/eula/eula.html", loadedEula(activity));
    }

    @Test
    public void japaneseLoadsTheJapaneseEula() {
        // This must be set before the activity is created for it to pick the Japanese page.
        Locale.setDefault(Locale.JAPAN);
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("file:///android_asset/eula/eula-ja.html", loadedEula(activity));
    }
}
