// Stand-in for the terminal's SmartPOS SDK (a device): the card reader's answer to searchCard.
package com.ftpos.library.smartpos.emv;

public interface OnSearchCardCallback {
    void onSuccess(int cardType, TrackData trackData);

    void onError(int error);
}
