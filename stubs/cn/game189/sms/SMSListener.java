// Stand-in for China Telecom's SMS billing SDK (a billing service that is not rebuilt here).
package cn.game189.sms;

public interface SMSListener {
    void smsOK(String tradeID);

    void smsFail(String tradeID, int errorCode);

    void smsCancel(String tradeID, int errorCode);
}
