// Stand-in for China Mobile's game billing SDK (a billing service that is not rebuilt here).
// No payment can be made through it: every billing request ends failed, unpaid.
package cn.emagsoftware.gamebilling.api;

import android.app.Activity;
import android.app.AlertDialog;

public class GameInterface {
    public interface BillingCallback {
        void onBillingFail(String billingIndex);

        void onBillingSuccess(String billingIndex);

        void onUserOperCancel(String billingIndex);
    }

    public interface GameExitCallback {
        void onCancelExit();

        void onConfirmExit();
    }

    public static void initializeApp(Activity activity) {
    }

    public static boolean getActivateFlag(String billingIndex) {
        return false;
    }

    public static void doBilling(Activity activity, boolean continuous, boolean hasOnlineTip,
            String billingIndex, BillingCallback callback) {
        callback.onBillingFail(billingIndex);
    }

    public static void exit(Activity activity, final GameExitCallback callback) {
        new AlertDialog.Builder(activity).setMessage("Exit?")
                .setPositiveButton("OK", (dialog, which) -> callback.onConfirmExit())
                .setNegativeButton("Cancel", (dialog, which) -> callback.onCancelExit())
                .show();
    }

    public static void viewMoreGames(Activity activity) {
    }

    public static boolean isMusicEnabled() {
        return true;
    }
}
