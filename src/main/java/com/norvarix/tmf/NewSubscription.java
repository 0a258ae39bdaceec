package com.norvarix.tmf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norvarix.tmf.activity.LocationAddNewActivity;
import com.norvarix.tmf.activity.PaymentCheckoutActivity;

import app.common.AppState;
import app.common.DialogUtils;

/**
 * Takes a new subscription: the customer picks an address (LocationAddNewActivity sends it back as
 * the "pushLocationString" broadcast), then one of the plans offered for that address
 * (SubscriptionPerAddress, which leaves the plan's id and name in AppState.vehicleNumber and
 * AppState.customerName), and goes on to the checkout, which shows the plan's charge, takes the
 * card payment and creates the subscription.
 */
public class NewSubscription extends AppCompatActivity {
    public ImageView backButton;
    public LinearLayout addressLayout, planLayout;
    public TextView addressText, planText;
    public Button nextButton;
    /**
     * "" means nothing picked yet; the plan and next buttons test for it.
     */
    public String addressId = "", planId = "";

    /** The address picked in LocationAddNewActivity; a new address clears the plan picked for the old one. */
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without "ID" is ignored and the current address stays.
            String id = intent.getStringExtra("ID");
            if (id == null) {
                return;
            }
            // Plans are offered per address, so only a different address drops the plan; picking
            // the same address again keeps it.
            if (!id.equals(addressId)) {
                clearPlan();
            }
            addressId = id;
            addressText.setText(intent.getStringExtra("tower") + "-" + intent.getStringExtra("unit"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_subscription);
        getSupportActionBar().hide();

        backButton = findViewById(R.id.back);
        addressLayout = findViewById(R.id.address_layout);
        addressText = findViewById(R.id.address_name);
        planLayout = findViewById(R.id.plan_layout);
        planText = findViewById(R.id.plan_name);
        nextButton = findViewById(R.id.next);

        // A plan picked on an earlier visit must not come back.
        clearPlan();

        // Registered for the whole life of the screen: the address arrives while the picker is in front.
        registerReceiver(locationReceiver, new IntentFilter("pushLocationString"), Context.RECEIVER_NOT_EXPORTED);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NewSubscription.this, LocationAddNewActivity.class));
            }
        });

        planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an address there is no plan list to open.
                if (addressId.equals("")) {
                    DialogUtils.showSimpleDialog(NewSubscription.this, getString(R.string.select_address_first));
                    return;
                }
                Intent intent = new Intent(NewSubscription.this, SubscriptionPerAddress.class);
                intent.putExtra("addID", addressId);
                startActivity(intent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is checked before the plan, so with neither picked the user is asked
                // for the address.
                if (addressId.equals("")) {
                    DialogUtils.showSimpleDialog(NewSubscription.this, getString(R.string.select_an_address));
                } else if (planId.equals("")) {
                    DialogUtils.showSimpleDialog(NewSubscription.this, "Please select a subscription");
                } else {
                    Intent intent = new Intent(NewSubscription.this, PaymentCheckoutActivity.class);
                    intent.putExtra("Subscription", "yes");
                    intent.putExtra("subID", planId);
                    intent.putExtra("addID", addressId);
                    intent.putExtra("ID", "");
                    startActivity(intent);
                    // This screen is closed, so going back from the checkout does not land here.
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The plan picked in SubscriptionPerAddress (DiscountClickListener) while this screen was hidden.
        if (AppState.vehicleNumber != null && !AppState.vehicleNumber.equals("")) {
            // clearPlan sets vehicleNumber to "", so only a plan picked after that is taken. On
            // first show onResume runs after clearPlan in onCreate and takes nothing.
            planId = AppState.vehicleNumber;
            planText.setText(AppState.customerName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; the receiver lives as long as this screen.
        unregisterReceiver(locationReceiver);
    }

    /**
     * Clears both the local plan and the copy in AppState, so the next onResume does not bring the
     * old plan back.
     */
    public final void clearPlan() {
        planId = "";
        AppState.vehicleNumber = "";
        AppState.customerName = "";
        if (planText != null) {
            planText.setText("");
        }
    }
}
