/*
 * Holds the full payment request that Gson turns into JSON: cart, customer and shipping data, card
 * or token details, device info, and callback and return URLs. The main constructor stores its
 * nineteen arguments as given, while the mask constructor first replaces chosen arguments with
 * defaults, a time-stamped URL from ReturnUrlProvider for the return field and "none" for the
 * callback. equals, hashCode and toString walk the same nineteen fields in declaration order,
 * delegating to the nested objects for their parts.
 */
package com.payment.paymentsdk.result.request;

import java.util.List;

import com.google.gson.annotations.SerializedName;
import com.payment.paymentsdk.config.ReturnUrlProvider;
import com.payment.paymentsdk.model.details.CustomerDetails;
import com.payment.paymentsdk.model.details.ShippingDetails;
import com.payment.paymentsdk.model.request.SamPayTokenModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.util.StringUtils;

public final class TransactionRequestBody {

    /**
     * Defaults to the literal "none" through the mask constructor, not to null.
     */
    @SerializedName("callback")
    private final String callback;
    /**
     * Nested objects are serialized by Gson as JSON objects under these keys; a null one is left
     * out under Gson's default settings.
     */
    @SerializedName("card_details")
    private final CardDetails cardDetails;
    /**
     * Compared and hashed as a List, so two bodies with the same methods in a different order are
     * unequal.
     */
    @SerializedName("payment_methods")
    private final List<String> paymentMethods;
    /**
     * Boxed Double, so an amount left unset stays null and Gson omits it; equals uses
     * Double.equals, where NaN equals NaN.
     */
    @SerializedName("cart_amount")
    private final Double cartAmount;
    @SerializedName("cart_currency")
    private final String cartCurrency;
    @SerializedName("cart_description")
    private final String cartDescription;
    @SerializedName("cart_id")
    private final String cartId;
    @SerializedName("customer_details")
    private final CustomerDetails customerDetails;
    @SerializedName("paypage_lang")
    private final String paypageLang;
    @SerializedName("profile_id")
    private final String profileId;
    /**
     * Named returnUrl because return is a Java keyword; when filled by the mask constructor it is
     * ReturnUrlProvider's value, fixed once per process at class initialization, so all such
     * bodies share one URL.
     */
    @SerializedName("return")
    private final String returnUrl;
    @SerializedName("shipping_details")
    private final ShippingDetails shippingDetails;
    @SerializedName("tran_class")
    private final String tranClass;
    @SerializedName("tran_type")
    private final String tranType;
    @SerializedName("samsung_pay_token")
    private final SamPayTokenModel samsungPayToken;
    @SerializedName("tokenise")
    private final String tokenise;
    @SerializedName("token")
    private final String token;
    /**
     * Uses the same tran_ref key as QueryTransactionRequestBody.
     */
    @SerializedName("tran_ref")
    private final String tranReference;
    /**
     * Serialized as a nested device_info object using DeviceInfo's own snake_case keys.
     */
    @SerializedName("device_info")
    private final DeviceInfo deviceInfo;

    /**
     * Arguments map one to one onto fields in declaration order; nothing is validated, and the
     * paymentMethods list is kept by reference.
     */
    public TransactionRequestBody(String callback, CardDetails cardDetails, List<String> paymentMethods, Double cartAmount, String cartCurrency, String cartDescription, String cartId, CustomerDetails customerDetails, String paypageLang, String profileId, String returnUrl, ShippingDetails shippingDetails, String tranClass, String tranType, SamPayTokenModel samsungPayToken, String tokenise, String token, String tranReference, DeviceInfo deviceInfo) {
        this.callback = callback;
        this.cardDetails = cardDetails;
        this.paymentMethods = paymentMethods;
        this.cartAmount = cartAmount;
        this.cartCurrency = cartCurrency;
        this.cartDescription = cartDescription;
        this.cartId = cartId;
        this.customerDetails = customerDetails;
        this.paypageLang = paypageLang;
        this.profileId = profileId;
        this.returnUrl = returnUrl;
        this.shippingDetails = shippingDetails;
        this.tranClass = tranClass;
        this.tranType = tranType;
        this.samsungPayToken = samsungPayToken;
        this.tokenise = tokenise;
        this.token = token;
        this.tranReference = tranReference;
        this.deviceInfo = deviceInfo;
    }

    // Substitutes default values for the arguments whose bits are set in the mask.
    public TransactionRequestBody(String callback, CardDetails cardDetails, List paymentMethods, Double cartAmount, String cartCurrency, String cartDescription, String cartId, CustomerDetails customerDetails, String paypageLang, String profileId, String returnUrl, ShippingDetails shippingDetails, String tranClass, String tranType, SamPayTokenModel samsungPayToken, String tokenise, String token, String tranReference, DeviceInfo deviceInfo, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        // Each bit matches the argument's zero-based position: bit 0 callback, 1 cardDetails, 2
        // paymentMethods, 7 customerDetails, 10 returnUrl, 11 shippingDetails, 14 samsungPayToken,
        // 15 tokenise, 16 token, 17 tranReference, 18 deviceInfo. Cart fields, paypageLang,
        // profileId, tranClass and tranType have no bit and pass straight through. E.g. mask 0x401
        // sets bits 0 and 10, giving callback "none" and the ReturnUrlProvider URL while keeping
        // every other argument; the marker argument is ignored.
        this((defaultsMask & 1) != 0 ? "none" : callback, (defaultsMask & 2) != 0 ? null : cardDetails,
                (defaultsMask & 4) != 0 ? null : paymentMethods, cartAmount, cartCurrency, cartDescription, cartId,
                (defaultsMask & 0x80) != 0 ? null : customerDetails, paypageLang, profileId,
                (defaultsMask & 0x400) != 0 ? ReturnUrlProvider.getUrl() : returnUrl,
                (defaultsMask & 0x800) != 0 ? null : shippingDetails, tranClass, tranType,
                (defaultsMask & 0x4000) != 0 ? null : samsungPayToken, (0x8000 & defaultsMask) != 0 ? null : tokenise,
                (0x10000 & defaultsMask) != 0 ? null : token, (0x20000 & defaultsMask) != 0 ? null : tranReference,
                (defaultsMask & 0x40000) != 0 ? null : deviceInfo);
    }

    @Override
    public boolean equals(Object other) {
        // Identity short-circuits to true; a null or non-TransactionRequestBody argument falls to
        // false.
        if (this != other) {
            if (other instanceof TransactionRequestBody) {
                TransactionRequestBody that = (TransactionRequestBody) other;
                // All nineteen fields must match; the list compares element by element in order,
                // and nested CardDetails, CustomerDetails, ShippingDetails, SamPayTokenModel and
                // DeviceInfo use their own equals.
                if (Intrinsics.areEqual(this.callback, that.callback) && Intrinsics.areEqual(this.cardDetails, that.cardDetails) && Intrinsics.areEqual(this.paymentMethods, that.paymentMethods) && Intrinsics.areEqual(this.cartAmount, that.cartAmount) && Intrinsics.areEqual(this.cartCurrency, that.cartCurrency) && Intrinsics.areEqual(this.cartDescription, that.cartDescription) && Intrinsics.areEqual(this.cartId, that.cartId) && Intrinsics.areEqual(this.customerDetails, that.customerDetails) && Intrinsics.areEqual(this.paypageLang, that.paypageLang) && Intrinsics.areEqual(this.profileId, that.profileId) && Intrinsics.areEqual(this.returnUrl, that.returnUrl) && Intrinsics.areEqual(this.shippingDetails, that.shippingDetails) && Intrinsics.areEqual(this.tranClass, that.tranClass) && Intrinsics.areEqual(this.tranType, that.tranType) && Intrinsics.areEqual(this.samsungPayToken, that.samsungPayToken) && Intrinsics.areEqual(this.tokenise, that.tokenise) && Intrinsics.areEqual(this.token, that.token) && Intrinsics.areEqual(this.tranReference, that.tranReference) && Intrinsics.areEqual(this.deviceInfo, that.deviceInfo)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Alternates result and partial to build h = h*31 + fieldHash over nineteen fields, each
        // null contributing 0 and overflow wrapping silently.
        String text = this.callback;
        int last = 0;
        int result;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        int partial = result * 31;
        // Delegates to CardDetails.hashCode, which follows the same fields as CardDetails.equals.
        CardDetails card = this.cardDetails;
        if (card != null) {
            result = card.hashCode();
        } else {
            result = 0;
        }

        // Order matters: swapping two fields' values, e.g. cartCurrency and cartDescription,
        // generally changes the hash, since earlier fields are multiplied by more powers of 31.
        result = (partial + result) * 31;
        List list = this.paymentMethods;
        if (list != null) {
            partial = list.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        // Double.hashCode derives from the value's bits, so 0.0 and -0.0 hash differently,
        // matching Double.equals.
        Double amount = this.cartAmount;
        if (amount != null) {
            result = amount.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.cartCurrency;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.cartDescription;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.cartId;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        CustomerDetails customer = this.customerDetails;
        if (customer != null) {
            result = customer.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.paypageLang;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.profileId;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.returnUrl;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        ShippingDetails shipping = this.shippingDetails;
        if (shipping != null) {
            result = shipping.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.tranClass;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.tranType;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        SamPayTokenModel samsungToken = this.samsungPayToken;
        if (samsungToken != null) {
            partial = samsungToken.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.tokenise;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.token;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.tranReference;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        // With an odd count of fields the alternation ends on result, which is why the return adds
        // last to result rather than partial.
        result = (partial + result) * 31;
        DeviceInfo device = this.deviceInfo;
        if (device != null) {
            last = device.hashCode();
        }

        // All fields null gives 0; only deviceInfo set makes the hash equal DeviceInfo's own hash.
        return result + last;
    }

    @Override
    public String toString() {
        // Builds the text directly rather than through appendAndBuild; the returnUrl field is
        // labelled returnX, and nested objects print through their own toString.
        return StringUtils.builderOf("TransactionRequestBody(callback=").append(this.callback).append(", cardDetails=").append(this.cardDetails).append(", paymentMethods=").append(this.paymentMethods).append(", cartAmount=").append(this.cartAmount).append(", cartCurrency=").append(this.cartCurrency).append(", cartDescription=").append(this.cartDescription).append(", cartId=").append(this.cartId).append(", customerDetails=").append(this.customerDetails).append(", paypageLang=").append(this.paypageLang).append(", profileId=").append(this.profileId).append(", returnX=").append(this.returnUrl).append(", shippingDetails=").append(this.shippingDetails).append(", tranClass=").append(this.tranClass).append(", tranType=").append(this.tranType).append(", samsungPayToken=").append(this.samsungPayToken).append(", tokenise=").append(this.tokenise).append(", token=").append(this.token).append(", tranReference=").append(this.tranReference).append(", deviceInfo=").append(this.deviceInfo).append(")").toString();
    }

}
