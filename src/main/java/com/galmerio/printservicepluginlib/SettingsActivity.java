/*
 * Runs the advanced print settings screen, built from the advanced_settings preference XML, where
 * turning a switch on opens a dialog that collects the value that switch needs.
 * onSharedPreferenceChanged is registered only between onResume and onPause, and it sends each
 * switch key to its dialog. Each dialog writes what the user entered into static fields of
 * PrintSettingsStore, commits its switch on or off, and calls refreshPreferenceScreen so the
 * widgets show the committed values. Private print cannot be on together with job accounting or
 * user login: confirming one side turns the other side's switches off. Each dialog field is
 * non-null only while its dialog is open, and PrintSettingsStore.save runs in onPause.
 */
package com.galmerio.printservicepluginlib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;

import java.util.Locale;

/**
 * Customize the advanced settings. Show a dialog for each option that needs input.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Default shared preferences, assigned in onCreate; every dialog handler writes switch states
     * through it.
     */
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by all handlers; most handlers replace it with a fresh edit() before they
     * put and commit values.
     */
    private SharedPreferences.Editor preferencesEditor;
    Preference aboutPreference;
    Preference privacyPolicyPreference;
    /**
     * Each field doubles as an open flag: the matching show method returns early while it is
     * non-null, and the dialog's close paths set it back to null.
     */
    AlertDialog jobAccountingDialog, userLoginDialog, privatePrintDialog, analyticsDialog;
    /**
     * Kept as fields so the button click handlers, which run after the show method returns, can
     * read the current text.
     */
    EditText privatePrintField, accountIdField, usernameField, passwordField;

    /**
     * Clearing and reloading the screen builds new Preference objects from the stored values, so a
     * switch that was flipped in code by commit() shows its new state.
     */
    private void refreshPreferenceScreen() {
        setPreferenceScreen(null);
        this.addPreferencesFromResource(R.xml.advanced_settings);
    }

    /**
     * Open the privacy policy web page
     */
    private void openPrivacyPolicy() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        // Brand 2 selects the alternate policy page; any other brand value gets the default page.
        String url = (PrintSettingsStore.getBrand() == 2)
                ? "http://www.printvendor.example/privacy/mobile_alt/index.html"
                : "http://www.printvendor.example/privacy/mobile/index.html";

        Uri uri = Uri.parse(url);
        // ACTION_VIEW lets the system pick an app that can open the URL, usually a browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);

    }

    /**
     * Show the job accounting dialog and edit the id number.
     */
    void showJobAccountingDialog() {
        // Blocks a second dialog if the preference listener fires again while one is already open.
        if (jobAccountingDialog != null) {
            return;
        }
        LayoutInflater layoutInflater = this.getLayoutInflater();
        LinearLayout linearLayout = (LinearLayout) layoutInflater
                .inflate(R.layout.job_account_id, null);
        // ClearableEditText wraps the field, and getEditText exposes the inner EditText that holds
        // the text.
        accountIdField = ((ClearableEditText) linearLayout.findViewById(R.id.id_box))
                .getEditText();
        InputFilter[] idFilters = new InputFilter[] {InputFilters.maxLength8};
        accountIdField.setFilters(idFilters);
        // Prefills the field with the stored ID so the user edits the current value.
        accountIdField.setText(PrintSettingsStore.accountingId);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button gets a null listener here; its real handler is attached in onShow so
        // the dialog can stay open when input is rejected.
        AlertDialog dialog = builder.setTitle(
                getResources().getString(R.string.account_id))
                .setView(linearLayout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Cancel turns the switch back off, so job accounting is never
                                // left on without a confirmed ID.
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("jobAccountingSwitch", false);
                                preferencesEditor.commit();
                                jobAccountingDialog = null;
                                refreshPreferenceScreen();
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Back or an outside tap counts as cancel and reverts the switch
                                // in the same way.
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("jobAccountingSwitch", false);
                                preferencesEditor.commit();
                                jobAccountingDialog = null;
                                refreshPreferenceScreen();
                            }
                        }
                )
                .create();
        // Stored before setOnShowListener because onShow reads the field to find the button.
        jobAccountingDialog = dialog;
        jobAccountingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton works only once the dialog is shown. Replacing the button's own click
                // listener skips AlertDialog's automatic dismiss, so the return after the toast
                // keeps the dialog open.
                Button clearButton = jobAccountingDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save the Job Accounting ID
                        if (accountIdField.getText().toString().isEmpty()) {
                            // Store the empty ID and disable the switch.
                            PrintSettingsStore.accountingId = accountIdField.getText().toString();
                            // An empty ID is saved as empty, and the switch is committed off.
                            preferencesEditor.putBoolean("jobAccountingSwitch", false);
                        } else {
                           // A nine-character ID such as 123456789 shows the hint toast and
                           // returns without saving or closing, so the user can correct it.
                           if (accountIdField.getText().toString().length() > 8) {
                                Toast.makeText(SettingsActivity.this,
                                        R.string.job_account_id_desc, Toast.LENGTH_LONG).show();
                                return;
                            }
                            PrintSettingsStore.accountingId = accountIdField.getText().toString();
                            preferencesEditor = sharedPreferences.edit();
                            // Job accounting and private print exclude each other, so confirming
                            // an ID turns private print off.
                            preferencesEditor.putBoolean("privatePrintSwitch", false);
                            preferencesEditor.putBoolean("jobAccountingSwitch", true);
                        }
                        // Commits, then rebuilds the screen so the switches show the committed
                        // values, then closes the dialog and clears the open flag.
                        preferencesEditor.commit();
                        refreshPreferenceScreen();
                        jobAccountingDialog.dismiss();
                        jobAccountingDialog = null;
                    }
                });
            }
        });

        // Shown first, then the window is set to keep the soft keyboard visible so the user can
        // type at once.
        jobAccountingDialog.show();
        jobAccountingDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Always loads R.xml.advanced_settings, then attaches the click handlers. It has to attach
     * them again on every rebuild because refreshPreferenceScreen creates new Preference objects.
     */
    @Override
    public void addPreferencesFromResource(int resId){
        super.addPreferencesFromResource(R.xml.advanced_settings);
        // The XML must contain keys "about" and "privacy_policy"; if either is missing,
        // findPreference returns null and the next call throws.
        aboutPreference = getPreferenceScreen().findPreference("about");
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference aboutPreference)
            {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
                // Returning true marks the click as handled, so the default preference handling
                // does not run.
                return true;
            }
        });

        privacyPolicyPreference = getPreferenceScreen().findPreference("privacy_policy");
        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                openPrivacyPolicy();
                return true;
            }
        });
    }



    /**
     * Show the user log in dialog and edit the username and password.
     */
    void showUserLoginDialog() {
        // Same guard as the other dialogs: one login dialog at a time.
        if (userLoginDialog != null) {
            return;
        }
        LayoutInflater layoutInflater = this.getLayoutInflater();
        LinearLayout linearLayout = (LinearLayout) layoutInflater
                .inflate(R.layout.username_and_password, null);

        usernameField = ((ClearableEditText) linearLayout.findViewById(R.id.username))
                .getEditText();
        passwordField = ((ClearableEditText) linearLayout.findViewById(R.id.password))
                .getEditText();
        // The username is capped by maxLength64; the password below gets only printableFilter, so
        // its length is not capped here.
        InputFilter[] fakeFilters = new InputFilter[] {InputFilters.maxLength64};
        usernameField.setFilters(fakeFilters);
        // Trims surrounding spaces when focus leaves the username, so "  bob " becomes "bob".
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("Login", "UseraName Focus Changed: " + hasFocus);
                if (!hasFocus) {
                    usernameField.setText(usernameField.getText().toString().trim());
                }
            }
        });
        InputFilter[] passwordFilters = new InputFilter[] {InputFilters.printableFilter};
        passwordField.setFilters(passwordFilters);
        // Prefills both fields from the stored login so the user sees the current values.
        usernameField.setText(PrintSettingsStore.loginUser);
        passwordField.setText(PrintSettingsStore.loginPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(
                getResources().getString(R.string.user_login_prompt))
                .setView(linearLayout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Cancel turns login back off, so the switch never stays on
                                // without confirmed credentials.
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("userLoginSwitch", false);
                                preferencesEditor.commit();
                                userLoginDialog = null;
                                refreshPreferenceScreen();
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("userLoginSwitch", false);
                                preferencesEditor.commit();
                                userLoginDialog = null;
                                refreshPreferenceScreen();
                            }
                        }
                )
                .create();
        // Assigned before the show listener, which reads it to reach the positive button.
        userLoginDialog = dialog;
        userLoginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Overriding the button listener after show keeps AlertDialog from dismissing
                // automatically, so the dialog closes only when the handler dismisses it.
                Button clearButton = userLoginDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Save the User Log In
                        if (usernameField.getText().toString().isEmpty()) {
                            // Store the empty name and the password and disable the switch.
                            PrintSettingsStore.loginUser = usernameField.getText().toString();
                            PrintSettingsStore.loginPassword = passwordField.getText().toString();
                            // With no username, both fields are still stored (the password as
                            // typed) and login is switched off.
                            preferencesEditor.putBoolean("userLoginSwitch", false);
                        } else {
                            // Trims again here because OK can be tapped while the username still
                            // has focus, before the focus listener has run.
                            usernameField.setText(usernameField.getText().toString().trim());
                            PrintSettingsStore.loginUser = usernameField.getText().toString();
                            // The password is stored exactly as typed, with no trimming.
                            PrintSettingsStore.loginPassword = passwordField.getText().toString();

                            preferencesEditor = sharedPreferences.edit();
                            // User login and private print exclude each other, so confirming a
                            // login turns private print off.
                            preferencesEditor.putBoolean("privatePrintSwitch", false);
                            preferencesEditor.putBoolean("userLoginSwitch", true);
                        }
                        preferencesEditor.commit();
                        refreshPreferenceScreen();
                        userLoginDialog.dismiss();
                        userLoginDialog = null;
                    }
                });
            }
        });
        userLoginDialog.show();
        userLoginDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Show the private print dialog and edit the private print code.
     */
    void showPrivatePrintDialog() {
        if (privatePrintDialog != null) {
            return;
        }
        LayoutInflater layoutInflater = this.getLayoutInflater();
        LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.private_print, null);
        privatePrintField = ((ClearableEditText)linearLayout.findViewById(R.id.private_print_box)).getEditText();
        // Limits the code with maxLength4; the watcher below enables OK only when the text is at
        // least four characters long.
        InputFilter[] idFilters = new InputFilter[]{InputFilters.maxLength4};
        privatePrintField.setFilters(idFilters);
        privatePrintField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With "123" the OK button is disabled; with "1234" it is enabled.
                if (s.length() < 4){
                    // The watcher can fire before the dialog exists, for example during the
                    // prefill setText below, so it returns early when there is no dialog to
                    // update.
                    if (privatePrintDialog == null){
                        return ;
                    }
                    privatePrintDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    if (privatePrintDialog == null){
                        return ;
                    }
                    privatePrintDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dialog is still null at this point, so this prefill leaves OK's enabled state unset;
        // only later edits update it.
        privatePrintField.setText(PrintSettingsStore.privatePrintCode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle(
                getResources().getString(R.string.private_print))
                .setView(linearLayout)
                .setPositiveButton(getResources().getString(R.string.ok), null)
                .setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dl, int which) {
                                // Cancel turns private print back off so it needs a confirmed code
                                // to stay on.
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("privatePrintSwitch", false);
                                preferencesEditor.commit();
                                privatePrintDialog = null;
                                refreshPreferenceScreen();
                            }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dl) {
                                // Back or an outside tap reverts the switch just as Cancel does.
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("privatePrintSwitch", false);
                                preferencesEditor.commit();
                                privatePrintDialog = null;
                                refreshPreferenceScreen();
                            }
                        })
                .create();

        // Assigned before the show listener and before any text edits, both of which look up the
        // OK button through this field.
        privatePrintDialog = dialog;
        privatePrintDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dl) {
                // Replacing the button listener after show means the dialog closes only through
                // the dismiss call in the handler.
                Button clearButton = privatePrintDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        // Save the Private Print code
                        if (privatePrintField.getText().toString().isEmpty()) {
                            // Store the empty code and disable the switch.
                            PrintSettingsStore.privatePrintCode = privatePrintField.getText().toString();
                            // An empty code is saved as empty, and private print is committed off.
                            preferencesEditor.putBoolean("privatePrintSwitch", false);
                        } else {
                            PrintSettingsStore.privatePrintCode = privatePrintField.getText().toString();
                            preferencesEditor = sharedPreferences.edit();
                            // Confirming a code turns off both login and job accounting, because
                            // private print excludes both.
                            preferencesEditor.putBoolean("userLoginSwitch", false);
                            preferencesEditor.putBoolean("jobAccountingSwitch",false);
                            preferencesEditor.putBoolean("privatePrintSwitch", true);
                        }

                        // Commits the switch states, rebuilds the screen to match them, then
                        // closes the dialog and clears its flag.
                        preferencesEditor.commit();
                        refreshPreferenceScreen();
                        privatePrintDialog.dismiss();
                        privatePrintDialog = null;
                    }
                });
            }
        });
        privatePrintDialog.show();
        privatePrintDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Asks for consent to usage data collection when the analytics switch is turned on. Accept
     * enables analytics in PrintSettingsStore, while Decline and cancel disable it, and each path
     * commits the matching switch value.
     */
    void showAnalyticsDialog() {
        if (analyticsDialog != null) {
            return;
        }

        // Builds a styled message: the usage question in plain text, then the no-personal-data
        // sentence in bold, then the policy and disclosure text.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        strBuilder.append(getString(R.string.policy_ask_usage));
        // The start index is captured before appending, so the bold span covers only the sentence
        // appended next; if the question is 20 characters long, bold runs from index 20 to the new
        // end.
        int start = strBuilder.length();
        strBuilder.append(getString(R.string.policy_no_personal_data));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to the text appended after it.
        strBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        strBuilder.append(getString(R.string.policy_read) +
                getString(R.string.disclosure_message));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.data_collection)
                .setMessage(strBuilder)
                .setPositiveButton(getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Accept updates the store first, then commits the switch as true
                                // and rebuilds the screen.
                                PrintSettingsStore.setAnalyticsEnabled(true);
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("mobileAnalyticsSwitch", true);
                                preferencesEditor.commit();
                                refreshPreferenceScreen();
                                analyticsDialog.dismiss();
                                analyticsDialog = null;
                            }
                        })
                .setNegativeButton(getString(R.string.decline),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Declining writes false, which fires the listener and calls
                                // setAnalyticsEnabled(false) again. The repeat leaves the same state.
                                PrintSettingsStore.setAnalyticsEnabled(false);
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("mobileAnalyticsSwitch", false);
                                preferencesEditor.commit();
                                refreshPreferenceScreen();
                                analyticsDialog.dismiss();
                                analyticsDialog = null;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                // Back or an outside tap is treated as a decline: analytics is
                                // disabled and the switch is committed off.
                                PrintSettingsStore.setAnalyticsEnabled(false);
                                preferencesEditor = sharedPreferences.edit();
                                preferencesEditor.putBoolean("mobileAnalyticsSwitch", false);
                                preferencesEditor.commit();
                                refreshPreferenceScreen();
                                analyticsDialog.dismiss();
                                analyticsDialog = null;
                            }
                         })
                .create();

        // show() builds and displays the dialog; keeping the result marks it open for the guard
        // above.
        analyticsDialog = builder.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any dialog handler runs, since they all write through it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = sharedPreferences.edit();
        // Copies the store's analytics state into the switch before the screen loads so the widget
        // matches it. This write runs before onResume registers the listener, so it cannot open
        // the consent dialog.
        preferencesEditor.putBoolean("mobileAnalyticsSwitch", PrintSettingsStore.isAnalyticsEnabled());
        preferencesEditor.commit();
        this.addPreferencesFromResource(R.xml.advanced_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's home button closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the values the dialogs wrote into PrintSettingsStore whenever the screen leaves
        // the foreground.
        PrintSettingsStore.save(this);
        // Stop listening for preference changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        // Registration is paired with the unregister in onPause, so switch changes open dialogs
        // only while the screen is in the foreground.
        super.onResume();
        // Listen for preference changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * For the three input switches only a change to true opens a dialog; a change to false,
     * including the writes made by the dialogs' cancel paths, does nothing here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("jobAccountingSwitch")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                // Turning a switch on opens its dialog, which either confirms the value or turns
                // the switch back off.
                this.showJobAccountingDialog();
            }
        } else if (key.equals("userLoginSwitch")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                this.showUserLoginDialog();
            }
        } else if (key.equals("privatePrintSwitch")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                this.showPrivatePrintDialog();
            }
        } else  if (key.equals("mobileAnalyticsSwitch")) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                this.showAnalyticsDialog();
            } else {
                // Turning analytics off needs no dialog; the store is disabled directly.
                PrintSettingsStore.setAnalyticsEnabled(false);
            }
        }
    }

}
