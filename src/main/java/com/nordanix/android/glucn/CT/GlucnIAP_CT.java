/*
 * Sells products through SMS fee checks and reports completed purchases to a Unity scene.
 * Constructing it stores the object in the static instance field and opens the splash activity
 * over the shared activity. Both BuyProduct overloads lead into buy, which finds the product's
 * index and picks the matching charge code and price label. It then asks the SMS library to
 * confirm and send, and the listener calls the report methods through instance and clears
 * m_strProduct.
 */
package com.nordanix.android.glucn.CT;

import android.content.Intent;
import android.util.Log;

import cn.game189.sms.SMS;
import cn.game189.sms.SMSListener;

import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;
import com.unity3d.player.UnityPlayer;

public class GlucnIAP_CT extends GlucnIAPBase {
	/**
	 * Holds the most recently constructed object. The SMS callbacks act on it, not necessarily on
	 * the object that started the purchase.
	 */
	public static GlucnIAP_CT instance = null;
	/**
	 * Price in yuan shown in the prompt, parallel by index to const_strPostCode and the inherited
	 * product list.
	 */
	private final String[] const_strCostDesc = {
			"5", "10", "15", "20", "5", "10", "15", "20"};
	private final String[] const_strPostCode = {
			"0511C0900411022188771111022188703101MC099009000000000000000000000000", 
			"1011C0900411022188771111022188703201MC099009000000000000000000000000",
			"1511C0900411022188771111022188703301MC099009000000000000000000000000",
			"2011C0900411022188771111022188703401MC099009000000000000000000000000",
			"0511C0900411022188771111022188703501MC099009000000000000000000000000",
			"1011C0900411022188771111022188703601MC099009000000000000000000000000",
			"1511C0900411022188771111022188703701MC099009000000000000000000000000",
			"2011C0900411022188771111022188703801MC099009000000000000000000000000"};
	
	public GlucnIAP_CT() {
		instance = this;
		Intent intent = new Intent();
		intent.setClass(GlucnIAP.mActivity, LogoActivity.class);
		GlucnIAP.mActivity.startActivity(intent);
		Log.e("sam.lee","GlucnIAP_CT");
	}
	
	@Override
	public void BuyProduct(String strProductName) {
		buy(strProductName, "");
	}
	
	// 传入商品名称，点数/银币数量
	@Override
	public void BuyProduct(String strProductName, String strAmountTen, String strAmountOne) {
		// A non-empty strAmountTen gives "buy N points"; otherwise a non-empty strAmountOne gives
		// "buy N silver coins"; otherwise the product's display name is used. For example, ("x",
		// "", "50") yields the silver-coin text for 50. A null amount would throw on equals.
		String strDesc = "";
		for (int i = 0; i < const_strProduct.length; ++i) {
			if (strProductName.equals(const_strProduct[i])) {
				if (!strAmountTen.equals("")) {
					strDesc = "购买\"" + strAmountTen + "点数\"";
				} else if (!strAmountOne.equals("")) {
					strDesc = "购买\"" + strAmountOne + "银币\"";
				} else {
					strDesc = const_productName[i];
				}
				buy(strProductName, strDesc);
				break;
			}
		}		
	}	
	
    private void buy(String strProductName, String strDesc) {
    	if (instance != null) {
    		// The trade ID is the product name followed by the current time in milliseconds, so
    		// repeated buys of one product get different IDs.
    		String tradeID = strProductName + System.currentTimeMillis();
			// The loop has no break, so every matching entry starts its own fee check.
			for (int i = 0; i < instance.const_strProduct.length; ++i) {
				if (strProductName.equals(instance.const_strProduct[i])) {
					m_strProduct = strProductName;
					if (strDesc.equals("")) {
						strDesc = instance.const_productName[i];
					}
				    // The prompt adds "clicking OK will send one N-yuan text message, information
				    // fee not included", with N taken from const_strCostDesc. The last argument
				    // reads "Sent successfully! Purchase complete!".
				    SMS.checkFee(tradeID, GlucnIAP.mActivity, new SMSListener() {
				        @Override
				        public void smsOK(String tradeID) {
				        	instance.BuySuccess(m_strProduct);
				        	m_strProduct = null;
				        }
				 
				        @Override
				        public void smsFail(String tradeID, int errorCode) {
				        	instance.BuyFailed(m_strProduct);
				        	m_strProduct = null;
				        }
				 
				        @Override
				        public void smsCancel(String tradeID, int errorCode) {
				        	instance.BuyCancel(m_strProduct);
				        	m_strProduct = null;
				        }
				        
				    }, instance.const_strPostCode[i], strDesc + ",点击确定将会发送一条" + instance.const_strCostDesc[i] + "元短信,不含信息费.", "发送成功!已成功购买!");		    					
				}
			}		
		}	
	}

	@Override
	protected void BuySuccess(String strProductName) {
		UnityPlayer.UnitySendMessage("UIManager/UICamera/IAPDialog(Clone)", "BuyComplete", m_strProduct);
	}

	/**
	 * Failures and cancels send nothing to Unity; only a success is reported.
	 */
	@Override
	protected void BuyFailed(String strProductName) {
	}

	@Override
	protected void BuyCancel(String strProductName) {
	}

	@Override
	protected void BtnConfirm() {
	}

	@Override
	protected void BtnCancel() {
	}	

	@Override
	public void Init() {
	}

	@Override
	public void UnInit() {
	}
}
