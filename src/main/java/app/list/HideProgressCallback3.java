package app.list;

import android.view.View;

import k.n.a.e_2;

/**
 * Hides the row's progress bar whether the image load fails (a) or succeeds (b).
 */
public class HideProgressCallback3 implements e_2 {
    public final RequestAdapter2.ViewHolder holder;

    public HideProgressCallback3(RequestAdapter2 adapter, RequestAdapter2.ViewHolder viewHolder) {
        this.holder = viewHolder;
    }

    @Override
    public void a(Exception e) {
        this.holder.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void b() {
        this.holder.progressBar.setVisibility(View.GONE);
    }
}
