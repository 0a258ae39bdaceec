/*
 * Holds the fields of a token payload under the JSON keys in its SerializedName annotations,
 * including a nested DsModel under 3DS and a nested PaymentShippingAddress. Nothing in this class
 * assigns a field, so the references stay null and recurringPayment stays false unless set from
 * outside, for example by Gson reflection. equals, hashCode and toString cover all eleven fields
 * and call the nested models' own methods for those two members.
 */
package com.payment.paymentsdk.model.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class SamPayTokenModel {

	/**
	 * The JSON key 3DS starts with a digit, so it cannot be a Java field name; SerializedName maps
	 * it to dS.
	 */
	@SerializedName("3DS")
	private DsModel dS;

	@SerializedName("merchant_ref")
	private String merchantRef;

	@SerializedName("method")
	private String method;

	@SerializedName("payment_card_brand")
	private String paymentCardBrand;

	@SerializedName("payment_currency_type")
	private String paymentCurrencyType;

	@SerializedName("payment_eco_opt_in")
	private String paymentEcoOptIn;

	@SerializedName("payment_last4_dpan")
	private String paymentLast4Dpan;

	@SerializedName("payment_last4_fpan")
	private String paymentLast4Fpan;

	@SerializedName("payment_shipping_address")
	private PaymentShippingAddress paymentShippingAddress;

	@SerializedName("payment_shipping_method")
	private String paymentShippingMethod;

	/**
	 * As a primitive, this field cannot be null and defaults to false. equals compares it with ==,
	 * and hashCode counts it as 1 or 0.
	 */
	@SerializedName("recurring_payment")
	private boolean recurringPayment;

	@Override
	public boolean equals(Object obj) {

		if (this != obj) {
			if (obj instanceof SamPayTokenModel) {
				SamPayTokenModel samPayTokenModel = (SamPayTokenModel) obj;
				// Every reference field uses Intrinsics.areEqual, so two nulls match, and the
				// nested models are compared through their own equals.
				if (Intrinsics.areEqual(dS, samPayTokenModel.dS)
						&& Intrinsics.areEqual(merchantRef, samPayTokenModel.merchantRef)
						&& Intrinsics.areEqual(method, samPayTokenModel.method)
						&& Intrinsics.areEqual(paymentCardBrand, samPayTokenModel.paymentCardBrand)
						&& Intrinsics.areEqual(paymentCurrencyType, samPayTokenModel.paymentCurrencyType)
						&& Intrinsics.areEqual(paymentEcoOptIn, samPayTokenModel.paymentEcoOptIn)
						&& Intrinsics.areEqual(paymentLast4Dpan, samPayTokenModel.paymentLast4Dpan)
						&& Intrinsics.areEqual(paymentLast4Fpan, samPayTokenModel.paymentLast4Fpan)
						&& Intrinsics.areEqual(paymentShippingAddress, samPayTokenModel.paymentShippingAddress)
						&& Intrinsics.areEqual(paymentShippingMethod, samPayTokenModel.paymentShippingMethod)
						&& recurringPayment == samPayTokenModel.recurringPayment) {
					return true;
				}
				return false;
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		DsModel dsModel = this.dS;
		// Each of the first nine reference fields is added to the running total, with 0 for null,
		// and the total is then multiplied by 31.
		int dsHash = (dsModel != null ? dsModel.hashCode() : 0) * 31;
		String merchantRef = this.merchantRef;
		int merchantRefHash = (dsHash + (merchantRef != null ? merchantRef.hashCode() : 0)) * 31;
		String method = this.method;
		int methodHash = (merchantRefHash + (method != null ? method.hashCode() : 0)) * 31;
		String cardBrand = this.paymentCardBrand;
		int cardBrandHash = (methodHash + (cardBrand != null ? cardBrand.hashCode() : 0)) * 31;
		String currencyType = this.paymentCurrencyType;
		int currencyTypeHash = (cardBrandHash + (currencyType != null ? currencyType.hashCode() : 0)) * 31;
		String ecoOptIn = this.paymentEcoOptIn;
		int ecoOptInHash = (currencyTypeHash + (ecoOptIn != null ? ecoOptIn.hashCode() : 0)) * 31;
		String last4Dpan = this.paymentLast4Dpan;
		int last4DpanHash = (ecoOptInHash + (last4Dpan != null ? last4Dpan.hashCode() : 0)) * 31;
		String last4Fpan = this.paymentLast4Fpan;
		int last4FpanHash = (last4DpanHash + (last4Fpan != null ? last4Fpan.hashCode() : 0)) * 31;
		PaymentShippingAddress paymentShippingAddress = this.paymentShippingAddress;
		int shippingAddressHash = (last4FpanHash + (paymentShippingAddress != null ? paymentShippingAddress.hashCode() : 0)) * 31;
		String shippingMethod = this.paymentShippingMethod;
		// paymentShippingMethod is added after the running total has already been multiplied by 31
		// for shippingAddressHash.
		int shippingMethodHash = shippingMethod != null ? shippingMethod.hashCode() : 0;
		int recurringHash = this.recurringPayment ? 1 : 0;
		// The combined total is multiplied by 31 once more before the boolean is added. With every
		// reference field null, the hash is 1 when recurringPayment is true and 0 when it is
		// false.
		return ((shippingAddressHash + shippingMethodHash) * 31) + recurringHash;
	}

	@Override
	public String toString() {
		// Nested models are printed through their own toString, null references show as null, and
		// the boolean prints as true or false.
		return new StringBuilder("SamPayTokenModel(dS=").append(this.dS).append(", merchantRef=").append(this.merchantRef)
				.append(", method=").append(this.method).append(", paymentCardBrand=")
				.append(this.paymentCardBrand).append(", paymentCurrencyType=")
				.append(this.paymentCurrencyType).append(", paymentEcoOptIn=")
				.append(this.paymentEcoOptIn).append(", paymentLast4Dpan=").append(this.paymentLast4Dpan)
				.append(", paymentLast4Fpan=").append(this.paymentLast4Fpan)
				.append(", paymentShippingAddress=").append(this.paymentShippingAddress)
				.append(", paymentShippingMethod=").append(this.paymentShippingMethod)
				.append(", recurringPayment=").append(this.recurringPayment).append(")").toString();
	}
}
