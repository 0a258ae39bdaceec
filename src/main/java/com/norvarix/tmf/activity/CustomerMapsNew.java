package com.norvarix.tmf.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.R;

import java.util.Locale;

import app.common.AppState;

/**
 * Map screen of a ticket's address, opened from a ticket row's map button and from a type "4" push.
 * It takes the extras "AddressLatitude" and "AddressLongitude" (strings, possibly null), shows the
 * point and opens it in Google Maps, or in any app that handles the maps URL. While the trip
 * tracking service runs, its location broadcasts update the distance still to go.
 */
public class CustomerMapsNew extends AppCompatActivity {
    public String latitude = "", longitude = "";
    public TextView ticketView, coordinatesView, distanceView;
    public Button openMapButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_maps_new);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ticketView = findViewById(R.id.mapTicket);
        coordinatesView = findViewById(R.id.mapCoordinates);
        distanceView = findViewById(R.id.mapDistance);
        openMapButton = findViewById(R.id.mapOpen);

        Intent intent = getIntent();
        if (intent.getStringExtra("AddressLatitude") != null) {
            latitude = intent.getStringExtra("AddressLatitude");
        }
        if (intent.getStringExtra("AddressLongitude") != null) {
            longitude = intent.getStringExtra("AddressLongitude");
        }
        ticketView.setText(AppState.searchQuery);
        coordinatesView.setText(latitude + ", " + longitude);

        openMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
                try {
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(mapIntent);
                } catch (Exception e) {
                    // Google Maps is not installed: let the user pick another app
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(Intent.createChooser(mapIntent, "Select an application"));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(locationReceiver, new IntentFilter("Hello World"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(locationReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Each fix from LocationTracking shows the straight-line distance to the address. */
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                float[] result = new float[1];
                Location.distanceBetween(intent.getDoubleExtra("Latitude", 0), intent.getDoubleExtra("Longitude", 0),
                        Double.parseDouble(latitude), Double.parseDouble(longitude), result);
                distanceView.setText(String.format(Locale.US, "%.1f km", result[0] / 1000f));
            } catch (NumberFormatException e) {
                distanceView.setText("");
            }
        }
    };
}
