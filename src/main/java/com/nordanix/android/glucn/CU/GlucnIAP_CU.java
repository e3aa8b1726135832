/*
 * Starts an SMS charge through the MultiModePay singleton for a product name sent from the game,
 * and reports a successful charge back to Unity. BuyProduct finds the product's index in the
 * inherited const_strProduct array. It uses that same index into the three parallel arrays here
 * for the display name, the cost text and the post code. The product name stays in the shared
 * m_strProduct field from the call until the SMS callback fires, and BuySuccess reads it from
 * there, so a second purchase started before the callback replaces it.
 */
package com.nordanix.android.glucn.CU;

import android.widget.Toast;

import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;
import com.multimode_billing_sms.ui.MultiModePay;
import com.unity3d.player.UnityPlayer;

public class GlucnIAP_CU extends GlucnIAPBase {

	/**
	 * Set by the constructor, so it holds the most recently constructed object.
	 */
	public static GlucnIAP_CU instance = null;
	public static final String company = "示例公司";
	public static final String phone = "010-55501234";
	public static final String game = "命运英雄传";
	/**
	 * Parallel to const_strProduct: entry i of this array, const_strCostDesc and const_strPostCode
	 * all describe const_strProduct[i]; each array here has eight entries.
	 */
	protected final String[] const_productName = {"Glu点数包1","Glu点数包2","Glu点数包3","Glu点数包4","银币包1","银币包2","银币包3","银币包4"};
	private final String[] const_strCostDesc = {"5","10","12","15","5","10","12","15"};
	private final String[] const_strPostCode = {"130408000041","130408000042","130408000043","130408000044","130408000045","130408000046","130408000047","130408000048"};
	
	public GlucnIAP_CU(){
		instance = this;
	}
	
    public void BuyProduct( String product )
    {
    	System.out.println("[java] BuyProduct " + product);
    	
    	// Stored before the search, so an unknown name still leaves m_strProduct set even though
    	// no payment starts.
    	m_strProduct = product;
    	// 检查是否为游戏内物品
    	for(int i = 0; i < const_strProduct.length;i++){
			// Linear search where the first match wins and break ends the loop; a name with no
			// match starts no payment at all.
			if(const_strProduct[i].equals(m_strProduct)){
				
				MultiModePay.getInstance().setEnableSend(true);
				//启动支付
				MultiModePay.getInstance().sms(GlucnIAP.mActivity, company, phone,
						game,
						//物品名称
						 const_productName[i],
						 //资费
						 const_strCostDesc[i],
						 const_strPostCode[i],
				 //回调
				new MultiModePay.SMSCallBack() {
					@Override
					public void ButtonCLick(int button) {
						
					}
					@Override
					public void SmsResult(int result, String charge) {
						// Result 1 means charged, 2 failed and 4 cancelled; any other code shows
						// no toast and leaves m_strProduct set, but the progress dialog is still
						// dismissed below.
						if (result == 1) {
							//计费成功
							Toast.makeText(GlucnIAP.mActivity,"支付成功", 1000).show();
							// BuySuccess reads m_strProduct, so it must run before the field is
							// cleared.
							BuySuccess(m_strProduct);
							System.out.println("[java] BuyProduct OK！！！！");
							m_strProduct = null;
						} else if (result == 2) {
							//计费失败
							Toast.makeText(GlucnIAP.mActivity,"支付失败", 1000).show();
							BuyFailed(m_strProduct);
							m_strProduct = null;
							System.out.println("[java] BuyProduct FAIL！！！！");
						} else if (result == 4) {
							//计费取消
							Toast.makeText(GlucnIAP.mActivity,"支付取消", 1000).show();
							BuyCancel(m_strProduct);
							m_strProduct = null;
							System.out.println("[java] BuyProduct CANCEL！！！！");
						}
						
						MultiModePay.getInstance().DismissProgressDialog();
					}
				});	
				
				break;
			}
		}
    }

    /**
     * Same lookup and SMS flow as the one-argument BuyProduct, but with no toasts or console
     * logging in the callback.
     */
    public void BuyProduct(String buyname, String serverID, String userName)
    {
    	m_strProduct = buyname;
    	// 检查是否为游戏内物品
    	for(int i = 0; i < const_strProduct.length;i++){
			if(const_strProduct[i].equals(m_strProduct)){
				
				MultiModePay.getInstance().setEnableSend(true);
				//启动支付
				MultiModePay.getInstance().sms(GlucnIAP.mActivity, company, phone,
						game,
						 //物品名称
						 const_productName[i],
						 //资费
						 const_strCostDesc[i],
						 const_strPostCode[i],
				 //回调
				new MultiModePay.SMSCallBack() {
					@Override
					public void ButtonCLick(int button) {
						
					}
					@Override
					public void SmsResult(int result, String charge) {
						if (result == 1) {
							//计费成功
							BuySuccess(m_strProduct);
							m_strProduct = null;
						} else if (result == 2) {
							//计费失败
							BuyFailed(m_strProduct);
							m_strProduct = null;
						} else if (result == 4) {
							//计费取消
							BuyCancel(m_strProduct);
							m_strProduct = null;
						}
						
						MultiModePay.getInstance().DismissProgressDialog();
					}
				});	
				
				break;
			}
		}
    }

    protected void BuySuccess(String product) {
	 	// The payload is the field m_strProduct rather than the parameter, which is why callers
	 	// clear the field only after this call returns.
	 	UnityPlayer.UnitySendMessage("UIManager/UICamera/IAPDialog(Clone)", "BuyComplete", m_strProduct);
    }

    /**
     * The failure, cancel and button hooks have empty bodies, so a failed or cancelled charge ends
     * with only the toast and the dismissed progress dialog.
     */
    protected void BuyFailed(String product) {
				
	}

    protected void BuyCancel(String product) {
				
	}
    protected void BtnConfirm() {
				
	}
    protected void BtnCancel() {
				
	}

    /**
     * No setup is done here; payments use the MultiModePay singleton directly.
     */
    public void Init() {
    	
    }

    public void UnInit() {
     
    }
}
