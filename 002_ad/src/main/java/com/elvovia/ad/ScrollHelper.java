/*
 * Works out how far a scrollable view still is from the end of its content, given a scroll offset
 * and an optional known content height from the caller. The constructor picks one OffsetCalculator
 * by the view's runtime type. Platform widgets are matched directly, while support-library types
 * are matched by reflection, so that library need not be present. The reflected lookups are made
 * on first use and kept in static caches shared by every instance. All calculators except the
 * WebView one can return HEIGHT_UNKNOWN when the view gives no answer.
 */
package com.elvovia.ad;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import java.lang.reflect.Method;

final class ScrollHelper {
    /**
     * Returns the pixels left between the bottom of the visible area and the end of the content,
     * so zero or below means the end is in view. Passing HEIGHT_UNKNOWN as targetHeight lets the
     * min-based calculators fall back to the measured content height.
     */
    interface OffsetCalculator {
        int calculateOffset(int scrollOffset, int targetHeight);
    }
    private static final class WebViewPosition implements OffsetCalculator {
        WebView webView;
        WebViewPosition (WebView _webView) {
            webView = _webView;
        }
        @Override
        public final int calculateOffset(int scrollOffset, int targetHeight) {
            // The content height is multiplied by ViewUtils.getScale before it is capped by
            // targetHeight. For example, content 1000 at scale 2.0, targetHeight 5000,
            // scrollOffset 1200 and view height 600 give 2000 - 1200 - 600 = 200.
            return Math.min(targetHeight, (int)(webView.getContentHeight() * ViewUtils.getScale(webView))) - scrollOffset - webView.getHeight();
        }
    }
    private static final class RecyclerViewPosition implements OffsetCalculator {
        View view;
        RecyclerViewPosition(View _view) {
            view = _view;
        }
        @Override
        public final int calculateOffset(int scrollOffset, int targetHeight) {
            try {
                // recyclerViewCache is set here, because the constructor picks this calculator
                // only after isRecyclerView succeeds. With no children the index is -1, and the
                // resulting null or exception ends in HEIGHT_UNKNOWN.
                final View lastChild = (View) recyclerViewCache.getChildAtMethod.invoke(view, ((Integer) recyclerViewCache.getChildCountMethod.invoke(view)).intValue() - 1);
                final Object adapter = recyclerViewCache.getAdapterMethod.invoke(view);
                if (lastChild == null || adapter == null) {
                    return HEIGHT_UNKNOWN;
                }
                // targetHeight が不明な時は最後の子Viewから計算する
                if (HEIGHT_UNKNOWN <= targetHeight) {
                    final int lastChildBottom = ((Integer) recyclerViewCache.getHeightMethod.invoke(view)).intValue() - lastChild.getTop();
                    // This is the part of the last child that lies below the visible bottom. For
                    // example, view height 800, child top 700 and child height 300 leave 100
                    // visible and 200 hidden.
                    final int offset = lastChild.getHeight() - lastChildBottom;
                    // 最後の項目がまだ表示されていない
                    final int childPosition = ((Integer)recyclerViewCache.getChildPositionMethod.invoke(view, lastChild)).intValue();
                    if (childPosition < ((Integer)recyclerViewCache.adapterHolder.getItemCountMethod.invoke(adapter)).intValue() - 1) {
                        return HEIGHT_UNKNOWN;
                    }
                    // Reached only when the last attached child is the adapter's final item, so
                    // its hidden part is the whole remaining distance. This path ignores
                    // scrollOffset.
                    return offset;
                } else {
                    // With a known height, the result is not capped by the measured content,
                    // unlike the WebView and single-child paths.
                    return targetHeight - scrollOffset - ((Integer)recyclerViewCache.getHeightMethod.invoke(view)).intValue();
                }
            } catch (Throwable ex) {
                // Also catches exceptions thrown inside the invoked methods, which reflection
                // wraps in InvocationTargetException.
                return HEIGHT_UNKNOWN;
            }
        }
    }
    private static final class ScrollingViewPosition implements OffsetCalculator {
        View view;
        ScrollingViewPosition(View _view) {
            view = _view;
        }
        @Override
        public final int calculateOffset(int scrollOffset, int targetHeight) {
            try {
                final int extent = (Integer)scrollingViewCache.computeVerticalScrollExtentMethod.invoke(view);
                final int offset = (Integer)scrollingViewCache.computeVerticalScrollOffsetMethod.invoke(view);
                final int range = (Integer)scrollingViewCache.computeVerticalScrollRangeMethod.invoke(view);

                // Uses the view's own computeVerticalScroll values and ignores scrollOffset. For
                // example, range 3000, offset 2000, extent 800 and an unknown targetHeight give
                // 3000 - 2000 - 800 = 200.
                return Math.min(targetHeight, range) - offset - extent;
            } catch(Throwable ex) {
                return HEIGHT_UNKNOWN;
            }
        }
    }

    private static final class AbsListViewPosition implements OffsetCalculator {
        AbsListView listView;
        AbsListViewPosition(AbsListView _listView) {
            listView = _listView;
        }
        @Override
        public final int calculateOffset(int scrollOffset, int targetHeight) {
            // Takes the same steps as the RecyclerView calculator, but through the public
            // AbsListView API, so no reflection or exception handling is needed.
            final View lastChild = listView.getChildAt(listView.getChildCount() - 1);
            final ListAdapter adapter = listView.getAdapter();
            if (lastChild == null || adapter == null) {
                return HEIGHT_UNKNOWN;
            }
            // targetHeight が不明な時は最後の子Viewから計算する
            if (HEIGHT_UNKNOWN <= targetHeight) {
                final int lastChildBottom = listView.getHeight() - lastChild.getTop();
                final int offset = lastChild.getHeight() - lastChildBottom;
                // 最後の項目がまだ表示されていない
                if (listView.getPositionForView(lastChild) < adapter.getCount() - 1) {
                    return HEIGHT_UNKNOWN;
                }
                return offset;
            } else {
                return targetHeight - scrollOffset - listView.getHeight();
            }
        }
    }
    private static final class ViewGroupPosition implements OffsetCalculator {
        ViewGroup viewGroup;
        ViewGroupPosition(ViewGroup _viewGroup) {
            viewGroup = _viewGroup;
        }
        @Override
        public final int calculateOffset(int scrollOffset, int targetHeight) {
            // A ScrollView or NestedScrollView holds one content child, and any other child count
            // leaves the content height unknown.
            if (viewGroup.getChildCount() != 1) {
                return HEIGHT_UNKNOWN;
            }
            // For example, child height 2000, unknown targetHeight, scrollOffset 1500 and view
            // height 400 give 2000 - 1500 - 400 = 100.
            return Math.min(targetHeight, viewGroup.getChildAt(0).getHeight()) - scrollOffset - viewGroup.getHeight();
        }
    }

    // value returned when the height cannot be determined.
    private static final int HEIGHT_UNKNOWN = Integer.MAX_VALUE / 10;
    /**
     * Set once by the constructor from the target's type.
     */
    OffsetCalculator calculator;

    /**
     * Stored as given. The list calculators treat values at or above HEIGHT_UNKNOWN as unknown.
     */
    int targetHeight;

    /**
     * The order of checks matters. RecyclerView and NestedScrollView also implement ScrollingView,
     * so testing them first keeps them out of the generic calculator and gives NestedScrollView
     * the single-child calculation. Types that match no check throw IllegalArgumentException.
     */
    ScrollHelper(View target, int setTargetHeight) {
        targetHeight = setTargetHeight;
        if (target instanceof WebView) {
            calculator = new WebViewPosition((WebView)target);
        } else if (target instanceof ScrollView) {
            calculator = new ViewGroupPosition((ViewGroup)target);
        } else if (target instanceof AbsListView) {
            calculator = new AbsListViewPosition((AbsListView) target);
        } else if (isRecyclerView(target)) {
            calculator = new RecyclerViewPosition(target);
        } else if (isNestedScrollView(target)) {
            calculator = new ViewGroupPosition((ViewGroup)target);
        } else if (isScrollingView(target)) {
            calculator = new ScrollingViewPosition(target);
        } else {
            throw new IllegalArgumentException("Unsupported target View.");
        }
    }

    /**
     * Each holder resolves its classes and methods by name in its constructor, so a missing
     * support library shows up there as ClassNotFoundException or NoSuchMethodException.
     */
    private static final class ScrollClasses {
        static final class ScrollingViewMethods {
            final Method computeVerticalScrollExtentMethod;
            final Method computeVerticalScrollOffsetMethod;
            final Method computeVerticalScrollRangeMethod;
            final Class<?> scrollingViewClass;

            ScrollingViewMethods() throws ClassNotFoundException, NoSuchMethodException {
                scrollingViewClass = Class.forName("android.support.v4.view.ScrollingView");
                computeVerticalScrollExtentMethod = scrollingViewClass.getMethod("computeVerticalScrollExtent");
                computeVerticalScrollOffsetMethod = scrollingViewClass.getMethod("computeVerticalScrollOffset");
                computeVerticalScrollRangeMethod = scrollingViewClass.getMethod("computeVerticalScrollRange");
            }
        }
        static final class RecyclerViewMethods {
            final Class<?> recyclerViewClass;
            final Method getChildAtMethod;
            final Method getChildCountMethod;
            final Method getAdapterMethod;
            final Method getHeightMethod;
            final Method getChildPositionMethod;
            final RecyclerAdapterMethods adapterHolder;
            RecyclerViewMethods(RecyclerAdapterMethods _adapterHolder) throws ClassNotFoundException, NoSuchMethodException {
                recyclerViewClass = Class.forName("android.support.v7.widget.RecyclerView");
                getChildAtMethod = recyclerViewClass.getMethod("getChildAt", int.class);
                getChildCountMethod = recyclerViewClass.getMethod("getChildCount");
                getAdapterMethod = recyclerViewClass.getMethod("getAdapter");
                getHeightMethod = recyclerViewClass.getMethod("getHeight");
                getChildPositionMethod = recyclerViewClass.getMethod("getChildPosition", View.class);
                adapterHolder = _adapterHolder;
            }
            static final class RecyclerAdapterMethods {
                final Class<?> recyclerAdapterClass;
                final Method getItemCountMethod;
                RecyclerAdapterMethods() throws ClassNotFoundException, NoSuchMethodException {
                    recyclerAdapterClass = Class.forName("android.support.v7.widget.RecyclerView$Adapter");
                    getItemCountMethod = recyclerAdapterClass.getMethod("getItemCount");
                }
            }
        }
        static final class NestedScrollViewClass {
            final Class<?> nestedScrollViewClass;

            NestedScrollViewClass() throws ClassNotFoundException, NoSuchMethodException {
                nestedScrollViewClass = Class.forName("android.support.v4.widget.NestedScrollView");
            }
        }
    }
    private static final String logTag = FiveAdBounce.class.getName();
    /**
     * Each cache stays null while its construction fails, so every later check retries the lookup.
     * Once set, a cache is reused by every ScrollHelper.
     */
    private static ScrollClasses.RecyclerViewMethods recyclerViewCache = null;
    private static ScrollClasses.ScrollingViewMethods scrollingViewCache = null;
    private static ScrollClasses.NestedScrollViewClass nestedScrollViewCache = null;

    /**
     * return true if targetView is RecyclerView in support library v7.
     */
    private static boolean isRecyclerView(final View targetView) {
        if (recyclerViewCache == null) {
            try {
                recyclerViewCache = new ScrollClasses.RecyclerViewMethods(new ScrollClasses.RecyclerViewMethods.RecyclerAdapterMethods());
            } catch (Throwable ex) {
                return false;
            }
        }
        return recyclerViewCache.recyclerViewClass != null && recyclerViewCache.recyclerViewClass.isAssignableFrom(targetView.getClass());
    }

    private static boolean isScrollingView(final View targetView) {
        if (scrollingViewCache == null) {
            try {
                scrollingViewCache = new ScrollClasses.ScrollingViewMethods();
            } catch (Throwable ex) {
                return false;
            }
        }
        return scrollingViewCache.scrollingViewClass != null && scrollingViewCache.scrollingViewClass.isAssignableFrom(targetView.getClass());
    }

    private static boolean isNestedScrollView(final View targetView) {
        if (nestedScrollViewCache == null) {
            try {
                nestedScrollViewCache = new ScrollClasses.NestedScrollViewClass();
            } catch (Throwable ex) {
                return false;
            }
        }
        return nestedScrollViewCache.nestedScrollViewClass != null && nestedScrollViewCache.nestedScrollViewClass.isAssignableFrom(targetView.getClass());
    }

}
