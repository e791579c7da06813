// Stand-in for the terminal's SmartPOS SDK (a device): the request that starts the kernel.
package com.ftpos.library.smartpos.emv;

public class TransRequest {
    public TransRequest(int transType) {
    }
}
