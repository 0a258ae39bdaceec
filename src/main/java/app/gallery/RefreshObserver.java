package app.gallery;

import i.o.r_2;

import app.viewmodel.PhotoViewModel;

public final class RefreshObserver<T> implements r_2 {
    public final GalleryFragment fragment;

    public RefreshObserver(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a(Object t) {
        GalleryFragment fragment = this.fragment;
        PhotoViewModel viewModel = fragment.viewModel;
        // Any emitted value triggers a refresh with the fragment's current view mode.
        PhotoViewModel.refresh$default(viewModel, null, fragment.viewMode, 1);
    }
}
