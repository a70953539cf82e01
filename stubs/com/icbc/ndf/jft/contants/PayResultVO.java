// Stand-in for ICBC JFT's PayResultVO: a payment result ("0000" means paid).
package com.icbc.ndf.jft.contants;

public class PayResultVO {
    private final String tranCode;
    private final String tranMsg;

    public PayResultVO(String tranCode, String tranMsg) {
        this.tranCode = tranCode;
        this.tranMsg = tranMsg;
    }

    public String getTranCode() { return tranCode; }

    @Override
    public String toString() {
        return "PayResultVO{tranCode=" + tranCode + ", tranMsg=" + tranMsg + "}";
    }
}
