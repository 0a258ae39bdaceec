package app.quote;

import android.view.View;

import app.callback.BuildingPickListener;

// Fills the host form with the picked city and closes the dialog.
public class CityClickListener
        implements View.OnClickListener {

    public final CitySearchDialog.CityAdapter adapter;
    public final int position;

    public CityClickListener(CitySearchDialog.CityAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        BuildingPickListener listener = adapter.outer.listener;
        // position indexes the adapter's current list, which after a search is the filtered list,
        // so the id and name read here belong to the row that was tapped.
        String cityId = adapter.cities.get(position).get("Id");
        String cityName = adapter.cities.get(position).get("Name");
        // The form keeps the picked city's id in countryId, which the area search is given. A
        // recreated dialog has no listener.
        AddressFormDialog form = (AddressFormDialog) listener;
        if (form != null) {
            form.cityLabel.setText(cityName);
            form.countryId = cityId;
            form.contactLabel.setText("");
        }
        adapter.outer.dismiss();
    }
}
