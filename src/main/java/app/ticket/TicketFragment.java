/*
 * Builds a ticket screen whose tabs are pages of a ViewPager, each backed by a child fragment. The
 * jobs and trips flags are read from shared preferences to decide which optional pages exist. The
 * pages are then added in a fixed order to a pager adapter, and the TabLayout is bound to the
 * pager. A shared AppState counter picks the page that opens first. Tab mode and colours depend on
 * the screen's physical size.
 */
package app.ticket;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvarix.tmf.R;

import app.common.AppState;

import static app.common.AppState.*;

import java.util.ArrayList;
import java.util.List;

public class TicketFragment extends Fragment {

    /**
     * Both views are assigned in onCreateView and are null before it runs.
     */
    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Each flag holds the stored string, or "" when the preference is absent. A page is added only
     * for the exact value "true", so "TRUE" or "1" leaves that tab out.
     */
    public String jobsEnabled,tripsEnabled;

    public TicketFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ticket_fragment, container, false);

        viewPager=view.findViewById(R.id.viewpager);
        tabLayout=view.findViewById(R.id.tabs);

       SharedPreferences pref=getActivity().getSharedPreferences("Location", 0); // 0 - for private mode

        SharedPreferences typepref=getActivity().getSharedPreferences(typeKey, 0); // 0 - for private mode

        SharedPreferences poolidpref=getActivity().getSharedPreferences(idKey, 0); // 0 - for private mode

        SharedPreferences poolaccesspref=getActivity().getSharedPreferences(accessTokenKey, 0); // 0 - for private mode

        SharedPreferences poolrefreshpref=getActivity().getSharedPreferences(refreshTokenKey, 0); // 0 - for private mode

        SharedPreferences poolnamepref=getActivity().getSharedPreferences(nameKey, 0); // 0 - for private mode

        SharedPreferences poolmobilepref=getActivity().getSharedPreferences(mobileKey, 0); // 0 - for private mode

        SharedPreferences poolphotopref=getActivity().getSharedPreferences(defaultKey, 0); // 0 - for private mode

        SharedPreferences poolemailpref=getActivity().getSharedPreferences(emailKey, 0); // 0 - for private mode

        SharedPreferences poolverifiedpref=getActivity().getSharedPreferences(verifiedKey, 0); // 0 - for private mode

        SharedPreferences poolcountrypref=getActivity().getSharedPreferences(countryKey, 0); // 0 - for private mode

        SharedPreferences servicesPref=getActivity().getSharedPreferences(servicesKey, 0); // 0 - for private mode

        SharedPreferences addressesPref=getActivity().getSharedPreferences(addressesKey, 0); // 0 - for private mode

        SharedPreferences cancelPref=getActivity().getSharedPreferences(cancelTicketKey, 0); // 0 - for private mode

        SharedPreferences statusPref=getActivity().getSharedPreferences(statusTicketKey, 0); // 0 - for private mode

        SharedPreferences usersPref=getActivity().getSharedPreferences(usersKey, 0); // 0 - for private mode

        SharedPreferences unitPref=getActivity().getSharedPreferences(unitTypeKey, 0); // 0 - for private mode

        SharedPreferences colorsPref=getActivity().getSharedPreferences(colorsKey, 0); // 0 - for private mode

        SharedPreferences typesPref=getActivity().getSharedPreferences(carTypesKey, 0); // 0 - for private mode

        SharedPreferences reasonPref=getActivity().getSharedPreferences(declineReasonKey, 0); // 0 - for private mode

        SharedPreferences jobsPref=getActivity().getSharedPreferences(showJobsKey, 0); // 0 - for private mode

        SharedPreferences updatePref=getActivity().getSharedPreferences(updatePrefKey, 0); // 0 - for private mode

        SharedPreferences proImagePref=getActivity().getSharedPreferences("ProImagePref", 0); // 0 - for private mode

        SharedPreferences ticketIdPref=getActivity().getSharedPreferences(ticketIdKey, 0); // 0 - for private mode

        SharedPreferences messagesPref=getActivity().getSharedPreferences(showMessageKey, 0); // 0 - for private mode

        SharedPreferences trackingPref=getActivity().getSharedPreferences(showTrackingKey, 0); // 0 - for private mode

        SharedPreferences tripsPref=getActivity().getSharedPreferences(showTripKey, 0); // 0 - for private mode

        SharedPreferences tripPref=getActivity().getSharedPreferences(tripKey, 0); // 0 - for private mode

        SharedPreferences howPref=getActivity().getSharedPreferences(howKey, 0); // 0 - for private mode

        SharedPreferences offPref=getActivity().getSharedPreferences(offDaysKey, 0); // 0 - for private mode

        SharedPreferences changePref=getActivity().getSharedPreferences(changePasswordKey, 0); // 0 - for private mode

        SharedPreferences showServicesPref=getActivity().getSharedPreferences(showServicesKey, 0); // 0 - for private mode

        SharedPreferences rememberPref=getActivity().getSharedPreferences(rememberKey, 0); // 0 - for private mode

        SharedPreferences passwordPref=getActivity().getSharedPreferences(passwordKey, 0); // 0 - for private mode

        SharedPreferences logsPref=getActivity().getSharedPreferences(logNumKey, 0); // 0 - for private mode

        SharedPreferences languagePref=getActivity().getSharedPreferences(appLanguageKey, 0); // 0 - for private mode

        SharedPreferences telephonePref=getActivity().getSharedPreferences(contactTelephoneKey, 0); // 0 - for private mode

        SharedPreferences emailPref=getActivity().getSharedPreferences(contactEmailKey, 0); // 0 - for private mode

        SharedPreferences websitePref=getActivity().getSharedPreferences(contactWebsiteKey, 0); // 0 - for private mode

        SharedPreferences paymentsPref=getActivity().getSharedPreferences(paymentsKey, 0); // 0 - for private mode

        SharedPreferences invoicesPref=getActivity().getSharedPreferences(showInvoicesKey, 0); // 0 - for private mode

        SharedPreferences sizePref=getActivity().getSharedPreferences("MaxFileSize", 0); // 0 - for private mode

         // A missing key yields "" rather than null, so the equals calls below cannot throw on a
         // fresh install.
         jobsEnabled= jobsPref != null ? jobsPref.getString(showJobsKey, "") : "";

         tripsEnabled= tripsPref != null ? tripsPref.getString(showTripKey, "") : "";


        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        TicketPagerAdapter adapter=new TicketPagerAdapter(getChildFragmentManager());

        // Pages appear in the order they are added, so this order fixes each tab's index. Details
        // is always 0 and quotes is always 1.
        TicketDetailFragment ticketDetailFragment=new TicketDetailFragment();
        String details=getString(R.string.details);
        adapter.addFragment(ticketDetailFragment,details);



        TicketQuotesFragment quotesFragment=new TicketQuotesFragment();
        String quotes=getString(R.string.quotes);
        adapter.addFragment(quotesFragment,quotes);

        // Trips is added before jobs when both are on. Trips then takes index 2 and jobs index 3.
        // If only jobs is on, jobs takes index 2.
        if(tripsEnabled.equals("true")){

            TripsFragment jobsFragment=new TripsFragment();
            String trips=getString(R.string.trips);
            adapter.addFragment(jobsFragment,trips);

        }

        if(jobsEnabled.equals("true")){

            JobsFragment jobsFragment=new JobsFragment();
            String jobs=getString(R.string.jobs);
            adapter.addFragment(jobsFragment,jobs);

        }

        // Attachments and logs always close the list, so there are at least four tabs. Their
        // indices shift with the flags: with neither flag on, attachments is at 2 and logs at 3;
        // with both on, they are at 4 and 5.
        TicketAttachmentFragment attachmentFragment=new TicketAttachmentFragment();
        String att=getString(R.string.attachments);
        adapter.addFragment(attachmentFragment,att);

        TimelineFragment timelineFragment=new TimelineFragment();
        String logs=getString(R.string.logs);
        adapter.addFragment(timelineFragment,logs);

        // Every page is added before the adapter is set, so the pager reads the final count
        // without a data-set change notice.
        viewPager.setAdapter(adapter);
        // The tabs are rebuilt from the adapter's page titles. The colours below must be applied
        // after this call so they act on those tabs.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));
        tabLayout.setTabTextColors(getResources().getColor(R.color.colorGrey),getResources().getColor(R.color.colorOrange));

        // Open the tab requested elsewhere, then clear the request
        if (AppState.retryCount==1){
            // Each check re-reads retryCount after the reset to 0, so at most one tab is selected.
            // Any other value leaves tab 0 shown and the counter unchanged. The same index can
            // mean different pages: 2 opens trips when trips are on, but attachments when both
            // flags are off.
            tabLayout.getTabAt(1).select();
            AppState.retryCount =0;
        } if (AppState.retryCount==2){
            tabLayout.getTabAt(2).select();
            AppState.retryCount =0;
        } if (AppState.retryCount==3){
            tabLayout.getTabAt(3).select();
            AppState.retryCount =0;
        }

        // The listener is registered after the initial selection, so that programmatic select does
        // not trigger it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {


                    // All three branches set the same white background. Position 1 or 2 gives the
                    // same result as any other tab.
                    if (tab.getPosition() == 1) {

                        tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

                    } else if (tab.getPosition() == 2) {

                        tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

                    } else {

                        tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

                    }

                    // The unselected grey and selected orange are reapplied on each selection,
                    // matching the colours set at creation.
                    tabLayout.setTabTextColors(getResources().getColor(R.color.colorGrey),getResources().getColor(R.color.colorOrange));

                }
            });

        // The physical size is computed from pixel counts and dpi, not from resource qualifiers.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // An int pixel count divided by a float dpi gives float inches. For example, 2340 px at
        // 400 dpi gives 5.85.
        float yInches= metrics.heightPixels/metrics.ydpi;
        float xInches= metrics.widthPixels/metrics.xdpi;
        double diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
        // Worked example: a 1080 by 2340 screen at 400 dpi gives 2.7 by 5.85 inches. The diagonal
        // is about 6.44, so the tabs scroll. A diagonal of 6.5 or more spreads the tabs at fixed
        // width.
        if (diagonalInches>=6.5){
            //Tablet
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }
        else{
            //Phone
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        }

        return  view;
    }

    /**
     * The inner class holds a reference to the enclosing fragment. The plain FragmentManager
     * constructor keeps the adapter's default behaviour.
     */
    public class TicketPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * The fragments and titles lists stay parallel. Index i of each describes the same page.
         */
        public final List<Fragment> fragments=new ArrayList<>();
        public final List<String> titles=new ArrayList<>();

         public TicketPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The pager uses the fragment stored at this position.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * This is the only place that grows the two lists. It adds to both together, which keeps
         * positions aligned for getItem and getPageTitle.
         */
        public void addFragment(Fragment fragment,String title){
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // A position at or beyond the list size throws IndexOutOfBoundsException. The pager
            // only asks for positions below getCount.
            return titles.get(position);
        }
    }
}
