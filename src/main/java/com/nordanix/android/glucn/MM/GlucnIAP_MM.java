/*
 * Sells products by sending a billing SMS through SmsManager after the player confirms a price
 * dialog, then tells Unity once the message has been sent. BuyProduct looks up the product and
 * shows a TompayIAPActivity dialog. On OK, it builds the text with getFormatMsg and sends it with
 * sendBuyMessage. The send status comes back as a SENT_SMS_ACTION broadcast handled by the
 * sendMessage receiver, which Init must register first. The static helpers read instance arrays
 * through the static instance, so an object must be constructed before they are used.
 */
package com.nordanix.android.glucn.MM;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.nordanix.android.glucn.TompayIAPActivity;
import com.nordanix.android.glucn.TompayListener;
import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;
import com.unity3d.player.UnityPlayer;

public class GlucnIAP_MM extends GlucnIAPBase {

	public GlucnIAP_MM() {
		instance = this;
	}
	
	//登录用户名
	public static final String m_strLoginId = "000000";
	//移动MM计费点的appId
	public static final String m_strApplictionID = "";
	//业务编码
	public static final String m_strTBid = "004142";
    /**
     * Destination number for every billing SMS.
     */
    static final String m_strPortNum = "18200000000";    
    /**
     * Indexed like const_strProduct; all twelve entries hold the same code, so every product
     * produces the same SMS text.
     */
    public final String[] m_strPayCodeList = 
	{
		 "00414201",
		 "00414201",
		 "00414201",
		 "00414201",
		 "00414201",
		 "00414201",
	
		 "00414201",
		 "00414201",
		 "00414201",
        "00414201",
		 "00414201",
		 "00414201"
	};

	/**
	 * Cost text shown in the confirmation dialog, indexed like const_strProduct.
	 */
	private final String[] const_strCostDesc = {"2","4","8","12","15","4","8","12","5","10","15","4" };

    /**
     * When false, sendBuyMessage reports success without sending anything.
     */
    static boolean SMS_ENABLE = true;
    public static GlucnIAP_MM instance = null;
    
    /**
     * Handles the sent-status broadcast; getResultCode carries the SmsManager outcome. Only
     * RESULT_OK calls BuySuccess with the current m_strProduct, and each error code shows its own
     * numbered toast without clearing the field.
     */
    private BroadcastReceiver sendMessage = new BroadcastReceiver() {

  		@Override
  		public void onReceive(Context context, Intent intent) {
  			switch (getResultCode()) {
  			case Activity.RESULT_OK:
  				BuySuccess(m_strProduct);
  				Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
  				break;
  			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
  				Toast.makeText(context, "购买失败1", Toast.LENGTH_LONG).show();
  				break;
  			case SmsManager.RESULT_ERROR_RADIO_OFF:
  				Toast.makeText(context, "购买失败4", Toast.LENGTH_LONG).show();
  				break;
  			case SmsManager.RESULT_ERROR_NULL_PDU:
  				Toast.makeText(context, "购买失败3", Toast.LENGTH_LONG).show();
  				break;
  			case SmsManager.RESULT_ERROR_NO_SERVICE:
  				Toast.makeText(context, "购买失败2", Toast.LENGTH_LONG).show();
  				break;
  			default:
  				Toast.makeText(context, "购买失败5", Toast.LENGTH_LONG).show();
  				break;
  			}
  			
  		}
  	};
	    //发送短信形式的方法，实现内购买
		public static boolean sendBuyMessage(String content)
		{
			// 发送短信，实现内购买
	        if (false == SMS_ENABLE)
	        {
	            // A disabled send counts as success, so handleOk keeps m_strProduct.
	            return true;
	        }
	        
	        
	        
	        if(instance == null)
	        {
	            return false;
	        }
	        // getFormatMsg returns null for an unknown product; that case lands in the else
	        // branch, and the false result makes handleOk clear m_strProduct.
	        if (content != null && !"".equals(content)) {
	            SmsManager manager = SmsManager.getDefault();    
	            String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	            Intent sentIntent = new Intent(SENT_SMS_ACTION);
	            // The intent carries only the action string, which matches the filter that Init
	            // registers, so the receiver gets this broadcast.
	            PendingIntent sendPI = PendingIntent.getBroadcast(GlucnIAP.mActivity, 0, sentIntent, 0);
	            // There is no service center and no delivery intent, so only the sent status is
	            // reported.
	            manager.sendTextMessage(m_strPortNum, null, content, sendPI, null);	
	            
	            return true;
	        }
	        else
	        {
	        	Toast.makeText(GlucnIAP.mActivity, "FAILED", Toast.LENGTH_LONG).show();	
	        	return false;
	        }
	    }	
		
	    public static String recvBuyResultMessage(String s, String s1)
	    {
	    	// Returns null for any input.
	    	return null;
	    }
	    
	    public static String getFormatMsg(String product)
	    {
	        String res = null;
	        int productIdx = getProductIdx(product);
	        if (productIdx >= 0 )
	        {
	            String strPayCode = instance.m_strPayCodeList[productIdx];
	            if (null != strPayCode)
	            {
	                // With the constants here, every known product formats to
	                // "004142#000000#00414201".
	                res = String.format("%s#%s#%s", m_strTBid,m_strLoginId,strPayCode);
	            }
	        }
	        return res;
		}
	    

	    /**
	     * Returns the first matching index, or -1 for no match; a null product throws on the
	     * equals call.
	     */
	    public static int getProductIdx(String product)
	    {
	        for(int i = 0; i < instance.const_strProduct.length; i++)
	            if(product.equals(instance.const_strProduct[i]))
	                return i;

	        return -1;
	    }

	    public void BuyProduct(String product)
	    {
	        int idx = getProductIdx(product);
	        if(idx >= 0)
	        {
	         	// Stores the array's own string for the matched product.
	         	m_strProduct = instance.const_strProduct[idx];

	            TompayListener yeslister = new TompayListener() {
	   			@Override
	   			public void handleOk() {
	   				// A failed send clears the pending product so that no stale name remains.
	   				if(! sendBuyMessage(getFormatMsg(m_strProduct)))
	   				{
	   					m_strProduct = null;
	   				}
	   			}

	   			@Override
	   			public void handleCancel() {
	   				m_strProduct = null;
	   			}

	   			@Override
	   			public void handleFail() {
	   				m_strProduct = null;
	   			}

	            };
	            
	            // The product name and cost at idx fill the text; for idx 0 the cost shown is 2.
	            String msg = String.format("%s,你将发送一条%s元短信,不含通讯费"
	            		, instance.const_productName[idx],instance.const_strCostDesc[idx]);
	            TompayIAPActivity.showMyDialog(GlucnIAP.mActivity,msg,"确定","取消",yeslister);
	        }
	        
	    }

	    /**
	     * Skips Unity when product is null; the message sent to GameManager carries the field
	     * m_strProduct.
	     */
	    protected void BuySuccess(String product) {
	    	if(product != null){
	    		UnityPlayer.UnitySendMessage("GameManager", "BuyComplete", m_strProduct);
	    	}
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
	        // Must run before any purchase, or the sent broadcast reaches no receiver and
	        // BuySuccess never runs.
	        GlucnIAP.mActivity.registerReceiver(sendMessage, new IntentFilter(
					"SENT_SMS_ACTION"));
	    }

	    public void UnInit() {
	     
	    }
}
