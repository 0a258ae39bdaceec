// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.integrationmodels;

/**
 * The customer's shipping address handed to the card screen.
 */
public class PaymentSdkShippingDetails {
    private final String city;
    private final String countryCode;
    private final String email;
    private final String name;
    private final String phone;
    private final String state;
    private final String addressLine;
    private final String zip;

    public PaymentSdkShippingDetails(String city, String countryCode, String email, String name, String phone,
                                    String state, String addressLine, String zip) {
        this.city = city;
        this.countryCode = countryCode;
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.state = state;
        this.addressLine = addressLine;
        this.zip = zip;
    }

    @Override
    public String toString() {
        return "PaymentSdkShippingDetails(city=" + city + ", countryCode=" + countryCode + ", email=" + email
                + ", name=" + name + ", phone=" + phone + ", state=" + state + ", addressLine=" + addressLine
                + ", zip=" + zip + ")";
    }
}
