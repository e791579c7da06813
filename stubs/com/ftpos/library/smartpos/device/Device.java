// Stand-in for the terminal's SmartPOS SDK (a device): the buzzer and the cancel key.
package com.ftpos.library.smartpos.device;

import android.content.Context;

import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.OnPinInputListener;

public class Device {
    private static Device instance;
    private final Context context;
    public int buzzer = -1;

    private Device(Context context) {
        this.context = context;
    }

    public static Device getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new Device(context);
        }
        return instance;
    }

    public int enableBuzzer(int on) {
        buzzer = on;
        return 0;
    }

    /** Ends the waiting PIN input in its listener's onCancel(). */
    public void cancelOperation() {
        Emv emv = Emv.getInstance(context);
        OnPinInputListener listener = emv.pinListener;
        emv.pinListener = null;
        if (listener != null) {
            listener.onCancel();
        }
    }
}
