/*
 * Carries a snapshot of device and app details that Gson serializes under snake_case keys such as
 * device_id and screen_width. All sixteen values are held as Strings, including the timestamp and
 * screen sizes, so callers must convert numbers before construction. Equality, hashing and
 * toString each walk the sixteen fields in declaration order, and any two instances equal by
 * equals produce the same hash.
 */
package com.payment.paymentsdk.result.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

import app.util.StringUtils;

public final class DeviceInfo {

    @SerializedName("device_id")
    private final String deviceId;
    @SerializedName("app_id")
    private final String appId;
    @SerializedName("platform")
    private final String platform;
    @SerializedName("brand")
    private final String brand;
    @SerializedName("model")
    private final String model;
    @SerializedName("carrier")
    private final String carrier;
    @SerializedName("os")
    private final String os;
    @SerializedName("version")
    private final String version;
    @SerializedName("app_version")
    private final String appVersion;
    @SerializedName("sdk_version")
    private final String sdkVersion;
    /**
     * A String, so its format is whatever the caller supplies; because equals compares it, two
     * snapshots taken at different times are never equal unless this text matches.
     */
    @SerializedName("timestamp")
    private final String timestamp;
    /**
     * Width and height are text too; Gson writes them as JSON strings, not numbers.
     */
    @SerializedName("screen_width")
    private final String screenWidth;
    @SerializedName("screen_height")
    private final String screenHeight;
    @SerializedName("app_lang")
    private final String appLanguage;
    @SerializedName("device_lang")
    private final String deviceLanguage;
    @SerializedName("connection")
    private final String connection;

    /**
     * Parameters are stored in the same order as the fields; with sixteen Strings in a row,
     * swapping two arguments still compiles, so keep call sites in this order.
     */
    public DeviceInfo(String deviceId, String appId, String platform, String brand, String model, String carrier, String os, String version, String appVersion, String sdkVersion, String timestamp, String screenWidth, String screenHeight, String appLanguage, String deviceLanguage, String connection) {
        this.deviceId = deviceId;
        this.appId = appId;
        this.platform = platform;
        this.brand = brand;
        this.model = model;
        this.carrier = carrier;
        this.os = os;
        this.version = version;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.timestamp = timestamp;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.appLanguage = appLanguage;
        this.deviceLanguage = deviceLanguage;
        this.connection = connection;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DeviceInfo) {
                DeviceInfo that = (DeviceInfo) other;
                // Compares all sixteen fields with null-safe Intrinsics.areEqual, stopping at the
                // first mismatch; a different class or null falls through to false.
                if (Intrinsics.areEqual(this.deviceId, that.deviceId) && Intrinsics.areEqual(this.appId, that.appId) && Intrinsics.areEqual(this.platform, that.platform) && Intrinsics.areEqual(this.brand, that.brand) && Intrinsics.areEqual(this.model, that.model) && Intrinsics.areEqual(this.carrier, that.carrier) && Intrinsics.areEqual(this.os, that.os) && Intrinsics.areEqual(this.version, that.version) && Intrinsics.areEqual(this.appVersion, that.appVersion) && Intrinsics.areEqual(this.sdkVersion, that.sdkVersion) && Intrinsics.areEqual(this.timestamp, that.timestamp) && Intrinsics.areEqual(this.screenWidth, that.screenWidth) && Intrinsics.areEqual(this.screenHeight, that.screenHeight) && Intrinsics.areEqual(this.appLanguage, that.appLanguage) && Intrinsics.areEqual(this.deviceLanguage, that.deviceLanguage) && Intrinsics.areEqual(this.connection, that.connection)) {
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
        // Uses two alternating accumulators, result and partial, to apply h = h*31 + fieldHash
        // across the fields, with null fields adding 0.
        String text = this.deviceId;
        // last stays 0 when connection is null, so the final field needs no else branch.
        int last = 0;
        int result;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        // After the first field, h = hash(deviceId)*31; e.g. deviceId "a" gives 97*31 = 3007
        // before appId is added.
        int partial = result * 31;
        text = this.appId;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.platform;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.brand;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.model;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.carrier;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.os;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.version;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.appVersion;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.sdkVersion;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.timestamp;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.screenWidth;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.screenHeight;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        partial = (result + partial) * 31;
        text = this.appLanguage;
        if (text != null) {
            result = text.hashCode();
        } else {
            result = 0;
        }

        result = (partial + result) * 31;
        text = this.deviceLanguage;
        if (text != null) {
            partial = text.hashCode();
        } else {
            partial = 0;
        }

        // After deviceLanguage the total is multiplied by 31 once more, so deviceId's hash ends up
        // scaled by 31 to the 15th power, wrapping around on int overflow.
        partial = (result + partial) * 31;
        text = this.connection;
        if (text != null) {
            last = text.hashCode();
        }

        // With every field null the result is 0; with only connection set to "a" it is 97.
        return partial + last;
    }


    @Override
    public String toString() {
        // The label reads PtDeviceInfo and two keys print as app_version and sdk_version, so log
        // text does not match the class or field names exactly.
        return StringUtils.appendAndBuild(StringUtils.builderOf("PtDeviceInfo(deviceId=").append(this.deviceId).append(", appId=").append(this.appId).append(", platform=").append(this.platform).append(", brand=").append(this.brand).append(", model=").append(this.model).append(", carrier=").append(this.carrier).append(", os=").append(this.os).append(", version=").append(this.version).append(", app_version=").append(this.appVersion).append(", sdk_version=").append(this.sdkVersion).append(", timestamp=").append(this.timestamp).append(", screenWidth=").append(this.screenWidth).append(", screenHeight=").append(this.screenHeight).append(", appLanguage=").append(this.appLanguage).append(", deviceLanguage=").append(this.deviceLanguage).append(", connection="), this.connection, ")");
    }

}
