package br.com.talrezo.gpos720.emv;

/** The outcome of one transaction, filled by the kernel's callbacks. */
public class EmvResult {
    public int status;
    public int code;
    /** 1 approved, 0 declined, 2 online. */
    public int decision;
    public int cvmType;
    /** Hex AID of the finally selected application. */
    public String aid;

    public void setResult(int status, int code) {
        this.status = status;
        this.code = code;
    }
}
