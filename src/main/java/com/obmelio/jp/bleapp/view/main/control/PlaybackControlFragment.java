/*
 * Drives the playback page of a paired device: it shows the current input source and the
 * play/pause/stop, previous, next, repeat and shuffle buttons, and forwards taps to the shared
 * controller. Device status events arrive through onControlEvent and go to the refresh method for
 * that aspect, while syncPanels redraws everything at once. A TimerScheduler with two keyed timers
 * is state shared by the click handlers and the refresh code. One timer greys out the transport
 * buttons for five seconds after a command, and the other holds a single previous tap for half a
 * second to tell it apart from a double tap. The scheduler is created in onCreateView and its
 * timers are cancelled in onDestroyView, so refreshes that read it assume the view exists.
 */
package com.obmelio.jp.bleapp.view.main.control;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obmelio.jp.bleapp.AppServices;
import com.obmelio.jp.bleapp.LogConfig;
import com.obmelio.jp.bleapp.ResourceProvider;
import com.obmelio.jp.bleapp.control.DapDevice;
import com.obmelio.jp.bleapp.control.DeviceState;
import com.obmelio.jp.bleapp.control.PlaybackStatusHandler;
import com.obmelio.jp.bleapp.control.PowerStatusHandler;
import com.obmelio.jp.bleapp.util.TimerScheduler;
import com.obmelio.jp.bleapp.view.ScreenNavigator;
import com.obmelio.jp.bleapp.view.tips.TipManager;
import com.obmelio.pioneer.scsapp.R;

/**
 * Control fragment for playback
 */
public class PlaybackControlFragment extends BaseControlFragment {
    /**
     * Holds the timers for TIMER_LOCK_CONTROL and TIMER_RETRY_PREV; whether a key is still
     * scheduled is itself read as state by updateControlStates and by the previous handler.
     */
    private TimerScheduler controlLock;
    /**
     * Created in createPanels and null before then, so every use checks it first.
     */
    private TipManager.TipHandle overlay;

    ImageView backImage;
    private ImageView inputButton;

    private View controlFrame;
    private ImageButton playButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private Drawable playIcon;
    private Drawable pauseIcon;
    private Drawable stopIcon;

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Locking and refreshing first disables the play button, so a repeated tap during the
            // lock is ignored. The command is then chosen from the current status: while playing,
            // pause if the device offers it and stop otherwise; from any other status, play only
            // when it is offered.
            lockControlsTemporarily();
            updateControlStates();
            switch (controller.getDeviceState().getPlaybackStatus()) {
                case kPlay:
                    if (controller.getDeviceState().isPauseAvailable()) {
                        controller.pause();
                    } else {
                        controller.stop();
                    }
                    break;
                default:
                    if (controller.getDeviceState().isPlayAvailable()) {
                        controller.play();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With prev2 support, the first tap only arms a 500 ms timer whose expiry sends prev,
            // and a second tap before expiry cancels it and sends prev2 instead. Example: taps 300
            // ms apart send one prev2 and no prev, while a single tap sends prev after 500 ms.
            if (controller.getDeviceState().isPrev2Available()) {
                if (controlLock.isScheduled(TIMER_RETRY_PREV)) {
                    controlLock.cancel(TIMER_RETRY_PREV);
                    controller.prev2();
                } else {
                    scheduleDelayedPrev();
                }
            }
            // The lock comes after the timer branch, so the retry timer is already scheduled and
            // updateControlStates keeps the previous button enabled for a second tap.
            lockControlsTemporarily();
            updateControlStates();
            // Without prev2 support, the tap sends prev at once with no delay.
            if (!controller.getDeviceState().isPrev2Available()) {
                controller.prev();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Next is sent without an availability check here; updateControlStates disables the
            // button when the device does not offer next.
            lockControlsTemporarily();
            updateControlStates();
            controller.next();
        }
    };

    /**
     * Updates input icon
     */
    private void updateInputIcon() {
        // Sources without transport control (aux and the analog chain) hide the button frame but
        // keep its space; any other source value leaves the icon and the frame unchanged.
        if (controller != null) {
            switch (controller.getDeviceState().getPlaybackSource()) {
                case kBluetooth:
                    inputButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_input_bluetooth));
                    controlFrame.setVisibility(View.VISIBLE);
                    break;
                case kUsb:
                    inputButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_input_usb));
                    controlFrame.setVisibility(View.VISIBLE);
                    break;
                case kAux:
                    inputButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_input_aux));
                    controlFrame.setVisibility(View.INVISIBLE);
                    break;
                case kChain:
                    inputButton.setImageDrawable(getResources().getDrawable(R.drawable.cmn_input_analogchain));
                    controlFrame.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Recomputes visibility, enablement and opacity of every transport button from the device
     * state and the two timers. Buttons are usable only while the playback status is active and
     * the five-second lock is not running, and disabled ones are drawn at half opacity.
     */
    private void updateControlStates() {
        DeviceState state = controller.getDeviceState();
        boolean playbackAvailable =
                state.getPlaybackStatus().isActive() && !controlLock.isScheduled(TIMER_LOCK_CONTROL);

        // Pause/Play button
        playButton.setEnabled(playbackAvailable);
        if (playbackAvailable) {
            playButton.setAlpha(1f);
        } else {
            playButton.setAlpha(0.5f);
        }

        // Previous button
        prevButton.setVisibility(state.isPrevAvailable() || state.isPrev2Available() ? View.VISIBLE : View.INVISIBLE);
        // Previous stays enabled during the lock while the 500 ms retry timer runs, so the second
        // tap of a double tap reaches the handler; with plain prev available, it is always
        // enabled.
        prevButton.setEnabled(
                state.isPrevAvailable() || (state.isPrev2Available() && (playbackAvailable || controlLock.isScheduled(TIMER_RETRY_PREV))));
        // Opacity follows a different rule than enablement: with only plain prev available and
        // playback unavailable, the button stays enabled but is drawn at half opacity.
        if ((state.isPrevAvailable() || state.isPrev2Available()) && (playbackAvailable || controlLock.isScheduled(TIMER_RETRY_PREV))) {
            prevButton.setAlpha(1f);
        } else {
            prevButton.setAlpha(0.5f);
        }

        // Next button
        nextButton.setVisibility(state.isNextAvailable() ? View.VISIBLE : View.INVISIBLE);
        nextButton.setEnabled(state.isNextAvailable() && playbackAvailable);
        if (state.isNextAvailable() && playbackAvailable) {
            nextButton.setAlpha(1f);
        } else {
            nextButton.setAlpha(0.5f);
        }

        // Repeat button
        repeatButton.setVisibility(state.isRepeatAvailable() ? View.VISIBLE : View.INVISIBLE);
        // Repeat and shuffle change only visibility and enablement, never opacity.
        repeatButton.setEnabled(state.isRepeatAvailable() && playbackAvailable);

        // Shuffle button
        shuffleButton.setVisibility(state.isShuffleAvailable() ? View.VISIBLE : View.INVISIBLE);
        shuffleButton.setEnabled(state.isShuffleAvailable() && playbackAvailable);
    }

    private void updateShuffleIcon() {
        if (controller.getDeviceState().isShuffleAvailable()) {
            // A null mode is drawn as off; an unavailable feature, or a mode not listed, leaves
            // the icon unchanged.
            if (controller.getDeviceState().getShuffleMode() == null) {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.control_shuffle_off));
            } else {
                switch (controller.getDeviceState().getShuffleMode()) {
                    case kShuffleOff:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.control_shuffle_off));
                        break;
                    case kShuffleAll:
                        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.control_shuffle_on));
                        break;
                }
            }
        }
    }

    private void updateRepeatIcon() {
        if (controller.getDeviceState().isRepeatAvailable()) {
            if (controller.getDeviceState().getRepeatMode() == null) {
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.control_repeat_off));
            } else {
                switch (controller.getDeviceState().getRepeatMode()) {
                    case kRepeatOff:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.control_repeat_off));
                        break;
                    case kRepeatOne:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.control_repeat_one));
                        break;
                    case kRepeatAll:
                        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.control_repeat_all));
                        break;
                }
            }
        }
    }

    /**
     * Keys into controlLock, shared by the click handlers, the refresh code and
     * onOperationAvailabilityChanged.
     */
    private static final int TIMER_LOCK_CONTROL = 1;
    private static final int TIMER_RETRY_PREV = 2;

    private void lockControlsTemporarily() {
        // Cancelling first restarts the five-second window from this tap instead of keeping an
        // earlier deadline.
        controlLock.cancel(TIMER_LOCK_CONTROL);
        controlLock.scheduleDelayed(TIMER_LOCK_CONTROL, 5000 /* ms */,
                new Runnable() {
                    @Override
                    public void run() {
                        // On expiry, only the button states are recomputed, which re-enables them
                        // if playback is still active.
                        LogConfig.LogChannel.appTag.log("CONTROL_DISABLE_TIMER_TIMEOUT");
                        updateControlStates();
                    }
                });
    }

    private void scheduleDelayedPrev() {
        // Replacing any pending retry keeps at most one delayed prev queued.
        controlLock.cancel(TIMER_RETRY_PREV);
        controlLock.scheduleDelayed(TIMER_RETRY_PREV, 500 /* ms */, new Runnable() {
            @Override
            public void run() {
                updateControlStates();
                controller.prev();
            }
        });
    }

    private void onPlaybackStatusChanged() {
        // Only the kReadingWriting status refreshes the buttons here; any other status changes no
        // view in this method.
        if (controller.getDeviceState().getPlaybackStatus() != PlaybackStatusHandler.PlaybackState.kReadingWriting) {
            boolean wasPlayerPageAvailable = controller.getDeviceState().getPlaybackStatus().isActive();
            wasPlayerPageAvailable = controller.getDeviceState().getPlaybackStatus() == PlaybackStatusHandler.PlaybackState.kPlay;
        } else {
            updateControlStates();
        }
    }

    private void onOperationAvailabilityChanged() {
        if (controller.getDeviceState().getPlaybackStatus() != PlaybackStatusHandler.PlaybackState.kReadingWriting) {
            // A new availability report clears both timers, which drops a running lock and any
            // held previous tap, so that prev is never sent. The icons and button states are then
            // redrawn; reports that arrive during kReadingWriting are ignored.
            controlLock.cancel(TIMER_LOCK_CONTROL);
            controlLock.cancel(TIMER_RETRY_PREV);
            updatePlayPauseIcon();
            updateShuffleIcon();
            updateRepeatIcon();
            updateControlStates();
        }
    }

    private void updateBackground() {
        // Only the chill style gets the chill background; every other style uses the rave one.
        switch (controller.getDeviceState().getRaveMode().getStyle()) {
            case kChill:
                backImage.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.list_bg_chill));
                break;
            default:
                backImage.setImageDrawable(ResourceProvider.getInstance().getDrawable(R.drawable.list_bg_rave));
                break;
        }
    }

    /**
     * Generate new instance
     *
     * @param subPage position of this page in the pager
     * @return instance of fragment
     */
    public static PlaybackControlFragment newInstance(int subPage) {
        PlaybackControlFragment fragment = new PlaybackControlFragment();
        // The sub-page index goes in the arguments bundle under ScreenNavigator.subPageKey, so it
        // survives re-creation of the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt(ScreenNavigator.subPageKey, subPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // A Handler created without arguments posts to the current thread's looper, so timer
        // callbacks run on the thread that built the view and may update views directly.
        controlLock = new TimerScheduler(new Handler(), 3);

        backImage = (ImageView) root.findViewById(R.id.back_image);

        inputButton = (ImageView) root.findViewById(R.id.input_button);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input selector opens only once a controller is attached, and opening it also
                // hides the tip overlay.
                if (controller != null) {
                    ScreenNavigator.openInputSelect(getActivity(), controller);
                    if (overlay != null) {
                        overlay.hide(true);
                    }
                }
            }
        });

        controlFrame = root.findViewById(R.id.control_frame);

        playButton = (ImageButton) root.findViewById(R.id.play_button);
        prevButton = (ImageButton) root.findViewById(R.id.prev_button);
        nextButton = (ImageButton) root.findViewById(R.id.next_button);
        repeatButton = (ImageButton) root.findViewById(R.id.repeat_button);
        shuffleButton = (ImageButton) root.findViewById(R.id.random_button);

        // Loaded once here and swapped in by updatePlayPauseIcon.
        playIcon = getResources().getDrawable(R.drawable.control_play);
        pauseIcon = getResources().getDrawable(R.drawable.control_pause);
        stopIcon = getResources().getDrawable(R.drawable.control_stop);

        // Set click listeners for buttons
        playButton.setOnClickListener(playClickListener);
        prevButton.setOnClickListener(prevClickListener);
        nextButton.setOnClickListener(nextClickListener);
        // Repeat and shuffle send their command without a lock; their icons change only when the
        // device later reports the new mode.
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.repeat();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.shuffle();
            }
        });

        return root;
    }

    @Override
    protected void onControlEvent(DapDevice.StatusType type) {
        // Each status type refreshes only the part of the view it affects.
        switch (type) {
            case PLAYBACK_SOURCE:
                updateInputIcon();
                break;
            case PLAYBACK_STATUS:
                onPlaybackStatusChanged();
                break;
            case PLAYBACK_OPERATION_AVAILABILITY:
                onOperationAvailabilityChanged();
                break;
            case PLAYBACK_REPEAT:
                updateRepeatIcon();
                break;
            case PLAYBACK_SHUFFLE:
                updateShuffleIcon();
                break;
            case LIGHT:
                updateBackground();
                break;
            default:
                // Ignore event
                break;
        }
    }

    @Override
    protected void createPanels(TipManager manager, FrameLayout frame) {
        overlay = manager.new TipHandle(AppServices.BleFeature.CONTROL_PLAYBACK, frame);
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view that was never created; cancelling all timers stops queued
        // callbacks from touching views that are gone.
        if (controlLock != null) {
            controlLock.cancelAll();
        }
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_control_playback;
    }

    @Override
    protected void refreshPanels() {
        if (overlay != null) {
            // The tip is shown only while the device power state is kOn.
            if (controller.getDeviceState().getPowerMode() == PowerStatusHandler.PowerState.kOn) {
                overlay.show();
            } else {
                overlay.hide(false);
            }
        }
    }

    @Override
    protected void stopPanels() {
        if (overlay != null) {
            overlay.dismiss();
        }
    }

    @Override
    protected void syncPanels() {
        super.syncPanels();
        // Full redraw of background, input, button states and the three icons.
        updateBackground();
        updateInputIcon();
        updateControlStates();
        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    protected void updatePlayPauseIcon() {
        // The icon shows what a tap would do, matching the play handler: pause or stop while
        // playing, and play for any other status.
        if (controller.getDeviceState().getPlaybackStatus() == PlaybackStatusHandler.PlaybackState.kPlay) {
            if (controller.getDeviceState().isPauseAvailable()) {
                playButton.setImageDrawable(pauseIcon);
            } else {
                playButton.setImageDrawable(stopIcon);
            }
        } else {
            playButton.setImageDrawable(playIcon);
        }
    }

    @Override
    public DeviceState.DeviceMode getPageType() {
        return DeviceState.DeviceMode.PLAYER;
    }
}
