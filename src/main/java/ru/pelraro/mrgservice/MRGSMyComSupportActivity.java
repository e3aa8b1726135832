/*
 * Shows a full-screen support web page inside a WebView and reports how the screen ended through a
 * local broadcast. show() starts the activity with a parcelable params object. onCreate builds a
 * white frame holding the WebView and a centered spinner, then loadData waits for a device id,
 * signs a query and loads the page. The page calls back through a JavaScript bridge named MRGS,
 * either to start a file upload in a helper activity or to store a notification URL. The activity
 * answers by running javascript: URLs in the same WebView, and pushes keyboard height changes to
 * the page the same way. onStop and load errors send the CALLBACK broadcast.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class MRGSMyComSupportActivity extends Activity {
    /**
     * Shared by every instance and used only for the WebView, which fills the frame; the spinner
     * uses its own wrap-content params.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Broadcast action sent both on close and on error; only the error broadcast carries an ERROR
     * extra, which holds the exception message.
     */
    public static final String CALLBACK = "MRGSMyComSupportActivityCallback";
    public static final String ERROR = "ERROR_MESSAGE";

    /**
     * Intent extra key for the MyComSupportParams parcelable; onCreate reports an error and
     * finishes when it is absent.
     */
    private static final String PARAMS_KEY = "PARAMS";
    /**
     * Set true in onStop and false in onStart and setupLayout; while true, load errors are ignored
     * and a "#/close" URL does not call finish.
     */
    private boolean alreadyDismissed;

    private MyComSupportParams params;
    private WebView webView;

    /**
     * Volatile because setProgress writes it and the delayed runnable reads it later to decide
     * whether to hide the spinner.
     */
    private volatile boolean mInProgress;
    private ProgressBar mProgress;
    /**
     * Becomes true at the first onPageFinished and is never reset; until then, keyboard sizes are
     * not sent to the page.
     */
    private boolean pageLoaded = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller pass an application or service context, not only an
     * Activity.
     */
    public static void show(Context context, MyComSupportParams params) {
        Intent intent = new Intent(context, MRGSMyComSupportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAMS_KEY, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getParcelableExtra returns null when the extra is missing, and that is the only case
        // handled as an error; the layout is built only when params is present.
        params = (MyComSupportParams) getIntent().getParcelableExtra(PARAMS_KEY);
        if (params == null) {
            reportParamsError();
        } else {
            setupLayout();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only re-checks params; the existing WebView and page are left as they are, so the layout
        // is not rebuilt and nothing is reloaded.
        params = (MyComSupportParams) getIntent().getParcelableExtra(PARAMS_KEY);
        if (params == null) {
            reportParamsError();
        }
    }

    /**
     * Sends the error broadcast before finishing, so a listener learns why the screen closed at
     * once.
     */
    private void reportParamsError() {
        invokeListenerError(new IllegalArgumentException("MRGSMyComSupportActivity is started without " + PARAMS_KEY));
        finish();
    }

    /**
     * requestWindowFeature must run before setContentView, so window setup comes first and the
     * content is attached near the end. SOFT_INPUT_ADJUST_RESIZE shrinks the window for the
     * keyboard, and the global layout listener then measures that.
     */
    private void setupLayout() {
        MRGSLog.vp("MRGSMyComSupportActivity onCreate");

        alreadyDismissed = false;

        //hide bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The fullscreen option hides both status and navigation bars; otherwise only
        // LAYOUT_STABLE is set, and the navigation bar stays visible.
        if (params.isFullscreen()) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // SYSTEM_UI_FLAG_IMMERSIVE exists only from API 19, so older devices get the other
            // flags alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.WHITE);
        addWebView(content);
        // The spinner is added after the WebView so the FrameLayout draws it on top;
        // setProgress(true) then hides the WebView until the first page finishes.
        addProgressBar(content);
        setProgress(true);
        // Fires on every layout pass of the frame, including when the resized window shrinks for
        // the soft keyboard.
        content.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        setContentView(content);

        // Loading starts last, after the WebView exists, because the device id callback writes
        // into webView and reads params.
        loadData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reset so that after the user returns to the screen, errors and close URLs are handled
        // again.
        alreadyDismissed = false;
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        MRGService.instance().onStop(this);
        // Marked before stopLoading, so handleError ignores errors reported for the aborted load.
        alreadyDismissed = true;
        // Without PARAMS the screen has no WebView.
        if (webView != null) {
            webView.stopLoading();
        }
        // Sent on every stop, including when the app only moves to the background, so a close
        // broadcast can arrive while the activity still exists.
        invokeListenerClose();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page's history and leaves the activity only when there is nothing
        // to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge methods on the MRGS object run on a WebView background thread, not the UI thread,
     * which is why the bridge posts its WebView calls through runOnUiThread.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup content) {
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        webView.setWebChromeClient(new SupportWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.setLayoutParams(MATCH);
        content.addView(webView);
    }

    private void addProgressBar(ViewGroup content) {
        mProgress = new ProgressBar(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(layoutParams);
        content.addView(mProgress);
    }

    /**
     * The spinner is shown at once, but hiding waits 50 ms and happens only if no later
     * setProgress(true) has set the flag again; for example, a setProgress(true) at 30 ms keeps
     * the spinner up.
     */
    private void setProgress(boolean inProgress) {
        mInProgress = inProgress;
        if (inProgress) {
            mProgress.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        } else {
            //Если крутилка чуть не успела появиться, а всё загрузилось - не успеет появиться.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    /**
     * The widget URL is built only after MRGSDevice delivers the OpenUDID, so the page loads
     * asynchronously and the spinner stays up until then.
     */
    private void loadData() {

        final Uri.Builder builder = Uri.parse("https://widget.support.my.games/?").buildUpon();

        final MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(final String openUDID) {

                // When the support module is not initialized, nothing is loaded and the spinner is
                // never hidden, which leaves a blank screen until the user backs out.
                if (!MRGSSupportModule.isInitialized()) {
                    MRGSLog.error("MRGSMyComSupportDialog is called but MRGSSupportModule not initialized");
                    return;
                }

                final String projectId = getProjectId();
                final String secret = getSecret();
                final String userId = MRGSUsers.instance().getCurrentUserId();
                final String locale = Locale.getDefault().toString();
                // startUpload rebuilds the same signature inputs, so both requests use identical
                // project, user and secret; changing one means changing the other.
                final String sig = MRGSMyComSupport.getSignature("1", projectId, userId, secret);

                builder.appendQueryParameter("authentication_type", "1");
                builder.appendQueryParameter("project_id", projectId);
                builder.appendQueryParameter("user_id", userId);
                builder.appendQueryParameter("device_id", openUDID);
                builder.appendQueryParameter("locale", locale);
                // The advertising id is added only when MRGSDevice has one, and sign and v are
                // appended after all other fields.
                if (MRGSDevice.instance().isAdvertisingIdSet()) {
                    builder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
                }
                builder.appendQueryParameter("sign", sig);
                builder.appendQueryParameter("v", "2");

                Uri uri = builder.build();
                String ret = null;
                if (uri != null) {
                    ret = uri.toString();
                    // extra_param is appended by hand after build() and URL-encoded as form data,
                    // so a space becomes "+"; an encoding failure only logs and drops the
                    // parameter.
                    if (!TextUtils.isEmpty(params.getExtraParam())) {
                        String encodedValue;
                        try {
                            encodedValue = URLEncoder.encode(params.getExtraParam(), "utf-8");
                            ret += "&extra_param=" + encodedValue;
                        } catch (Exception e) {
                            MRGSLog.vp("MRGSMyComSupport Can not encode extraParam " + params.getExtraParam());
                        }
                    }

                    // Category and text go into the fragment unencoded; for example, category
                    // "pay" and text "refund" end the URL with "#/pay/refund". Text is ignored
                    // when category is null.
                    if (params.getCategory() != null) {
                        ret += "#/" + params.getCategory();
                        if (params.getText() != null)
                            ret += "/" + params.getText();
                    }
                }

                if (null != ret) {
                    webView.loadUrl(ret);
                    MRGSLog.d("loadData: uri is " + ret);
                } else {
                    MRGSLog.d("loadData: uri is null");
                }
            }
        };

        MRGSDevice.instance().getOpenUDID(callback);
    }

    /**
     * Exposed to page scripts as window.MRGS; only the two annotated methods can be called from
     * JavaScript.
     */
    public class MRGSJavaScript {
        @JavascriptInterface
        public void startUpload() {
            // Tells the page that the add-file button was pressed, moved onto the UI thread
            // because WebView methods must be called there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String finalJsCommand = "javascript:window.addFileBtnOnClick()";
                    MRGSLog.d("WEBVIEW " + finalJsCommand);
                    webView.loadUrl(finalJsCommand);
                }
            });

            // The callback goes into a static field of the helper activity before the helper is
            // started, so it is in place when the helper reports; a later startUpload replaces it.
            MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
                @Override
                public void onUploadFinished(String string) {

                    // Default sent when the response is null or cannot be parsed: an empty file
                    // name with the code shown.
                    String jsCommand = "javascript:window.addFile('', '777')";
                    if (string != null) {
                        try {
                            JSONObject json = new JSONObject(string);
                            // Reads only the first element of the "file" array; its "md5name"
                            // becomes the file name, and "error" defaults to "0" when the key is
                            // absent.
                            String file = json.getJSONArray("file").getJSONObject(0).optString("md5name");
                            String error = "0";
                            if (json.getJSONArray("file").getJSONObject(0).has("error")) {
                                error = json.getJSONArray("file").getJSONObject(0).optString("error");
                            }
                            jsCommand = String.format("javascript:window.addFile(%s, %s)", toJsStringLiteral(file), toJsStringLiteral(error));
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from My.com Support", e);
                        }
                    }

                    final String finalJsCommand = jsCommand;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            webView.loadUrl(finalJsCommand);
                        }
                    });
                }

                @Override
                public void onUploadStart() {
                    // Lets the page show its loading state as soon as the helper begins the
                    // upload.
                    runOnUiThread(new Runnable() {
                        final String finalJsCommand = "javascript:window.fileOnStartLoading()";

                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            webView.loadUrl(finalJsCommand);
                        }
                    });
                }
            };

            //start Activity for callback from intent
            Intent i = new Intent(MRGSMyComSupportActivity.this, MRGSMyComSupportUtilActivity.class);

            // Each permission and settings dialog option is copied into an extra only when it is
            // set; empty strings and a zero theme are left out.
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalActivityClassName())) {
                i.putExtra("requestResult", params.getRequestRationalActivityClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogText())) {
                i.putExtra("dialogText", params.getRequestRationalDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogHeader())) {
                i.putExtra("dialogHeader", params.getRequestRationalDialogHeader());
            }
            if (params.getRequestRationalDialogTheme() != 0) {
                i.putExtra("dialogTheme", params.getRequestRationalDialogTheme());
            }

            if (!MRGSStringUtils.isEmpty(params.getRequestSettingClassName())) {
                i.putExtra("settingResult", params.getRequestSettingClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogText())) {
                i.putExtra("settingsDialogText", params.getRequestSettingsDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogHeader())) {
                i.putExtra("settingsDialogHeader", params.getRequestSettingsDialogHeader());
            }
            if (params.getRequestSettingsDialogTheme() != 0) {
                i.putExtra("settingsDialogTheme", params.getRequestSettingsDialogTheme());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsPositiveButton())) {
                i.putExtra("settingsDialogOk", params.getRequestSettingsPositiveButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsNegativeButton())) {
                i.putExtra("settingsDialogCancel", params.getRequestSettingsNegativeButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsToastMessage())) {
                i.putExtra("settingsDialogToast", params.getRequestSettingsToastMessage());
            }

            // The helper receives the auth fields as a HashMap extra, built from the same inputs
            // as the query in loadData.
            final String projectId = getProjectId();
            final String secret = getSecret();
            final String userId = getCurrentUserId();
            final String sig = MRGSMyComSupport.getSignature("1", projectId, userId, secret);

            HashMap <String, String> postParams = new HashMap<>();
            postParams.put("authentication_type", "1");
            postParams.put("project_id", projectId);
            postParams.put("user_id", userId);
            postParams.put("sign", sig);
            postParams.put("v", "2");
            i.putExtra("postParams", postParams);

            startActivity(i);
        }

        /**
         * Saves the page-supplied URL paired with the current user id; nothing is saved when that
         * id is null or empty.
         */
        @JavascriptInterface
        public void setNotificationUrl(String url) {
            final String userId = MRGSUsers.instance().getCurrentUserId();
            if(userId == null || userId.length()==0)
                return;

            MRGSMyComSupport.Info info = new MRGSMyComSupport.Info(userId, url);
            MRGSMyComSupport.saveInfo(info);
        }
    }

    /**
     * Falls back to the application's _appId when the support module's project id is null or
     * empty.
     */
    private String getProjectId() {
        String projectId = MRGSSupportModule.getMyComSupport().getProjectId();
        if (TextUtils.isEmpty(projectId))
            projectId = MRGSApplication.instance()._appId;
        return projectId;
    }

    /**
     * A secret passed in params wins over the module's configured one; an empty params secret
     * counts as unset.
     */
    private String getSecret() {
        return MRGSStringUtils.isEmpty(params.getSecret()) ? MRGSSupportModule.getMyComSupport().getSecret() : params.getSecret();
    }

    private String getCurrentUserId() {
        return MRGSUsers.instance().getCurrentUserId();
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    sb.append(c);
                } else {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                }
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Keeps navigation inside the widget site and checks each page URL for the close marker.
     */
    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any URL that does not start with the widget prefix goes to whatever app handles
            // ACTION_VIEW, and returning true stops the WebView from loading it.
            boolean override = !url.startsWith("https://widget.support.my.games");
            if (override) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return override;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The close marker is checked both when a page starts and when it finishes, so the
            // activity finishes as soon as either callback sees "#/close".
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);

            // Set before the spinner is hidden, so keyboard events from the layout passes that
            // follow reach the page.
            pageLoaded = true;

            super.onPageFinished(view, url);
            setProgress(false);
        }

        /**
         * Any reported error becomes an IOException whose message joins the description and code;
         * for example, "timeout" and -8 give "timeout (-8)". The screen then closes.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String errorMessage = description + " (" + errorCode + ")";
            handleError(new IOException(errorMessage));
        }

        private void dismissIfNeeded(String url) {
            if (url.contains("#/close") && !alreadyDismissed) {
                finish();
            }
        }
    }

    /**
     * Ignored once the screen is stopped; otherwise the page is blanked, the error broadcast is
     * sent and the activity finishes, all on the UI thread.
     */
    private void handleError(final Exception ex) {
        if (!alreadyDismissed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("about:blank");
                    invokeListenerError(ex);
                    finish();
                }
            });
        }
    }

    /**
     * Carries ex.getMessage(), which is null for exceptions built without a message.
     */
    private void invokeListenerError(Exception ex) {
        Intent intent = new Intent(CALLBACK);
        intent.putExtra(ERROR, ex.getMessage());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same action as the error broadcast but without the ERROR extra.
     */
    private void invokeListenerClose() {
        Intent intent = new Intent(CALLBACK);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Forwards the page's console output to MRGSLog at verbose level, prefixed with the message
     * level.
     */
    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.v("[My.com Support Console] " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

//    ------------------------- keyboard size listener -----------------------------------------------------------------------------------------------------------------------

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            int resourceId = MRGSMyComSupportActivity.this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                MRGSMyComSupportActivity.this.getResources().getDimensionPixelSize(resourceId);

            resourceId = MRGSMyComSupportActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                MRGSMyComSupportActivity.this.getResources().getDimensionPixelSize(resourceId);

            // Получаем Rect окна инфы
            Rect rootViewVisibleSizeRect = new Rect();
            // The visible frame shrinks when the soft keyboard covers part of the resized window.
            MRGSMyComSupportActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rootViewVisibleSizeRect);

            WindowManager wm = (WindowManager) MRGSMyComSupportActivity.this.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);

            // Height is the display height minus the visible frame height; for example, 1920 -
            // 1200 gives 720 pixels passed to onShowKeyboard.
            int keyboardHeight = displaymetrics.heightPixels - rootViewVisibleSizeRect.height();

            // Zero or negative means no keyboard, and the page is told size 0.
            if (keyboardHeight <= 0) {
                onHideKeyboard();
            } else {
                onShowKeyboard(keyboardHeight);
            }
        }
    };

    /**
     * Both keyboard methods call the page's window.keyboardSize, formatted with Locale.US so the
     * digits stay ASCII, and do nothing before the first page finishes.
     */
    public void onHideKeyboard() {
        if (pageLoaded)
            webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", 0));
    }

    public void onShowKeyboard(int value) {
        if (pageLoaded) webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", value));
    }

}
