/*
 * Opens the page behind a tapped home banner: the slide position indexes the owning fragment's
 * bannerUrls and banners lists, which give the address and title passed to WebViewActivity.
 */
package app.ticket;

import android.content.Intent;

import com.norvarix.tmf.WebViewActivity;

import com.denzcoskun.imageslider.interfaces.ItemClickListener;

public class BannerClickListener implements ItemClickListener {
    public final HomeFragment.HomeLoadTask owner;

    public BannerClickListener(HomeFragment.HomeLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(int i) {
        String link = owner.homeFragment.bannerUrls.get(i);
        Intent intent = new Intent(owner.homeFragment.getActivity(), WebViewActivity.class);
        intent.putExtra("visitURL", link);
        intent.putExtra("title", owner.homeFragment.banners.get(i).key);
        owner.homeFragment.requireActivity().startActivity(intent);
    }


}
