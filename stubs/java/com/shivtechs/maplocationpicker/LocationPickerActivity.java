// Stand-in for the MapLocationPicker library (com.shivtechs.maplocationpicker), written for this
// build: no registry here serves the library. A map is a device service, so this screen asks for
// the place in plain fields instead. Only what the app calls is here.
package com.shivtechs.maplocationpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Lets the user enter a latitude, a longitude, an address and a place name, and returns them
 * with RESULT_OK in the result Intent under "lat" and "long" (doubles), "address" and "name".
 * Going back returns RESULT_CANCELED with no data.
 */
public class LocationPickerActivity extends Activity {
    private EditText latitudeInput;
    private EditText longitudeInput;
    private EditText addressInput;
    private EditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a location");

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, pad);

        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitudeInput = addField(form, "Latitude", decimal);
        longitudeInput = addField(form, "Longitude", decimal);
        addressInput = addField(form, "Address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        nameInput = addField(form, "Place name", InputType.TYPE_CLASS_TEXT);

        Button select = new Button(this);
        select.setText("Select this location");
        select.setOnClickListener(v -> returnLocation());
        form.addView(select, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private EditText addField(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private void returnLocation() {
        Double latitude = parse(latitudeInput, -90, 90);
        Double longitude = parse(longitudeInput, -180, 180);
        String address = addressInput.getText().toString().trim();
        if (latitude == null || longitude == null) {
            return;
        }
        if (TextUtils.isEmpty(address)) {
            addressInput.setError("Enter the address");
            return;
        }
        Intent result = new Intent();
        result.putExtra("address", address);
        result.putExtra("lat", latitude.doubleValue());
        result.putExtra("long", longitude.doubleValue());
        result.putExtra("name", nameInput.getText().toString().trim());
        setResult(RESULT_OK, result);
        finish();
    }

    /** The field's number if it is one within [min, max]; otherwise marks the field and gives null. */
    private static Double parse(EditText field, double min, double max) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // marked below
        }
        field.setError("Enter a number from " + (int) min + " to " + (int) max);
        return null;
    }
}
