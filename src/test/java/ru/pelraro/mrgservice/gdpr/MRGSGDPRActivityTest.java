/*
 * Robolectric tests of the GDPR consent dialog fragment. show() configures a Builder with a page
 * file, a language and the receiver, then shows the fragment. shown() runs pending fragment work
 * and finds the fragment by its "MRGSGDPR" tag, along with its WebView. submit() imitates the
 * page's form by sending a navigation to about:blank with the checkbox query. The receiver logs
 * each result, so tests assert both the values and that exactly one result arrives per dialog.
 */
package ru.pelraro.mrgservice.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nordanix.plugins.AUnityInstaller.UnityLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRGSGDPRActivityTest {
    /**
     * Each entry is the result code followed by the advertising-accept flag, in the order the
     * results were sent.
     */
    private final List<String> results = new ArrayList<>();
    private MRGSGDPRActivity dialog;

    /**
     * With a null handler, ResultReceiver calls onReceiveResult directly on the sending thread, so
     * results are recorded before the sending call returns.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(resultCode + " " + resultData.getBoolean("ADVERTISING_ACCEPT_RESULT"));
        }
    };

    private WebView show(String fileName, String language) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPRActivity.Builder builder = new MRGSGDPRActivity.Builder();
        builder.setFileName(fileName);
        builder.setLanguage(language);
        builder.setResultReceiver(receiver);
        MRGSGDPRActivity.showGDPR(game, builder);
        return shown(game);
    }

    private WebView shown(Activity game) {
        // Fragment commits are carried out later, so pending transactions are run and the looper
        // is idled before the lookup.
        game.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (MRGSGDPRActivity) game.getFragmentManager().findFragmentByTag("MRGSGDPR");
        // Null if no fragment was added. Otherwise the first child of the fragment's view is the
        // page.
        return dialog == null ? null : (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    private static String page(WebView webView) {
        // The page is loaded as data with a base URL, so this is the HTML as the dialog produced
        // it, after text substitution.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static void submit(WebView webView, String query) {
        // The form is submitted as a navigation to about:blank with the checked boxes as query
        // parameters; an unchecked box is simply absent.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "about:blank" + query);
    }

    @Test
    public void theGameAsksForConsentInTheDevicesLanguageAndGetsTheAnswer() {
        UnityLauncher game = Robolectric.buildActivity(UnityLauncher.class).setup().get();
        // This entry point chooses the page and the language itself. The default qualifiers give
        // English.
        MRGSGDPRImpl.showGDPR(game, receiver);
        WebView page = shown(game);
        assertTrue(page(page).contains("<h2>Your privacy</h2>"));
        submit(page, "?checkboxAgree=on&checkboxContact=on");

        // Switching the qualifiers to "ru" changes the locale, so the next dialog is shown in
        // Russian.
        RuntimeEnvironment.setQualifiers("ru");
        MRGSGDPRImpl.showGDPR(game, receiver);
        assertTrue(page(shown(game)).contains("<h2>Ваша конфиденциальность</h2>"));
        dialog.getDialog().onBackPressed();

        // The first dialog is accepted with advertising allowed, and the second is cancelled.
        assertEquals(List.of(Activity.RESULT_OK + " true", Activity.RESULT_CANCELED + " false"), results);
    }

    @Test
    public void aLanguageWithoutTranslationFallsBackToEnglish() {
        // "xx" has no translation. The English page is used, and none of its $GDPR_ placeholders
        // are left in.
        String english = page(show("gdpr/gdpr.html", "xx"));
        assertTrue(english.contains("<h2>Your privacy</h2>"));
        assertFalse(english.contains("$GDPR_"));
    }

    @Test
    public void acceptingWithTheAdvertisingBoxSendsOneResult() {
        WebView page = show("gdpr/gdpr.html", "en");
        submit(page, "?checkboxAgree=on&checkboxContact=on");
        // A second submit on a dialog that has already answered adds nothing.
        submit(page, "?checkboxAgree=on");

        assertEquals(List.of(Activity.RESULT_OK + " true"), results);
    }

    @Test
    public void acceptingWithoutTheAdvertisingBoxSendsOneResultAndTheAgreeBoxIsNeeded() {
        WebView page = show("gdpr/gdpr.html", "en");
        // Without checkboxAgree the submit is not an acceptance, and no result is sent.
        submit(page, "?checkboxContact=on");
        assertEquals(List.of(), results);
        // Kept from before the accept, so back can still be pressed on the same window afterwards.
        // That press must add no second result.
        Dialog window = dialog.getDialog();
        submit(page, "?checkboxAgree=on");
        window.onBackPressed();

        assertEquals(List.of(Activity.RESULT_OK + " false"), results);
    }

    @Test
    public void backCancelsOnce() {
        show("gdpr/gdpr.html", "en");
        Dialog window = dialog.getDialog();
        window.onBackPressed();
        // The second back press must not send another cancel.
        window.onBackPressed();

        assertEquals(List.of(Activity.RESULT_CANCELED + " false"), results);
    }

    @Test
    public void withoutItsPageTheDialogCancelsOnce() {
        // With no page file the dialog cancels at once, and it still sends exactly one result.
        show(null, "en");

        assertEquals(List.of(Activity.RESULT_CANCELED + " false"), results);
    }
}
