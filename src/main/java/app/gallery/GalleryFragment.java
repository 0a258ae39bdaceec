package app.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvarix.tmf.R;

import java.util.ArrayList;

import app.AppSettings;
import app.adapter.PhotoAdapter;
import app.media.model.ImageItem;
import app.media.model.MediaFolder;
import app.viewmodel.PhotoViewModel;

/**
 * Picks images from the device. View mode 0 lists the image folders; a tap on a folder shows its
 * images (view mode 1), where taps select and unselect images. The images picked so far are put
 * in the host activity's result (RESULT_OK, extra "ResultPickImage" with their content Uris), so a
 * host started for a result returns them when it finishes. The arguments "viewMode" (default 1)
 * and "bucketId" choose what is shown first.
 */
public class GalleryFragment extends Fragment implements ClickListener {
    /** Vertical scroll, in pixels per step, above which thumbnail loading pauses. */
    public static final int SCROLL_THRESHOLD = 30;
    /**
     * Matched in onRequestPermissionsResult; results for other request codes are ignored.
     */
    public static final int PERMISSION_REQUEST = 41;
    public static final String RESULT_KEY = "ResultPickImage";

    public PhotoViewModel viewModel;
    public int viewMode = 1;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public PhotoAdapter adapter;
    public RequestManager glideRequestManager;
    /**
     * Asks only once per fragment instance. The permission prompt pauses and resumes the fragment,
     * so without this flag a denial would ask again on every resume.
     */
    private boolean permissionRequested;

    public GalleryFragment() {
    }

    /** Lets paused thumbnail requests run again. */
    public static void resumeRequests(GalleryFragment fragment) {
        if (fragment.glideRequestManager.isPaused()) {
            fragment.glideRequestManager.resumeRequests();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        emptyView = view.findViewById(R.id.galleryEmpty);
        recyclerView = view.findViewById(R.id.galleryList);
        glideRequestManager = Glide.with(this);
        // Scoped to this fragment, so the loaded list survives rotation.
        viewModel = new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication()))
                .get(PhotoViewModel.class);
        Long bucketId = null;
        if (getArguments() != null) {
            viewMode = getArguments().getInt("viewMode", 1);
            if (getArguments().containsKey("bucketId")) {
                bucketId = getArguments().getLong("bucketId");
            }
        }
        // Set before the observers attach. It is null when no "bucketId" argument was given.
        viewModel.bucketId = bucketId;
        setLayoutManager();
        recyclerView.addOnScrollListener(new ScrollPauseListener(this));
        viewModel.items.observe(getViewLifecycleOwner(), new ItemsObserver(this));
        viewModel.contentChanged.observe(getViewLifecycleOwner(), new RefreshObserver(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From API 33 images are read with READ_MEDIA_IMAGES; older versions need
        // READ_EXTERNAL_STORAGE.
        String permission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{permission}, PERMISSION_REQUEST);
            }
        } else {
            // refresh$default is the Kotlin default-argument form. Mask 1 makes the first
            // parameter take its declared default, so the null passed here is not used.
            PhotoViewModel.refresh$default(viewModel, null, viewMode, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial nothing is loaded, and because permissionRequested is set, onResume does not
        // ask again.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PhotoViewModel.refresh$default(viewModel, null, viewMode, 1);
        }
    }

    public final void setLayoutManager() {
        if (viewMode == 1 && AppSettings.gridEnabled) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
    }

    /** A row of the adapter was tapped: open a folder, or report the images now selected. */
    @Override
    public void onClick() {
        // clickedPosition can be stale after the items were replaced, so it is checked against the
        // current list.
        if (adapter == null || adapter.clickedPosition < 0 || adapter.clickedPosition >= adapter.items.size()) {
            return;
        }
        Object clicked = adapter.items.get(adapter.clickedPosition);
        if (clicked instanceof MediaFolder) {
            // The folder's images get a new adapter, built with the grid setting for mode 1.
            viewMode = 1;
            adapter = null;
            recyclerView.setAdapter(null);
            // viewMode is already 1 here, so the grid is chosen when gridEnabled is set.
            setLayoutManager();
            viewModel.refresh(((MediaFolder) clicked).id, viewMode);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (ImageItem image : adapter.getSelectedItems()) {
            uris.add(image.uri);
        }
        Activity activity = getActivity();
        if (activity != null) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra(RESULT_KEY, uris);
            // Every image tap overwrites the result, so the last selection wins. Deselecting
            // everything gives RESULT_CANCELED, still with an empty list in the extra.
            activity.setResult(uris.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
    }
}
