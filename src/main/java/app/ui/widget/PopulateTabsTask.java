/*
 * Rebuilds the linker's tabs from the pager's adapter and current item, reading both when it runs
 * rather than when it is posted.
 */
package app.ui.widget;

public class PopulateTabsTask implements Runnable {
    public final TabLayoutPagerLinker linker;

    @Override
    public void run(){
        linker.populateTabs(linker.tabLayout, linker.viewPager.getAdapter(), linker.viewPager.getCurrentItem());
    }

    public PopulateTabsTask( TabLayoutPagerLinker linker ){
        super();

        this.linker = linker;
    }
}
