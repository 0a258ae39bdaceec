// Stand-in for the payment SDK (com.payment.paymentsdk), written for this build: no registry here
// serves the SDK and there is no billing service. Only what the app calls is here.
package com.payment.paymentsdk.integrationmodels;

/**
 * What a card payment is for and whom it is charged to, as PaymentSdkConfigBuilder.build() makes it.
 */
public class PaymentSdkConfigurationDetails {
    private final String profileId;
    private final String serverKey;
    private final String clientKey;
    private final double amount;
    private final String currencyCode;
    private final String cartId;
    private final String cartDescription;
    private final String screenTitle;
    private final String merchantCountryCode;
    private final PaymentSdkLanguageCode languageCode;
    private final PaymentSdkTransactionType transactionType;
    private final PaymentSdkBillingDetails billingDetails;
    private final PaymentSdkShippingDetails shippingDetails;
    private final boolean showBillingInfo;
    private final boolean showShippingInfo;
    private final boolean forceShippingInfo;

    public PaymentSdkConfigurationDetails(String profileId, String serverKey, String clientKey, double amount,
                                          String currencyCode, String cartId, String cartDescription, String screenTitle,
                                          String merchantCountryCode, PaymentSdkLanguageCode languageCode,
                                          PaymentSdkTransactionType transactionType, PaymentSdkBillingDetails billingDetails,
                                          PaymentSdkShippingDetails shippingDetails, boolean showBillingInfo,
                                          boolean showShippingInfo, boolean forceShippingInfo) {
        this.profileId = profileId;
        this.serverKey = serverKey;
        this.clientKey = clientKey;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.cartId = cartId;
        this.cartDescription = cartDescription;
        this.screenTitle = screenTitle;
        this.merchantCountryCode = merchantCountryCode;
        this.languageCode = languageCode;
        this.transactionType = transactionType;
        this.billingDetails = billingDetails;
        this.shippingDetails = shippingDetails;
        this.showBillingInfo = showBillingInfo;
        this.showShippingInfo = showShippingInfo;
        this.forceShippingInfo = forceShippingInfo;
    }

    /**
     * Only the amount can be read back in this stub, unlike the SDK's class, whose other settings
     * can be read as well.
     */
    public double getAmount() {
        return amount;
    }
}
