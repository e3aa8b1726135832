/*
 * Bridges in-app purchases to a Unity scene through the GameInterface billing SDK. Init must run
 * first, because it copies the shared activity that BuyProduct, ExitGame and ViewMoreGame pass to
 * the SDK. BuyProduct keeps the requested name in m_strProduct and bills the product at the
 * matching index. Each billing callback reports through BuySuccess, BuyFailed or BuyCancel, which
 * send m_strProduct to the IAPDialog object before the callback clears it.
 */
package com.nordanix.android.glucn.CM;

import android.app.Activity;

import cn.emagsoftware.gamebilling.api.GameInterface;

import com.nordanix.android.glucnIAP.GlucnIAP;
import com.nordanix.android.glucnIAP.GlucnIAPBase;
import com.unity3d.player.UnityPlayer;

public class GlucnIAP_CM extends GlucnIAPBase {
    /**
     * SDK billing codes that run parallel to the inherited const_strProduct. The product at index
     * i is billed with entry i, so an index past these eight entries would throw.
     */
    protected final String[] const_strProduct_CM_index = {
    				"000", 
    				"001", 
    				"002", 
    				"003", 
    				"004", 
    				"005", 
    				"006", 
    				"007",
    			};
    
    private Activity mActivity = null; 
	
	@Override
	public void BuyProduct(String strProductName) {
		m_strProduct = strProductName;
        // With no matching name nothing is billed, and m_strProduct keeps the requested name.
        for (int i =0; i < const_strProduct.length; ++i) {
        	if (const_strProduct[i].equals(m_strProduct)) {
        		boolean bContinuous = true;
        		boolean bHasOnlineTip = true;
        		if ("com.nordanix.android.wastland_hard1".equals(m_strProduct)) {
        			bHasOnlineTip = false;
        		}
    			// For the one hard-coded product, if the SDK activation flag for code "000" is
    			// already set, the purchase is reported as a success with no billing call.
    			if (!bHasOnlineTip && GameInterface.getActivateFlag("000")) {
    				BuySuccess(m_strProduct);
    				m_strProduct = null;
    			} else {
    				GameInterface.doBilling(mActivity, bContinuous, bHasOnlineTip, const_strProduct_CM_index[i], new GameInterface.BillingCallback() {
                        @Override
                        public void onBillingFail(String paramString) {
                        	// The report methods send m_strProduct, not their argument, so the
                        	// field must be cleared only after the report.
                        	BuyFailed(m_strProduct);
                        	m_strProduct = null;
                        }
    
                        @Override
                        public void onBillingSuccess(String paramString) {
                        	BuySuccess(m_strProduct);
                        	m_strProduct = null;
                        }
    
                        @Override
                        public void onUserOperCancel(String paramString) {
                        	BuyCancel(m_strProduct);
                        	m_strProduct = null;
                        }
                    });   				
    			}
    			return;
            }
        }
	}
	
    public void BuyProduct(String strProductName, String strAmountTen, String strAmountOne) {
    	// The amount arguments are ignored; billing depends only on the product name.
    	BuyProduct(strProductName);
    }     

	@Override
	protected void BuySuccess(String strProductName) {
		UnityPlayer.UnitySendMessage("UIManager/UICamera/IAPDialog(Clone)", "BuyComplete", m_strProduct);
	}

	@Override
	protected void BuyFailed(String strProductName) {
		UnityPlayer.UnitySendMessage("UIManager/UICamera/IAPDialog(Clone)", "BuyFailed", m_strProduct);
	}

	@Override
	protected void BuyCancel(String strProductName) {
		// A cancel reaches Unity as the same BuyFailed message as a failure.
		UnityPlayer.UnitySendMessage("UIManager/UICamera/IAPDialog(Clone)", "BuyFailed", m_strProduct);
	}

	@Override
	protected void BtnConfirm() {
	}

	@Override
	protected void BtnCancel() {
	}	

	@Override
	public void Init() {
		mActivity = GlucnIAP.mActivity; 
		try {
				// Any exception from SDK setup is printed and swallowed, so Init still returns
				// with mActivity set.
				GameInterface.initializeApp(mActivity);
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	@Override
	public void UnInit() {
	}

    public void ExitGame() {
		// Only a confirmed exit finishes the activity; cancelling leaves the game running.
		GameInterface.exit(mActivity, new GameInterface.GameExitCallback() {
			@Override
			public void onCancelExit() {
			}
			@Override
			public void onConfirmExit() {
				mActivity.finish();
			}
		});
    }
    
    public void ViewMoreGame() {
    	GameInterface.viewMoreGames(mActivity);
    	super.ViewMoreGame();
    }
      
    public void CheckSDKBeginMusicSeting() {
    	// Reports the SDK music setting to the Globals object as "1" when enabled and "0"
    	// otherwise.
    	UnityPlayer.UnitySendMessage("Globals", "CheckSDKBeginMusicSeting", GameInterface.isMusicEnabled() ? "1" : "0");
    }
}
