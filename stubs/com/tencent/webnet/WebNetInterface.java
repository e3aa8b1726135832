// Stand-in for Tencent's SMS billing SDK (a billing service that is not rebuilt here).
// It prices each billing point but can charge none of them: nothing is paid.
package com.tencent.webnet;

public class WebNetInterface {
    public static PreSMSReturn PreSMSBillingPoint(int billingPoint) {
        PreSMSReturn result = new PreSMSReturn();
        result.m_bSuccess = true;
        result.m_contents = "(" + billingPoint + ")";
        return result;
    }

    public static boolean SMSBillingPoint(int billingPoint, String orderId) {
        return false;
    }
}
