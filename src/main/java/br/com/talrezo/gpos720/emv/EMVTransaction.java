/*
 * Answers the EMV kernel's callbacks for one transaction, contact or contactless. It records each
 * step in a shared EmvStateMachine and the results in an EmvResult. Most callbacks set a
 * kernel-side state and may block in waitForState until the application side reaches a matching
 * state, then release the kernel with emv.respondEvent. PIN entry runs through the native
 * getOfflinePIN and getOnlinePIN. PinHandler's listener reports back through the static
 * applyPinResult and setRetryOfflinePin, whose results sit in static fields until onPinEntry reads
 * them. Those fields are shared by every instance and are reset at final select.
 */
package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.DeviceServices;
import br.com.talrezo.gpos720.HexUtils;
import br.com.talrezo.gpos720.Logger;

import com.ftpos.library.smartpos.emv.Amount;
import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.Emv;
import com.ftpos.library.smartpos.emv.OnEmvResponse;
import com.ftpos.library.smartpos.emv.OnSearchCardCallback;
import com.ftpos.library.smartpos.emv.TrackData;

import java.nio.ByteBuffer;
import java.util.List;

public class EMVTransaction implements OnEmvResponse {
    private static final Logger log = new Logger(EMVTransaction.class.getSimpleName());

    private final Emv emv = DeviceServices.getInstance().getEmv();

    private final EmvResult result;

    private final TlvData tlvData;
    private final EmvStateMachine state;

    private final boolean ctls;

    /**
     * Set true by PinHandler when an offline PIN was wrong and another try follows; onPinEntry's
     * offline loop repeats only while it is true.
     */
    private static boolean retryOfflinePin;
    /**
     * Marks that the card's PIN tries ran out, through code 27011 or a zero 9F17 counter;
     * readPinTries then returns -1 unless writeOutcome is true.
     */
    private static boolean pinFailed;
    /**
     * A prepared 1F63 response stored by applyPinResult. onPinEntry uses it once, when the native
     * call returns 1 or 3, and then clears it.
     */
    private static String pendingPinData;

    private native int getOfflinePIN(int tries);
    private native int getOnlinePIN();
    private static native void setPINResult(int result);

    static native byte[] getTermData(int p1);

    static {
        // The native methods above resolve only after the gpos720 library is loaded, which happens
        // once when the class initialises.
        System.loadLibrary("gpos720");
    }

    EMVTransaction(TlvData tlvData, EmvStateMachine state, EmvResult result, boolean ctls) {
        this.tlvData = tlvData;
        this.state = state;
        this.result = result;
        this.ctls = ctls;
    }

    @Override
    public void onAppSelect(boolean retry, List<CandidateAIDInfo> candidateAidList) {
        LEMV.selectApplication(retry, candidateAidList);
    }

    /**
     * Answers the kernel with a 1F63 TLV chosen from the native PIN result, or with null when no
     * PIN was taken (contactless, an unread try counter or an unhandled cvm). Setting
     * INIT_PIN_ENTRY first and END_PIN_ENTRY last lets the CardHolderVerify interaction point wait
     * for the whole entry.
     */
    @Override
    public void onPinEntry(int cvm) {
        int ret = -1;
        String s = null;
        log.debug("onPinEntry :: cvm = {}", cvm);
        log.trace('+');

        state.setState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY);

        switch (cvm) {
            case 1:
            case 4:
                // writeOutcome true makes the counter read even after pinFailed was set. With 3
                // tries the first call gets 3 and each repeat after a wrong PIN gets one fewer,
                // since tries drops after each call.
                if (!ctls && (ret = readPinTries(true)) >= 0) {
                    result.cvmType = 1;
                    int tries = ret;
                    do {
                        ret = getOfflinePIN(tries--);
                    } while (ret == 0 && retryOfflinePin);
                    log.debug("onPinEntry :: getPINOffline ret = {}", ret);
                }
                break;
            case 2:
                // Called for its side effect of flagging a card with zero tries left; its return
                // value is ignored.
                readPinTries(false);
                result.cvmType = 2;
                if (!ctls) {
                    ret = getOnlinePIN();
                    log.debug("onPinEntry :: getPINOnline ret = {}", ret);
                }
                break;
        }

        if (!ctls) {
            switch (ret) {
                case 0:
                    // This builds tag 1F63, length 01 and one value byte. For 2 the result
                    // is "1F630102".
                    s = String.format("%s01%02x", "1F63", 2);
                    break;
                case 1:
                    // Without a pending response the PIN is recorded as failed: "1F630100" is
                    // sent, cvmType becomes -1 and setResult(0, -5) is stored.
                    if (pendingPinData == null) {
                        s = String.format("%s01%02x", "1F63", 0);
                        result.cvmType = -1;
                        result.setResult(0, -5);
                    } else {
                        s = pendingPinData;
                        pendingPinData = null;
                    }
                    break;
                case 2:
                    s = String.format("%s01%02x", "1F63", 1);
                    result.cvmType = -1;
                    break;
                case 3:
                    if (pendingPinData == null) {
                        // Returning here skips END_PIN_ENTRY and respondEvent; the kernel is
                        // stopped instead.
                        emv.stopEMV();
                        log.debug("onPinEntry :: stopEMV");
                        log.trace('-');
                        return;
                    }
                    s = pendingPinData;
                    pendingPinData = null;
                    break;
                case 4:
                    s = String.format("%s01%02x", "1F63", 3);
                    result.cvmType = -1;
                    break;
            }
        }

        state.setState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY);
        // s stays null when ret matched no case, so the kernel then gets no PIN data.
        int rc = emv.respondEvent(s);
        log.debug("onPinEntry :: respondEvent ret = {}", rc);
        log.trace('-');
    }

    @Override
    public void onOnlineProcess(String tags) {
        log.debug("onOnlineProcess [{}]", tags);
        result.decision = 2;
        state.setState(EmvState.EMV_STATE_KNL_ONLINE_PROCESS);
        // Keeps this callback from returning until the application sets APP_COMPLETE or the 60000
        // timeout passes, so online authorisation must finish within that window.
        state.waitForState(EmvState.EMV_STATE_APP_COMPLETE, 60000);
    }

    @Override
    public void onEndProcess(int status, String tlv) {
        log.debug("onEndProcess status = {} [{}]", status, tlv);
        log.trace('+');

        // status 38 after cardholder verification on contact is reported as 23
        if (status == 38 && !ctls
                && state.wasReached(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY)) {
            status = 23;
        }

        result.setResult(status, 0);

        // A status of 1 while the app is still in APP_INITIAL leaves the state untouched; every
        // other status moves it to END_PROCESS.
        if (status != 1 ||
                !state.isCurrentState(EmvState.EMV_STATE_APP_INITIAL)) {
            state.setState(EmvState.EMV_STATE_KNL_END_PROCESS);
        }

        // decision, sent later as tag 1F10 in onObtainData, becomes 2, 1 or 0 by the groups below.
        // Any other status keeps the value already set, for example the 2 from onOnlineProcess.
        switch (status) {
            case 50:
            case 53:
            case 62:
            case 63:
                result.decision = 2;
                break;
            case 66:
            case 69:
                result.decision = 1;
                break;
            case 67:
            case 70:
            case 71:
            case 73:
                result.decision = 0;
                break;
        }
        log.trace('-');
    }

    @Override
    public void onDisplayPanInfo(String tags57) {
        log.debug("onDisplayPanInfo");
    }

    @Override
    public void onSearchCard() {
        log.debug("onSearchCard");
        // The buzzer is off while searching and is switched back on in SearchCardListener once a
        // card is found or the search fails.
        DeviceServices.getInstance().getDevice().enableBuzzer(0);
        emv.searchCard(1, new SearchCardListener());
    }

    @Override
    public void onSearchCardAgain() {
        log.debug("onSearchCardAgain");
        DeviceServices.getInstance().getDevice().enableBuzzer(0);
        emv.searchCard(30, new SearchCardListener());
    }

    @Override
    public void onProcessInteractionPoint(int interactionPoint) {
        log.debug("onProcessInteractionPoint step = {}", interactionPoint);
        log.trace('+');

        switch (interactionPoint) {
            case 1:
                log.debug("FinalSelect");
                // Resetting the static PIN flags here keeps a previous transaction's failure or
                // retry from carrying into this one.
                pinFailed = false;
                retryOfflinePin = false;
                if (ctls) {
                    HCLESS.onFinalSelect();
                } else {
                    LEMV.onFinalSelect();
                    state.setState(EmvState.EMV_STATE_KNL_FINAL_SELECT);
                    // On contact, final select waits up to 5000 for the application to finish
                    // selection before the kernel is released below.
                    state.waitForState(EmvState.EMV_STATE_APP_END_SELECT, 5000);
                }
                break;
            case 2:
                log.debug("GetProcessOption");
                if (ctls) {
                    HCLESS.onGetProcessOption();
                }
                state.setState(EmvState.EMV_STATE_KNL_GET_PROCESS_OPTION);
                break;
            case 3:
                log.debug("ReadRecord");
                state.setState(EmvState.EMV_STATE_KNL_READ_RECORD);
                // On contact, if APP_INIT_PROCESS is not reached within the 60000 timeout, the
                // kernel is stopped, and respondEvent is still called afterwards.
                if (!ctls && !state.waitForState(EmvState.EMV_STATE_APP_INIT_PROCESS, 60000)) {
                    emv.stopEMV();
                }
                break;
            case 4:
                log.debug("OfflineDataAuthentication");
                state.setState(EmvState.EMV_STATE_KNL_OFFLINE_DATA_AUTHENTICATION);
                break;
            case 5:
                log.debug("ProcessLimit");
                state.setState(EmvState.EMV_STATE_KNL_PROCESS_LIMIT);
                break;
            case 6:
                log.debug("CardHolderVerify");
                // The 100 wait only detects whether onPinEntry has started; if it has, the long
                // wait covers the cardholder typing the PIN.
                if (state.waitForState(EmvState.EMV_STATE_KNL_INIT_PIN_ENTRY, 100)) {
                    state.waitForState(EmvState.EMV_STATE_KNL_END_PIN_ENTRY, 300000);
                }
                readPinTries(false);
                state.setState(EmvState.EMV_STATE_KNL_CARDHOLDER_VERIFY);
                break;
            case 7:
                log.debug("TerminalRisk");
                state.setState(EmvState.EMV_STATE_KNL_TERMINAL_RISK);
                break;
            case 8:
                log.debug("TerminalActionAnalysis");
                state.setState(EmvState.EMV_STATE_KNL_TERMINAL_ACTION_ANALYSIS);
                break;
            case 9:
                log.debug("IssuerAuthentication");
                state.setState(EmvState.EMV_STATE_KNL_ISSUER_AUTHENTICATION);
                break;
            default:
                log.debug("nao identificado");
                break;
        }

        // Every interaction point, known or not, is released with a null response.
        emv.respondEvent(null);
        log.trace('-');
    }

    @Override
    public void onObtainData(int i, byte[] tag, byte[] tlv) {
        state.setState(EmvState.EMV_STATE_KNL_OBTAIN_DATA);

        log.debug("onObtainData i = {}", i);
        log.trace('+');

        String sTag = tag == null ? "" : HexUtils.toHex(tag);
        String sTlv = tlv == null ? "" : HexUtils.toHex(tlv);

        log.debug("tag = [{}] tlv = [{}]", sTag, sTlv);

        if (i == 5) {
            switch(sTag) {
                case "1F10":
                    // Formatted as two uppercase hex digits, so decision 2 goes out as "02".
                    sTlv = String.format("%02X", result.decision);
                    int rc = emv.setTLV(sTag, sTlv);
                    log.debug("setTLV ret = {} result = [{}]", rc, result.decision);
                    break;
                case "1F3E":
                    int rc2;
                    sTlv = getCumulativeAmount();
                    rc2 = emv.setTLV(sTag, sTlv);
                    log.debug("setTLV ret = {} cumulativeAmount = [{}]", rc2, sTlv);
                    break;
                default:
                    log.debug("onObtainData :: nao identificado");
                    break;
            }
        }

        // OBTAIN_DATA is held only during this callback; the machine's lastState is put back
        // before the kernel continues.
        state.setState(state.lastState);
        i = emv.respondEvent(null);
        log.debug("respondEvent ret = {}", i);
        log.trace('-');
    }

    @Override
    public Amount onUpdateTransAmount() {
        log.debug("onUpdateTransAmount");
        return readAmounts();
    }

    final Amount readAmounts() {
        String sAmountAuth;
        String sAmountOther;

        log.trace('+');

        sAmountAuth = tlvData.getValue(0x9F02);
        // An empty tag counts as 0. The value is parsed as decimal, so "000000001500" gives 1500,
        // and a string that is not all digits throws NumberFormatException.
        long amountAuthL = sAmountAuth.isEmpty() ? 0 : Long.parseLong(sAmountAuth);
        log.debug("amountAuthL = {}", amountAuthL);

        sAmountOther = tlvData.getValue(0x9F03);
        long amountOtherL = sAmountOther.isEmpty() ? 0 : Long.parseLong(sAmountOther);
        log.debug("amountOtherL = {}", amountOtherL);

        log.trace('-');

        return new Amount(amountAuthL, amountOtherL);
    }

    final String getCumulativeAmount() {
        String ret = "00000000";

        // if no limit, no additional cumulative amount will ever be generated
        String cashLimit = tlvData.getValue(0x9F1B);
        if (!cashLimit.isEmpty()) {
            Amount amount = readAmounts();
            // The limit is the first four bytes of 9F1B read big-endian, so "000003E8" gives 1000,
            // and amounts of 1500 and 0 then give "000001F4". Fewer than four bytes throws
            // BufferUnderflowException, and a sum at or under the limit keeps "00000000".
            int nLimit = ByteBuffer.wrap(HexUtils.fromHex(cashLimit)).getInt();
            long cAmount = amount.getmAmount() + amount.getmOtherAmount() - nLimit;
            log.debug("limit = {} cumulative = {}", nLimit, cAmount);
            if (cAmount > 0) {
                ret = String.format("%08X", cAmount);
            }
        }

        return ret;
    }

    public static void applyPinResult(int errCode) {
        log.debug("setPINResult :: result = {}", errCode);
        int ret;
        // 25536 maps to native result 2 with pending value 04, and 27011 to 3 with value 05 and
        // pinFailed set. Every other code maps to 1 and leaves pendingPinData as it was.
        switch (errCode) {
            case 25536:
                ret = 2;
                pendingPinData = String.format("%s01%02x", "1F63", 4);
                break;
            case 27011:
                ret = 3;
                pendingPinData = String.format("%s01%02x", "1F63", 5);
                pinFailed = true;
                break;
            default:
                ret = 1;
                break;
        }
        EMVTransaction.setPINResult(ret);
    }

    public static void setRetryOfflinePin(boolean pinRetry) {
        EMVTransaction.retryOfflinePin = pinRetry;
    }

    public static void resetState() {
        EmvStateMachine.reset();
    }

    final class SearchCardListener implements OnSearchCardCallback {
        @Override
        public final void onSuccess(int cardType, TrackData trackData) {
            log.debug("onSuccess cardType = {}", cardType);
            log.trace('+');

            int rc = DeviceServices.getInstance().getDevice().enableBuzzer(1);
            log.debug("enableBuzzer(1) = {}", rc);

            if (cardType == 8) { // debug info
                log.debug("track1 status = {} track2 status = {} track3 status = {}",
                        trackData.getTrack1errode(),
                        trackData.getTrack2errode(),
                        trackData.getTrack3errode());

                // Only whether each track is present is logged, never the track contents.
                log.debug("track1 present = {} track2 present = {} track3 present = {}",
                        trackData.getTrack1Data() != null,
                        trackData.getTrack2Data() != null,
                        trackData.getTrack3Data() != null);
            }

            rc = emv.respondEvent(null);
            log.debug("respondEvent ret = {}", rc);

            log.trace('-');
        }

        @Override
        public final void onError(int error) {
            log.debug("onError error = {}", error);

            int rc = DeviceServices.getInstance().getDevice().enableBuzzer(1);
            log.debug("enableBuzzer(1) = {}", rc);

            int status = 0;
            // Error 89 is recorded with status -23; any other error is recorded with status 0
            // beside the raw code.
            if (error == 89) {
                status = -23;
            }

            result.setResult(error, status);

            // The failed search stops the kernel instead of answering it with respondEvent.
            emv.stopEMV();
        }
    }

    /**
     * Returns -1 for contactless, or when the PIN already failed and writeOutcome is false.
     * Otherwise it returns the 9F17 byte, or the read's own return code when that is 0 or less. A
     * zero counter calls applyPinResult(27011) for the native side, then drops the pending
     * response it set.
     */
    private int readPinTries(boolean writeOutcome) {
        int rc;
        byte[] tempData = new byte[1];
        if (ctls) {
            return -1;
        } else if (pinFailed && !writeOutcome) {
            return -1;
        } else {
            rc = LEMV.readTag("9F17", tempData);
            if (rc > 0) {
                if (tempData[0] == 0) { // cartao sem tentativas restantes
                    applyPinResult(27011);
                    pendingPinData = null;
                    pinFailed = true;
                }
                rc = tempData[0];
            }
        }
        return rc;
    }

    /**
     * Six codes map to fixed 1F tags; any other status is written in uppercase hex with no
     * padding, so 8023 gives "1F57" and 255 gives "FF".
     */
    static String tagForCode(int status) {
        String sTag;
        switch (status) {
            case 7941:
                sTag = "1F07";
                break;
            case 7942:
                sTag = "1F08";
                break;
            case 7943:
                sTag = "1F04";
                break;
            case 7944:
                sTag = "1F05";
                break;
            case 7945:
                sTag = "1F06";
                break;
            case 7946:
                sTag = "1F09";
                break;
            default:
                sTag = String.format("%X", status);
                break;
        }
        return sTag;
    }
}
