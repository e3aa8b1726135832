/*
 * Shows a consent page as a full-screen dialog fragment. An HTML file is read from the app's
 * assets, its placeholders are filled from the translation for the chosen language, and the result
 * is loaded into a JavaScript-enabled WebView. The page reports the user's choice by navigating to
 * an about:blank URL, whose checkbox markers decide acceptance and advertising consent. Accept,
 * back press, missing arguments or file, and load errors all pass through one dismiss guard, so
 * each dialog instance sends at most one result to its ResultReceiver. Callers fill a Builder and
 * open the dialog through showGDPR.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.mrgsgdpr.R;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class MRGSGDPRActivity extends DialogFragment {

    // Argument keys written by Builder.build and read back by extractDataFromArguments; both sides
    // must use the same constants.
    private static final String RECEIVER_KEY = "GDPR_RESULT_RECEIVER";
    private static final String FILE_KEY = "GDPR_FILE";
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static final String COLOR_KEY = "WEBVIEW_BACKGROUND";
    // Navigations starting with this prefix are the page's way of reporting a choice rather than
    // real links.
    private static final String ABOUT_BLANK_URL = "about:blank";
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    // Template tokens replaced in translateText, each paired there with the translation key that
    // supplies its text.
    private static final String GDPR_HEADER = "$GDPR_HEADER$";
    private static final String GDPR_UPDATE_HEADER = "$GDPR_UPDATE_HEADER$";
    private static final String GDPR_TEXT = "$GDPR_TEXT$";
    private static final String GDPR_UPDATE_TEXT = "$GDPR_UPDATE_TEXT$";
    private static final String GDPR_UPDATE_CHECKBOX = "$GDPR_UPDATE_CHECK_BOX$";
    private static final String GDPR_ADVERTISING_TEXT = "$GDPR_ADVERTISING_TEXT$";
    private static final String GDPR_ADVERTISING_CHECK_BOX = "$GDPR_ADVERTISING_CHECK_BOX$";
    private static final String GDPR_SUBMIT_BUTTON = "$GDPR_SUBMIT_BUTTON$";
    private static final String GDPR_CONTINUE_BUTTON = "$GDPR_CONTINUE_BUTTON$";

    private ResultReceiver resultReceiver;
    private String gdprFileName;
    private int mBackgroundColor;
    // Guards userHasAcceptedGDPR and userHasCanceledGDPR so only the first exit sends a result and
    // dismisses.
    private boolean mAlreadyDismissed;
    private boolean mPageLoaded = false;
    private ProgressBar mProgress;
    private WebView mWebView;
    private boolean withAdvertising;
    private boolean userAcceptedGDPR;
    // Volatile because it is read by the delayed runnable in setProgress, which checks the latest
    // value rather than the one current when it was posted.
    private volatile boolean mInProgress;
    // Stays "en" unless the argument names a language reported as supported.
    private String language = "en";

    // Shared static params that make the WebView fill the root FrameLayout.
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    // Builder output becomes the fragment arguments, which the fragment keeps across re-creation,
    // and the dialog is added under the tag "MRGSGDPR".
    public static void showGDPR(Activity context, Builder builder) {

        FragmentManager fm = context.getFragmentManager();
        MRGSGDPRActivity dialog = new MRGSGDPRActivity();
        dialog.setArguments(builder.build());
        dialog.show(fm, "MRGSGDPR");
    }

    // Fills fields from the arguments and returns false when the file name or receiver is missing,
    // which onCreate treats as a cancel.
    private boolean extractDataFromArguments(Bundle args) {
        gdprFileName = args.getString(FILE_KEY);
        resultReceiver = args.getParcelable(RECEIVER_KEY);

        String tmpLanguage = args.getString(LANGUAGE_KEY);
        if (isLanguageSupported(tmpLanguage)) {
            language = tmpLanguage;
        }


        // Black applies only when the key is absent; Builder.build always writes the color, so a
        // Builder whose color was never set yields 0, which is transparent.
        mBackgroundColor = args.getInt(COLOR_KEY, Color.BLACK);
        return gdprFileName != null && resultReceiver != null;

    }

    // Null or empty input is rejected first; the list check is an exact, case-sensitive contains,
    // while getTranslationForLanguage later matches ignoring case.
    private boolean isLanguageSupported(String language) {
        if (MRGSStringUtils.isEmpty(language)) {
            return false;
        }

        List<String> langs = MRGSGDPRImpl.getSupportedLanguagesInternal(getActivity());
        return langs.contains(language);
    }

    // Any failure opening or reading the asset is logged and turned into an empty Optional, which
    // onCreateView handles by cancelling.
    private Optional<String> getGdprDataFromFile(String fileName) {
        try {
            AssetManager assetManager = getActivity().getAssets();
            InputStream is = assetManager.open(fileName);
            return Optional.ofNullable(MRGSStreamUtils.streamToString(is));

        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
        }
        return Optional.empty();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");
        mAlreadyDismissed = false;
        // Runs before any view exists, so a cancel here finds mWebView still null.
        boolean res = extractDataFromArguments(getArguments());
        if (!res) {
            /* File name or result receiver is missing */
            userHasCanceledGDPR();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Themed dialog whose back button cancels, reporting RESULT_CANCELED with advertising
        // false.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                userHasCanceledGDPR();
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // The progress bar is added after the WebView so it draws on top, and setProgress(true)
        // hides the WebView until the first page finishes.
        FrameLayout content = createRootLayout(inflater.getContext());
        addWebView(content);
        addProgressBar(content);
        setProgress(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        /* Get Data from file */
        Optional<String> data = getGdprDataFromFile(gdprFileName);
        if (data.isPresent()) {
            /* Get translations */
            Optional<MRGSList> translationList = MRGSGDPRImpl.getGDPRTranslation(getActivity());
            /* Select translation for specified language */
            Optional<MRGSMap> translationData = getTranslationForLanguage(translationList, language);
            /* Translate gdpr text info to specified language and load in view */
            loadData(translationData.isPresent() ? translateText(data.get(), translationData.get()) : data.get());
        } else {
            // A missing or unreadable file ends the dialog with a cancel instead of showing an
            // empty page.
            userHasCanceledGDPR();
        }
        return content;
    }

    private FrameLayout createRootLayout(Context context) {
        final FrameLayout content = new FrameLayout(context);
        content.setBackgroundColor(mBackgroundColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Full-screen flags are re-applied on every window focus change, from API 19 onward.
            content.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return content;
    }

    // Hides the status and navigation bars from API 16; API 19 and later add sticky immersive mode
    // so the bars hide again after a swipe.
    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getDialog().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    // Returns the first map whose "language" entry equals the code ignoring case; a map lacking
    // the entry is compared as "" and never matches a real code. Each item is cast to MRGSMap.
    private Optional<MRGSMap> getTranslationForLanguage(Optional<MRGSList> translationList, String language) {
        if (translationList.isPresent()) {
            MRGSList items = translationList.get();
            for (Object item : items) {
                MRGSMap map = (MRGSMap) item;
                String langKey = (String) map.get("language", "");
                if (langKey.equalsIgnoreCase(language)) {
                    return Optional.of(map);
                }
            }
        }
        return Optional.empty();
    }

    private String translateText(String str, MRGSMap map) {

        // Substitution runs only when the template has a header or update-header token; a template
        // with, say, only $GDPR_TEXT$ is returned unchanged.
        if (str.contains(GDPR_HEADER) || str.contains(GDPR_UPDATE_HEADER)) {
            List<MRGSPair<String, String>> match = Arrays.asList(
                    new MRGSPair<>(GDPR_HEADER, "gdpr_header"),
                    new MRGSPair<>(GDPR_UPDATE_HEADER, "gdpr_update_header"),
                    new MRGSPair<>(GDPR_TEXT, "gdpr_text"),
                    new MRGSPair<>(GDPR_UPDATE_TEXT, "gdpr_update_text"),
                    new MRGSPair<>(GDPR_UPDATE_CHECKBOX, "gdpr_update_check_box"),
                    new MRGSPair<>(GDPR_ADVERTISING_TEXT, "gdpr_advertising_text"),
                    new MRGSPair<>(GDPR_ADVERTISING_CHECK_BOX, "gdpr_advertising_check_box"),
                    new MRGSPair<>(GDPR_SUBMIT_BUTTON, "gdpr_submit_button"),
                    new MRGSPair<>(GDPR_CONTINUE_BUTTON, "gdpr_continue_button"));

            for (MRGSPair<String, String> pair : match) {
                // Every occurrence of each placeholder is replaced with the value stored under its
                // translation key.
                // A key missing from the translation leaves its placeholder empty.
                str = str.replace(pair.first, (String) map.get(pair.second, ""));
            }

        }
        return str;
    }

    // Reports RESULT_OK when accepted and RESULT_CANCELED otherwise, with the advertising choice
    // under "ADVERTISING_ACCEPT_RESULT".
    private void sendResult() {
        Bundle result = new Bundle();
        result.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising);
        // Arguments without a receiver leave nobody to answer.
        if (resultReceiver != null) resultReceiver.send(userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    // The fields are set before sendResult because it reads them to build the result.
    private void userHasAcceptedGDPR(boolean withAdvertising) {
        if (!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            // Stops the page before dismissing so no further navigation callbacks act on it.
            mWebView.stopLoading();
            this.withAdvertising = withAdvertising;
            userAcceptedGDPR = true;
            sendResult();
            dismiss();
        }
    }

    private void userHasCanceledGDPR() {
        if (!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            // A cancel can come from onCreate, before the WebView exists.
            if (mWebView != null) {
                mWebView.stopLoading();
            }
            // A cancel always clears advertising consent, whatever the page had reported.
            withAdvertising = false;
            userAcceptedGDPR = false;
            sendResult();
            dismiss();
        }
    }

    private void addWebView(ViewGroup content) {
        mWebView = createWebView(content.getContext());
        content.addView(mWebView);
    }

    // JavaScript and DOM storage are enabled for the consent page's scripts; link handling and
    // console logging go to the two inner client classes.
    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView createWebView(Context context) {
        WebView webView = new WebView(context);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        webView.setWebChromeClient(new SupportWebChromeClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // A minimum of 1 lets the page's own font sizes apply instead of being raised by the
        // WebView's default minimum.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        //disable safe browsing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);

        }

        webView.setLayoutParams(MATCH);
        return webView;
    }

    private void addProgressBar(ViewGroup content) {
        mProgress = createBar(content.getContext());
        content.addView(mProgress);
    }

    private ProgressBar createBar(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        return progressBar;
    }

    // true shows the spinner at once; false hides it only after 50 ms, and only if no later
    // setProgress(true) has set mInProgress back in between.
    private void setProgress(boolean isProgress) {
        mInProgress = isProgress;
        if (isProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            /* Show the page after a short delay */
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    @SuppressWarnings("deprecation")
    private void loadData(String data) {
        // With a null base URL the page has no origin of its own, so relative links in the
        // template cannot resolve against the assets.
        mWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    // Cancels on the main thread; the check here skips posting once dismissed, and
    // userHasCanceledGDPR checks the flag again when it runs.
    private void handleError(Exception e) {
        if (!mAlreadyDismissed) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    userHasCanceledGDPR();
                }
            });
        }
    }


    // Runs the action inline when already on the main thread, otherwise posts it to the main
    // looper.
    private void runOnUiThread(Runnable action) {
        Looper uiLooper = Looper.getMainLooper();
        if (uiLooper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            Handler uiHandler = new Handler(uiLooper);
            uiHandler.post(action);
        }
    }


    // Turns page navigation into results or external links; an inner class so it can reach the
    // dialog's fields and methods.
    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // about:blank URLs stay in the WebView, and dismissIfNeeded checks them for the
            // consent markers first.
            if (url.startsWith(ABOUT_BLANK_URL)) {
                dismissIfNeeded(url);
                /* Continue loading -> no need to override */
                return false;
            }

            /* Open any other link in an external app */
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Returning true below keeps the WebView on the consent page; if no app handles the
            // link, the failure is only logged.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MRGSLog.error("No app opens " + url, e);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Marks the page loaded and starts the delayed reveal of the WebView.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            super.onPageFinished(view, url);
            setProgress(false);
        }

        /**
         * Any error reported through this callback ends the dialog as a cancel, with no error
         * message shown.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleError(new IOException(description + " (" + errorCode + ")"));
        }


        /* Accept when the URL carries the agree checkbox; advertising consent from the contact checkbox */
        private void dismissIfNeeded(String url) {
            // Plain substring checks: "about:blank?checkboxAgree&checkboxContact" accepts with
            // advertising, "about:blank?checkboxAgree" accepts without it, and a URL with only
            // checkboxContact does nothing.
            boolean acceptedGDPR = url.contains("checkboxAgree");
            boolean withAdvertising = url.contains("checkboxContact");
            if (acceptedGDPR) {
                userHasAcceptedGDPR(withAdvertising);
            }
        }
    }

    // Copies the page's console output to the verbose log as "LEVEL - message".
    private class SupportWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String value = String.format("%s - %s", consoleMessage.messageLevel(),
                    consoleMessage.message());
            MRGSLog.vp("MRGSGDPR Console " + value);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    // Collects the arguments; its setters are package-private, so only classes in this package can
    // configure the dialog.
    public static class Builder {
        private String fileName;
        private int webViewColor;
        private ResultReceiver resultReceiver;
        private String language;

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setWebViewColor(int webViewColor) {
            this.webViewColor = webViewColor;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        void setLanguage(String language) {
            this.language = language;
        }

        /**
         * The file name and receiver are written even when null, which makes onCreate cancel; the
         * language is written only when set, so without one the dialog keeps "en".
         */
        Bundle build() {
            Bundle args = new Bundle();
            args.putString(FILE_KEY, fileName);
            if (language != null) {
                args.putString(LANGUAGE_KEY, language);
            }
            args.putInt(COLOR_KEY, webViewColor);
            args.putParcelable(RECEIVER_KEY, resultReceiver);
            return args;
        }
    }
}
