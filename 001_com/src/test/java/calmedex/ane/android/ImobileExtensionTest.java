/*
 * Drives the i-mobile extension through a simulated AIR runtime on a Robolectric activity. Each
 * function is called by name as ActionScript would call it, and the test checks the returned
 * value, the recorded status events and the views added to the activity's window. Banner, icon,
 * inline interstitial, the hello string and image sharing each have their own tests. Helper
 * methods walk the decor view tree to find layouts by exact class or by content description. Each
 * test starts with a new activity and runtime, so events and views don't carry over between tests.
 */
package calmedex.ane.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import calmedex.ane.android.function.ImobileBannerFrameLayout;
import calmedex.ane.android.function.ImobileFrameLayout;

import com.adobe.fre.AirRuntime;

import jp.co.imobile.sdkads.android.FailNotificationReason;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImobileExtensionTest {
    /**
     * The class name the runtime uses to find the extension.
     */
    private static final String EXT = ImobileExtension.class.getName();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private AirRuntime air;

    @Before
    public void start() {
        air = new AirRuntime(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void bannerIsAddedHiddenReportsReadyAndIsShownOnRequest() throws Exception {
        // The display call answers false and the event list shows "true banner". The one added
        // layout, holding one child, stays INVISIBLE until VisibleImobileBanner asks for it.
        assertFalse(air.call(EXT, "DisplayImobileBanner", "partner", "media", "banner-1", "1").getAsBool());
        assertEquals(Arrays.asList("true banner"), air.events);
        ViewGroup banner = (ViewGroup) views(ImobileBannerFrameLayout.class).get(0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());

        // Showing also enables the layout and hiding disables it, so visibility and enabled state
        // change together.
        air.call(EXT, "VisibleImobileBanner", true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.isEnabled());
        air.call(EXT, "VisibleImobileBanner", false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertFalse(banner.isEnabled());
    }

    @Test
    public void bannerWithAFailingSpotOrANonNumericCount() throws Exception {
        // An empty spot id gives the event "false banner". A count that is not a number makes the
        // call return null and add no second layout.
        assertFalse(air.call(EXT, "DisplayImobileBanner", "partner", "media", "", "1").getAsBool());
        assertEquals(Arrays.asList("false banner"), air.events);
        assertNull(air.call(EXT, "DisplayImobileBanner", "partner", "media", "banner-2", "one"));
        assertEquals(1, views(ImobileBannerFrameLayout.class).size());
    }

    @Test
    public void iconAdShowsTheRequestedIconsUnlessTheCountIsNotANumber() throws Exception {
        // Icon views are found by a content description equal to the spot id, so three requested
        // icons give three matching views.
        assertNull(air.call(EXT, "DisplayImobileIcon", "partner", "media", "icon-1", "3"));
        assertEquals(3, described("icon-1").size());
        assertNull(air.call(EXT, "DisplayImobileIcon", "partner", "media", "icon-2", "three"));
        assertTrue(described("icon-2").isEmpty());
    }

    @Test
    public void inlineIsShownOncePreparedAndAClickRemovesEveryInlineLayout() throws Exception {
        // Display before prepare answers false. After the "isReady inline" event, display answers
        // true and two inline layouts are in the window.
        assertFalse(air.call(EXT, "DisplayImobileInterstitial", "partner", "media", "inline-1").getAsBool());
        assertNull(air.call(EXT, "PrePareImobileInterstitial", "partner", "media", "inline-1"));
        assertEquals(Arrays.asList("isReady inline"), air.events);
        assertTrue(air.call(EXT, "DisplayImobileInterstitial", "partner", "media", "inline-1").getAsBool());
        assertEquals(2, views(ImobileFrameLayout.class).size());

        // A click on the ad with this spot id sends "clicked inline" and removes every inline
        // layout, not only the clicked one.
        assertTrue(air.click("inline-1"));
        assertEquals(Arrays.asList("isReady inline", "clicked inline"), air.events);
        assertTrue(views(ImobileFrameLayout.class).isEmpty());
    }

    @Test
    public void inlineWithAFailingSpotSendsTheReasonAndIsNotShown() throws Exception {
        // An empty spot id makes prepare report the SDK's EMPTY_ID reason followed by " inline",
        // and display then answers false.
        air.call(EXT, "PrePareImobileInterstitial", "partner", "media", "");
        assertEquals(Arrays.asList(FailNotificationReason.EMPTY_ID + " inline"), air.events);
        assertFalse(air.call(EXT, "DisplayImobileInterstitial", "partner", "media", "").getAsBool());
    }

    @Test
    public void inlineIsHiddenShownAndRemoved() throws Exception {
        air.call(EXT, "PrePareImobileInterstitial", "partner", "media", "inline-2");
        air.call(EXT, "DisplayImobileInterstitial", "partner", "media", "inline-2");
        air.call(EXT, "DisplayImobileInterstitial", "partner", "media", "inline-2");
        air.call(EXT, "VisibleImobileInline", false);
        // A non-boolean argument is passed here as well; the loop below shows every layout still
        // hidden afterwards.
        air.call(EXT, "VisibleImobileInline", "yes");
        for (View inline : views(ImobileFrameLayout.class)) {
            assertEquals(View.INVISIBLE, inline.getVisibility());
        }
        air.call(EXT, "VisibleImobileInline", true);
        // Only the second layout in tree order is checked after showing.
        assertEquals(View.VISIBLE, views(ImobileFrameLayout.class).get(1).getVisibility());

        // RemoveImobileInline returns null and takes every inline layout out of the window.
        assertNull(air.call(EXT, "RemoveImobileInline"));
        assertTrue(views(ImobileFrameLayout.class).isEmpty());
    }

    @Test
    public void getHelloWorldGivesItsString() throws Exception {
        assertEquals("Hello Calmedex 3", air.call(EXT, "GetHelloWorld").getAsString());
    }

    @Test
    public void intentSharesAnExistingImageAndIgnoresAMissingFile() throws Exception {
        File image = folder.newFile("share.png");
        // Sharing an existing file starts a chooser that wraps an ACTION_SEND intent with type
        // image/png and the file's URI as EXTRA_STREAM. air.shown records the started intents.
        assertNull(air.call(EXT, "Intent", image.getPath()));
        Intent chooser = air.shown.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A missing file returns null and starts nothing, so air.shown still holds only the
        // earlier intent.
        assertNull(air.call(EXT, "Intent", new File(folder.getRoot(), "none.png").getPath()));
        assertEquals(1, air.shown.size());
    }

    private List<View> views(Class<?> type) {
        List<View> found = new ArrayList<>();
        // Compares exact classes, so subclasses of the given type are not counted.
        collect(air.activity.getWindow().getDecorView(), view -> type == view.getClass(), found);
        return found;
    }

    private List<View> described(String description) {
        List<View> found = new ArrayList<>();
        collect(air.activity.getWindow().getDecorView(),
                view -> description.contentEquals(String.valueOf(view.getContentDescription())), found);
        return found;
    }

    /**
     * Pre-order walk: a view is added before its descendants, and children are visited in index
     * order.
     */
    private static void collect(View view, java.util.function.Predicate<View> wanted, List<View> found) {
        if (wanted.test(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
                collect(((ViewGroup) view).getChildAt(n), wanted, found);
            }
        }
    }
}
