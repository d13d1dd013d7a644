/*
 * Builds the advanced print settings screen from a preferences XML, seeds it from
 * PrintSettingsStore, and fills the paper source list and its media types from the stored
 * printer's media options. Collate, staple, punch and duplex are then locked or unlocked by copy
 * count, paper size, stapling and a private print switch. The stapling and paper source rules run
 * again as the user changes values. The change listener is registered in onResume and removed in
 * onPause, which also writes the chosen values back to PrintSettingsStore as list indexes or
 * names. Pressing back returns a copy of the incoming job info.
 */
package com.galmerio.printservicepluginlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.util.Log;

import com.galmerio.printservicepluginlib.devicelist.MediaTypeMapper;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printer.MediaOption;

import java.util.Arrays;

/**
 * Activity showing the advanced print settings.
 */
public class AdvancedPrintOptionsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Looked up by key in onCreate, and each is null if the XML lacks that key. onResume, onPause
     * and the change listener call them without a null check, and all but pagesPerSheetPreference
     * are cast to ListPreference somewhere, so each key must exist as that type.
     */
    Preference pagesPerSheetPreference;
    Preference staplePreference;
    Preference punchPreference;
    Preference duplexPreference;
    Preference printQualityPreference;
    Preference collatePreference;
    Preference paperSourcePreference;
    Preference mediaTypePreference;

    private SharedPreferences sharedPreferences;
    /**
     * Copy count from the incoming print job, left at 1 when there is none; the stapling branch of
     * the listener reads it to decide whether collate may be unlocked.
     */
    int copies = 1;

    /**
     * Find entry index based on summary string
     *
     * @param preference preference to 'query'
     * @param summary string to search
     * @return index in preference
     */
    public static int findEntryIndex(Preference preference, String summary) {
        // Returns the position of summary among the list's entry values, or -1 when it is absent
        // or the preference is null. For values [Auto, Tray 1], "Tray 1" gives 1 and "Tray 9"
        // gives -1; onPause stores such results straight into PrintSettingsStore.
        if (preference != null) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(summary);
            // The index comes from the values array but is checked against the entries array, so a
            // match past the last entry falls back to 0.
            if (index >= listPreference.getEntries().length) {
                index = 0;
            }
            return index;
        }
        return -1;
    }

    /*
     * Retrieving paper source from stored settings or make the default (auto)
     */
    private void restorePaperSource() {
        // The stored name is looked up among entry values, so it must be stored in value form, as
        // onPause and the listener do from the summary. If found, the value at that index, which
        // is the same text, is applied; otherwise the list shows auto and PrintSettingsStore is
        // reset to auto's index and name.
        int index = AdvancedPrintOptionsActivity.findEntryIndex(paperSourcePreference, PrintSettingsStore.getPaperSourceName());
        if (index >= 0) {
            String value = ((ListPreference) paperSourcePreference).getEntryValues()[index].toString();
            setPreferenceValue(paperSourcePreference,
                    value);
        } else {
            setPreferenceValue(paperSourcePreference, getString(R.string.auto));
            // This index is -1 when the auto text is not among the printer's sources.
            PrintSettingsStore.setPaperSource(findEntryIndex(
                    paperSourcePreference, paperSourcePreference.getSummary().toString()));
            PrintSettingsStore.setPaperSourceName(paperSourcePreference.getSummary().toString());
        }
    }

    /**
     * Set the value and summary of a preference and disable it.
     *
     * @param preference preference to disable
     * @param key        preference key (unused)
     * @param summary    value and summary to set
     */
    private void disablePreference(Preference preference, String key,
                                   String summary) {
        if (preference != null) {
            ((ListPreference) preference).setValue(summary);
            preference.setSummary(summary);
            preference.setEnabled(false);
            preference.setSelectable(false);
        }
    }

    /**
     * Turns one media option's labels into display names for the media type list. The index is the
     * option's position in the printer's media options and decides whether the list is replaced.
     */
    private void populateMediaTypes(MediaOption mediaOption, int index) {
        Log.d("AdvancedPrintOptions", "Paper Source = " + mediaOption.getName());
        // Sized to all labels. A null or empty label gets no slot, and the array is cut to the
        // entries made; the choice is stored by its text, not its position.
        CharSequence[] mediaTypes = new CharSequence[mediaOption.getLabels().size()];
        int i = 0;
        Log.d("AdvancedPrintOptions", "MediaTypes SIZE = " + mediaTypes.length);
        for (String mediaType : mediaOption.getLabels()) {
            if (mediaType != null && !mediaType.isEmpty()) {
                // Upper-cases the first character and lower-cases the rest with the default
                // locale, so "PLAIN PAPER" becomes "Plain paper".
                mediaTypes[i] = String.valueOf(mediaType.charAt(0)).toUpperCase()
                        + mediaType.substring(1, mediaType.length()).toLowerCase();
                Log.d("AdvancedPrintOptions", "Media Type = " + mediaTypes[i]);
                i++;
            }
        }
        mediaTypes = Arrays.copyOf(mediaTypes, i);
        int paperSourceIndex = PrintSettingsStore.getPaperSource();
        System.out.println("Globals.getPaperSourceIndex() = " + paperSourceIndex + " index = " + index);
        // Only the paper source whose index matches the stored getPaperSource() value fills the
        // media type list. When onCreate loops over all sources, this leaves the list for the
        // stored source.
        if (index == paperSourceIndex) {
            ((ListPreference) mediaTypePreference).setEntries(mediaTypes);
            ((ListPreference) mediaTypePreference).setEntryValues(mediaTypes);
        }
    }

    /**
     * Check is used paper small (A5, A6, B6), on which stapling is not
     * offered
     *
     * @return true if the media size is A5, A6 or B6
     */
    private boolean isSmallMediaSize(PrintJobInfo printJobInfo) {
        // Compares the job's media size id case-insensitively with the ISO A5, A6 and B6 ids. A
        // null job gives false, but the job's attributes and media size must be non-null.
        if (printJobInfo == null)
            return false;

        return printJobInfo.getAttributes()
                .getMediaSize()
                .getId()
                .equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A5.getId())
                || printJobInfo
                .getAttributes()
                .getMediaSize()
                .getId()
                .equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A6.getId())
                || printJobInfo
                .getAttributes()
                .getMediaSize()
                .getId()
                .equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B6.getId());
    }

    /**
     * Set the value and summary of a list preference
     *
     * @param preference Preference object to be set
     * @param summary    String to set
     */
    private void setPreferenceValue(Preference preference, String summary) {
        // ListPreference.setValue also saves the value under the preference's key in shared
        // preferences, and the summary is set directly. Before onResume registers the listener,
        // these writes reach no callback here.
        if (preference != null) {
            ((ListPreference) preference).setValue(summary);
            preference.setSummary(summary);
        }
    }

    /**
     * Set the value and summary of a preference and enable it.
     *
     * @param preference preference to enable
     * @param key        preference key (unused)
     * @param summary    value and summary to set
     */
    private void enablePreference(Preference preference, String key,
                                  String summary) {

        // Same write as setPreferenceValue, then unlocks the row. The stapling branch of the
        // listener passes collate's current summary so its value is kept while unlocking it.
        if (preference != null) {
            ((ListPreference) preference).setValue(summary);
            preference.setSummary(summary);
            preference.setEnabled(true);
            preference.setSelectable(true);
        }
    }

    /**
     * Method to check is Media type A6 or B6
     *
     * @return true if yes
     */
    private boolean isA6OrB6Media(PrintJobInfo printJobInfo) {
        // Like isSmallMediaSize but without A5; the same non-null attributes and media size are
        // required.
        if (printJobInfo == null)
            return false;

        return printJobInfo.getAttributes().getMediaSize().getId()
                .equalsIgnoreCase(PrintAttributes.MediaSize.ISO_A6.getId())
                || printJobInfo.getAttributes().getMediaSize().getId()
                .equalsIgnoreCase(PrintAttributes.MediaSize.ISO_B6.getId());
    }

    @Override
    public void onBackPressed() {
        // Without a job, printer id or local id, the result is RESULT_CANCELED with an empty
        // intent. Otherwise the job is copied through PrintJobInfo.Builder and returned with
        // RESULT_OK under the same extra key.
        Intent returnIntent = new Intent();
        PrintJobInfo printJobInfo = getIntent().getParcelableExtra(
                "android.intent.extra.print.PRINT_JOB_INFO");

        if (printJobInfo == null || printJobInfo.getPrinterId() == null
                || printJobInfo.getPrinterId().getLocalId() == null) {
            setResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }
        printJobInfo = new PrintJobInfo.Builder(printJobInfo).build();
        returnIntent.putExtra("android.intent.extra.print.PRINT_JOB_INFO",
                printJobInfo);
        setResult(RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating runs onPause, which saves the current values to PrintSettingsStore, before
        // onCreate reads them back and rebuilds the screen for the new configuration.
        recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.print_settings);

        duplexPreference = getPreferenceScreen().findPreference("duplexKey");
        pagesPerSheetPreference = getPreferenceScreen().findPreference(
                "pagesPerSheetKey");
        printQualityPreference = getPreferenceScreen().findPreference(
                "printQualityKey");
        collatePreference = getPreferenceScreen().findPreference("collateKey");
        staplePreference = getPreferenceScreen().findPreference("stapleKey");
        punchPreference = getPreferenceScreen().findPreference("punchKey");
        paperSourcePreference = getPreferenceScreen().findPreference("paperSourceKey");
        mediaTypePreference = getPreferenceScreen().findPreference("mediaTypeKey");

        // Duplex is seeded, saved, summarised and handled in the listener only below API 23; all
        // four checks must stay in step.
        if (Build.VERSION.SDK_INT < 23) {
            // Each stored setting is an index into the list's entry values and must lie within
            // that array, or this lookup throws.
            setPreferenceValue(duplexPreference, ((ListPreference) duplexPreference).getEntryValues()[PrintSettingsStore.getDuplexMode()].toString());
        }

        setPreferenceValue(printQualityPreference,
                ((ListPreference) printQualityPreference).getEntryValues()[PrintSettingsStore.getPrintQuality()].toString());
        setPreferenceValue(staplePreference, ((ListPreference) staplePreference).getEntryValues()[PrintSettingsStore.getStaple()].toString());
        setPreferenceValue(punchPreference, ((ListPreference) punchPreference).getEntryValues()[PrintSettingsStore.getPunch()].toString());

        // The stored printer and its device capabilities must be non-null here; each media option
        // becomes one paper source.
        int length = PrintSettingsStore.getPrinter().getDeviceCapabilities().getMediaOptions()
                .size();
        Log.d("AdvancedPrintOptions", "DEVCAPS = " + PrintSettingsStore.getPrinter().getDeviceCapabilities());
        Log.d("AdvancedPrintOptions", "Printer = " + PrintSettingsStore.getPrinter().getModel());
        Log.d("AdvancedPrintOptions", "Printer IP = " + PrintSettingsStore.getPrinter().getIp());
        Log.d("AdvancedPrintOptions", "Paper sources SIZE = " + length);

        int finalLength = 0;
        if (length > 0) {
            finalLength = length;
        }
        CharSequence[] paperSources = new CharSequence[finalLength];
        int i = 0;
        // Every option is passed to populateMediaTypes with its position, but only the one at the
        // stored paper source index fills the media type list.
        for (MediaOption mediaOption : PrintSettingsStore.getPrinter().getDeviceCapabilities().getMediaOptions()) {
            paperSources[i] = mediaOption.getName();
            populateMediaTypes(mediaOption, i);
            i++;
        }

        // With no media options, the XML's own entries are kept.
        if (length > 0) {
            ((ListPreference) paperSourcePreference).setEntries(paperSources);
            ((ListPreference) paperSourcePreference).setEntryValues(paperSources);
        }

        // Runs after the printer's sources are set, so the stored name is matched against them
        // rather than the XML defaults.
        restorePaperSource();
        // Media types are stored as an index into MediaTypeMapper's list, the same index onPause
        // writes through MediaTypeMapper.indexOf.
        String mediaType = MediaTypeMapper.getMediaTypes(this).get(PrintSettingsStore.getMediaType());
        setPreferenceValue(mediaTypePreference, mediaType);

        // Read the copy count; collate is disabled for a single copy
        PrintJobInfo printJobInfo = null;
        if (getIntent() != null) {
            printJobInfo = getIntent().getParcelableExtra(
                    "android.intent.extra.print.PRINT_JOB_INFO");

            if (printJobInfo != null) {
                copies = printJobInfo.getCopies();
            }
        }
        // Zero and one copy both lock collate at off.
        if (copies < 2) {
            disablePreference(collatePreference, "collateKey",
                    getString(R.string.off));
        }

        // Disable stapling support for small media sizes (A5, A6, B6)
        if (isSmallMediaSize(printJobInfo)) {
            disablePreference(staplePreference, "stapleKey",
                    getString(R.string.off));
        }

        // Disable punch and duplex support when small media is selected A6/B6
        if (isA6OrB6Media(printJobInfo)) {
            disablePreference(punchPreference, "punchKey",
                    getString(R.string.off));
            disablePreference(duplexPreference, "duplexKey",
                    getString(R.string.off));
        }

        // Collate is forced on while stapling is enabled
        if (!staplePreference.getSummary().toString()
                .equalsIgnoreCase(getString(R.string.off))) {
            // Runs after the small-size check, so a staple row already forced to off leaves
            // collate as it was set above.
            disablePreference(collatePreference, "collateKey",
                    getString(R.string.on));

        }
        // Private print enables collate
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getBoolean("privatePrintSwitch", false)) {
            // Checked last, so the private print switch unlocks collate and sets it on even for a
            // single copy or while stapling.
            enablePreference(collatePreference, "collateKey",
                    getString(R.string.on));
        }
    }

    @Override
    protected void onPause() {
        // Each list setting is saved as the index of its current summary among entry values, or -1
        // when not found; the paper source is also saved by name.
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (Build.VERSION.SDK_INT < 23) {
            PrintSettingsStore.setDuplexMode(findEntryIndex(duplexPreference,
                    duplexPreference.getSummary().toString()));
        }

        PrintSettingsStore.setPrintQuality(findEntryIndex(printQualityPreference,
                printQualityPreference.getSummary().toString()));
        PrintSettingsStore.setStaple(findEntryIndex(staplePreference,
                staplePreference.getSummary().toString()));
        PrintSettingsStore.setPunch(findEntryIndex(punchPreference, punchPreference
                .getSummary().toString()));
        PrintSettingsStore.setPaperSource(findEntryIndex(
                paperSourcePreference, paperSourcePreference.getSummary().toString()));
        PrintSettingsStore.setPaperSourceName(paperSourcePreference.getSummary().toString());
        // getSummary formats the stored summary, so a media type escaped as "%%" in onResume comes
        // back with a single % before MediaTypeMapper.indexOf maps it to an index.
        PrintSettingsStore.setMediaType(MediaTypeMapper.indexOf(this, mediaTypePreference.getSummary().toString()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Registered here and removed in onPause, so changes are handled only while the screen is
        // resumed. The summaries are then refreshed from the saved values with per-key defaults.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        if (Build.VERSION.SDK_INT < 23) {
            duplexPreference.setSummary(sharedPreferences.getString("duplexKey",
                    getString(R.string.off)));
        }

        pagesPerSheetPreference.setSummary(sharedPreferences.getString(
                "pagesPerSheetKey", Integer.toString(1)));
        printQualityPreference.setSummary(sharedPreferences.getString(
                "printQualityKey", getString(R.string.print_quality_draft)));
        staplePreference.setSummary(sharedPreferences.getString("stapleKey",
                getString(R.string.off)));
        punchPreference.setSummary(sharedPreferences.getString("punchKey",
                getString(R.string.off)));
        collatePreference.setSummary(sharedPreferences.getString("collateKey",
                getString(R.string.off)));

        paperSourcePreference.setSummary(sharedPreferences.getString(
                "paperSourceKey", getString(R.string.auto)));

        // Escape % characters in the stored media type summary
        String mediaType = sharedPreferences.getString("mediaTypeKey", getString(R.string.auto));
        if (mediaType != null) {
            if (mediaType.contains("%")) {
                // ListPreference.getSummary runs its summary through String.format, so a literal %
                // must be doubled: "50%" is set as "50%%" and shown as "50%".
                mediaType = mediaType.replace("%", "%%");
            }
        }
        mediaTypePreference.setSummary(mediaType);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Each branch copies the saved value into its row's summary. The paper source and stapling
        // branches also cascade into media type and collate.
        if (key.equals("duplexKey")) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                duplexPreference.setSummary(sharedPreferences.getString(key,
                        getString(R.string.off)));
            }
        } else if (key.equals("pagesPerSheetKey")) {
            pagesPerSheetPreference.setSummary(sharedPreferences.getString(
                    key, Integer.toString(1)));
        } else if (key.equals("printQualityKey")) {
            printQualityPreference.setSummary(sharedPreferences.getString(key,
                    getString(R.string.off)));
        } else if (key.equals("collateKey")) {
            collatePreference.setSummary(sharedPreferences.getString(key,
                    getString(R.string.off)));
        } else if (key.equals("paperSourceKey")) {
            paperSourcePreference.setSummary(sharedPreferences.getString(key,
                    getString(R.string.auto)));
            // The new source is saved by index and name before the media type is reset, and the
            // index saved here picks the media option below.
            PrintSettingsStore.setPaperSource(findEntryIndex(
                    paperSourcePreference, paperSourcePreference.getSummary().toString()));
            PrintSettingsStore.setPaperSourceName(paperSourcePreference.getSummary().toString());
            // Reset media type to auto
            mediaTypePreference.setSummary(getString(R.string.auto));
            // This setValue writes mediaTypeKey, which can call this listener again for that key
            // and reapply the auto summary.
            enablePreference(mediaTypePreference, "mediaTypeKey", getString(R.string.auto));
            PrintSettingsStore.setMediaType(MediaTypeMapper.indexOf(this, mediaTypePreference.getSummary().toString()));

            // Populate the media types of the selected paper source
            int paperSourceIndex = PrintSettingsStore.getPaperSource();
            // The saved index must be a valid position in the printer's media options. Passing it
            // as both option and index meets populateMediaTypes' match check, so the list is
            // replaced.
            populateMediaTypes(PrintSettingsStore.getPrinter()
                    .getDeviceCapabilities().getMediaOptions()
                    .get(paperSourceIndex), paperSourceIndex);

        } else if (key.equals("mediaTypeKey")) {
            // Escape % characters in the media type summary
            String mediaType = sharedPreferences.getString(key, getString(R.string.auto));
            if (mediaType != null) {
                if (mediaType.contains("%")) {
                    mediaType = mediaType.replace("%", "%%");
                }
            }
            mediaTypePreference.setSummary(mediaType);
        } else if (key.equals("stapleKey")) {
            staplePreference.setSummary(sharedPreferences.getString(key,
                    getString(R.string.off)));

            // Force collate on while stapling is enabled
            if (!staplePreference.getSummary().toString()
                    .equalsIgnoreCase(getString(R.string.off))) {
                // Stapling on locks collate on. Stapling off unlocks collate with its current
                // value only for more than one copy, and otherwise locks it off.
                disablePreference(collatePreference, "collateKey",
                        getString(R.string.on));
            } else if (copies > 1) {
                enablePreference(collatePreference, "collateKey",
                        collatePreference.getSummary().toString());
            } else {
                disablePreference(collatePreference, "collateKey",
                        getString(R.string.off));
            }
        } else if (key.equals("punchKey")) {
            punchPreference.setSummary(sharedPreferences.getString(key,
                    getString(R.string.off)));
        }
    }
}
