/*
 * Plays a video ad as an ImageAdView and adds extras on top: a click action chosen by ad format, a
 * skip button and countdown text placed in corners, and an end card shown when playback completes.
 * applyAudioSettings builds the click callback and stores it in clickListener.
 * createClickListener, called from setResumeListener and onStart, creates the overlays, and
 * clearOverlays removes them on start and on completion. onStall updates the countdown from
 * duration and the current position. The paused flag, guarded by lock3, tracks the pause/resume
 * toggle that clicks drive.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("UnusedReturnValue")
class AdOverlayView extends ImageAdView {
    private static final String LOG_TAG = AdOverlayView.class.getName();

    // this view itself, passed to the end cards
    @NonNull
    private final FrameLayout view;
    @NonNull
    private final FrameLayout container;
    @NonNull
    private final FiveAdController controller;

    /**
     * Guards paused, so two clicks cannot interleave while one checks and flips it.
     */
    private final Object lock3 = new Object();
    /**
     * Records that a click paused playback; it is flipped only while it still agrees with the
     * player, that is, while paused differs from isPlaying().
     */
    private boolean paused = false;

    /**
     * Null until createClickListener adds it and reset to null by clearOverlays; a button that
     * exists but has no parent is built again.
     */
    @Nullable
    private ImageView skipButton;

    @Nullable
    private TextView countdownText;

    AdOverlayView(@NonNull Context context,
                  AdCacheStore requestContext,
                  EventDispatcher cb,
                  @NonNull AdAssets cache,
                  @NonNull AdInfo selectedAd,
                  ConfigResponse.PlaybackSettings playbackSettings,
                  @NonNull final FrameLayout container,
                  @NonNull final FiveAdController controller) {
        // The video layout uses the selected ad's media size, the crop area's left and top, and
        // the position's width and height.
        super(context, requestContext, cb, cache, selectedAd, controller, playbackSettings, new VideoAdView.VideoLayout(selectedAd.mediaSize.width, selectedAd.mediaSize.height, selectedAd.cropArea.left, selectedAd.cropArea.top, selectedAd.position.width, selectedAd.position.height), true);
        this.view = this;
        this.container = container;
        this.controller = controller;
    }

    @Override
    final void applyAudioSettings() {
        super.applyAudioSettings();
        // The callback picks the current content's action by format, ignores clicks until playback
        // reaches the action's value in milliseconds, and then acts on the action type.
        VideoAdView.ClickCallback listener = new VideoAdView.ClickCallback() {
            @Override
            public final void onClick() {
                // User clicked on this ad.
                String functionTag = LOG_TAG;
                Ad.AdContent currentAdContent = controller.getCurrentAdInfo();
                if (currentAdContent == null) {
                    return;
                }

                final int triggerPositionMilliSeconds = getCurrentPosition();
                Ad.AdContent.ActionInfo actionInfo;
                // Each format reads its action from a different block; a null block,
                // CUSTOM_LAYOUT, VIDEO_REWARD or any other format ends the click here.
                switch (adResponse.format) {
                    case INTERSTITIAL_LANDSCAPE:
                        if (currentAdContent.actionBlock == null) return;
                        actionInfo = currentAdContent.actionBlock.action;
                        break;
                    case INTERSTITIAL_PORTRAIT:
                        if (currentAdContent.actionGroup == null) return;
                        actionInfo = currentAdContent.actionGroup.action;
                        break;
                    case IN_FEED:
                        if (currentAdContent.overlay == null) return;
                        actionInfo = currentAdContent.overlay.action;
                        break;
                    case BOUNCE:
                        if (currentAdContent.banner == null) return;
                        actionInfo = currentAdContent.banner.action;
                        break;
                    case W320_H180:
                        if (currentAdContent.endActions == null) return;
                        actionInfo = currentAdContent.endActions.action;
                        break;
                    case W300_H250:
                        if (currentAdContent.startActions == null) return;
                        actionInfo = currentAdContent.startActions.action;
                        break;
                    case CUSTOM_LAYOUT:
                        // intentional fall-through
                    case VIDEO_REWARD:
                        return;
                    default:
                        return;
                }

                // Ignore the click if the action info is null or if the click happens before trigger position.
                if (actionInfo == null || triggerPositionMilliSeconds < actionInfo.value) return;
                switch (actionInfo.type) {
                    case NONE:
                        return;
                    case PAUSE_RESUME: {
                        // The decision is made under the lock, but startPlayback and pausePlayback
                        // run after the lock is released.
                        boolean shouldPause = false;
                        boolean shouldResume = false;
                        synchronized (lock3) {
                            // Clicks before playback was requested, or after it stopped, change
                            // nothing.
                            if (!isStartRequested() || isStopped()) {
                                return;
                            }
                            // Example: paused false while playing flips paused to true and pauses;
                            // paused true while not playing flips it back and resumes; paused
                            // false while not playing changes nothing.
                            if (paused != isPlaying()) {
                                // we can change the state.
                                paused = !paused;
                                if (isPlaying()) {
                                    shouldPause = true;
                                } else {
                                    shouldResume = true;
                                }
                            }
                        }
                        if (shouldResume) {
                            startPlayback();
                        } else if (shouldPause) {
                            pausePlayback();
                        }
                    }
                    return;
                    case REDIRECT:
                        // REDIRECT hands the click position in milliseconds to the controller.
                        controller.onClick(triggerPositionMilliSeconds);
                        return;
                    case PLAY_IN_FULLSCREEN:
                        return;
                    case TOGGLE_SOUND:
                        // Toggles sound relative to the controller's current setting.
                        controller.toggleSound(!controller.soundEnabled.get());
                        return;
                }
            }
        };
        clickListener.set(listener);
    }

    @Override
    final void setResumeListener(VideoAdView.ResumeCallback r) {
        // Ensures the overlays exist before the base class takes the resume listener; overlays
        // that are still attached are kept.
        createClickListener();
        super.setResumeListener(r);
    }

    @Override
    public final void onStart(VideoAdView v) {
        // Old overlays are removed first, so each start builds fresh ones from the current ad
        // content.
        clearOverlays();
        createClickListener();
        super.onStart(v);
    }

    @Override
    public final void onStall(VideoAdView v) {
        // If reading the position throws IllegalStateException, the text is left unchanged and
        // super.onStall still runs.
        try {
            int currentPlaybackPosition = getCurrentPosition();
            int remainingTime = duration - currentPlaybackPosition;
            if (countdownText != null) {
                // Show the countdown text if the remaining time is less than or equal to 5 seconds.
                if (remainingTime > 5000) {
                    countdownText.setText("");
                } else {
                    // Integer division rounds down, so adding 1 shows the second in progress: 4200
                    // ms remaining shows 5, and 800 ms shows 1.
                    int remainingSecond = remainingTime / 1000 + 1;
                    countdownText.setText(String.valueOf(remainingSecond));
                }
            }
        } catch (IllegalStateException e) {
        }
        super.onStall(v);
    }

    @Override
    public final void onCompletion(VideoAdView v) {
        // The skip button and countdown are removed before any end card is built.
        clearOverlays();
        // Stays null, and no end card is shown, when there is no content or end screen, a replay
        // mode is set, the format is CUSTOM_LAYOUT or VIDEO_REWARD, the prompt mode is NONE, or
        // the prompt's data is null.
        AdHost endCard = null;
        Ad.AdContent adContent = controller.getCurrentAdInfo();
        if (adContent != null) {
            Ad.AdContent.EndScreenConfig endAction = adContent.endScreen;
            if (endAction != null) {
                // Replay modes show no end card.
                if (endAction.replayMode != Ad.AdContent.ReplayMode.REPLAY_WITH_BEACON && endAction.replayMode != Ad.AdContent.ReplayMode.REPLAY_WITHOUT_BEACON) {
                    switch (adResponse.format) {
                        case INTERSTITIAL_LANDSCAPE:
                        case INTERSTITIAL_PORTRAIT:
                        case IN_FEED:
                        case BOUNCE:
                        case W320_H180:
                        case W300_H250:
                            // OS_PROMPT needs imageInfo, HTML_PROMPT needs sprite, and LAST_FRAME
                            // needs size; the HTML and last-frame cards also receive this view and
                            // the container.
                            switch (endAction.promptMode) {
                                case NONE:
                                    break;
                                case OS_PROMPT: {
                                    if (endAction.imageInfo != null) {
                                        OsPromptAction dialog = new OsPromptAction(context2, this, controller, endAction.imageInfo);
                                        endCard = dialog;
                                    }
                                }
                                break;
                                case HTML_PROMPT: {
                                    if (endAction.sprite != null) {
                                        HtmlClickHandler dialog = new HtmlClickHandler(context2,
                                                cacheManager,
                                                this.adResponse,
                                                this,
                                                view,
                                                container,
                                                controller,
                                                endAction.sprite);
                                        endCard = dialog;
                                    }
                                }
                                break;
                                case LAST_FRAME: {
                                    if (endAction.size != null) {
                                        AdLayout dialog = new AdLayout(context2,
                                                cacheManager,
                                                this.adResponse,
                                                this,
                                                view,
                                                container,
                                                controller,
                                                endAction.size);
                                        endCard = dialog;
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                            break;
                        case CUSTOM_LAYOUT:
                            break;
                        case VIDEO_REWARD:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        if (endCard != null) {
            // The controller keeps a reference to the card, and stop is called on it before start.
            controller.endCard = endCard;
            endCard.stop();
            endCard.start();
        }

        // The base completion handling runs after any end card has started.
        super.onCompletion(v);
    }

    // Create the skip button and the countdown text, if needed and not already attached.
    private void createClickListener() {
        // Number of buttons already placed in each position group.
        int numButtons[] = new int[]{0, 0, 0, 0, 0};

        @Nullable Ad.AdContent currentAdContent = controller.getCurrentAdInfo();
        if (currentAdContent == null || currentAdContent.corners == null) {
            return;
        }
        Ad.AdContent.CornerSettings buttons = currentAdContent.corners;

        // Button size comes from the position size, while placement and text use the media size.
        int logicalButtonSize = ViewUtils.computeButtonSize(adResponse.position.width, adResponse.position.height);
        int logicalWidth = adResponse.mediaSize.width;
        int logicalHeight = adResponse.mediaSize.height;

        // A button that is still attached is kept, so the repeated calls from setResumeListener
        // and onStart add no duplicate.
        if (buttons.primaryCorner != Ad.AdContent.CornerPosition.NONE && (skipButton == null || skipButton.getParent() == null)) {
            // make skip button, if it's not already created or put in the view hierarchy.
            skipButton = ViewUtils.createSkipButton(context2);
            addView(skipButton, ViewUtils.createButtonLayoutParams(buttons.primaryCorner, logicalButtonSize, numButtons[buttons.primaryCorner.code]++, logicalWidth, logicalHeight));
        }

        if (buttons.secondaryCorner != Ad.AdContent.CornerPosition.NONE && (countdownText == null || countdownText.getParent() == null)) {
            countdownText = ViewUtils.createCountdownText(context2, logicalWidth, logicalHeight);
            addView(countdownText, ViewUtils.createButtonLayoutParams(buttons.secondaryCorner, logicalButtonSize, numButtons[buttons.secondaryCorner.code]++, logicalWidth, logicalHeight));
        }
    }

    /**
     * Detaches both overlays and nulls the fields, so the next createClickListener builds new
     * views.
     */
    private void clearOverlays() {
        ViewUtils.removeFromParent(skipButton);
        skipButton = null;

        ViewUtils.removeFromParent(countdownText);
        countdownText = null;
    }
}
