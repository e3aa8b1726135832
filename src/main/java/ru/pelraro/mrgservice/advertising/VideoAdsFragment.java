/*
 * Shows a video ad in a full-screen dialog, with an image banner, a close button with a progress
 * ring, a mute button and a loading spinner. In onCreate it builds a VideoAdsController from the
 * fragment arguments. Back presses, clicks, video touches, video prepared and completion events,
 * and pause and resume are all passed to that controller. The controller then drives the screen
 * through the public show, hide and set methods. On Android P and later the buttons are moved
 * clear of a display cutout, and each window focus change sets the immersive full-screen flags
 * again.
 */
package ru.pelraro.mrgservice.advertising;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.controllers.VideoAdsController;

public class VideoAdsFragment extends DialogFragment {

    private VideoView videoView;
    private ImageView imageView;
    private TextView closeButton;
    private ImageButton muteButton;
    private ProgressBar progressBar;
    private ProgressBar closeProgress;
    /**
     * Set in onCreate and read by every listener below, so the dialog and view callbacks rely on
     * onCreate having run first.
     */
    private VideoAdsController controller;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Built here rather than in onCreateView, so the back handler in onCreateDialog and all
        // view listeners find it already set.
        controller = new VideoAdsController(this, data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onBackPressed is overridden without calling super, so the back key never cancels the
        // dialog itself; the controller decides whether to close.
        Dialog dialog = new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // All view fields are found and wired before onViewCreated, so the controller can call the
        // show, hide and set methods right away.
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }


    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.video_ads, container, false);
        videoView = root.findViewById(R.id.video);
        imageView = root.findViewById(R.id.image);
        closeButton = root.findViewById(R.id.close_button);
        progressBar = root.findViewById(R.id.progress_bar);
        closeProgress = root.findViewById(R.id.close_progress);
        muteButton = root.findViewById(R.id.mute_button);
        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);

        // hasFocus is ignored, so the full-screen flags are set again on every gain or loss of
        // focus, for example after a system dialog brings the bars back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(final boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return root;
    }

    private void setupCloseButton(TextView closeButton, final ProgressBar closeProgress) {
        // Uses the closeButton and closeProgress fields, not the parameters, so setupView must
        // assign those fields before calling this method.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });

        // Inset listeners are installed only from P on, where WindowInsets can report a display
        // cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });

            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onImageClick();
            }
        });
    }

    private void setupMuteButton(ImageButton muteButton) {
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onMuteButtonClick();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN reaches the controller, so each gesture counts once. Returning
                // true there keeps the rest of the gesture on this view, where it is then ignored.
                boolean eventConsumed = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    controller.onVideoTouch();
                    eventConsumed = true;
                }
                return eventConsumed;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer media) {
                controller.onVideoComplete(media);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer media) {
                controller.onVideoPrepared(media);
            }
        });
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonCleanBackground() {
        // Countdown look: the countdown text sits over this back image, and the progress ring is
        // shown.
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(closeImage);
        closeProgress.setVisibility(View.VISIBLE);

    }

    /**
     * Final look: the text is cleared, the close icon is shown and the progress ring is hidden
     * while keeping its layout space.
     */
    public void setCloseButtonBackground() {
        VectorDrawableCompat closeImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(closeImage);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showUnmutedButton() {
        VectorDrawableCompat unmuteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(unmuteDrawable);
    }

    /**
     * Shows the sound-off icon; showUnmutedButton shows the sound-on icon instead.
     */
    public void showMuteddButton() {
        VectorDrawableCompat muteDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
        muteButton.setImageDrawable(muteDrawable);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        muteButton.setVisibility(View.INVISIBLE);

    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void hideImageBanner() {
        imageView.setVisibility(View.INVISIBLE);
    }

    public void showVideoView() {
        videoView.setVisibility(View.VISIBLE);
    }

    public void hideVideoView() {
            // Fades the video to alpha 0 over 20 ms and only then sets it to GONE, so the layout
            // changes after the fade ends.
            videoView.animate().alpha(0.0f).setDuration(20L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    videoView.setVisibility(View.GONE);
                }
            });
    }

    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            // A null tag means the cutout margins have not been added yet; after the first pass
            // the tag is true, so later inset dispatches leave the margins alone.
            Boolean applyed = (Boolean) view.getTag();
            if (applyed == null) {
                // This cast requires the view's parent to be a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                // Both side margins grow by the sum of the left and right insets, so the view
                // clears a cutout on either side. For example, left 0 and right 80 add 80 to both
                // leftMargin and rightMargin.
                params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
                params.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
                params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                params.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();
                // mark view as updated so the cutout margins are applied only once
                view.setTag(true);
                view.setLayoutParams(params);
                //request layout
                view.requestLayout();
                insets.consumeDisplayCutout();
            }
        }
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // GONE, unlike the INVISIBLE used by the other hide methods, so the spinner frees its
        // layout space.
        progressBar.setVisibility(View.GONE);
    }

    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Needs the dialog's window, which exists once the root view is attached and receiving
            // focus events.
            View decorView = getDialog().getWindow().getDecorView();
            // Lays content out under the status and navigation bars and hides both bars. STICKY,
            // from KitKat on, lets bars the user swipes in hide again without clearing these
            // flags.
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

    public void showVideoAdFromPath(String filePath) {
        // Setting the path starts preparing the video; the onPrepared listener then passes the
        // MediaPlayer to the controller. Nothing here starts playback.
        videoView.setVideoPath(filePath);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
