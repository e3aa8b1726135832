// Stand-in for China Mobile's MM in-app purchase SDK (a billing service that is not rebuilt here).
// It initialises, but no order can be paid through it: every order ends failed, unpaid. The
// answer comes a second later on the main thread, as an order over the network would.
package mm.vending;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
    private static final long ORDER_TIME_MS = 1000;

    public Purchase(Activity activity, String appId, String appKey, boolean skipUi) {
    }

    public void setTimeout(int connectTimeout, int readTimeout) {
    }

    public void init(OnPurchaseListener listener) {
        listener.onInitFinish(OnPurchaseListener.StatusCode.AUTH_SUCCEED);
    }

    public String checkAndOrder(String payCode, int count, final OnPurchaseListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onBillingFinish(
                OnPurchaseListener.StatusCode.BILL_NO_BUSINESS, null), ORDER_TIME_MS);
        return null;
    }
}
