// Stand-in for the terminal's SmartPOS SDK (a device): the EMV kernel. It runs no card: it keeps
// what the project hands it, for whoever plays the card and the cardholder, and keeps its TLV store.
package com.ftpos.library.smartpos.emv;

import android.content.Context;
import android.widget.TextView;

import com.ftpos.library.smartpos.pin.OnPinInputListener;
import com.ftpos.library.smartpos.pin.PinSeting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Emv {
    private static Emv instance;
    private final Context context;
    private final Map<String, String> tlv = new HashMap<>();

    public volatile OnEmvResponse handler;
    public volatile Amount amount;
    public volatile OnSearchCardCallback searchCallback;
    public volatile int searchSeconds;
    public volatile OnPinInputListener pinListener;
    public final List<String> answers = new ArrayList<>();
    public volatile boolean stopped;

    private Emv(Context context) {
        this.context = context;
    }

    public static Emv getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new Emv(context);
        }
        return instance;
    }

    public int startEMV(Amount amount, TransRequest request, OnEmvResponse handler) {
        this.amount = amount;
        this.handler = handler;
        return 0;
    }

    public void stopEMV() {
        stopped = true;
    }

    public synchronized int respondEvent(String answer) {
        answers.add(answer);
        return 0;
    }

    public void searchCard(int seconds, OnSearchCardCallback callback) {
        searchSeconds = seconds;
        searchCallback = callback;
    }

    public synchronized int setTLV(String tag, String value) {
        tlv.put(tag, value);
        return 0;
    }

    /** Writes tag, one length byte and value into data and their byte count into len[0]. */
    public synchronized int getTLV(String tag, byte[] data, int[] len) {
        String value = tlv.get(tag);
        if (value == null) {
            return -1;
        }
        String hex = tag + String.format("%02X", value.length() / 2) + value;
        len[0] = hex.length() / 2;
        for (int i = 0; i < len[0]; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return 0;
    }

    /** Labels the ten digit buttons, as the device does for its keypad, then waits for the PIN. */
    public void StartPinInput(PinSeting setting, OnPinInputListener listener) {
        TextView[] buttons = setting.buttonNum;
        for (int i = 0; i < buttons.length; i++) {
            listener.onSetDigits(buttons[i], (char) ('0' + i));
        }
        pinListener = listener;
    }
}
