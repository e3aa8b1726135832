// Stand-in for China Telecom's SMS billing SDK (a billing service that is not rebuilt here).
// No fee SMS can be sent through it: every check ends failed, unpaid.
package cn.game189.sms;

import android.app.Activity;

public class SMS {
    public static final int ERROR_NOT_PAID = 1;

    public static boolean checkFee(String tradeId, Activity activity, SMSListener listener,
            String feeCode, String promptText, String successText) {
        listener.smsFail(tradeId, ERROR_NOT_PAID);
        return false;
    }
}
