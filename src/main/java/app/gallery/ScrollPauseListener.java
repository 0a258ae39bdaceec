/*
 * Throttles image loading while a gallery list scrolls. Each scroll step pauses the fragment's
 * image requests when the vertical distance is large and resumes them otherwise. Requests also
 * resume once scrolling comes to rest.
 */
package app.gallery;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

public final class ScrollPauseListener extends RecyclerView.OnScrollListener {

    public final GalleryFragment fragment;

    public ScrollPauseListener(GalleryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Fast scrolling pauses image requests; slow scrolling lets them run again
        if (Math.abs(dy) > GalleryFragment.SCROLL_THRESHOLD) {
            // Math.abs makes upward and downward steps count alike; a step exactly equal to the
            // threshold resumes requests.
            RequestManager requestManager = this.fragment.glideRequestManager;
            requestManager.pauseRequests();
        } else {
            GalleryFragment.resumeRequests(this.fragment);
        }

    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // 0 is the idle scroll state
        if (newState == 0) {
            GalleryFragment.resumeRequests(this.fragment);
        }
    }
}
