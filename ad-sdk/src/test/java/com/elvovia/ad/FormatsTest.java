/*
 * Drives each public ad format through the calls an app makes, against one local AdServer and one
 * engine shared by all tests, started with every format by the first setUp. Each test gets a fresh
 * activity with a FrameLayout root, waits until the slot's ad is cached, builds the format's view,
 * loads it, hands it a video surface by hand and checks the listener's event strings, which record
 * the ad state at load, start and close. Helpers sleep and step the main looper so the player's
 * threads and posted work can run. The last tests check refusals: an unknown slot, a slot with no
 * ad and loading switched off.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public format through the app's calls, against the ad server stand-in (app 10001): load,
 * show, sound, click, close and the state at each step; then a slot's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
    private static AdServer server;
    /**
     * The await helpers poll this list while callbacks append to it; a copy-on-write list lets
     * them read without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private FrameLayout root;

    /**
     * Each callback logs one string; load, start and close append the ad's state at that moment,
     * so awaiting "load LOADED" also checks the state.
     */
    private final FiveAdListener listener = new FiveAdListener() {
        @Override public void onFiveAdLoad(FiveAdInterface ad) { events.add("load " + ad.getState()); }
        @Override public void onFiveAdError(FiveAdInterface ad, ErrorCode code) { events.add("error " + code.toInt()); }
        @Override public void onFiveAdClick(FiveAdInterface ad) { events.add("click"); }
        @Override public void onFiveAdClose(FiveAdInterface ad) { events.add("close " + ad.getState()); }
        @Override public void onFiveAdStart(FiveAdInterface ad) { events.add("start " + ad.getState()); }
        @Override public void onFiveAdPause(FiveAdInterface ad) { events.add("pause"); }
        @Override public void onFiveAdResume(FiveAdInterface ad) { events.add("resume"); }
        @Override public void onFiveAdViewThrough(FiveAdInterface ad) { events.add("viewthrough"); }
        @Override public void onFiveAdReplay(FiveAdInterface ad) { events.add("replay"); }
    };

    /** One engine for the process: the app starts the SDK once, with every format. */
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // The server is static: only the first test starts it and initializes the engine, and
        // later tests reuse both, so their ads may already be cached.
        if (server == null) {
            server = AdServer.start(0);
            System.setProperty(AdUrlBuilder2.SERVER_SETTING, server.url());
            FiveAdConfig config = new FiveAdConfig("10001");
            config.formats = EnumSet.allOf(FiveAdFormat.class);
            // Robolectric gives each test an application of its own; the engine keeps the first,
            // whose activities start in the test running.
            FiveAd.initialize(new ContextWrapper(activity.getApplicationContext()) {
                @Override
                public void startActivity(Intent intent) {
                    // Click intents land on the current test's application, where
                    // assertClickRequest reads them with getNextStartedActivity.
                    RuntimeEnvironment.getApplication().startActivity(intent);
                }
            }, config);
        }
        // Loading is switched on before every test because the engine is shared and
        // noAdLoadsWhileLoadingIsOff turns it off.
        FiveAd.getSingleton().enableLoading(true);
    }

    /** Waits for the engine to hold the slot's ad with all its files. */
    private static void awaitCached(FiveAdFormat format, String slot) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 s; it does not fail on its own, so a missing ad
        // shows up at the test's later await.
        AdSelector ads = AppEnvironment.getInstance().components.adLoader;
        for (int i = 0; i < 200 && !ads.selectAd(format, slot).success; i++) {
            Thread.sleep(50);
        }
    }

    /** Lets the player's threads and the main looper run until the event has come. */
    private void await(String event) throws InterruptedException {
        awaitPlaying(event, 0);
    }

    /** The same while the video plays on: the main looper's clock moves on with the frames. */
    private void awaitPlaying(String event, int frameMs) throws InterruptedException {
        // Each step sleeps 5 ms for the worker threads, then runs the main looper's due tasks and
        // moves its clock frameMs ahead; at 10 ms that is up to 15 s of looper time over 1500
        // steps, at 0 only tasks already due run.
        for (int i = 0; i < 1500 && !events.contains(event); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMs));
        }
        // The failure message lists the events that did come.
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    /**
     * Depth-first search that includes the starting view itself, appends matches to found in tree
     * order and returns that same list.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static View described(View view, String description) {
        for (View v : find(view, View.class, new ArrayList<View>())) {
            // A view matches by content description or, for a TextView, by its text;
            // String.valueOf turns a missing description into the text null, so such a view only
            // matches by its text.
            if (description.contentEquals(String.valueOf(v.getContentDescription()))
                    || v instanceof android.widget.TextView && description.contentEquals(((android.widget.TextView) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no view " + description);
    }

    /** The system's part: drawing gives the shown video its surface. */
    private static TextureView surfaceAvailable(View view) {
        // Nothing draws in the test, so the first TextureView in the tree gets its listener's
        // availability call directly, with a new SurfaceTexture and a 320x180 size.
        TextureView texture = find(view, TextureView.class, new ArrayList<TextureView>()).get(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        return texture;
    }

    /** The click opened the server's click URL for the slot. */
    private void assertClickRequest(String slot) throws InterruptedException {
        await("click");
        // Idling runs the work the click posted to the main looper, so the started activity is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        Uri url = opened.getData();
        // The opened URL must come from this server's /bc path, with the REDIRECT tracking code as
        // tp and the slot id as sl.
        assertEquals(Uri.parse(server.url()).getPort(), url.getPort());
        assertEquals("/bc", url.getPath());
        assertEquals(String.valueOf(TrackingEventType.REDIRECT.code), url.getQueryParameter("tp"));
        assertEquals(slot, url.getQueryParameter("sl"));
    }

    private static void tap(View view, float x, float y) {
        // A down and an up at the same point, 50 ms apart in event time, dispatched straight to
        // the view so its touch handling sees a short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void w320h180() throws Exception {
        awaitCached(FiveAdFormat.W320_H180, "w320h180");
        FiveAdW320H180 ad = new FiveAdW320H180(activity, "w320h180", 320);
        ad.setListener(listener);
        root.addView(ad);
        // A new view is NOT_LOADED until loadAd.
        assertEquals(FiveAdState.NOT_LOADED, ad.getState());

        ad.loadAd();
        await("load LOADED");
        // At a width of 320 the 320x180 format gives a logical height of 180.
        assertEquals(180, ad.getLogicalHeight());
        assertEquals("video-w320h180", AppEnvironment.getInstance().components.adLoader
                .selectAd(FiveAdFormat.W320_H180, "w320h180").value.source.adId);

        ad.enableSound(false);
        assertFalse(ad.isSoundEnabled());
        // With sound off, the button described as Sound off turns sound back on when clicked.
        described(ad, "Sound off").performClick();
        assertTrue(ad.isSoundEnabled());

        TextureView video = surfaceAvailable(ad);
        await("start SHOWING");
        // A click on the video itself is a redirect click, checked through the opened URL.
        video.performClick();
        assertClickRequest("w320h180");
        awaitPlaying("viewthrough", 10);
        // Viewing through does not close the ad: the state stays SHOWING.
        assertEquals(FiveAdState.SHOWING, ad.getState());
    }

    @Test
    public void w300h250EndsOnItsImage() throws Exception {
        awaitCached(FiveAdFormat.W300_H250, "w300h250");
        FiveAdW300H250 ad = new FiveAdW300H250(activity, "w300h250", 300);
        ad.setListener(listener);
        root.addView(ad);
        ad.loadAd();
        await("load LOADED");
        // The layout params carry the format's height of 250 at a width of 300.
        assertEquals(250, ad.getLayoutParams().height);
        surfaceAvailable(ad);
        await("start SHOWING");
        awaitPlaying("viewthrough", 10);

        // the last frame's card: the ad's image, taking taps, with its close button
        boolean card = false;
        // The card is an ImageView with a click listener and no content description, which tells
        // it apart from the described Close button.
        for (View image : find(ad, android.widget.ImageView.class, new ArrayList<>())) {
            card |= image.hasOnClickListeners() && image.getContentDescription() == null;
        }
        assertTrue(card);
        described(ad, "Close").performClick();
        await("close CLOSED");
    }

    @Test
    public void inFeedClickFromItsTemplate() throws Exception {
        awaitCached(FiveAdFormat.IN_FEED, "infeed");
        FiveAdInFeed ad = new FiveAdInFeed(activity, "infeed", 640);
        ad.setListener(listener);
        root.addView(ad);
        ad.loadAd();
        await("load LOADED");
        // the template's 320x180 at a width of 640
        assertEquals(360, ad.getLogicalHeight());
        surfaceAvailable(ad);
        await("start SHOWING");

        // The link is taken from the HTML the WebView was given; shouldOverrideUrlLoading
        // returning true means the client handles the link itself, here as an ad click, instead of
        // loading it.
        WebView page = find(ad, WebView.class, new ArrayList<WebView>()).get(0);
        Matcher link = Pattern.compile("href='([^']*)'").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        assertClickRequest("infeed");
    }

    @Test
    public void bounceShowsOnScroll() throws Exception {
        awaitCached(FiveAdFormat.BOUNCE, "bounce");
        FiveAdBounce ad = new FiveAdBounce(activity, "bounce", 320);
        ad.setListener(listener);
        ScrollView feed = new ScrollView(activity);
        feed.addView(new View(activity));
        root.addView(feed);
        // The bounce attaches to the feed; after loading, the root still holds only the feed, as
        // nothing shows before a scroll.
        ad.setTargetView(feed);
        ad.loadAd();
        await("load LOADED");
        assertEquals(1, root.getChildCount());

        // scrolled to the end of the feed: the bounce comes in over it
        ad.onScrollChanged(0, 0, 0, 0);
        // The bounce view is added to the root, the feed's parent, as its second child.
        assertEquals(2, root.getChildCount());
        View bounce = root.getChildAt(1);
        assertEquals(View.VISIBLE, bounce.getVisibility());
        surfaceAvailable(bounce);
        await("start SHOWING");
        for (View image : find(bounce, android.widget.ImageView.class, new ArrayList<>())) {
            // Only images with a click listener are tapped.
            if (image.hasOnClickListeners()) {
                image.performClick();
            }
        }
        assertClickRequest("bounce");

        // destroy takes the bounce back out of the root.
        ad.destroy();
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void customLayout() throws Exception {
        awaitCached(FiveAdFormat.CUSTOM_LAYOUT, "custom-layout");
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "custom-layout", 640);
        ad.setListener(listener);
        // The ad loads before it is attached, so its logical size is known first.
        ad.loadAd();
        await("load LOADED");
        assertEquals(640, ad.getLogicalWidth());
        assertEquals(360, ad.getLogicalHeight());
        // Attached at exactly its logical size; after idling, measure and layout are run by hand
        // so the container has real bounds before taps at coordinates reach its areas.
        root.addView(ad, new FrameLayout.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        ad.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        ad.layout(0, 0, 640, 360);
        surfaceAvailable(ad);
        await("start SHOWING");
        ad.enableSound(false);
        assertFalse(ad.isSoundEnabled());

        // the layout's click area over the video: a redirect
        tap(ad.adController.getContainer(), 100, 100);
        assertClickRequest("custom-layout");
        // its close area in the top right corner
        tap(ad.adController.getContainer(), 620, 20);
        await("close CLOSED");
    }

    @Test
    public void nativeAdClickAndTexts() throws Exception {
        awaitCached(FiveAdFormat.CUSTOM_LAYOUT, "custom-layout");
        // FiveAdNative uses the custom-layout slot and exposes the ad's texts and a video view for
        // the app to place.
        FiveAdNative ad = new FiveAdNative(activity, "custom-layout");
        ad.setListener(listener);
        ad.loadAd();
        await("load LOADED");
        assertEquals("HTML layout", ad.getAdTitle());
        assertEquals("Advertiser G", ad.getAdvertiserName());
        assertEquals("Open", ad.getButtonText());
        root.addView(ad.getVideoView());
        surfaceAvailable(ad.getVideoView());
        await("start SHOWING");
        // click() is the app's own call; no view is touched.
        ad.click();
        assertClickRequest("custom-layout");
    }

    @Test
    public void videoRewardFullScreen() throws Exception {
        awaitCached(FiveAdFormat.VIDEO_REWARD, "video-reward");
        FiveAdVideoReward ad = new FiveAdVideoReward(activity, "video-reward");
        ad.setListener(listener);
        // show() refuses before loading and returns false.
        assertFalse(ad.show());
        ad.loadAd();
        await("load LOADED");
        assertTrue(ad.show());
        shadowOf(Looper.getMainLooper()).idle();
        // The idle runs the work show() posted, so the dialog is showing when it is fetched.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        surfaceAvailable(dialog.getWindow().getDecorView());
        await("start SHOWING");
        ad.enableSound(false);
        assertFalse(ad.isSoundEnabled());
        awaitPlaying("viewthrough", 10);

        // the end: its call to action, then the back key closes it
        described(dialog.getWindow().getDecorView(), "Learn more");
        dialog.onBackPressed();
        await("close CLOSED");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void interstitialLoadsAndShows() throws Exception {
        awaitCached(FiveAdFormat.VIDEO_REWARD, "video-reward");
        // The interstitial loads from the video-reward slot.
        FiveAdInterstitial ad = new FiveAdInterstitial(activity, "video-reward");
        ad.setListener(listener);
        ad.loadAd();
        await("load LOADED");
        assertTrue(ad.show());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownSlotIsRefused() throws Exception {
        // Waiting for a cached ad first means the engine is ready, so the error comes from the
        // slot id and not from an empty cache.
        awaitCached(FiveAdFormat.W320_H180, "w320h180");
        FiveAdW320H180 ad = new FiveAdW320H180(activity, "no-such-slot", 320);
        ad.setListener(listener);
        ad.loadAd();
        await("error " + FiveAdListener.ErrorCode.BAD_SLOT_ID.toInt());
        assertEquals(FiveAdState.ERROR, ad.getState());
    }

    @Test
    public void checkedSlotWithoutAnAdIsNoFill() throws Exception {
        awaitCached(FiveAdFormat.CUSTOM_LAYOUT, "custom-layout");
        // nofill is a checked slot with no ad held for it, so the load ends in NO_FILL rather than
        // BAD_SLOT_ID.
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, "nofill", 320);
        ad.setListener(listener);
        ad.loadAd();
        await("error " + FiveAdListener.ErrorCode.NO_FILL.toInt());
        assertEquals(FiveAdState.ERROR, ad.getState());
    }

    @Test
    public void noAdLoadsWhileLoadingIsOff() throws Exception {
        awaitCached(FiveAdFormat.W320_H180, "w320h180");
        FiveAd.getSingleton().enableLoading(false);
        assertFalse(FiveAd.getSingleton().isLoadingEnabled());
        FiveAdW320H180 banner = new FiveAdW320H180(activity, "w320h180", 320);
        banner.setListener(listener);
        banner.loadAd();
        FiveAdVideoReward reward = new FiveAdVideoReward(activity, "video-reward");
        reward.setListener(listener);
        reward.loadAd();
        // Both refusals reach the listener once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly two events, error code 10 for each ad and no load, show that neither load went
        // through.
        assertEquals("[error 10, error 10]", events.toString());
        assertEquals(FiveAdState.ERROR, banner.getState());
        assertEquals(FiveAdState.ERROR, reward.getState());
    }
}
