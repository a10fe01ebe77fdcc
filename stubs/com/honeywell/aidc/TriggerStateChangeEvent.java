// Stand-in for the Honeywell scanner SDK (a device, not served).
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {
    public TriggerStateChangeEvent(Object source) {
        super(source);
    }
}
