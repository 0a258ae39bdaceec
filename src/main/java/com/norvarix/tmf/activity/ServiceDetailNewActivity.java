package com.norvarix.tmf.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.R;

import app.common.DialogUtils;
import app.ticket.ServiceDetailsFragment;

/**
 * Books a one-off visit for one service: hosts ServiceDetailsFragment, which collects the type,
 * date, period, address, description and images and goes on to the checkout. Opened by the
 * service cards (ServiceItemClickListener, ServiceItemClickListener2) with the extras "title",
 * "Type" (the service's id), "name" and "img" (its icon URL).
 */
public class ServiceDetailNewActivity extends AppCompatActivity {
    public TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_detail_new);

        // 16 is ActionBar.DISPLAY_SHOW_CUSTOM. setDisplayOptions replaces every display flag at
        // once, so home-as-up must be turned back on after this call, not before it.
        getSupportActionBar().setDisplayOptions(16);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom);
        // The custom view exists only after setCustomView, so the title lookup has to come after
        // that call.
        titleText = getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        titleText.setText(getIntent().getStringExtra("title"));

        // A recreated activity gets its fragment back from the fragment manager, arguments included.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("id", getIntent().getStringExtra("Type"));
            arguments.putString("name", getIntent().getStringExtra("name"));
            arguments.putString("img", getIntent().getStringExtra("img"));
            // An intent without "offer" passes null through to the fragment.
            arguments.putString("offer", getIntent().getStringExtra("offer"));
            ServiceDetailsFragment fragment = new ServiceDetailsFragment();
            fragment.setArguments(arguments);
            // The tag lets the fragment manager find the restored fragment by name.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "ServiceDetails").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before finishing so it doesn't stay up over the screen
            // underneath.
            DialogUtils.hideKeyboard(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
