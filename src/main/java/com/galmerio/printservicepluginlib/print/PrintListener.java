/*
 * Callbacks for a print job's outcome: success, error code, or cancellation.
 */
package com.galmerio.printservicepluginlib.print;

public interface PrintListener {
    void onSuccess();
    
    void onError(int errorCode);

    void onCancelled();
}
