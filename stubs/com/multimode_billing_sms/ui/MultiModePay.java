// Stand-in for China Unicom's SMS billing SDK (a billing service that is not rebuilt here).
// No fee SMS can be sent through it: every payment ends failed (result 2), unpaid.
package com.multimode_billing_sms.ui;

import android.app.Activity;

public class MultiModePay {
    public interface SMSCallBack {
        void ButtonCLick(int button);

        void SmsResult(int result, String charge);
    }

    public static final int RESULT_FAILED = 2;

    private static final MultiModePay INSTANCE = new MultiModePay();

    public static MultiModePay getInstance() {
        return INSTANCE;
    }

    public void setEnableSend(boolean enable) {
    }

    public void sms(Activity activity, String company, String phone, String game,
            String productName, String cost, String payCode, SMSCallBack callback) {
        callback.SmsResult(RESULT_FAILED, cost);
    }

    public void DismissProgressDialog() {
    }
}
