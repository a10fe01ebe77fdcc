// Stand-in for the Honeywell scanner SDK (a device, not served): keeps listeners, properties and the claim.
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarcodeReader {
    public static final String PROPERTY_CODE_128_ENABLED = "DEC_CODE128_ENABLED";
    public static final String PROPERTY_GS1_128_ENABLED = "DEC_GS1_128_ENABLED";
    public static final String PROPERTY_QR_CODE_ENABLED = "DEC_QR_ENABLED";
    public static final String PROPERTY_CODE_39_ENABLED = "DEC_CODE39_ENABLED";
    public static final String PROPERTY_DATAMATRIX_ENABLED = "DEC_DATAMATRIX_ENABLED";
    public static final String PROPERTY_CODE_39_MAXIMUM_LENGTH = "DEC_CODE39_MAX_LENGTH";
    public static final String PROPERTY_UPC_A_ENABLE = "DEC_UPCA_ENABLE";
    public static final String PROPERTY_EAN_13_ENABLED = "DEC_EAN13_ENABLED";
    public static final String PROPERTY_EAN_13_CHECK_DIGIT_TRANSMIT_ENABLED = "DEC_EAN13_CHECK_DIGIT_TRANSMIT";
    public static final String PROPERTY_AZTEC_ENABLED = "DEC_AZTEC_ENABLED";
    public static final String PROPERTY_CODABAR_ENABLED = "DEC_CODABAR_ENABLED";
    public static final String PROPERTY_INTERLEAVED_25_ENABLED = "DEC_I25_ENABLED";
    public static final String PROPERTY_PDF_417_ENABLED = "DEC_PDF417_ENABLED";
    public static final String PROPERTY_TRIGGER_CONTROL_MODE = "TRIG_CONTROL_MODE";
    public static final String TRIGGER_CONTROL_MODE_AUTO_CONTROL = "autoControl";

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final List<BarcodeListener> barcodeListeners = new CopyOnWriteArrayList<>();
    /**
     * Trigger listeners are kept but never called, since no trigger events are raised here.
     */
    private final List<TriggerListener> triggerListeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void removeBarcodeListener(BarcodeListener listener) {
        barcodeListeners.remove(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(TriggerListener listener) {
        triggerListeners.remove(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        // Stores any name and value; the SDK throws UnsupportedPropertyException for properties
        // the scanner does not support.
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void claim() throws ScannerUnavailableException {
        // Never fails here; the SDK throws ScannerUnavailableException when the scanner cannot be
        // claimed.
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    /** The device side: a read while the reader is claimed reaches every barcode listener. */
    public void scan(String data) {
        if (claimed) {
            for (BarcodeListener listener : barcodeListeners) {
                listener.onBarcodeEvent(new BarcodeReadEvent(this, data));
            }
        }
    }
}
