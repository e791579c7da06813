// Stand-in for the terminal's SmartPOS SDK (a device): the transaction amounts given to the kernel.
package com.ftpos.library.smartpos.emv;

public class Amount {
    private final long mAmount;
    private final long mOtherAmount;

    public Amount(long amount, long otherAmount) {
        mAmount = amount;
        mOtherAmount = otherAmount;
    }

    public long getmAmount() {
        return mAmount;
    }

    public long getmOtherAmount() {
        return mOtherAmount;
    }
}
