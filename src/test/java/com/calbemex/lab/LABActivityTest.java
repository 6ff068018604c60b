/*
 * Robolectric tests that start LABActivity with a JSON frame description in its intent and check
 * what it builds. The content view holds a ViewPager or StaticViewPager, and each page has a
 * LABWebView next to a progress bar. The tests also check the frames kept in the activity's
 * private window field and how the JavaScript object named main on each page drives the pager.
 * Every test goes through start, which wraps the description with root, runs the activity through
 * setup and idles the main looper 100 ms. Later steps move the looper's fake clock forward, so
 * delayed work such as the progress timeout runs without real waiting.
 */
package com.calbemex.lab;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calbemex.lab.frame.ViewPagerFrame;
import com.calbemex.lab.jsinterface.ViewPagerFrameJSObj;
import com.calbemex.lab.widget.StaticViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LABActivityTest {
    /**
     * Only the second item has an id, so the other two frames get generated ids, as the test at 55
     * shows.
     */
    private static final String THREE_PAGES = "[{\"url\":\"https://pages.test/0\"},"
            + "{\"id\":\"second\",\"url\":\"https://pages.test/1\"},{\"url\":\"https://pages.test/2\"}]";

    // Jobs

    @Test
    public void aViewPagerRootShowsAWebPageForEachItemAndOpensAtInitialItem() {
        Activity activity = start(root(null, "{\"items\":" + THREE_PAGES + ",\"initialItem\":1}")).get();
        List<String> urls = urls(activity);
        // Sorting keeps the check from depending on the order in which the pager holds its page
        // views.
        Collections.sort(urls);
        assertEquals(Arrays.asList("https://pages.test/0", "https://pages.test/1", "https://pages.test/2"), urls);
        assertEquals(1, ((ViewPager) rootView(activity)).getCurrentItem());
        List<String> ids = new ArrayList<>();
        // The window field is private, so it is read by reflection; its frames list the root
        // first, then one per page.
        for (Frame frame : ReflectionHelpers.<Window>getField(activity, "window").getFrames()) {
            ids.add(frame.getId());
        }
        // A page without an id takes the root id plus "_page" and its index, while the second item
        // keeps "second".
        assertEquals(Arrays.asList("main", "main_page0", "second", "main_page2"), ids);
    }

    @Test
    public void pagesDriveTheirPagerFromJavaScript() {
        Activity activity = start(root(null, "{\"items\":" + THREE_PAGES + "}")).get();
        ViewPager pager = (ViewPager) rootView(activity);
        List<LABWebView> pages = webViews(pager);
        for (LABWebView page : pages) {
            // Every page, not only the first, exposes the root's id "main" as its interface name.
            assertTrue(shadowOf(page).getJavascriptInterface("main") instanceof ViewPagerFrameJSObj);
        }
        ViewPagerFrameJSObj main = (ViewPagerFrameJSObj) shadowOf(pages.get(0)).getJavascriptInterface("main");

        main.setCurrentItem(2);
        idle(1000);
        assertEquals(2, pager.getCurrentItem());

        // Reloading rebuilds the pages from the same data: the pager returns to item 0, there are
        // still three pages, and the first view is a new instance.
        main.reloadData();
        idle(1000);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(3, webViews(pager).size());
        assertNotSame(pages.get(0), webViews(pager).get(0));

        main.changeData("{\"items\":[{\"url\":\"https://pages.test/new\"}]}");
        idle(1000);
        assertEquals(Arrays.asList("https://pages.test/new"), urls(activity));
        // An empty item list is refused, so the single page from the previous change stays.
        main.changeData("{\"items\":[]}");
        idle(1000);
        assertEquals(Arrays.asList("https://pages.test/new"), urls(activity));
    }

    @Test
    public void eachPageShowsACentredProgressUntilItLoadsOrFor25Seconds() {
        Activity activity = start(root(null, "{\"items\":" + THREE_PAGES + "}")).get();
        List<LABWebView> pages = webViews(rootView(activity));
        ProgressBar first = progress(pages.get(0));
        ProgressBar second = progress(pages.get(1));
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) first.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());

        // Only the first page is told it finished loading. The second never is, so only the
        // timeout can hide its progress bar.
        shadowOf(pages.get(0)).getWebViewClient().onPageFinished(pages.get(0), "https://pages.test/0");
        assertEquals(View.GONE, first.getVisibility());
        // With the 100 ms idled in start, 24.1 s have passed and the bar still shows; at 25.1 s it
        // is gone, so the timeout falls between the two.
        idle(24000);
        assertEquals(View.VISIBLE, second.getVisibility());
        idle(1000);
        assertEquals(View.GONE, second.getVisibility());
    }

    @Test
    public void aStaticRootKeepsEveryPageAndShowsOnlyTheCurrentOne() {
        // The name "static" with the "arr" key gives a StaticViewPager that holds all three views
        // and shows only the current one.
        Activity activity = start(root("static", "{\"arr\":" + THREE_PAGES + "}")).get();
        StaticViewPager pager = (StaticViewPager) rootView(activity);
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), visibilities(pager));

        List<LABWebView> pages = webViews(pager);
        ((ViewPagerFrameJSObj) shadowOf(pages.get(2)).getJavascriptInterface("main")).setCurrentItem(1);
        idle(1000);
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), visibilities(pager));
    }

    @Test
    public void pauseResumeAndDestroyReachTheFrames() {
        ActivityController<LABActivity> controller = start(root(null, "{\"items\":" + THREE_PAGES + "}"));
        ViewPager pager = (ViewPager) rootView(controller.get());
        List<LABWebView> pages = webViews(pager);
        ViewPagerFrameJSObj main = (ViewPagerFrameJSObj) shadowOf(pages.get(0)).getJavascriptInterface("main");

        // Pause, resume and destroy are checked on the middle page as a sample of the pages.
        controller.pause();
        assertTrue(shadowOf(pages.get(1)).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(pages.get(1)).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(pages.get(1)).wasDestroyCalled());
        // Destroying the activity empties the pager.
        assertEquals(0, pager.getChildCount());

        // Calls through an interface object kept from before destroy must neither throw nor add
        // pages again.
        main.reloadData();
        main.setCurrentItem(1);
        main.changeData("{\"items\":" + THREE_PAGES + "}");
        idle(1000);
        assertEquals(0, pager.getChildCount());
    }

    // Rules

    @Test
    public void extInfoFormsChooseThePagerAndTheFirstPage() {
        // Without the static name, the initialItem given alongside "arr" is not applied and the
        // pager stays at 0.
        Activity activity = start(root(null, "{\"arr\":" + THREE_PAGES + ",\"initialItem\":2}")).get();
        assertEquals(0, ((ViewPager) rootView(activity)).getCurrentItem());

        // The name "static" alone, with the "items" key, still gives a plain ViewPager.
        activity = start(root("static", "{\"items\":" + THREE_PAGES + "}")).get();
        assertTrue(rootView(activity) instanceof ViewPager);

        // isStatic switches to the keep-every-page form, and here initialItem 2 is honoured, so
        // only the third view shows.
        activity = start(root(null, "{\"items\":" + THREE_PAGES + ",\"isStatic\":true,\"initialItem\":2}")).get();
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), visibilities((ViewGroup) rootView(activity)));

        // An empty extInfo gives a pager with no pages, not a failure.
        activity = start(root(null, "{}")).get();
        assertEquals(0, ((ViewPager) rootView(activity)).getChildCount());

        // A missing frame extra or text that is not JSON makes the activity finish.
        assertTrue(start(null).get().isFinishing());
        assertTrue(start("{not json").get().isFinishing());
    }

    @Test
    public void changeDataRefusesBadJsonAndKeepsThePages() {
        Activity activity = start(root(null, "{\"items\":" + THREE_PAGES + "}")).get();
        Window window = ReflectionHelpers.getField(activity, "window");
        ViewPagerFrame frame = (ViewPagerFrame) window.getFrames().get(0);
        // The inputs are bad JSON, the wrong key "arr", and an item that is not an object; each
        // must leave the three pages in place.
        for (String data : Arrays.asList("{not json", "{\"arr\":[{\"url\":\"https://pages.test/x\"}]}", "{\"items\":[1]}")) {
            frame.changeData(data);
            idle(100);
            // The data string is the assertion message, so a failure names the input that caused
            // it.
            assertEquals(data, 3, urls(activity).size());
        }
        // The list overload with an empty or null list must not drop frames: the root plus three
        // pages stay, and the activity keeps running.
        frame.changeData(Arrays.<FrameEntry>asList(), false);
        frame.changeData((List<FrameEntry>) null, true);
        assertEquals(4, window.getFrames().size());
        assertFalse(activity.isFinishing());
    }

    // Helpers

    private static String root(String name, String extInfo) {
        // extInfo is spliced in as raw text, so callers pass JSON text, not a quoted string.
        return "{\"id\":\"main\",\"type\":\"viewpager\"" + (name == null ? "" : ",\"name\":\"" + name + "\"")
                + ",\"extInfo\":" + extInfo + "}";
    }

    private static ActivityController<LABActivity> start(String frame) {
        // setup drives the activity through create, start and resume to visible before the looper
        // is idled.
        ActivityController<LABActivity> controller = Robolectric.buildActivity(LABActivity.class,
                new Intent().putExtra(LABActivity.EXTRA_FRAME, frame)).setup();
        idle(100);
        return controller;
    }

    private static View rootView(Activity activity) {
        // The first child of the content frame is the view the activity set as its content, which
        // here is the pager.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The tree is searched depth first, so the result follows child order, and a LABWebView's own
     * children are not searched.
     */
    private static List<LABWebView> webViews(View view) {
        List<LABWebView> found = new ArrayList<>();
        if (view instanceof LABWebView) {
            found.add((LABWebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private static List<String> urls(Activity activity) {
        List<String> urls = new ArrayList<>();
        for (LABWebView page : webViews(rootView(activity))) {
            // getLastLoadedUrl is the shadow's record of the last URL the web view was asked to
            // load.
            urls.add(shadowOf(page).getLastLoadedUrl());
        }
        return urls;
    }

    private static ProgressBar progress(LABWebView page) {
        // The progress bar is expected as a sibling of the web view in the same parent; if it is
        // missing, the helper throws.
        ViewGroup wrapper = (ViewGroup) page.getParent();
        for (int i = 0; i < wrapper.getChildCount(); i++) {
            if (wrapper.getChildAt(i) instanceof ProgressBar) {
                return (ProgressBar) wrapper.getChildAt(i);
            }
        }
        throw new AssertionError("no progress");
    }

    private static List<Integer> visibilities(ViewGroup pager) {
        List<Integer> visibilities = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            visibilities.add(pager.getChildAt(i).getVisibility());
        }
        return visibilities;
    }

    private static void idle(long ms) {
        // idleFor moves the paused main looper's clock forward and runs every task due within that
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
