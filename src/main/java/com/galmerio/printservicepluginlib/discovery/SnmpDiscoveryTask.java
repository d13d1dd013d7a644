/*
 * Runs an SNMP broadcast discovery off the main thread and reports the printers it finds to a
 * DiscoveryListener. doInBackground hands off to runDiscovery, which fills a fresh list through
 * discoverDevices while a Wi-Fi multicast lock is held. onPostExecute passes the list to
 * deliverResult, which picks the listener callback. The cancelReported flag is checked on both
 * cancel paths, so a cancellation is reported at most once.
 */
package com.galmerio.printservicepluginlib.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galmerio.printservicepluginlib.R;
import com.galmerio.printservicepluginlib.devicelist.PrintSettingsStore;
import com.galmerio.printservicepluginlib.printer.Printer;
import com.galmerio.snmp.SnmpDiscovery;

import java.util.ArrayList;
import java.util.List;

public class SnmpDiscoveryTask extends AsyncTask<Void, Void, ArrayList<Printer>>
{
    static String LOG_TAG = "SNMPDiscoveryTask";

	/**
	 * Set only by notifyCancelled once onCancelled has reached the listener; deliverResult checks
	 * it so it does not report the same cancel again.
	 */
	private boolean cancelReported = false;
	private DiscoveryListener listener = null;
	private Context context = null;
	private int brand;
	
	/**
	 * Created anew on each discoverDevices call and held only around the discover call.
	 */
	WifiManager.MulticastLock multicastLock;

	/**
	 * The connect toast is shown as soon as the task is built, not when it starts running.
	 */
	public SnmpDiscoveryTask(Context currentContext, int brand, DiscoveryListener listener) {
		Toast connectToast = Toast.makeText(currentContext, R.string.connect, Toast.LENGTH_SHORT);
		connectToast.show();
		context = currentContext;
		this.listener = listener;
		this.brand = brand;
	}

	private void notifyCancelled() {
		if (listener != null && this.isCancelled() && !cancelReported) {
			cancelReported = true;
			listener.onCancelled();
		}
	}
	
	private void discoverDevices(ArrayList<Printer> devices) {
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	      
		// Reference counted, so the single release below balances the single acquire.
		multicastLock = wifi.createMulticastLock("mylockthereturn");
		multicastLock.setReferenceCounted(true);
		multicastLock .acquire();
      
		String CommName = "public";  //Community name
		int timeout = 10000;  //Timeout
		int accessibleDevices = 0;
		     
		//Create an object of devices
		SnmpDiscovery devicesObject = new SnmpDiscovery(wifi); //Instance the class that make the broadcast.
		                       
		try {
			// Returns how many devices answered, and indexes 0 to that count minus one are then
			// read back through getStringValue and getHostAddress. If discover throws, the count
			// stays 0 and no device is added.
			accessibleDevices = devicesObject.discover (CommName, timeout);
		} catch (Exception e) {
		// No devices found
			Log.e(LOG_TAG, "No Devices Found..." + e);
		}
		// Reached after the catch, so the lock is released whether or not discover threw.
		multicastLock.release();

		Log.i(LOG_TAG,"SNMP number of devices:  " + accessibleDevices);
				   
		for (int i = 0; i < accessibleDevices; i++) {
			Log.d(LOG_TAG,"Result is [" + i + "]:  " + devicesObject.getHostAddress(i)+","+devicesObject.getStringValue(i) + "\n");
         
			// The reported model string must match an entry in the store's lists exactly, since
			// List.contains compares with equals.
			String devicePrinter = devicesObject.getStringValue(i);
			String deviceAddress = devicesObject.getHostAddress(i);
	        
			boolean isColor = false;
			boolean isSupported = false;
        
			List<String> scannerModels =  PrintSettingsStore.getScannerModels();
			List<String> colorModels =  PrintSettingsStore.getColorModels();
       
			// Models not in the scanner list are dropped silently. The color and supported flags come
			// from membership in the color and supported-model lists.
			if(scannerModels.contains(devicePrinter)){
           
	        if(colorModels.contains(devicePrinter)){
	                isColor = true;
	        }
	           
	        List<String> supportedModels =  PrintSettingsStore.getPrinterNames();
	        if(supportedModels.contains(devicePrinter)){
	                isSupported = true;
	        }
            
	        Printer device = new Printer(devicePrinter,deviceAddress,"", isSupported, isColor);
	        devices.add(device);
			}
		}
	}
	
	protected ArrayList<Printer> runDiscovery(Void... params)
	{
		Log.i(LOG_TAG, "doInBackground()");
		
		// Never null, so deliverResult calls onDevicesFound even when nothing was found, passing
		// an empty list.
		ArrayList<Printer> results = new ArrayList<Printer>();
		discoverDevices(results);
		
		return results;
	}
	
	protected void deliverResult(ArrayList<Printer> result)
	{
		Log.i(LOG_TAG, "onPostExecute()");
		super.onPostExecute(result);
		       
		if (listener != null) {
			if (this.isCancelled() && !cancelReported) {
				listener.onCancelled();
			}
			else if (result != null) {
				listener.onDevicesFound(result);
			}
			else {
				listener.onNoDevices();
			}
		}
	}

	@Override
	protected ArrayList<Printer> doInBackground(Void... params) {
		return runDiscovery(params);
	}

	@Override
	protected void onCancelled() {
		Log.i(LOG_TAG, "onCancelled()");
		super.onCancelled();
		notifyCancelled();
	}
	
	@Override
	protected void onPostExecute(ArrayList<Printer> result) {
		deliverResult(result);
	}
}
