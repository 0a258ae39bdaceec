/*
 * Triggers a photo reload whenever the observed value changes, ignoring the value itself, by
 * asking the fragment's view model to refresh for the fragment's current view mode.
 */
package app.gallery;

import androidx.lifecycle.Observer;

import app.viewmodel.PhotoViewModel;

public final class RefreshObserver<T> implements Observer {
    public final GalleryFragment fragment;

    public RefreshObserver(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object t) {
        GalleryFragment fragment = this.fragment;
        PhotoViewModel viewModel = fragment.viewModel;
        PhotoViewModel.refresh$default(viewModel, null, fragment.viewMode, 1);
    }
}
