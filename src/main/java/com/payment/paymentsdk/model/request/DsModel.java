/*
 * Holds three strings under the JSON keys data, type and version, and is nested under the 3DS key
 * of SamPayTokenModel. Nothing in this class assigns the fields, so they stay null unless set from
 * outside the class, for example by Gson reflection.
 */
package com.payment.paymentsdk.model.request;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

public final class DsModel {

	@SerializedName("data")
	private String data;

	@SerializedName("type")
	private String type;

	@SerializedName("version")
	private String version;

	@Override
	public boolean equals(Object obj) {

		if (this != obj) {
			if (obj instanceof DsModel) {
				DsModel dsModel = (DsModel) obj;
				if (Intrinsics.areEqual(data, dsModel.data) && Intrinsics.areEqual(type, dsModel.type)
						&& Intrinsics.areEqual(version, dsModel.version)) {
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
		String data = this.data;
		int versionHash = 0;
		int dataHash = (data != null ? data.hashCode() : 0);
		String type = this.type;
		int typeHash = type != null ? type.hashCode() : 0;
		String version = this.version;
		if (version != null) {
			versionHash = version.hashCode();
		}
		// Computes (data * 31 + type) * 31 + version, with null counted as 0, so a fully empty
		// instance hashes to 0.
		return ((dataHash * 31) + typeHash) * 31 + versionHash;
	}

	@Override
	public String toString() {
		// The text starts with "DS(" rather than the class name.
		return new StringBuilder("DS(data=").append(this.data).append(", type=").append(this.type)
				.append(", version=").append(this.version).append(")").toString();
	}
}
