// Stand-in for the Honeywell scanner SDK (a device, not served): a read carrying the scanned text.
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {
    private final String barcodeData;

    public BarcodeReadEvent(Object source, String barcodeData) {
        super(source);
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
