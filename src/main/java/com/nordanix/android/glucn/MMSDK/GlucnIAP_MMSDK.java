/*
 * Runs purchases through the mm.vending Purchase SDK across two activities. BuyProduct records the
 * chosen index and opens PurchaseActivity, whose buy button calls OnClick to place the order with
 * checkAndOrder. Init must run first because it creates purchase and the listener, and the
 * listener reports results to PurchaseActivity.handler, which then calls BuyOk or BuyFail. The
 * pending index and product live in the static instance and the static m_production, so each new
 * BuyProduct overwrites them.
 */
package com.nordanix.android.glucn.MMSDK;

import android.content.Intent;
import android.util.Log;

import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;

import mm.vending.Purchase;

public class GlucnIAP_MMSDK extends GlucnIAPBase {

	private Purchase purchase;
	private MMSDKPurchaseListener listener;
	public static GlucnIAP_MMSDK instance = null;
	
	public GlucnIAP_MMSDK() {
		instance = this;
	}
	
	/**
	 * -1 means no pending purchase; BuyProduct sets it and ClearData resets it.
	 */
	private int m_productionIdx = -1;
	public static final String APPID = "YOUR_MM_APPID";
	public static final String APPKEY = "YOUR_MM_APPKEY";

	private final String[] const_strCostDesc = {"2","4","8","12","15","4","8","12","5","10","15","4" };
	/**
	 * SDK order codes, indexed like const_strProduct.
	 */
	private final String[] const_strPost = 
		{
		"30000267176802",
		"30000267176803",
		"30000267176804",
		"30000267176805",
		"30000267176806",

		"30000267176807",
		"30000267176808",
		"30000267176809",
		"30000267176812",
		"30000267176801",
		
		};
	
	public void BuyProduct( String product )
	{
		 // The first match wins; an unknown product starts nothing.
		 for(int i=0; i<const_strProduct.length; i++)
		 {
		 	if (!const_strProduct[i].equals(product))
		 	{
		 		continue;
		 	}
		 	
		 	m_productionIdx = i;
		 	m_production = product;
		 	// The index is set before the activity starts because PurchaseActivity.onCreate reads
		 	// it through GetMsg.
		 	Intent intent = new Intent(GlucnIAP.mActivity, PurchaseActivity.class);
		 	GlucnIAP.mActivity.startActivity(intent);
		 	return;
		 }
	}

	protected void BuySuccess(String product) {
				
	}

	protected void BuyFailed(String product) {
				
	}

	protected void BuyCancel(String product) {
				
	}
	protected void BtnConfirm() {
				
	}
	protected void BtnCancel() {
				
	}

	public void Init() {
		purchase = new Purchase(GlucnIAP.mActivity,APPID,APPKEY, true); 
		 listener = new MMSDKPurchaseListener(PurchaseActivity.handler);
		 // Passes 5000 for both SDK timeouts.
		 purchase.setTimeout(5000, 5000);
		 purchase.init(listener);
		 Log.e("[yun]","[yun] Init");
	}

	public void UnInit() {
		
	}

	private static String m_production;
	public static void BuyOk()
	{
		Log.e("[yun]","[yun] BuyOk1");
		if (instance != null)
		{
			
			// BuySuccess has an empty body here, so this only resets m_production.
			instance.BuySuccess(m_production);
			m_production = "";
			Log.e("[yun]","[yun] BuyOk2");
		}
		

	}
	
	public static void BuyFail()
	{
		Log.e("[yun]","[yun] BuyFail");
		m_production = "";
	}
	
	public static String GetMsg()
	{
		// Builds the dialog text from the pending index; for index 0 the cost is 2. The index must
		// be at least 0 when this is called.
		return instance.const_productName[instance.m_productionIdx] + ",点击确定将会发送一条" + instance.const_strCostDesc[instance.m_productionIdx] + "元短信,不含信息费.";
	}
	
	public static int GetIdx()
	{
		return instance.m_productionIdx;
	}
	
	public static void OnClick()
	{
		if (GetIdx() < 0) 
		{
			return;
		}
		// Orders a quantity of 1, then ClearData resets the index so a repeated click returns
		// early.
		instance.purchase.checkAndOrder(instance.const_strPost[instance.m_productionIdx], 1, instance.listener);
		ClearData();
	}
	
	public static void ClearData()
	{
		instance.m_productionIdx = -1;
	}
	
}
