/*
 * Binds a list of countries to list rows that show each country's name, dial code and flag. Rows
 * are recycled: the first time a row view is seen, its child views are found and kept in a holder
 * stored as the view's tag, and later calls reuse them. The flag drawable id is resolved by name
 * on first display and written back onto the country, so later rows for that country skip the
 * lookup.
 */
package app.country;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvarix.tmf.R;

import java.util.List;
import java.util.Locale;

public class CountryAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes the owner makes to this list show up after
     * notifyDataSetChanged.
     */
    public List<Country> countries;
    public Context context;
    public LayoutInflater inflater;

    public CountryAdapter(Context context, List<Country> listCountry) {
        this.context = context;
        this.countries = listCountry;
        this.inflater = LayoutInflater.from(this.context);
    }

    public int getCount() {
        return this.countries.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Reuses the row view the list passes back, or inflates a new one; the view's tag tells
     * whether its child views were already looked up.
     */
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        Country country = this.countries.get(position);
        if (view == null) {
            view = this.inflater.inflate(R.layout.row, null);
        }
        if (view != null) {
            if (view.getTag() == null) {
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) view.findViewById(R.id.row_title);
                viewHolder.icon = (ImageView) view.findViewById(R.id.row_icon);
                viewHolder.code = (TextView) view.findViewById(R.id.code);
                view.setTag(viewHolder);
            } else viewHolder = (ViewHolder) view.getTag();

            viewHolder.title.setText(country.name);
            viewHolder.code.setText(country.dialCode);

            Context context = this.context;
            // -1 marks a country whose flag has not been resolved yet; any other cached value is
            // used as it is.
            int flagResId = country.flagResId;
            // The flag drawable is looked up by ISO code once and cached on the country
            if (country.flagResId == -1) {
                try {
                    // Builds the drawable name from the lowercased ISO code, so an ISO code of
                    // "DE" looks for flag_de; the ENGLISH locale keeps the lowercasing the same
                    // whatever the device language.
                    flagResId = context.getResources().getIdentifier("flag_" + country.isoCode.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                    flagResId = -1;
                }
            }
            country.flagResId = flagResId;

            // With -1 the icon view is left as it is.
            if (flagResId != -1){
                viewHolder.icon.setImageResource(flagResId);
            }
        }
        return view;
    }

    /**
     * Caches the three child views of one row, so findViewById runs only once per inflated row.
     */
    public static class ViewHolder {
        public TextView title;

        public TextView code;
    
        public ImageView icon;
    }
}
