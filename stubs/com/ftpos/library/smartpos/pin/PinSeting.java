// Stand-in for the terminal's SmartPOS SDK (a device): the buttons the PIN pad uses.
package com.ftpos.library.smartpos.pin;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ftpos.library.smartpos.emv.Emv;

public class PinSeting {
    public TextView[] buttonNum;
    public View buttonOK, buttonCancel, buttonDel;

    public PinSeting(Context context, Emv emv) {
    }

    public void setButtonNum(TextView[] buttons) {
        buttonNum = buttons;
    }

    public void setButtonOK(View button) {
        buttonOK = button;
    }

    public void setButtonCancel(View button) {
        buttonCancel = button;
    }

    public void setButtonDel(View button) {
        buttonDel = button;
    }
}
