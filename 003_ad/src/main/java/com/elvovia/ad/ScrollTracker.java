/*
 * Measures how far a scrollable view can still scroll down, choosing a Scroller in the constructor
 * from the view's runtime type. WebView, ScrollView and AbsListView are matched directly.
 * Support-library RecyclerView, NestedScrollView and ScrollingView are matched through reflected
 * classes, so a missing library makes that check return false instead of failing. Reflection
 * handles are kept in static fields once loaded, and a failed load is retried on the next check.
 * Each remaining returns a pixel distance or the fixed value 214748364.
 */
package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.lang.reflect.Method;

final class ScrollTracker {

    /**
     * Implementations differ in which arguments they use: some cap content height by height, and
     * the ScrollingView one ignores the offset argument.
     */
    interface Scroller {
        int remaining(int scrollY, int height);
    }

    private static final String TAG = FiveAdBounce.class.getName();

    /**
     * Shared by all trackers; each stays null until its first successful load.
     */
    private static ScrollReflection.RecyclerViewReflection recyclerViewReflection = null;
    private static ScrollReflection.ScrollingViewReflection scrollingViewReflection = null;
    private static ScrollReflection.NestedScrollViewReflection nestedScrollViewReflection = null;

    Scroller scroller;
    int threshold;

    /**
     * NestedScrollView and RecyclerView both implement ScrollingView in the support library, so
     * both are tested before the generic ScrollingView path. Platform types are tested first
     * because they need no reflection. Any other view throws IllegalArgumentException.
     */
    ScrollTracker(View target, int threshold) {
        this.threshold = threshold;
        if (target instanceof WebView) {
            scroller = new WebViewScroller((WebView) target);
        } else if (target instanceof ScrollView) {
            scroller = new ViewGroupScroller((ViewGroup) target);
        } else if (target instanceof AbsListView) {
            scroller = new AbsListViewScroller((AbsListView) target);
        } else if (isRecyclerView(target)) {
            scroller = new RecyclerViewScroller(target);
        } else if (isNestedScrollView(target)) {
            scroller = new ViewGroupScroller((ViewGroup) target);
        } else if (isScrollingView(target)) {
            scroller = new ScrollingViewScroller(target);
        } else {
            throw new IllegalArgumentException(
                    "Unsupported target View.");
        }
    }

    /**
     * Loads the RecyclerView and Adapter handles on first use; any Throwable, such as
     * ClassNotFoundException when the library is absent, gives false. isAssignableFrom lets
     * subclasses match too.
     */
    private static boolean isRecyclerView(View target) {
        boolean isRecyclerView = false;
        if (ScrollTracker.recyclerViewReflection == null) {
            try {
                ScrollTracker.recyclerViewReflection =
                        new ScrollReflection.RecyclerViewReflection(
                                new ScrollReflection.RecyclerViewReflection
                                        .RecyclerAdapterReflection());
            } catch (Throwable e) {
                return false;
            }
        }
        if (ScrollTracker.recyclerViewReflection.clazz != null
                && ScrollTracker.recyclerViewReflection.clazz.isAssignableFrom(target.getClass())) {
            isRecyclerView = true;
        }
        return isRecyclerView;
    }

    /**
     * Same lazy load as isRecyclerView, for the ScrollingView interface; any implementing class
     * matches.
     */
    private static boolean isScrollingView(View target) {
        boolean isScrollingView = false;
        if (ScrollTracker.scrollingViewReflection == null) {
            try {
                ScrollTracker.scrollingViewReflection =
                        new ScrollReflection.ScrollingViewReflection();
            } catch (Throwable e) {
                return false;
            }
        }
        if (ScrollTracker.scrollingViewReflection.clazz != null
                && ScrollTracker.scrollingViewReflection.clazz.isAssignableFrom(target.getClass())) {
            isScrollingView = true;
        }
        return isScrollingView;
    }

    /**
     * Same pattern for NestedScrollView; only the class is needed, since it is measured as a plain
     * ViewGroup.
     */
    private static boolean isNestedScrollView(View target) {
        boolean isNestedScrollView = false;
        if (ScrollTracker.nestedScrollViewReflection == null) {
            try {
                ScrollTracker.nestedScrollViewReflection =
                        new ScrollReflection.NestedScrollViewReflection();
            } catch (Throwable e) {
                return false;
            }
        }
        if (ScrollTracker.nestedScrollViewReflection.clazz != null
                && ScrollTracker.nestedScrollViewReflection.clazz.isAssignableFrom(target.getClass())) {
            isNestedScrollView = true;
        }
        return isNestedScrollView;
    }

    private static final class WebViewScroller implements Scroller {
        WebView webView;

        WebViewScroller(WebView webView) {
            this.webView = webView;
        }

        /**
         * Content height times the scale from ViewUtils.getScale, capped by height, minus scroll
         * offset and visible height. With 2000 × 1.5 = 3000, offset 1000 and view 800, 1200
         * remain.
         */
        public int remaining(int offset, int height) {
            return Math.min(
                    height, (int) (webView.getContentHeight() * ViewUtils.getScale(webView)))
                    - offset
                    - webView.getHeight();
        }
    }

    /**
     * Used for ScrollView and NestedScrollView, which scroll one child. The remaining distance is
     * min(height, child height) minus offset minus the view's height. A child of 3000, a larger
     * cap, offset 500 and a 1000-pixel view leave 1500.
     */
    private static final class ViewGroupScroller implements Scroller {
        ViewGroup scrollView;

        ViewGroupScroller(ViewGroup scrollView) {
            this.scrollView = scrollView;
        }

        public int remaining(int offset, int height) {
            // Any child count other than one, including none, gives the fixed value.
            if (scrollView.getChildCount() != 1) {
                return 214748364;
            }
            return Math.min(height, scrollView.getChildAt(0).getHeight())
                    - offset
                    - scrollView.getHeight();
        }
    }

    /**
     * Lists lay out only their visible rows. A height below 214748364 is used as the content
     * height; otherwise only the part of the last visible row still below the list's bottom edge
     * is measured.
     */
    private static final class AbsListViewScroller implements Scroller {
        AbsListView listView;

        AbsListViewScroller(AbsListView listView) {
            this.listView = listView;
        }

        public int remaining(int offset, int height) {
            // For an empty list this is getChildAt(-1), which returns null and so leads to the
            // fixed value.
            View lastChild =
                    listView.getChildAt(listView.getChildCount() - 1);
            ListAdapter adapter = listView.getAdapter();
            if (lastChild == null || adapter == null) {
                return 214748364;
            }
            if (height < 214748364) {
                // Height 5000, offset 1200 and an 800-pixel list give 3000.
                return height - offset - listView.getHeight();
            } else {
                // A last row with top 700 and height 150 in an 800-pixel list gives bottom 100 and
                // extent 50, the part that hangs below the edge.
                int bottom = listView.getHeight() - lastChild.getTop();
                int extent = lastChild.getHeight() - bottom;
                // If the last visible row is not the adapter's last item, the fixed value is
                // returned instead of extent.
                if (listView.getPositionForView(lastChild) < adapter.getCount() - 1) {
                    return 214748364;
                }
                return extent;
            }
        }
    }

    /**
     * Same calculation as AbsListViewScroller, with each RecyclerView and Adapter call made
     * through the reflected Methods; any failure during reflection returns 214748364.
     */
    private static final class RecyclerViewScroller implements Scroller {
        View recyclerView;

        RecyclerViewScroller(View recyclerView) {
            this.recyclerView = recyclerView;
        }

        public int remaining(int offset, int height) {
            try {
                // With no children the index is -1; getChildAt then gives null and the method
                // returns the fixed value.
                View lastChild =
                        (View)
                                ScrollTracker.recyclerViewReflection.getChildAtMethod.invoke(
                                        recyclerView,
                                        (Integer)
                                                ScrollTracker.recyclerViewReflection.getChildCountMethod.invoke(
                                                        recyclerView)
                                                - 1
                                );
                // RecyclerView.Adapter<?>
                Object adapter =
                        ScrollTracker.recyclerViewReflection.getAdapterMethod.invoke(recyclerView);
                if (lastChild == null || adapter == null) {
                    return 214748364;
                }
                if (height < 214748364) {
                    return height - offset
                            - (Integer) ScrollTracker.recyclerViewReflection.getHeightMethod.invoke(recyclerView);
                } else {
                    int bottom =
                            (Integer)
                                            ScrollTracker.recyclerViewReflection.getHeightMethod.invoke(
                                                    recyclerView)
                                    - lastChild.getTop();
                    int extent = lastChild.getHeight() - bottom;
                    // Compares the adapter position of the last laid-out child with getItemCount()
                    // - 1, as in the list case.
                    if ((Integer)
                            ScrollTracker.recyclerViewReflection.getChildPositionMethod.invoke(
                                    recyclerView, lastChild) < (Integer)
                            ScrollTracker.recyclerViewReflection.adapter.getItemCountMethod.invoke(adapter)
                            - 1) {
                        return 214748364;
                    }
                    return extent;
                }
            } catch (Throwable e) {
                return 214748364;
            }
        }
    }

    /**
     * Range capped by height, minus the view's own computed offset and extent; the offset argument
     * is not used. Range 4000, offset 1000 and extent 900 with a larger cap leave 2100.
     */
    private static final class ScrollingViewScroller implements Scroller {
        View view;

        ScrollingViewScroller(View view) {
            this.view = view;
        }

        public int remaining(int offset, int height) {
            try {
                return Math.min(
                        height,
                        (Integer) ScrollTracker.scrollingViewReflection.computeRangeMethod.invoke(view))
                        - (Integer) ScrollTracker.scrollingViewReflection.computeOffsetMethod.invoke(view)
                        - (Integer) ScrollTracker.scrollingViewReflection.computeExtentMethod.invoke(view);
            } catch (Throwable e) {
                return 214748364;
            }
        }
    }

    /**
     * Holders for the reflected classes and methods. Each constructor throws when a class or
     * method is missing, and the is* checks turn that into false.
     */
    private static final class ScrollReflection {

        static final class ScrollingViewReflection {
            final Class<?> clazz;
            final Method computeExtentMethod;
            final Method computeOffsetMethod;
            final Method computeRangeMethod;

            ScrollingViewReflection() throws ClassNotFoundException, NoSuchMethodException {
                clazz = Class.forName("android.support.v4.view.ScrollingView");
                computeExtentMethod = clazz.getMethod("computeVerticalScrollExtent");
                computeOffsetMethod = clazz.getMethod("computeVerticalScrollOffset");
                computeRangeMethod = clazz.getMethod("computeVerticalScrollRange");
            }
        }

        static final class NestedScrollViewReflection {
            final Class<?> clazz;

            NestedScrollViewReflection() throws ClassNotFoundException, NoSuchMethodException {
                clazz = Class.forName("android.support.v4.widget.NestedScrollView");
            }
        }

        /**
         * If any one of these lookups fails, including getChildPosition(View), the whole
         * RecyclerView match fails.
         */
        static final class RecyclerViewReflection {
            final Class<?> clazz;
            final Method getChildAtMethod;
            final Method getChildCountMethod;
            final Method getAdapterMethod;
            final Method getHeightMethod;
            final Method getChildPositionMethod;
            final RecyclerAdapterReflection adapter;

            RecyclerViewReflection(RecyclerAdapterReflection adapter)
                    throws ClassNotFoundException, NoSuchMethodException {
                this.adapter = adapter;
                clazz = Class.forName("android.support.v7.widget.RecyclerView");
                getChildAtMethod = clazz.getMethod("getChildAt", int.class);
                getChildCountMethod = clazz.getMethod("getChildCount");
                getAdapterMethod = clazz.getMethod("getAdapter");
                getHeightMethod = clazz.getMethod("getHeight");
                getChildPositionMethod = clazz.getMethod("getChildPosition", View.class);
            }

            /**
             * Adapter is nested, so it is loaded by its binary name with '$'.
             */
            static final class RecyclerAdapterReflection {
                final Class<?> clazz;
                final Method getItemCountMethod;

                RecyclerAdapterReflection() throws ClassNotFoundException, NoSuchMethodException {
                    clazz = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                    getItemCountMethod = clazz.getMethod("getItemCount");
                }
            }
        }
    }
}
