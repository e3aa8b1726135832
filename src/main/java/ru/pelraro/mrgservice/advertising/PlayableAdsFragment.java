/*
 * Hosts a playable ad in a full-screen dialog: a WebView shows the ad from HTML text or from a
 * local file, over an optional background image, with a progress spinner and a close button that
 * has its own progress ring. A PlayableAdsController, built from the fragment arguments in
 * onCreate, receives lifecycle, back-press and close-click events and calls back into the public
 * show, hide, load and setter methods. The controller is told about the views only after setupView
 * has assigned every view field. On API 28+ the close button and its ring are moved clear of a
 * display cutout.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.PlayableAdsController;

public class PlayableAdsFragment extends DialogFragment {
    private PlayableAdsController controller;
    private ProgressBar progressBar;
    private ImageView backgroundImage;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private WebView webView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // Created before any view exists, so the dialog's back handler and onCreateView can rely
        // on it; the arguments bundle is handed over as is.
        controller = new PlayableAdsController(this, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key goes to the controller instead of the default Dialog handling, so pressing
        // back does not dismiss the ad by itself.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);

        // Called only after setupView has filled the view fields, so controller callbacks into
        // show, hide or load methods find views rather than nulls.
        controller.onViewCreated();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.playable_ads, container, false);

        // Fields must be assigned before setupCloseButton runs, because
        // setCloseButtonCleanBackground reads the closeButton and closeProgress fields, not its
        // parameters.
        this.webView = rootView.findViewById(R.id.webview);
        this.backgroundImage = rootView.findViewById(R.id.image);
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.progressBar = rootView.findViewById(R.id.progress_bar);

        this.closeProgress = rootView.findViewById(R.id.close_progress);


        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setFullScreenMode ignores hasFocus, so the immersive flags are reapplied on every
            // focus change, whether focus is gained or lost.
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return rootView;
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // The button starts with ic_close_back and a visible ring; setCloseButtonBackground later
        // swaps to the plain close icon.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });

        // Cutout handling is registered only on API 28+, where WindowInsets.getDisplayCutout
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;

                }
            });
            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;

                }
            });
        }
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    /**
     * This state keeps whatever text and ring progress the controller set through
     * setCloseButtonText and setCloseButtonProgress.
     */
    public void setCloseButtonCleanBackground() {

        VectorDrawableCompat closeImage = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_close_back,
                null
        );

        closeButton.setBackground(closeImage);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonBackground() {
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_close,
                null
        );
        // Clearing the text keeps it from drawing over the close icon; INVISIBLE hides the ring
        // but keeps its layout space.
        closeButton.setText("");
        closeButton.setBackground(closeImage);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // A minimum of 1 lets the ad's own small font sizes render as written instead of being
        // raised by WebView defaults.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        // turn off web view safe browsing
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void updatePosition(View v, WindowInsets windowInsets) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                windowInsets.getDisplayCutout() != null) { // if device has notches
            // the tag marks a view whose margins were already shifted by the cutout insets
            Boolean applyed = (Boolean) v.getTag();
            // Example: a safe top inset of 80 px turns topMargin 16 into 96 on the first pass;
            // later inset passes leave it at 96.
            if (applyed == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                params.rightMargin += windowInsets.getDisplayCutout().getSafeInsetRight();
                params.topMargin += windowInsets.getDisplayCutout().getSafeInsetTop();
                v.setTag(true);
                v.setLayoutParams(params);
                v.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showImageBackground(Drawable image) {
        backgroundImage.setImageDrawable(image);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    private void setFullScreenMode() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getDialog().getWindow().getDecorView();
            // Layout flags let content extend under the system bars, and the hide flags remove the
            // status and navigation bars.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // Sticky immersive lets the bars reappear briefly on a swipe and hide again
                // without clearing these flags.
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void showAdsData(String data) {
        // A null base URL loads the page as about:blank, so relative links in the HTML have
        // nothing to resolve against.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    public void showAdsFromFilePath(String filePath) {
        String adsPath = new String("file://" + filePath);
        webView.loadUrl(adsPath);
    }
}
