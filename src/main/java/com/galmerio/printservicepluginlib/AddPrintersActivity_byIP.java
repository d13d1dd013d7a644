/*
 * Lets the user enter an IPv4 address into four octet fields, probes that address over SNMP in a
 * background task, and, if the reported model is in the product list, passes the resulting Printer
 * to PrinterDiscovery and closes. The four fields share one input filter, text watcher, focus
 * listener and key listener. Together these keep each octet within 0–255, move focus forward on a
 * dot or when the octet cannot take another digit, move back when delete is pressed in an empty
 * field, and strip leading zeros on focus change. The ip1–ip4 strings mirror the fields; they
 * enable OK and survive recreation. ConnectTask sets the shared device field in the background,
 * and onPostExecute reads it afterwards.
 */
package com.galmerio.printservicepluginlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galmerio.snmp.SnmpDiscovery;
import com.galmerio.snmp.SnmpVarBind;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printer.Printer;

import java.io.IOException;

public class AddPrintersActivity_byIP extends Activity
{
    static String TAG = "AddPrintersActivity";
    EditText ip1Field;
    EditText ip2Field;
    EditText ip3Field;
    EditText ip4Field;
    ProgressDialog progressDialog;
    

    /**
     * This is assigned by ConnectTask on its background thread and read in onPostExecute once
     * doInBackground has finished.
     */
    Printer device = null;
    
    Button okButton;
    ConnectTask connectTask;
    
    /**
     * The text watcher refreshes these on every edit. onSaveInstanceState saves them, and onCreate
     * writes them back into the fields after inflation.
     */
    String ip1;
    String ip2;
    String ip3;
    String ip4;

   /**
    * Builds the dotted address from the four fields and queries one SNMP OID with community
    * "public" and a 2000 timeout argument. Any failure in that query is rethrown as an
    * IOException, which connect() turns into result 1.
    */
   private Printer probeDevice() throws IOException
   {
       SnmpDiscovery d;
       String ipAddress = String.format("%s.%s.%s.%s", ip1Field.getText().toString(),
               ip2Field.getText().toString(), ip3Field.getText().toString(),
               ip4Field.getText().toString());
       
       String device_model_name = null;
       
       WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
       
       d = new SnmpDiscovery(mgr);
       try {
           SnmpVarBind byteResult = d.queryHost(ipAddress, 
                   "1.3.6.1.4.1.1347.43.5.1.1.1.1", "public", 2000);
       
           // Only a type-4 result is read as a string and becomes the model name. A type-2 result
           // is just logged as an integer and leaves the model null.
           if (byteResult.type == 4) {
               device_model_name = byteResult.asString();
               Log.d(TAG, "SnmpResult is (str):  " + byteResult.asString());
           }
           
         if (byteResult.type == 2) {

               Log.d(TAG, "SnmpResult is (int):  " + byteResult.asInt());
            }
           
       } catch (Exception e) {
           e.printStackTrace();
           throw new IOException(getResources().getString(R.string.err_device_connect,
                   "Unable to connect to the device."));
       }

       // if we've already connected to this printer before, return the cached
       // version
       for (Printer s : PrintSettingsStore.getRecentPrinters()) {
           if (s.getIp().equals(ipAddress) && s.getModel().equalsIgnoreCase(device_model_name)) {
               return s;
           }
       }
       
       String model = device_model_name;
       // The scan and color flags depend on whether the exact model string appears in the store's
       // model lists.
       boolean canScan = PrintSettingsStore.getScannerModels().contains(model);
       boolean hasColor = PrintSettingsStore.getColorModels().contains(model);
       boolean device_found_in_the_product_list = PrintSettingsStore.getPrinterNames().contains(model);
       
       // A model that is not in the product name list is rejected with a localized IOException, so
       // no Printer is created for it.
       if (!device_found_in_the_product_list) {
           throw new IOException(getResources().getString(R.string.device_not_found, "Device not found."));
         } 
       else {
           Printer s = new Printer(model, ipAddress, "", canScan,
                   hasColor);
           // This is only called when no capabilities are set yet; the value it returns is not
           // kept here.
           if (s.getCapabilities() == null)
               s.getDeviceCapabilities();

           return s;
       }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This restores the octets saved by onSaveInstanceState; they are put into the fields once
        // the views are found below.
        if (savedInstanceState != null)
        {
            ip1 = savedInstanceState.getString("ip1");
            ip2 = savedInstanceState.getString("ip2");
            ip3 = savedInstanceState.getString("ip3");
            ip4 = savedInstanceState.getString("ip4");
        }
        setContentView(R.layout.add_by_ip);
        
        okButton = (Button)findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                connectTask = new ConnectTask();
                connectTask.execute();
            }
        });
        
        // OK stays disabled until the text watcher sees all four fields non-empty.
        okButton.setEnabled(false);
        
        ip1Field = (EditText)findViewById(R.id.ip1);
        ip2Field = (EditText)findViewById(R.id.ip2);
        ip3Field = (EditText)findViewById(R.id.ip3);
        ip4Field = (EditText)findViewById(R.id.ip4);
        
        if (savedInstanceState != null)
        {
            ip1Field.setText(ip1);
            ip2Field.setText(ip2);
            ip3Field.setText(ip3);
            ip4Field.setText(ip4);
        }
        
        // Rebuilds the text the field would hold after the edit. If it ends in a dot, focus moves
        // to the next field (there is none after the fourth) and the edit is dropped. Otherwise
        // the edit is kept only when the result is at most 4 characters and parses to an int of at
        // most 255. For example, "25" plus "5" gives "255", which is kept, while "25" plus "6"
        // gives "256", which is dropped. A pure deletion (end equals start) is always kept.
        // Returning null keeps the edit; returning "" drops it.
        InputFilter f = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, 
                    int end, Spanned dest, int dstart, int dend) {
                
                if (end > start) {
                    String destTxt = dest.toString();
                    String resultingTxt = destTxt.substring(0, dstart) + 
                            source.subSequence(start, end) + 
                            destTxt.substring(dend);
                    // For example, typing "." after "192" gives "192.", so focus moves on and the
                    // dot never appears.
                    if (resultingTxt.length() > 0 && resultingTxt.charAt(resultingTxt.length() - 1) == '.') {
                        // Pressing dot in an empty field or moving to next part from current field 
                        EditText nextEt = null; 
                        if (ip1Field.hasFocus()) {
                            nextEt = ip2Field; 
                        } else if (ip2Field.hasFocus()) {
                            nextEt = ip3Field; 
                        } else if (ip3Field.hasFocus()) {
                            nextEt = ip4Field; 
                        }

                        if (nextEt != null) {
                            nextEt.requestFocus(); 
                        }
                        return ""; 
                    }
                    else if (resultingTxt.length()>4) {
                        return "";
                    } 
                    else {
                    // Text that does not parse as an integer falls through and the edit is
                    // dropped.
                    try {
                        final int input = Integer.valueOf(resultingTxt);
                        if (input <= 255)
                        {
                            return null;
                        }
                    } catch (NumberFormatException nfe) { }
                    return "";
                }
                }
                return null;
            }
        };
        
        ip1Field.setFilters(new InputFilter[] { f });
        ip2Field.setFilters(new InputFilter[] { f });
        ip3Field.setFilters(new InputFilter[] { f });
        ip4Field.setFilters(new InputFilter[] { f });
        
        // Every change re-reads all four fields and enables OK only when none is empty. The
        // focused field advances to the next one when that next field is empty and the octet is
        // either two or more digits above 25 or a lone "0". For example, "26" advances because any
        // third digit would pass 255, while "25" and "19" stay so that 250–255 and 190–199 can
        // still be typed.
        TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                ip1 = ip1Field.getText().toString();
                ip2 = ip2Field.getText().toString();
                ip3 = ip3Field.getText().toString();
                ip4 = ip4Field.getText().toString();
                
                if (ip1.length() > 0 && ip2.length() > 0 && ip3.length() > 0 && ip4.length() > 0)
                    okButton.setEnabled(true);
                else
                    okButton.setEnabled(false);
                
                EditText nextEt = null;    
                
                if (ip1Field.hasFocus() && !ip1.equals("") && ((ip1.length()>1 && Integer.valueOf(ip1) > 25) || (ip1.length()==1 && ip1.equalsIgnoreCase("0"))) && (ip2.length()==0))
                    nextEt = ip2Field;
                else if (ip2Field.hasFocus() && !ip2.equals("") && ((ip2.length()>1 && Integer.valueOf(ip2) > 25) || (ip2.length()==1 && ip2.equalsIgnoreCase("0"))) && (ip3.length()==0))
                    nextEt = ip3Field;
                else if (ip3Field.hasFocus() && !ip3.equals("") && ((ip3.length()>1 && Integer.valueOf(ip3) > 25) || (ip3.length()==1 && ip3.equalsIgnoreCase("0"))) && (ip4.length()==0))
                    nextEt = ip4Field;
                
                if (nextEt != null) {
                    nextEt.requestFocus(View.FOCUS_RIGHT);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable s)
            {}
        };
        
        ip1Field.addTextChangedListener(watcher);
        ip2Field.addTextChangedListener(watcher);
        ip3Field.addTextChangedListener(watcher);
        ip4Field.addTextChangedListener(watcher);
        
        // Runs on both gaining and losing focus. The pattern "^0+(?!$)" removes leading zeros but
        // keeps the last character, so "007" becomes "7" and "000" becomes "0". setText is called
        // only when something was actually removed.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String tmpStr;
                
                // strip leading zeros from the field
                if(null != ip1Field && ip1Field == v) {
                    if(null != ip1 && !ip1.equals("")) {
                    tmpStr = ip1.replaceFirst("^0+(?!$)","");
                    if(ip1.length() > tmpStr.length()) {
                        ip1Field.setText(ip1.replaceFirst("^0+(?!$)","")); 
                    }
                   }
                }
                
                if(null != ip2Field && ip2Field == v) {
                    if(null != ip2 && !ip2.equals("")) {
                    tmpStr = ip2.replaceFirst("^0+(?!$)","");
                    if(ip2.length() > tmpStr.length()) {
                        ip2Field.setText(ip2.replaceFirst("^0+(?!$)","")); 
                    }
                   }
                }
                
                if(null != ip3Field && ip3Field == v) {
                    if(null != ip3 && !ip3.equals("")) {
                    tmpStr = ip3.replaceFirst("^0+(?!$)","");
                    if(ip3.length() > tmpStr.length()) {
                        ip3Field.setText(ip3.replaceFirst("^0+(?!$)","")); 
                    }
                   }
                }
                
                if(null != ip4Field && ip4Field == v) {
                    if(null != ip4 && !ip4.equals("")) {
                    tmpStr = ip4.replaceFirst("^0+(?!$)","");
                    if(ip4.length() > tmpStr.length()) {
                        ip4Field.setText(ip4.replaceFirst("^0+(?!$)","")); 
                    }
                   }
                }
            }
        };
        ip1Field.setOnFocusChangeListener(focusListener);
        ip2Field.setOnFocusChangeListener(focusListener);
        ip3Field.setOnFocusChangeListener(focusListener);
        ip4Field.setOnFocusChangeListener(focusListener);
        
        // The soft keyboard is asked to stay visible while this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
        // Delete pressed in an empty second, third or fourth field moves focus one field to the
        // left and consumes the key. Otherwise the method returns false, so the field handles the
        // key normally. The first field has no field before it.
        View.OnKeyListener keyListener = new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DEL)
                {
                    EditText nextEt = null;
                    if (ip2Field.hasFocus() && ip2Field.getText().toString().equals(""))
                        nextEt = ip1Field;
                    else if (ip3Field.hasFocus() && ip3Field.getText().toString().equals(""))
                        nextEt = ip2Field;
                    else if (ip4Field.hasFocus() && ip4Field.getText().toString().equals(""))
                        nextEt = ip3Field;
                    
                    if (nextEt != null)
                    {
                        nextEt.requestFocus(View.FOCUS_LEFT);
                        return true;
                    }
                }
                
                return false;
            }
        };
        
        ip1Field.setOnKeyListener(keyListener);
        ip2Field.setOnKeyListener(keyListener);
        ip3Field.setOnKeyListener(keyListener);
        ip4Field.setOnKeyListener(keyListener);
        
        // Posted so that focus and the keyboard request run after onCreate has finished setting up
        // the views.
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                ip1Field.requestFocus();
                InputMethodManager keyboard = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(ip1Field, 0);
            }
        });
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The store is saved only when at least one saved printer exists.
        if (PrintSettingsStore.getSavedPrinters().size() >0)
            PrintSettingsStore.save(this);
        
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getResources().getString(R.string.add_by_IP);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("ip1", ip1);
        savedInstanceState.putString("ip2", ip2);
        savedInstanceState.putString("ip3", ip3);
        savedInstanceState.putString("ip4", ip4);
    }
    
    /**
     * onPreExecute shows a progress dialog, doInBackground runs the probe, and onPostExecute
     * dismisses the dialog and either reports failure or adds the device and finishes. The result
     * is 0 on success and 1 if any step throws.
     */
    class ConnectTask extends AsyncTask<Void, Void, Integer>
    {
        private boolean connecting = false;

        private int connect()
        {
            try
            {
                // device is assigned before the location is fetched, so if fetchLocation throws,
                // device is already set even though the result is 1.
                device = probeDevice();
                // The location is read here, off the main thread; the printer list shows it.
                device.getDeviceCapabilities().fetchLocation(device, getApplicationContext());

                // The keyboard is hidden only after the probe and the location fetch have both
                // succeeded.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(okButton.getWindowToken(), 0);
                return 0;
            }
            catch (Exception e)
            {
                return 1;
            }
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            return connect();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(AddPrintersActivity_byIP.this,
                    null,
                    getResources().getString(R.string.connecting));

            connecting = true;
        }
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            try
            {
                // Errors while dismissing are ignored, and the dialog reference is cleared in
                // every case.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

            }
            catch (Exception e)
            {
            
            }
            finally
            {
                progressDialog = null;
            }
            
            connecting = false;
            // Any non-zero result shows the generic connect error, whichever step failed.
            if (result != 0)
            {
                Toast.makeText(AddPrintersActivity_byIP.this, R.string.err_device_connect, Toast.LENGTH_LONG).show();
            }
            else
            {
                // On success the probed device goes to a new PrinterDiscovery, and finishing
                // returns to the previous screen.
                PrinterDiscovery pd = new PrinterDiscovery();
                pd.addPrinter(device);
                finish();
            }
        }
    }
}
