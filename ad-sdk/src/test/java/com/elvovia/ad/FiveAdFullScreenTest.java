/*
 * Drives FiveAdFullScreen end to end against a local AdServer. setUp points the SDK at the server,
 * initializes it for custom layouts and polls the shared selector until an ad for custom-layout is
 * cached, up to 100 times, 100 ms apart. Each test loads a full-screen ad with a listener that
 * records event names in a thread-safe list. await idles the main looper until the whole list
 * matches. Tests also check the dialog, the activity's requested orientation and the requests the
 * server logged.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * FiveAdFullScreen against the ad server stand-in: a loaded custom layout in a full-screen dialog,
 * its events passed on with the full-screen ad as their source. The video gets no surface here, so
 * it does not play on its own: its start and its end are reported as the video view reports them.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveAdFullScreenTest {
    private AdServer server;
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(0);
        System.setProperty(AdUrlBuilder2.SERVER_SETTING, server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FiveAdConfig config = new FiveAdConfig("10001");
        config.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT);
        FiveAd.initialize(activity.getApplication(), config);
        AdSelector cache = AppEnvironment.getInstance().components.adLoader;
        // Each later load finds a cached ad only once this returns success, so the wait happens
        // here and not inside the tests.
        for (int i = 0; i < 100 && !cache.selectAd(FiveAdFormat.CUSTOM_LAYOUT, "custom-layout").success; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        System.clearProperty(AdUrlBuilder2.SERVER_SETTING);
        server.stop();
    }

    /** Records each event, and whether the full-screen ad was its source. */
    private FiveAdListener recorder(final FiveAdInterface source) {
        return new FiveAdListener() {
            private void add(String event, FiveAdInterface ad) {
                // An event whose source is not the full-screen ad is recorded with that source
                // appended, so it never matches an expected name.
                events.add(ad == source ? event : event + " from " + ad);
            }

            @Override public void onFiveAdLoad(FiveAdInterface ad) { add("load", ad); }
            @Override public void onFiveAdError(FiveAdInterface ad, ErrorCode code) { add("error " + code, ad); }
            @Override public void onFiveAdClick(FiveAdInterface ad) { add("click", ad); }
            @Override public void onFiveAdClose(FiveAdInterface ad) { add("close", ad); }
            @Override public void onFiveAdStart(FiveAdInterface ad) { add("start", ad); }
            @Override public void onFiveAdPause(FiveAdInterface ad) { add("pause", ad); }
            @Override public void onFiveAdResume(FiveAdInterface ad) { add("resume", ad); }
            @Override public void onFiveAdViewThrough(FiveAdInterface ad) { add("viewThrough", ad); }
            @Override public void onFiveAdReplay(FiveAdInterface ad) { add("replay", ad); }
        };
    }

    private void await(String... expected) throws InterruptedException {
        List<String> wanted = Arrays.asList(expected);
        // Up to 200 rounds of idling and 50 ms sleeps, about 10 s. The final assertEquals reports
        // the recorded list if it never matched.
        for (int i = 0; i < 200 && !events.equals(wanted); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(wanted, events);
    }

    /**
     * Depth-first search that returns the view itself if it matches, and otherwise the first match
     * in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps at the centre of the view: a down, then an up 50 ms later. The coordinates come from
     * the view's laid-out size.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aFailedLoadIsPassedOnAndNothingShows() throws Exception {
        FiveAdFullScreen ad = new FiveAdFullScreen(activity, "nofill");
        ad.setListener(recorder(ad));
        ad.loadAd();
        await("error " + FiveAdListener.ErrorCode.NO_FILL);
        // After a failed load, show refuses and no dialog was ever created.
        assertFalse(ad.show());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsTheLoadedLayoutFullScreenAndPassesItsEventsOn() throws Exception {
        FiveAdFullScreen ad = new FiveAdFullScreen(activity, "custom-layout");
        ad.setListener(recorder(ad));
        // show refuses before any load.
        assertFalse(ad.show());
        ad.loadAd();
        await("load");
        assertEquals(FiveAdState.LOADED, ad.getState());

        // Landscape is requested first so the test can see show switch to portrait and close put
        // landscape back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(ad.show());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's window fills the screen width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Idling lets the dialog's content be attached before the layout is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        FiveAdCustomLayout layout = find(dialog.getWindow().getDecorView(), FiveAdCustomLayout.class);

        // The layout's click area redirects: the browser opens the server's click URL.
        tap(find(layout, AdView.class));
        await("load", "click");
        Uri redirect = shadowOf(activity).getNextStartedActivity().getData();
        // The opened URL is the server's /bc report, and its tp is the redirect event code.
        assertEquals(server.url() + "/bc", redirect.toString().substring(0, redirect.toString().indexOf('?')));
        assertEquals(String.valueOf(TrackingEventType.REDIRECT.code), redirect.getQueryParameter("tp"));

        layout.adController.videoView.onPlaybackStarted();
        await("load", "click", "start");
        // Back is ignored before the view-through.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        layout.adController.videoView.onCompletion(layout.adController.videoView);
        // A replay blocks back again until the next view-through.
        layout.adController.replay();
        // Completion gives the view-through, and replay is reported as its own event.
        await("load", "click", "start", "viewThrough", "replay");
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        layout.adController.videoView.onCompletion(layout.adController.videoView);
        await("load", "click", "start", "viewThrough", "replay", "viewThrough");
        dialog.onBackPressed();
        // After the second view-through, back closes the dialog and the close event arrives.
        await("load", "click", "start", "viewThrough", "replay", "viewThrough", "close");
        assertFalse(dialog.isShowing());
        assertEquals(FiveAdState.CLOSED, ad.getState());
        // Closing restores the orientation the activity had requested before show.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        String close = String.valueOf(TrackingEventType.CLOSE.code);
        // The close report reaches the server asynchronously, so the log is polled for a request
        // whose tp is the close code, up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && server.requests.stream().noneMatch(r -> close.equals(r.params.get("tp"))); i++) {
            Thread.sleep(50);
        }
        // On failure, the message lists every request the server logged.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> close.equals(r.params.get("tp"))));
    }
}
