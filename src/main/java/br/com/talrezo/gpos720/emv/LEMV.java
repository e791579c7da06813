package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.DeviceServices;
import br.com.talrezo.gpos720.HexUtils;
import br.com.talrezo.gpos720.Logger;

import com.ftpos.library.smartpos.emv.CandidateAIDInfo;
import com.ftpos.library.smartpos.emv.TransRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Contact EMV, and the start of a transaction. The running transaction's data and result are
 * static, as only one transaction runs at a time.
 */
public class LEMV {
    private static final Logger log = new Logger(LEMV.class.getSimpleName());

    static TlvData tlvData;
    static EmvResult result;

    /**
     * Copies the kernel's value of the tag into out, at most out.length bytes, and returns the
     * value's length, or -1 when the kernel has none.
     */
    public static int readTag(String tag, byte[] out) {
        byte[] data = new byte[512];
        int[] len = new int[1];
        int rc = DeviceServices.getInstance().getEmv().getTLV(tag, data, len);
        if (rc != 0) {
            log.debug("readTag :: {} rc = {}", tag, rc);
            return -1;
        }
        String tlv = HexUtils.toHex(Arrays.copyOf(data, len[0]));
        byte[] value = HexUtils.fromHex(new TlvData(tlv).getValue(Integer.parseInt(tag, 16)));
        System.arraycopy(value, 0, out, 0, Math.min(value.length, out.length));
        return value.length;
    }

    /** Answers the kernel with the first candidate. */
    static void selectApplication(boolean retry, List<CandidateAIDInfo> list) {
        log.debug("selectApplication :: retry = {} candidates = {}", retry, list.size());
        DeviceServices.getInstance().getEmv().respondEvent(String.format("%s01%02x", "1F66", 0));
    }

    /** Keeps the selected application's AID on the running transaction's result. */
    static void onFinalSelect() {
        byte[] aid = new byte[16];
        int len = readTag("4F", aid);
        if (len > 0) {
            result.aid = HexUtils.toHex(Arrays.copyOf(aid, len));
        }
        log.debug("onFinalSelect :: aid = {}", result.aid);
    }

    /**
     * Starts the kernel on the transaction data tlv (amounts 9F02, 9F03 and the limit 9F1B). The
     * returned result is filled by the kernel's callbacks.
     */
    public static EmvResult startTransaction(String tlv, boolean ctls) {
        log.debug("startTransaction :: ctls = {} [{}]", ctls, tlv);
        EMVTransaction.resetState();
        tlvData = new TlvData(tlv);
        result = new EmvResult();
        EMVTransaction transaction = new EMVTransaction(tlvData, EmvStateMachine.getInstance(), result, ctls);
        DeviceServices.getInstance().getEmv().startEMV(transaction.readAmounts(), new TransRequest(0), transaction);
        return result;
    }
}
