/*
 * Reports the outcome of a purchase to an Android Handler. The constructor stores the handler and
 * fills a table from SDK status codes to display text. After that, the table is only read, by
 * onBillingFinish's failure branch. onBillingFinish sorts each billing result into success or
 * failure, builds a text carrying the same prefix as the fixed success text, and posts one Message
 * whose obj holds that text. The handler's own thread processes the message, so the SDK callback
 * never touches the UI directly.
 */
package com.nordanix.android.glucn.MMSDK;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.vending.OnPurchaseListener;

/**
 * Turns the billing callback's status code into one message for the handler passed in: its what is
 * BILL_FINISH_SUCCESS or BILL_FINISH_FAILED, plus display text. Every other SDK callback is left
 * empty, so only billing results reach the handler.
 */
public class MMSDKPurchaseListener implements OnPurchaseListener {

  /**
   * Log tag used by the debug line in onBillingFinish.
   */
  private final String TAG = "IAPListener";
	/**
	 * Keyed by Object, so a lookup matches any key equal to the StatusCode passed in. A code with
	 * no entry yields null, and string concatenation then writes the word null into the failure
	 * text.
	 */
	private HashMap<Object, String> msgMap = new HashMap<Object, String>();
	/**
	 * Target of every result message. It must be non-null, because onBillingFinish calls
	 * obtainMessage on it with no check.
	 */
	private Handler iapHandler;

  public MMSDKPurchaseListener(Handler handler) {
	iapHandler = handler;
    // The table is filled here, before the listener can be handed to the SDK, so onBillingFinish
    // never reads it half-built.
    initMsgs();
  }

  /**
   * Download and apply hooks do nothing, so they have no effect on what the handler receives.
   */
  @Override
  public void onAfterApply() {
  }

  @Override
  public void onAfterDownload() {
  }

  @Override
  public void onBeforeApply() {
  }

  @Override
  public void onBeforeDownload() {
  }

  @Override
  public void onBillingFinish(StatusCode code, HashMap arg1) {
	// name() is called on code without a null check, so a null status code throws here, before any
	// message is built.
	Log.d(TAG, "billing finish, status code = "
        + code.name());
    // Overwritten in both branches below; the empty string is never sent.
    String result = "";
    Message msg;
    // Both BILL_SUCCEED and AUTH_SUCCEED count as success. The table text for AUTH_SUCCEED says
    // the item was already ordered, so a repeat order still reports success to the handler.
    if (code.equals(StatusCode.BILL_SUCCEED)
        || code.equals(StatusCode.AUTH_SUCCEED)) {
      result = "订购结果：订购成功。";
      // obtainMessage binds the message to iapHandler and sets its what to the activity's success
      // constant, so sendToTarget below needs no handler argument.
      msg = iapHandler.obtainMessage(PurchaseActivity.BILL_FINISH_SUCCESS);
    } else {
      // The prefix matches the one in the success text, and the remainder comes from the table.
      // For example, BILL_PW_FAIL produces the prefix followed by the wrong-payment-password text
      // set in initMsgs. The HashMap argument is not read on either path.
      result =
          "订购结果：" + msgMap.get(code); 
      msg = iapHandler.obtainMessage(PurchaseActivity.BILL_FINISH_FAILED);
    }

    // The handler receives the display text in obj. The outcome itself is carried only by the
    // message's what.
    msg.obj = result;
    // Enqueues the message on the handler's looper and returns immediately. The handler runs
    // later, on its own thread.
    msg.sendToTarget();
  }

  /**
   * Initialisation results are ignored here, so ENV_ and CERT_ texts in the table are shown only
   * if one of those codes arrives through onBillingFinish.
   */
  @Override
  public void onInitFinish(StatusCode code) {
  }

  /**
   * Query results are not forwarded. The QUERY_ texts in the table are likewise reached only
   * through onBillingFinish.
   */
  @Override
  public void onQueryFinish(StatusCode code, HashMap arg1) {
  }

  @Override
  public void onUnsubscribeFinish(StatusCode code) {
  }

  private void initMsgs() {
    // 获取版权信息响应代码
    msgMap.put(StatusCode.COPYRIGHT_VALIDATE_FAIL, new String(
        "未能获得版权声明，请重新安装应用!"));
    msgMap.put(StatusCode.COPYRIGHT_PARSE_FAIL, new String(
        "未能获得版权声明，请重新安装应用!"));
    msgMap.put(StatusCode.COPYRIGHT_NETWORK_FAIL, new String("网络错误，请检查网络!"));
    msgMap.put(StatusCode.COPYRIGHT_NOT_FOUND, new String(
        "未能获得版权声明，请稍后再试!"));
    msgMap.put(StatusCode.COPYRIGHT_LOCAL_LOADFAILED, new String(
        "未能获得版权声明，请重新安装应用!"));
    msgMap.put(StatusCode.COPYRIGHT_LOCAL_VALIDATE, new String(
        "未能获得版权声明，请重新安装应用!"));

    // 授权验证响应代码
    msgMap.put(StatusCode.AUTH_SUCCEED, new String("授权验证通过(该业务已订购)"));
    // The longest text in the table; it ends up in msg.obj unchanged, whatever its length.
    msgMap.put(StatusCode.AUTH_NOT_DOWNLOAD, new String(
        "您使用的程序不是移动应用商场下载的正式版本，请登录移动应用商场http://mm.10086.cn/，或使用MM客户端下载"));
    msgMap.put(StatusCode.AUTH_VALIDATE_FAIL, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_PARSE_FAIL, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_NETWORK_FAIL, new String("网络错误，请检查网络!"));
    msgMap.put(StatusCode.AUTH_NOT_FOUND, new String("商品未订购！"));
    msgMap.put(StatusCode.AUTH_FORBIDDEN, new String("商品已下架！"));
    msgMap.put(StatusCode.AUTH_FROZEN, new String("商品缺货！"));
    msgMap.put(StatusCode.AUTH_PAYCODE_ERROR, new String("商品不存在!"));
    msgMap.put(StatusCode.AUTH_NO_AUTHORIZATION, new String(
        "订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_CSSP_BUSY, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_OTHER_ERROR, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_INVALID_USER, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_INVALID_APP, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_LICENSE_ERROR, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_INVALID_SIGN, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_NO_ABILITY, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_NO_APP, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_TIME_LIMIT, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_UNDEFINED_ERROR, new String(
        "订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_SDK_ERROR, new String("订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_NO_BUSINESS, new String("订购失败，请稍后再试！"));
    // One of the few authorisation codes with its own text, about the order quantity exceeding the
    // limit.
    msgMap.put(StatusCode.AUTH_INVALID_ORDERCOUNT, new String(
        "订购失败，订购数量超出限制！"));
    msgMap.put(StatusCode.AUTH_FORBID_ORDER,
        new String("订购失败，商品目前不能订购！"));
    msgMap.put(StatusCode.AUTH_INVALID_SIDSIGN, new String(
        "订购失败，请稍后再试！"));
    msgMap.put(StatusCode.AUTH_STATICMARK_VERIFY_FAILED, new String(
        "订购失败，您的程序来源可能有问题，请重新下载！"));
    msgMap.put(StatusCode.AUTH_NO_DYQUESTION, new String(
        "订购失败，请稍后再试！"));
    // Tells the user the system forbids several threads from requesting the security credential at
    // the same time.
    msgMap.put(StatusCode.AUTH_FORBID_CHECK_CERT,
        new String(
            "软件错误,系统禁止客户端多个线程同时申请安全凭证！！！"));
    // 初始化响应代码
    msgMap.put(StatusCode.ENV_NOT_CMCC, new String("您不是中国移动用户，不能使用该业务"));
    msgMap
        .put(StatusCode.ENV_NO_SIM, new String("初始化失败，您的设备可能没有SIM卡"));
    msgMap.put(StatusCode.ENV_NETWORK_FAIL, new String(
        "您的设备网络无连接，请检查网络"));
    msgMap.put(StatusCode.ENV_INIT_RUNNING, new String("正在初始化 ,请稍后再试"));
    msgMap.put(StatusCode.ENV_NOTSUPPORT_PAD, new String(
        "非常抱歉 ,暂不支持无3G模组的平板电脑"));
    msgMap.put(StatusCode.SUBSCRIBER_IDENTIFY_TIMEOUT, new String(
        "网络超时，请检查网络连接！"));

    // 订购响应代码
    msgMap.put(StatusCode.BILL_SUCCEED, new String("订购成功"));
    msgMap.put(StatusCode.BILL_PARSE_FAIL, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_NETWORK_FAIL, new String("网络错误，订购失败！"));
    msgMap.put(StatusCode.BILL_INTERNAL_FAIL, new String("订购失败！"));
    // Distinct text for a wrong payment password, so this failure can be told apart from the
    // generic billing failure.
    msgMap.put(StatusCode.BILL_PW_FAIL, new String("支付密码错误，订购失败！"));
    msgMap.put(StatusCode.BILL_INVALID_SESSION, new String("重试次数太多，订购失败！"));
    msgMap.put(StatusCode.BILL_CSSP_BUSY, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_INVALID_APP, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_LICENSE_ERROR, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_INVALID_SIGN, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_NO_ABILITY, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_NO_APP, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_NO_BUSINESS, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_UNDEFINED_ERROR, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_SDK_ERROR, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_INVALID_USER, new String("订购失败！"));
    msgMap.put(StatusCode.BILL_INVALID_LICENSE, new String("订购失败！"));
    // Despite the BILL_ prefix, this text reports the item as already cancelled, not as a failed
    // order.
    msgMap.put(StatusCode.BILL_CANCEL_FAIL, new String("该商品已取消订购"));
    msgMap.put(StatusCode.BILL_INVALID_SIDSIGN, new String(
        "订购失败！"));
    msgMap.put(StatusCode.BILL_DYMARK_CREATE_ERROR, new String(
        "校验错误，订购失败！"));
    msgMap.put(StatusCode.BILL_SMSCODE_ERROR, new String("短信验证码错误，订购失败！"));
    msgMap.put(StatusCode.BILL_DYMARK_ERROR, new String("校验错误，订购失败！"));
    // 退订响应代码
    msgMap.put(StatusCode.UNSUB_SUCCEED, new String("退订成功"));
    msgMap.put(StatusCode.UNSUB_NOT_FOUND, new String("退订失败,该商品未订购！"));
    msgMap.put(StatusCode.UNSUB_INTERNAL_ERROR, new String(
        "退订失败！"));
    msgMap.put(StatusCode.UNSUB_PARSE_FAIL, new String(
        "退订失败！"));
    msgMap.put(StatusCode.UNSUB_SDK_ERROR, new String("退订失败！"));
    msgMap.put(StatusCode.UNSUB_NETWORK_FAIL, new String(
        "退订失败,请检查网络连接！"));
    msgMap.put(StatusCode.UNSUB_NO_ABILITY, new String("退订失败，该商品不知退订！"));
    msgMap.put(StatusCode.UNSUB_NO_APP, new String(
        "退订失败，该商品不存在！"));
    msgMap.put(StatusCode.UNSUB_NO_AUTHORIZATION, new String(
        "退订失败！"));
    msgMap.put(StatusCode.UNSUB_FORBIDDEN, new String("退订失败！"));
    msgMap.put(StatusCode.UNSUB_CSSP_BUSY, new String("退订失败！"));
    msgMap.put(StatusCode.UNSUB_FROZEN, new String("退订失败！"));
    msgMap.put(StatusCode.UNSUB_PAYCODE_ERROR,
        new String("退订失败,该商品不存在！"));
    msgMap.put(StatusCode.UNSUB_LICENSE_ERROR, new String("退订失败！"));
    msgMap.put(StatusCode.UNSUB_INVALID_USER, new String("退订失败！"));
    // 查询响应代码
    msgMap.put(StatusCode.QUERY_CSSP_BUSY, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_FROZEN, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_INVALID_SIGN, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_INVALID_USER, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_LICENSE_ERROR, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_NO_ABILITY, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_NO_APP, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_NO_AUTHORIZATION, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_OTHER_ERROR, new String("没有符合条件的查询结果"));
    msgMap.put(StatusCode.QUERY_PAYCODE_ERROR, new String("商品不存在"));
    msgMap.put(StatusCode.QUERY_NOT_FOUND, new String("商品未订购"));
    msgMap.put(StatusCode.QUERY_NETWORK_FAIL, new String(
        "查询失败,请检查网络连接！"));
    msgMap.put(StatusCode.QUERY_INVALID_SIDSIGN, new String("没有符合条件的查询结果"));
    // 用户身份证书申请响应代码
    msgMap.put(StatusCode.CERT_IMSI_ERR, new String("用户身份数字证书申请失败"));
    msgMap.put(StatusCode.CERT_NETWORK_FAIL, new String("用户身份数字证书申请失败"));
    msgMap.put(StatusCode.CERT_PKI_ERR, new String("用户身份数字证书申请失败"));
    msgMap.put(StatusCode.CERT_PUBKEY_ERR, new String("用户身份数字证书申请失败"));
    msgMap.put(StatusCode.CERT_SMS_ERR, new String("用户身份数字证书申请失败"));
    // The key is CETRT_SID_ERR exactly as spelled by the SDK enum; its text matches the other
    // certificate failures.
    msgMap
        .put(StatusCode.CETRT_SID_ERR, new String("用户身份数字证书申请失败"));
    msgMap.put(StatusCode.CERT_VALIDATE_FAIL, new String(
        "用户身份数字证书申请失败，请重新初始化SDK"));
    msgMap.put(StatusCode.CERT_REQUEST_CANCEL, new String(
        "用户身份数字证书申请取消，请下次再申请"));
    // 内购初始化响应代码
    msgMap.put(StatusCode.CERT_IMEI_ERR, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_APP_ERR, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_CONFIG_ERR, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_VALUE_ERR, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_ORTHER_ERR, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_EXCEPTION, new String("初始化失败，请稍后再试！"));
    msgMap.put(StatusCode.CERT_SUCCEED, new String("应用内付费初始化成功!"));
    
    // HashMap.put replaces the value for an existing key, so CERT_SUCCEED still has a single entry
    // with the same text.
    msgMap.put(StatusCode.CERT_SUCCEED, new String("应用内付费初始化成功!"));
    // Shown when the program is not recognised as coming from a legitimate app store.
    msgMap.put(StatusCode.CHANNEL_ERROR, new String("程序未被认证，请确认您所下载程序来源合法的应用商场！"));
  }

}
