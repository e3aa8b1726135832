// Stand-in for China Mobile's MM in-app purchase SDK (a billing service that is not rebuilt here).
// It initialises, but no order can be paid through it: every order ends failed, unpaid.
package mm.vending;

import android.app.Activity;

public class Purchase {
    public Purchase(Activity activity, String appId, String appKey, boolean skipUi) {
    }

    public void setTimeout(int connectTimeout, int readTimeout) {
    }

    public void init(OnPurchaseListener listener) {
        listener.onInitFinish(OnPurchaseListener.StatusCode.AUTH_SUCCEED);
    }

    public String checkAndOrder(String payCode, int count, OnPurchaseListener listener) {
        listener.onBillingFinish(OnPurchaseListener.StatusCode.BILL_NO_BUSINESS, null);
        return null;
    }
}
