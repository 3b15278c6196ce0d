/*
 * Robolectric tests that build the wrapper activity before each test and drive its web chrome
 * client, page dialogs, nav bar, tool bar, progress dialog and plugin slots through the calls the
 * page or a user would make. What goes back to the page is checked with await, which hands the
 * expected script text to PageShadow for the chrome client's web view. The slot test also sets the
 * web view's frame and dp size by hand, so touch positions map one to one from pixels to dp.
 */
package com.pelnono.safebyswann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.TextView;

import com.dranorix.plugin.Plugin;
import com.dranorix.plugin.PluginHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {
    /**
     * Rebuilt in start before every test, so nav bar, tool bar, plugin and slot state never
     * carries over between tests.
     */
    wrapper activity;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the page is loaded and
        // its interfaces are registered before any test reads them.
        activity = Robolectric.buildActivity(wrapper.class).setup().get();
    }

    /**
     * Returns PageShadow's result for the chrome client's web view; tests pass the script text the
     * page must have been sent, such as tmts.navSelect(1).
     */
    String await(String part) throws InterruptedException {
        return PageShadow.await(activity.chromeClient.webView, part);
    }

    @Test
    public void startsAndLoadsThePage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.chromeClient.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.chromeClient.webView).getJavascriptInterface("wrapper"));
        // Each named plugin must be registered as a JavaScript interface under its own name, and
        // as the very object held in activity.plugins.
        for (String name : new String[] {"velnelioPlugin", "AppseePlugin", "ApptentivePlugin", "AWSPlugin"}) {
            assertSame(activity.plugins.get(name), shadowOf(activity.chromeClient.webView).getJavascriptInterface(name));
        }
        // The nav bar and tool bar must share a parent with the page's container, so they are laid
        // out beside the page rather than inside it.
        assertSame(activity.navBar.getParent(), activity.chromeClient.container.getParent());
        assertSame(activity.toolBar.getParent(), activity.chromeClient.container.getParent());
    }

    @Test
    public void pageDialogsAreAnsweredNatively() {
        // Index 0 records that the receiver ran at all and index 1 the result it got; an array
        // lets the anonymous receiver write both.
        final boolean[] answer = new boolean[2];
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answer[0] = true;
                answer[1] = result.getResult();
            }
        });
        // Returning true tells WebView that the client shows the dialog itself and will confirm or
        // cancel the JsResult.
        assertTrue(activity.chromeClient.onJsConfirm(activity.chromeClient.webView, "", "Delete?", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so the looper is run before the
        // answer and the dialog's state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0]);
        assertTrue(answer[1]);
        assertFalse(dialog.isShowing());

        activity.showAlert("Camera offline");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera offline", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void navBarTapsReachThePage() throws Exception {
        activity.setNavBarVisible(true);
        // The pipe-separated Live|Events gives the two segments asserted below.
        activity.configureNavBar(2, 0, "336699", "Back", "Cameras", "Live|Events", "", "", "", "");
        assertEquals(View.VISIBLE, activity.navBar.getVisibility());
        assertEquals("Cameras", activity.navBar.titleView.getText().toString());
        assertEquals(2, activity.navBar.segments.length);
        // Tapping segment 1 must send its index to the page, and the left button must send
        // navBarFunc(true).
        activity.navBar.segments[1].performClick();
        await("tmts.navSelect(1)");
        activity.navBar.leftButton.performClick();
        await("tmts.navBarFunc(true)");
    }

    @Test
    public void toolBarTapsAndMenuPicksReachThePage() throws Exception {
        // Two buttons are given as a JSON array, the second without an icon; the colour ff8800 is
        // given without alpha.
        activity.setToolBar("[{\"label\":\"Home\",\"icon\":\"home\"},{\"label\":\"Settings\"}]", "ff8800", 2);
        activity.setToolBarMenu(false);
        activity.setToolBarVisible(true);
        assertEquals(View.VISIBLE, activity.toolBar.getVisibility());
        // the idle button shows the page's colour
        StateListDrawable idle = (StateListDrawable) activity.toolBar.buttons[1].getBackground();
        // The six-digit colour gains a full alpha byte, so ff8800 is expected as 0xffff8800.
        assertEquals(0xffff8800, ((GradientDrawable) idle.getStateDrawable(2)).getColors()[2]);
        activity.toolBar.buttons[1].performClick();
        await("tmts.toolBarFunc(1)");

        // In menu mode the bar is hidden and its buttons become options menu items in the same
        // order, so item 0 still sends toolBarFunc(0).
        activity.setToolBarMenu(true);
        assertEquals(View.GONE, activity.toolBar.getVisibility());
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertEquals("Settings", menu.getItem(1).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        await("tmts.toolBarFunc(0)");
    }

    @Test
    public void progressIsShownUpdatedAndItsCancelReachesThePage() throws Exception {
        // The last argument names the page's cancel handler, which comes back as
        // progressCancel("stopSave") when the negative button is pressed.
        activity.showProgress("Saving", 10, "stopSave");
        ProgressDialog dialog = activity.progressOverlay;
        assertTrue(dialog.isShowing());
        activity.updateProgress("Saving", 4, 10);
        assertEquals(4, dialog.getProgress());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("tmts.progressCancel(\"stopSave\")");
        activity.hideProgress();
        assertFalse(dialog.isShowing());
    }

    /**
     * Gives the slot test a fragment whose view is an empty plain View, so only the slot's
     * placement is exercised.
     */
    public static class SlotFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle state) {
            return new View(inflater.getContext());
        }
    }

    /**
     * A plugin that offers a new SlotFragment for any slot name and needs no setup, so slot events
     * can be sent to it by name.
     */
    public static class SlotPlugin implements Plugin, Plugin.SupportViewProvider {
        public void Init(android.content.Context context, PluginHost host) { }

        public Fragment getSupportView(String slotName) {
            return new SlotFragment();
        }
    }

    /**
     * Measures and lays the view out at exactly 400 by 300 pixels from the origin; the slot test
     * relies on this to turn fractions into pixels.
     */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
    }

    @Test
    public void slotsAreLaidOverThePageAndUnhandledTouchesReachIt() throws Exception {
        activity.plugins.put("slotPlugin", new SlotPlugin());
        // Event 0 adds the slot: once the looper runs the transaction, its fragment, tagged plugin
        // name, colon, slot name, sits as the container's second child above the page.
        activity.dispatchSlotEvent(0, "slotPlugin", "view", 0, 0, 0.5, 0.5, -1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = activity.chromeClient.container;
        assertEquals(2, container.getChildCount());
        View slot = container.getChildAt(1);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("slotPlugin:view"));
        // Event 2 moves the slot to 0.5 across, full height and half the width; in the 400 by 300
        // container that gives left 200 and height 300.
        activity.dispatchSlotEvent(2, "slotPlugin", "view", 0.5, 0, 0.5, 1, -1);
        layOut(container);
        assertEquals(200, slot.getLeft());
        assertEquals(300, slot.getHeight());
        // Event 3 hides the slot, and event 1 then removes it, which leaves only the page in the
        // container.
        activity.dispatchSlotEvent(3, "slotPlugin", "view", 0, 0, 0, 0, -1);
        assertEquals(View.GONE, slot.getVisibility());
        activity.dispatchSlotEvent(1, "slotPlugin", "view", 0, 0, 0, 0, -1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());

        // The left half of the page, 0 to 0.5 across at full height, is marked handled; touches
        // outside it are the ones reported to the page.
        activity.setResponseElements(false, "[{\"left\":0,\"top\":0,\"right\":0.5,\"bottom\":1,\"handled\":true}]");
        // Robolectric's WebView ignores layout, so its frame and size in dp are set here.
        activity.chromeClient.webView.setRight(400);
        activity.chromeClient.webView.setBottom(300);
        // With the dp size equal to the pixel frame, offsets map one to one, so a touch 300 pixels
        // across is reported as 300.
        activity.lastWidthDp = 400;
        activity.lastHeightDp = 300;
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        activity.chromeClient.webView.getLocationOnScreen(at);
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 300, at[1] + 150, 0);
        // A touch at 300, 150 lies in the right, unhandled half: it is not consumed, and the page
        // gets responseTriggered with the dp position.
        assertFalse(activity.chromeClient.webView.onTouchEvent(touch));
        await("tmts.responseTriggered(300, 150)");
        activity.chromeClient.webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 150, 0));
        // The touch at 100, 150 falls inside the handled element, so the script from the first
        // touch stays the only one.
        assertEquals(1, PageShadow.scripts(activity.chromeClient.webView).size());
    }
}
