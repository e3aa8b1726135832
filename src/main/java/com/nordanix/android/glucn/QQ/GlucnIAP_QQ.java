/*
 * Runs an SMS-billed purchase flow for three products and reports completed purchases to Unity.
 * BuyProduct turns a product ID into a dialog command sent through UnityLauncher. showIAPDialog
 * pre-checks a billing point and shows a first confirmation, whose confirm button opens
 * secondConfirm; secondConfirm records the product and submits the SMS charge. The static isclick
 * flag is shared by these steps and blocks new purchase requests until a cancel button or the
 * second confirm clears it.
 */
package com.nordanix.android.glucn.QQ;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;
import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.tencent.webnet.PreSMSReturn;
import com.tencent.webnet.WebNetInterface;
import com.unity3d.player.UnityPlayer;

public class GlucnIAP_QQ extends GlucnIAPBase {
	/**
	 * Product IDs; the index pr given to showIAPDialog and secondConfirm selects one of them, so
	 * it must be 0, 1 or 2.
	 */
	protected final String[] const_strProduct = {

	"com.nordanix.wasteland.GOLD_1",
	"com.nordanix.wasteland.CREDITS_1",
	"com.nordanix.android.wastland_hard1",	// 12开启后续关卡
	};
	public static GlucnIAP_QQ instance = null;
	public static boolean isclick = false;			//点击一次
	/**
	 * Product ID of the latest purchase submitted in secondConfirm; it stays empty until then.
	 */
	public static String produ_ID = "";
	public GlucnIAP_QQ(){
		instance = this;
	}
	@Override
	protected void BtnCancel() {

	}
	
	@Override
	protected void BtnConfirm() {

	}
	
	@Override
	protected void BuyCancel(String base64EncodedPublicKey) {

	}
	
	@Override
	protected void BuyFailed(String base64EncodedPublicKey) {

	}
	
	@Override
	protected void BuySuccess(String base64EncodedPublicKey)
	{
		// Forwards the string to the BuyComplete method of the Unity object named GameManager.
		UnityPlayer.UnitySendMessage("GameManager", "BuyComplete", base64EncodedPublicKey);
	}
		public void BuySuccess(String base64EncodedPublicKey,String type)
		{
			BuySuccess(base64EncodedPublicKey);
		}
	@Override
	public void BuyProduct(String base64EncodedPublicKey) {
		System.out.println("BuyProduct is call = " +base64EncodedPublicKey); 
		// Only the first request after isclick was cleared sends a dialog command; an ID that
		// matches none of the three sends nothing but still sets isclick.
		if (!isclick) {
			if (base64EncodedPublicKey.equals(const_strProduct[2])) {
				UnityLauncher.InCommand("QQBuyDialog", "12开启后续关卡,");
			} else if (base64EncodedPublicKey.equals(const_strProduct[0])) {
				UnityLauncher.InCommand("QQBuyDialog", "20购买8GLU点数,");
			} else if (base64EncodedPublicKey.equals(const_strProduct[1])) {
				UnityLauncher.InCommand("QQBuyDialog", "31购买400战争币,");
			}
			isclick = true;
		}
	}
	 
	public void showIAPDialog(final int billingPoint, String title, final int pr) {
		// The dialog is shown only when m_bSuccess is true, and the m_contents text returned here
		// is appended to the title.
		PreSMSReturn psmsr = WebNetInterface.PreSMSBillingPoint(billingPoint);
		System.out.println(billingPoint + "  " + psmsr.m_bSuccess
				+ "  " + psmsr.m_contents);
		if (psmsr.m_bSuccess) {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					GlucnIAP.mActivity);
			alert.setTitle(title + psmsr.m_contents);
			alert.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							secondConfirm(billingPoint,pr);
							dialog.dismiss();
						}
					});
			alert.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Toast.makeText(GlucnIAP.mActivity,
									"取消购买", Toast.LENGTH_LONG).show();
							dialog.dismiss();
							isclick = false;
						}
					});

			// Not cancelable, so the dialog can close only through one of its two buttons, each of
			// which handles isclick.
			alert.setCancelable(false);
			alert.show();
		}
	}

	@Override
	public void Init() {

	}
	
	@Override
	public void UnInit() {

	}
	

	 public void secondConfirm(final int billingPoint,final int pr)
	{

		 AlertDialog.Builder alert = new AlertDialog.Builder(GlucnIAP.mActivity);
			alert.setTitle("二次确认是否购买？");
			alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isclick = false;
					// Records which product is being bought before the charge request is sent.
					produ_ID = const_strProduct[pr];
					// The order string joins the billing point and the current time in
					// milliseconds; for example, point 5 at time 123456 gives "5123456".
					WebNetInterface.SMSBillingPoint(billingPoint,
							"" + billingPoint + System.currentTimeMillis());
					dialog.dismiss();
				}
			});
			alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(GlucnIAP.mActivity,"取消购买", Toast.LENGTH_LONG).show();
					dialog.dismiss();
					isclick = false;
				}
			});
			
			alert.setCancelable(false);
			alert.show();
}
}
