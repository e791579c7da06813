package br.com.talrezo.gpos720.emv;

import br.com.talrezo.gpos720.HexUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** BER-TLV data: multi-byte tags, short lengths and the 81 and 82 long forms. */
class TlvData {
    private final Map<Integer, String> values = new HashMap<>();

    TlvData(String tlvHex) {
        byte[] data = HexUtils.fromHex(tlvHex);
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0);
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                for (len = 0; n > 0; n--) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            values.put(tag, HexUtils.toHex(Arrays.copyOfRange(data, i, i + len)));
            i += len;
        }
    }

    /** The value as upper-case hex, or "" when the tag is absent. */
    String getValue(int tag) {
        return values.getOrDefault(tag, "");
    }
}
