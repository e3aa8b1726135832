/*
 * Shows a static image ad in a translucent full-screen dialog: an image inside a clickable
 * container, a close button plus a separate close area, and a progress spinner. A
 * StaticAdsController, built from the fragment arguments, receives lifecycle, back-press, close
 * and image-click events and calls back into the public show, hide, drawable and positionImageView
 * methods. positionImageView scales the container to fit the root view with the image's aspect
 * ratio kept and centres it with margins. On API 28+ those margins are widened once per view by
 * the display cutout insets, and a view tag stops the shift from being applied twice.
 */
package ru.pelraro.mrgservice.advertising;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.controllers.StaticAdsController;

public class StaticAdsFragment extends DialogFragment {
    private StaticAdsController controller;
    private ProgressBar progressBar;
    private ImageView imageView;
    private ImageButton closeButton;
    private FrameLayout closeSpace;
    private FrameLayout imageContainer;
    private FrameLayout rootView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle data = getArguments();
        // Created before any view exists, so the dialog's back handler and onCreateView can rely
        // on it.
        controller = new StaticAdsController(this, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key goes to the controller instead of the default Dialog handling, so back
        // alone does not dismiss the ad.
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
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

        // Called only after setupView has filled the view fields, so the controller can call the
        // show, hide and positioning methods on real views.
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
        // Kept as a FrameLayout field because positionImageView reads its measured size to fit the
        // image.
        this.rootView = (FrameLayout)inflater.inflate(R.layout.static_ads, container, false);
        this.imageContainer = rootView.findViewById(R.id.image_container);
        this.imageView = rootView.findViewById(R.id.image);
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.closeSpace = rootView.findViewById(R.id.close_space);
        this.progressBar = rootView.findViewById(R.id.progress_bar);


        setupCloseButton();
        setupImageContainer();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }

        return rootView;
    }

    private void setupCloseButton() {
        setCloseButtonBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });
        // The close area calls the same controller method as the button, so either view closes the
        // ad the same way.
        closeSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onCloseButtonClick();
            }
        });
    }

    private void setupImageContainer() {
        // Any tap inside the container, not only on the image pixels, counts as an image click.
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onImageClick();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;

                }
            });
        }
    }

    public void setCloseButtonBackground() {
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_close,
                null
        );

        closeButton.setBackground(closeImage);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void updatePosition(View v, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                windowInsets.getDisplayCutout() != null) { // if device has notches
            // the tag marks a view whose margins were already shifted by the cutout insets
            Boolean applyed = (Boolean) v.getTag();
            if (applyed == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
                // Left and right margins each grow by the sum of both side insets, so the
                // container stays horizontally centred; a right-only inset of 90 px adds 90 to
                // both sides.
                params.leftMargin += windowInsets.getDisplayCutout().getSafeInsetLeft() + windowInsets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin += windowInsets.getDisplayCutout().getSafeInsetRight() + windowInsets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += windowInsets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin += windowInsets.getDisplayCutout().getSafeInsetBottom();
                v.setTag(true);
                v.setLayoutParams(params);
                v.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }

    /**
    * Resizes container with image in it and centers it to root.
    * Uses width/height given as params.
    */
    public void positionImageView(float imageWidth, float imageHeight) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + imageWidth + " h - " + imageHeight);
        getRootViewRect();
        // These are measured sizes, so this method must run after the root has been measured;
        // before that both are 0, the factor becomes 0 and the container shrinks to 0x0.
        int maxWidth = rootView.getMeasuredWidth();
        int maxHeight = rootView.getMeasuredHeight();

        // resize image to fit in root view borders
        float factor = Math.min(maxWidth / imageWidth, maxHeight / imageHeight);
        int viewWidth = (int)(imageWidth * factor);
        int viewHeight = (int)(imageHeight * factor);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        final FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        // Continuing the example, leftMargin is (1080 - 960) / 2 = 60 and topMargin is (1920 -
        // 1920) / 2 = 0.
        params.leftMargin= (maxWidth  - viewWidth) / 2;
        params.topMargin= (maxHeight - viewHeight)/ 2;
        // Adding the old margins carries over any cutout shift already applied, which
        // updatePosition will not add again because the view's tag is already set.
        params.leftMargin += oldParams.leftMargin;
        params.topMargin += oldParams.topMargin;
        params.rightMargin += oldParams.rightMargin;
        params.bottomMargin += oldParams.bottomMargin;
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + params.leftMargin + " tmargin - " + params.topMargin);
        imageContainer.setLayoutParams(params);
        imageContainer.requestLayout();

        // The listener is registered again on the container; once the tag is set, later inset
        // passes leave these margins unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageContainer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                    updatePosition(view, windowInsets);
                    return windowInsets;

                }
            });
        }
    }

    private Rect getRootViewRect() {
        // Reads the default display's size in pixels and logs it; the rectangle always starts at
        // 0,0.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        Rect r = new Rect(0,0,dm.widthPixels, dm.heightPixels);
        MRGSLog.d("MRGSAdvertising root rect size: w - " + dm.widthPixels + " h - " + dm.heightPixels);
        return r;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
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

    public void showImageAdDrawable(Drawable drawable) {
        // Only sets the image; sizing is done separately through positionImageView.
        imageView.setImageDrawable(drawable);
    }
}
