// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk;

import com.payment.paymentsdk.integrationmodels.PaymentSdkBillingDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkConfigurationDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkLanguageCode;
import com.payment.paymentsdk.integrationmodels.PaymentSdkShippingDetails;
import com.payment.paymentsdk.integrationmodels.PaymentSdkTransactionType;

/**
 * Collects the merchant keys, the amount and the cart, and builds the configuration that
 * PaymentSdkActivity.startCardPayment takes. Every setter returns this builder.
 */
public class PaymentSdkConfigBuilder {
    private final String profileId;
    private final String serverKey;
    private final String clientKey;
    private final double amount;
    private final String currencyCode;
    private String cartId = "";
    private String cartDescription = "";
    private String screenTitle = "";
    private String merchantCountryCode = "";
    private PaymentSdkLanguageCode languageCode = PaymentSdkLanguageCode.EN;
    private PaymentSdkTransactionType transactionType = PaymentSdkTransactionType.SALE;
    private PaymentSdkBillingDetails billingDetails;
    private PaymentSdkShippingDetails shippingDetails;
    private boolean showBillingInfo;
    private boolean showShippingInfo;
    private boolean forceShippingInfo;

    public PaymentSdkConfigBuilder(String profileId, String serverKey, String clientKey, double amount, String currencyCode) {
        this.profileId = profileId;
        this.serverKey = serverKey;
        this.clientKey = clientKey;
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    public PaymentSdkConfigBuilder setCartId(String cartId) {
        this.cartId = cartId;
        return this;
    }

    public PaymentSdkConfigBuilder setCartDescription(String cartDescription) {
        this.cartDescription = cartDescription;
        return this;
    }

    public PaymentSdkConfigBuilder setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
        return this;
    }

    public PaymentSdkConfigBuilder setMerchantCountryCode(String merchantCountryCode) {
        this.merchantCountryCode = merchantCountryCode;
        return this;
    }

    public PaymentSdkConfigBuilder setLanguageCode(PaymentSdkLanguageCode languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    public PaymentSdkConfigBuilder setTransactionType(PaymentSdkTransactionType transactionType) {
        this.transactionType = transactionType;
        return this;
    }

    public PaymentSdkConfigBuilder setBillingData(PaymentSdkBillingDetails billingDetails) {
        this.billingDetails = billingDetails;
        return this;
    }

    public PaymentSdkConfigBuilder setShippingData(PaymentSdkShippingDetails shippingDetails) {
        this.shippingDetails = shippingDetails;
        return this;
    }

    public PaymentSdkConfigBuilder showBillingInfo(boolean show) {
        this.showBillingInfo = show;
        return this;
    }

    public PaymentSdkConfigBuilder showShippingInfo(boolean show) {
        this.showShippingInfo = show;
        return this;
    }

    public PaymentSdkConfigBuilder forceShippingInfo(boolean force) {
        this.forceShippingInfo = force;
        return this;
    }

    public PaymentSdkConfigurationDetails build() {
        return new PaymentSdkConfigurationDetails(profileId, serverKey, clientKey, amount, currencyCode, cartId,
                cartDescription, screenTitle, merchantCountryCode, languageCode, transactionType, billingDetails,
                shippingDetails, showBillingInfo, showShippingInfo, forceShippingInfo);
    }
}
