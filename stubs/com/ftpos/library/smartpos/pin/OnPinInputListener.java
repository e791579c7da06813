// Stand-in for the terminal's SmartPOS SDK (a device): the PIN pad's callbacks.
package com.ftpos.library.smartpos.pin;

public interface OnPinInputListener {
    void onDispalyPin(int pinLen, int pintype);

    void onSuccess(byte[] pinBlock);

    void onError(int errCode);

    void onTimeout();

    void onCancel();

    void onSetDigits(Object button, char digit);
}
