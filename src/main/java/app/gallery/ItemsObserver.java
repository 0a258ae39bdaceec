/*
 * Reacts to each new item list for a gallery fragment by switching between the empty-message view
 * and the recycler view. Nothing is updated while the fragment has no view. The first non-empty
 * list builds a PhotoAdapter, attaches it to the recycler view and registers the fragment as its
 * click listener. The adapter's grid layout depends on the fragment's view mode and a global
 * setting. Later non-empty lists reuse that adapter by swapping its items and redrawing.
 */
package app.gallery;

import android.view.View;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppSettings;
import app.adapter.PhotoAdapter;

import androidx.lifecycle.Observer;

import java.util.List;

import com.bumptech.glide.RequestManager;

public final class ItemsObserver<T> implements Observer {
    public final GalleryFragment fragment;

    public ItemsObserver(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object t) {
        // The cast assumes the observed value is a List; any other type throws ClassCastException
        // here.
        List items = (List) t;
        GalleryFragment fragment = this.fragment;
        if (fragment.getView() != null) {
            if (!items.isEmpty()) {
                TextView emptyView = fragment.emptyView;
                emptyView.setVisibility(View.GONE);
                ViewGroup recyclerViewGroup = fragment.recyclerView;
                recyclerViewGroup.setVisibility(View.VISIBLE);
                // The adapter is built only once, so the grid choice is fixed at creation; a later
                // change of viewMode or gridEnabled does not reach an existing adapter through
                // this path.
                if (fragment.adapter == null) {
                    Context context = fragment.requireContext();
                    RequestManager requestManager = fragment.glideRequestManager;

                    // Grid layout only applies in view mode 1 with the grid setting on
                    boolean useGrid;
                    gridCheck: {
                        if (fragment.viewMode == 1) {
                            if (AppSettings.gridEnabled) {
                                useGrid = true;
                                break gridCheck;
                            }
                        }

                        useGrid = false;
                    }

                    PhotoAdapter newAdapter = new PhotoAdapter(context, requestManager, items, useGrid);
                    fragment.adapter = newAdapter;
                    RecyclerView recyclerView = fragment.recyclerView;
                    recyclerView.setAdapter(newAdapter);
                    // Read back from the field after assignment, so the click listener is set on
                    // the adapter the fragment now holds.
                    PhotoAdapter createdAdapter = fragment.adapter;
                    if (createdAdapter != null) {
                        createdAdapter.setOnClickListener(fragment);
                    }
                } else {
                    List newItems = items;
                    ((PhotoAdapter) fragment.adapter).setItems(newItems);
                    RecyclerView.Adapter currentAdapter = fragment.adapter;
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                // An empty list shows the message and hides the list but keeps the existing
                // adapter for the next non-empty update.
                TextView emptyView = fragment.emptyView;
                emptyView.setVisibility(View.VISIBLE);
                ViewGroup recyclerViewGroup = fragment.recyclerView;
                recyclerViewGroup.setVisibility(View.GONE);
            }
        }

    }
}
