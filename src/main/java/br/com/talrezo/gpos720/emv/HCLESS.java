package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.DeviceServices;

import com.ftpos.library.smartpos.emv.Emv;

/** Contactless EMV. */
class HCLESS {
    static void onFinalSelect() {
        LEMV.onFinalSelect();
    }

    /** Writes the running transaction's amounts into the kernel for the card's GPO. */
    static void onGetProcessOption() {
        Emv emv = DeviceServices.getInstance().getEmv();
        emv.setTLV("9F02", LEMV.tlvData.getValue(0x9F02));
        emv.setTLV("9F03", LEMV.tlvData.getValue(0x9F03));
    }
}
