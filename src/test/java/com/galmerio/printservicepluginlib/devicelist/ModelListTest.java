/*
 * Checks that PrintSettingsStore, once given a brand and made to load its model lists from the
 * application's resources, reports that brand's printer, scanner, color and A3 model names in
 * order. The brand is set by a static call and stays set until the next one, so each setBrand is
 * followed by a fresh loadModelLists before any getter is read.
 */
package com.galmerio.printservicepluginlib.devicelist;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XmlDeviceParser's four lists from res/raw/modellist, per brand, as PrintSettingsStore loads them. */
@RunWith(RobolectricTestRunner.class)
public class ModelListTest {

    @Test
    public void listsPerBrand() {
        PrintSettingsStore.setBrand(1);
        PrintSettingsStore.loadModelLists(RuntimeEnvironment.getApplication().getResources());
        assertEquals(Arrays.asList("GX-4050ci", "GX-5050ci", "GX-2040dn", "GX-1020p"), PrintSettingsStore.getPrinterNames());
        assertEquals(Arrays.asList("GX-4050ci", "GX-5050ci", "GX-2040dn"), PrintSettingsStore.getScannerModels());
        assertEquals(Arrays.asList("GX-4050ci", "GX-5050ci"), PrintSettingsStore.getColorModels());
        assertEquals(Arrays.asList("GX-4050ci", "GX-5050ci"), PrintSettingsStore.getA3Models());

        PrintSettingsStore.setBrand(2);
        PrintSettingsStore.loadModelLists(RuntimeEnvironment.getApplication().getResources());
        assertEquals(Arrays.asList("NW-4050ci", "NW-2040dn", "NW-1020p"), PrintSettingsStore.getPrinterNames());
        assertEquals(Arrays.asList("NW-4050ci", "NW-2040dn"), PrintSettingsStore.getScannerModels());
        assertEquals(Arrays.asList("NW-4050ci"), PrintSettingsStore.getA3Models());
        // Puts brand 1 back, so the brand shared through PrintSettingsStore's static calls is left
        // as the first half of the test set it.
        PrintSettingsStore.setBrand(1);
    }
}
