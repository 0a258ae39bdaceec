/*
 * Binds a TabLayout and a ViewPager in both directions. The constructor builds tabs from the
 * adapter's page titles, then registers a data observer, a page listener, an adapter listener and
 * a tab listener. A data change posts a deferred rebuild, while an adapter swap rebuilds at once.
 * A tab click moves the pager, and paging moves the tab selection and indicator. adjustTabLayout
 * measures the tabs and picks fixed mode when they fit, or scrollable mode otherwise. Posted tasks
 * are kept in fields so they can be cancelled.
 */
package app.ui.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps a TabLayout in sync with a ViewPager and switches the tabs between
 * fixed and scrollable mode depending on whether they fit.
 */
public class TabLayoutPagerLinker {
    /**
     * When true, populateTabs refits the tab mode through scrollTabsTo after each rebuild. When
     * false, it only restores the scroll offset in scrollable mode.
     */
    public boolean autoScroll;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    public ViewPager.OnAdapterChangeListener adapterChangeListener;
    /**
     * Set only while populateTabs runs and cleared in its finally block, so an exception during a
     * rebuild does not leave tab clicks ignored.
     */
    public boolean populating;
    public DataSetObserver dataSetObserver;
    public TabLayout.OnTabSelectedListener tabSelectedListener;
    public TabPageChangeListener pageChangeListener;
    public Runnable pendingSelectTask;
    public Runnable pendingUpdateTask;
    public Runnable pendingScrollTask;

    public TabLayoutPagerLinker( TabLayout tabLayout, ViewPager viewPager ){
        super();
        this.autoScroll = false;
        if (viewPager.getAdapter() == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        }
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Each data change drops any queued select and any queued rebuild, then posts one
                // fresh rebuild. A burst of changes therefore leaves only one rebuild queued.
                cancelPendingSelect();
                if (pendingUpdateTask != null) {
                    tabLayout.removeCallbacks(pendingUpdateTask);
                    pendingUpdateTask = null;
                }

                if (pendingUpdateTask == null) {
                    pendingUpdateTask = new PopulateTabsTask(TabLayoutPagerLinker.this);
                }

                tabLayout.post(pendingUpdateTask);
            }
        };
        this.tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected( TabLayout.Tab tab) {
                if (!populating) {
                }

            }

            @Override
            public void onTabUnselected( TabLayout.Tab tab) {
                if (!populating) {
                }

            }

            @Override
            public void onTabSelected( TabLayout.Tab tab) {
                if (!populating) {
                    // Skipped while populating, because the select() calls in populateTabs would
                    // otherwise move the pager.
                    viewPager.setCurrentItem(tab.getPosition());
                    cancelPendingSelect();
                }

            }
        };
        this.pageChangeListener = new TabPageChangeListener(tabLayout);
        this.adapterChangeListener = new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged( ViewPager object, androidx.viewpager.widget.PagerAdapter oldAdapter, androidx.viewpager.widget.PagerAdapter newAdapter) {
                // Moves the data observer from the old adapter to the new one before rebuilding,
                // so the tabs follow the new adapter's changes.
                if (TabLayoutPagerLinker.this.viewPager == object) {
                    if (oldAdapter != null) {
                        oldAdapter.unregisterDataSetObserver(dataSetObserver);
                    }

                    if (newAdapter != null) {
                        newAdapter.registerDataSetObserver(dataSetObserver);
                    }

                    populateTabs(tabLayout, newAdapter, viewPager.getCurrentItem());
                }

            }
        };

        androidx.viewpager.widget.PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        } else {
            populateTabs(tabLayout, adapter, viewPager.getCurrentItem());
            viewPager.getAdapter().registerDataSetObserver(this.dataSetObserver);
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.addOnAdapterChangeListener(this.adapterChangeListener);
            TabLayout.OnTabSelectedListener listener = this.tabSelectedListener;
            // addOnTabSelectedListener's contains check keeps the same listener from being added twice.
            tabLayout.addOnTabSelectedListener(listener);

        }
    }

    public void scrollTabsTo( int target ){
        // Only one deferred scroll is queued at a time; a call made while one is pending is
        // dropped along with its target.
        if (this.pendingScrollTask != null) {
            return;
        }
        if (target < 0) {
            target = this.tabLayout.getScrollX();
        }

        View view = this.tabLayout;
        // Measuring needs the layout's measured size, so before the first layout the work is
        // posted to run later on the UI thread.
        if (view.isLaidOut()) {
            this.adjustTabLayout(this.tabLayout, target);
        } else {
            final int scrollX = target;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    pendingScrollTask = null;
                    adjustTabLayout(tabLayout, scrollX);
                }
            };
            this.pendingScrollTask = task;
            this.tabLayout.post(task);
        }

    }

    public void adjustTabLayout( TabLayout tabLayout, int targetScrollX ){
        int originalTabMode = tabLayout.getTabMode();

        // Mode 0 is scrollable and gravity 1 is centre, so the tabs are not stretched into equal
        // fixed slots while they are measured.
        tabLayout.setTabMode(0);
        tabLayout.setTabGravity(1);
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        int count = tabStrip.getChildCount();
        int scrollWidth = tabLayout.getMeasuredWidth() - tabLayout.getPaddingLeft() - tabLayout.getPaddingRight();
        int scrollHeight = tabLayout.getMeasuredHeight() - tabLayout.getPaddingTop() - tabLayout.getPaddingBottom();

        // Tabs fit when their total width and the widest tab leave room for equal fixed slots
        boolean fitTabs;
        if (count != 0) {
            // 1073741824 is MeasureSpec.EXACTLY, giving each tab the inner height; the width spec
            // of 0 is UNSPECIFIED, so each tab reports its natural width.
            int heightSpec = View.MeasureSpec.makeMeasureSpec(scrollHeight, 1073741824);
            int totalWidth = 0;
            int maxItemWidth = 0;
            for (int index = 0; index < count; ++index) {
                View tabView = tabStrip.getChildAt(index);
                tabView.measure(0, heightSpec);
                int w = tabView.getMeasuredWidth();
                totalWidth += w;
                maxItemWidth = Math.max(maxItemWidth, w);
            }

            // Example: a 600-pixel area with 4 tabs gives slots of 150. Widths 100, 120, 140 and
            // 130 total 490 with a widest of 140, so they fit. No tabs counts as fitting, which
            // also avoids dividing by zero.
            fitTabs = !(totalWidth >= scrollWidth || maxItemWidth >= scrollWidth / count);
        } else {
            fitTabs = true;
        }

        this.cancelPendingSelect();


        // Fitting tabs get fill gravity (0) and fixed mode (1) and share the width equally.
        // Otherwise the layout stays scrollable and the strip is centred horizontally.
        if (fitTabs) {
            tabLayout.setTabGravity(0);
            tabLayout.setTabMode(1);
        } else {
            ((LinearLayout) tabLayout.getChildAt(0)).setGravity(1);
            // If the layout was already scrollable, the earlier offset is restored. Otherwise a
            // posted task scrolls the selected tab into view.
            if (originalTabMode == 0) {
                tabLayout.scrollTo(targetScrollX, 0);
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        pendingSelectTask = null;
                        TabLayout layout = TabLayoutPagerLinker.this.tabLayout;
                        layout.setScrollPosition(layout.getSelectedTabPosition(), 0.0F, false, true);
                    }
                };
                this.pendingSelectTask = task;
                this.tabLayout.post(task);
            }
        }
    }

    public void populateTabs( TabLayout tabLayout, androidx.viewpager.widget.PagerAdapter adapter, int position){
        try {
            this.populating = true;
            tabLayout.getSelectedTabPosition();
            int scrollX = tabLayout.getScrollX();
            // Saved before the tabs are removed so it can be restored once they are re-added.
            tabLayout.removeAllTabs();

            if (adapter != null) {
                int count = adapter.getCount();
                for (int i = 0; i < count; ++i) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(adapter.getPageTitle(i));
                    tabLayout.addTab(tab, false);
                    if (tab.getCustomView() == null) {
                        tab.setCustomView((View) null);
                    }
                }

                // Clamps the pager position to the last tab, so position 5 with 3 pages selects
                // tab 2. An empty adapter gives -1 and selects nothing.
                int selected = Math.min(position, count - 1);
                if (selected >= 0) {
                    tabLayout.getTabAt(selected).select();
                }
            }

            if (this.autoScroll) {
                this.scrollTabsTo(scrollX);
            } else if (tabLayout.getTabMode() == 0) {
                tabLayout.scrollTo(scrollX, 0);
            }
        } finally {
            populating = false;
        }

    }

    public void cancelPendingSelect(){
        if (this.pendingSelectTask != null) {
            this.tabLayout.removeCallbacks(this.pendingSelectTask);
            this.pendingSelectTask = null;
        }

    }

    public static class TabSelectReflector {
        /**
         * Looked up once, on first use of the class, through reflection with setAccessible. If
         * TabLayout has no selectTab(Tab, boolean), class initialization fails with
         * IllegalStateException.
         */
        public static final Method selectTabMethod;

        static {
            Class[] paramTypes = new Class[]{TabLayout.Tab.class, Boolean.TYPE};
            Method method;
            try {
                method = TabLayout.class.getDeclaredMethod("selectTab", paramTypes);
                method.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }

            selectTabMethod = method;
        }


    }

    public static class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Held weakly so this listener, which the pager holds, does not keep the TabLayout alive;
         * each callback does nothing once the reference is cleared.
         */
        public final WeakReference<TabLayout> tabLayoutRef;
        public int previousScrollState;
        public int scrollState;

        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels){
            TabLayout tabLayout = this.tabLayoutRef.get();
            if (tabLayout != null) {
                int scrollState = this.scrollState;
                // The indicator follows the swipe only while dragging (1), or while settling (2)
                // right after a drag.
                boolean updateIndicator = scrollState == 1 || scrollState == 2 && this.previousScrollState == 1;
                if (updateIndicator) {
                    tabLayout.setScrollPosition(position, positionOffset, updateIndicator, true);
                }
            }

        }

        @Override
        public void onPageSelected( int position){
            TabLayout tabLayout = this.tabLayoutRef.get();
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                // Passes true for the indicator only when the scroll state is idle (0).
                boolean updateIndicator = this.scrollState == 0;
                Method selectTab = TabSelectReflector.selectTabMethod;
                try {
                    selectTab.invoke(tabLayout, tab, updateIndicator);
                } catch (IllegalAccessException e) {
                    new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // A RuntimeException thrown inside selectTab is rethrown as it is; any other
                    // cause is wrapped in IllegalStateException.
                    Throwable targetException = e.getTargetException();
                    if (targetException instanceof RuntimeException) {
                        throw (RuntimeException) targetException;
                    }
                    throw new IllegalStateException(targetException);
                }
            }

        }

        @Override
        public void onPageScrollStateChanged( int state){
            // Keeps the state before the latest one, which onPageScrolled uses to tell a settle
            // that follows a drag.
            this.previousScrollState = this.scrollState;
            this.scrollState = state;
        }

        public TabPageChangeListener( TabLayout tabLayout ){
            super();

            this.tabLayoutRef = new WeakReference<>(tabLayout);
        }
    }
}
