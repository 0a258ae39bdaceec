/*
 * Holds nine shipping address and contact strings as an immutable value. Gson SerializedName
 * annotations fix the JSON key for each field. The no-argument constructor passes mask 511 to the
 * synthetic constructor, which nulls every argument before delegating to the nine-argument
 * constructor that assigns the fields. Value equality, hashing and the text form all use the same
 * nine fields, so two instances with the same strings or nulls in each position compare equal and
 * share a hash code. ShippingMappingKt reads the getters to build the integration model.
 */
package com.payment.paymentsdk.model.details;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ShippingDetails {

    @SerializedName("city")
    private final String city;

    @SerializedName("country")
    private final String country;

    @SerializedName("email")
    private final String email;

    /**
     * No getter exposes ip, so ShippingMappingKt leaves it out. Apart from that, it only affects
     * equals, hashCode and toString.
     */
    @SerializedName("ip")
    private final String ip;

    @SerializedName("name")
    private final String name;

    @SerializedName("phone")
    private final String phone;

    @SerializedName("state")
    private final String state;

    @SerializedName("street1")
    private final String street1;

    @SerializedName("zip")
    private final String zip;

    public ShippingDetails() {
        // 511 is binary 111111111, one bit per field, so the result has every field null.
        this(null, null, null, null, null, null, null, null, null, 511, null);
    }

    /**
     * Nothing is validated here; any argument may be null or empty and is kept as is.
     */
    public ShippingDetails(String city, String country, String email, String ip, String name, String phone, String state, String street1, String zip) {
        this.city = city;
        this.country = country;
        this.email = email;
        this.ip = ip;
        this.name = name;
        this.phone = phone;
        this.state = state;
        this.street1 = street1;
        this.zip = zip;
    }

    // Each set bit in the mask replaces the matching argument with null.
    public /* synthetic */ ShippingDetails(String city, String country, String email, String ip, String name, String phone, String state, String street1, String zip, int mask, DefaultConstructorMarker marker) {
        // Each bit nulls one parameter in declaration order: mask 256 alone nulls only zip. The
        // marker parameter only sets this signature apart and is never read.
        this((mask & 1) != 0 ? null : city, (mask & 2) != 0 ? null : country, (mask & 4) != 0 ? null : email, (mask & 8) != 0 ? null : ip, (mask & 16) != 0 ? null : name, (mask & 32) != 0 ? null : phone, (mask & 64) != 0 ? null : state, (mask & 128) != 0 ? null : street1, (mask & 256) != 0 ? null : zip);
    }

    public final String getCity() {
        return this.city;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPhone() {
        return this.phone;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true for the same reference. Otherwise the argument must be a ShippingDetails
        // and all nine fields must match under Intrinsics.areEqual, which allows null on both
        // sides.
        if (this != obj) {
            if (obj instanceof ShippingDetails) {
                ShippingDetails shippingDetails = (ShippingDetails) obj;
                if (Intrinsics.areEqual(this.city, shippingDetails.city) && Intrinsics.areEqual(this.country, shippingDetails.country) && Intrinsics.areEqual(this.email, shippingDetails.email) && Intrinsics.areEqual(this.ip, shippingDetails.ip) && Intrinsics.areEqual(this.name, shippingDetails.name) && Intrinsics.areEqual(this.phone, shippingDetails.phone) && Intrinsics.areEqual(this.state, shippingDetails.state) && Intrinsics.areEqual(this.street1, shippingDetails.street1) && Intrinsics.areEqual(this.zip, shippingDetails.zip)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public final String getState() {
        return this.state;
    }

    public final String getStreet1() {
        return this.street1;
    }

    public final String getZip() {
        return this.zip;
    }

    @Override
    public int hashCode() {
        String city = this.city;
        int zipHash = 0;
        // The accumulator starts with city and, for each later field, multiplies by 31 before
        // adding that field's hash, with 0 for null. Overflow wraps in int arithmetic.
        int cityHash = (city != null ? city.hashCode() : 0) * 31;
        String country = this.country;
        int countryHash = (cityHash + (country != null ? country.hashCode() : 0)) * 31;
        String email = this.email;
        int emailHash = (countryHash + (email != null ? email.hashCode() : 0)) * 31;
        String ip = this.ip;
        int ipHash = (emailHash + (ip != null ? ip.hashCode() : 0)) * 31;
        String name = this.name;
        int nameHash = (ipHash + (name != null ? name.hashCode() : 0)) * 31;
        String phone = this.phone;
        int phoneHash = (nameHash + (phone != null ? phone.hashCode() : 0)) * 31;
        String state = this.state;
        int stateHash = (phoneHash + (state != null ? state.hashCode() : 0)) * 31;
        String street1 = this.street1;
        int street1Hash = (stateHash + (street1 != null ? street1.hashCode() : 0)) * 31;
        String zip = this.zip;
        if (zip != null) {
            zipHash = zip.hashCode();
        }
        // zip is added last without a further multiply. With every field null the result is 0.
        return street1Hash + zipHash;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null, and every field, ip included, is printed in
        // declaration order.
        return new StringBuilder("ShippingDetails(city=").append(this.city).append(", country=").append(this.country).append(", email=").append(this.email).append(", ip=").append(this.ip).append(", name=").append(this.name).append(", phone=").append(this.phone).append(", state=").append(this.state).append(", street1=").append(this.street1).append(", zip=").append(this.zip).append(")").toString();
    }
}
