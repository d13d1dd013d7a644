package com.galmerio.printservicepluginlib.discovery;

import com.galmerio.printservicepluginlib.printer.Printer;

import java.util.ArrayList;

/**
 * This interface is used to notify the outcome of a {@link SnmpDiscoveryTask} operation.
 */
public interface DiscoveryListener {
	/**
	 * Invoked when the discovery has been cancelled.
	 */
    void onCancelled();
    
    /**
     * Invoked when the discovery did not produce a result.
     */
    void onNoDevices();
	
	/**
	 * Invoked when the discovery is finished successfully.
	 * @param devices List of devices found as part of the discovery
	 */
    void onDevicesFound(ArrayList<Printer> devices);
}
