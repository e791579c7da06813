// Stand-in for the terminal's SmartPOS SDK (a device): the kernel's callbacks.
package com.ftpos.library.smartpos.emv;

import java.util.List;

public interface OnEmvResponse {
    void onAppSelect(boolean retry, List<CandidateAIDInfo> candidateAidList);

    void onPinEntry(int cvm);

    void onOnlineProcess(String tags);

    void onEndProcess(int status, String tlv);

    void onDisplayPanInfo(String tags57);

    void onSearchCard();

    void onSearchCardAgain();

    void onProcessInteractionPoint(int interactionPoint);

    void onObtainData(int i, byte[] tag, byte[] tlv);

    Amount onUpdateTransAmount();
}
