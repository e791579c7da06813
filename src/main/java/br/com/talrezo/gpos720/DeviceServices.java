/*
 * Holds one process-wide set of terminal SDK objects. init() builds the EMV kernel first, because
 * the PIN settings are made from it, and the getters return null until init() has run.
 */
package br.com.talrezo.gpos720;

import android.content.Context;

import com.ftpos.library.smartpos.device.Device;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.pin.PinSeting;

/**
 * The terminal SDK's objects, made once from the context that the host gives to init().
 */
public class DeviceServices {
    private static final DeviceServices instance = new DeviceServices();

    private Emv emv;
    private PinSeting pinSetting;
    private Device device;

    public static DeviceServices getInstance() {
        return instance;
    }

    /**
     * Calling init() again replaces all three stored references.
     */
    public void init(Context context) {
        emv = Emv.getInstance(context);
        pinSetting = new PinSeting(context, emv);
        device = Device.getInstance(context);
    }

    public Emv getEmv() {
        return emv;
    }

    public PinSeting getPinSetting() {
        return pinSetting;
    }

    public Device getDevice() {
        return device;
    }
}
