/*
 * Base class for the carrier billing backends that GlucnIAP creates and forwards its static calls
 * to. Subclasses must supply Init, UnInit, the single-argument BuyProduct and the result and
 * button callbacks. The other operations default to doing nothing, and NeedUseSDKExit defaults to
 * false. The product ID array and the display name array each hold eight entries.
 */
package com.nordanix.android.glucnIAP;

abstract public class GlucnIAPBase {
	// 产品列表
	public static String m_strProduct;
	protected final String[] const_strProduct = {
			"com.nordanix.epicheroes.medium_hard_pack",
			"com.nordanix.epicheroes.large_hard_pack",
			"com.nordanix.epicheroes.xl_hard_pack",
			"com.nordanix.epicheroes.huge_hard_pack",
			"com.nordanix.epicheroes.medium_soft_stack",
			"com.nordanix.epicheroes.large_soft_stack",
			"com.nordanix.epicheroes.xl_soft_stack",
			"com.nordanix.epicheroes.huge_soft_stack" };
	protected final String[] const_productName = { "购买18glu点数",
			"购买35glu点数", "购买60glu点数", "购买90glu点数", "购买850银币", "购买1700银币",
			"购买3500银币", "购买4500银币" };

	public GlucnIAPBase() {
	}

	abstract public void Init();

	abstract public void UnInit();

	abstract protected void BuySuccess(String str);

	abstract protected void BuyFailed(String str);

	abstract protected void BuyCancel(String str);

	abstract protected void BtnConfirm();

	abstract protected void BtnCancel();

	// 购买时附带游戏服务器信息
	public void BuyProduct(String buyname, String serverID, String userName) {
	}

	public void seachBuy(String par1) {
	}

	public void seachProduct() {
	}

	public void BuyProduct(String buyname, String serverName) {
	}

	public void ExitGame() {
	}

	// 查看更多游戏
	public void ViewMoreGame() {
	}

	public void CheckSDKBeginMusicSeting() {
	}

	public boolean NeedUseSDKExit() {
		return false;
	}

	abstract public void BuyProduct(String buyname_);
}
