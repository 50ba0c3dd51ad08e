/*
 * Holds the profile data the API returns (id, key hash, pro flag and update time) and passes it
 * between components as a Parcelable. The Parcel constructor reads exactly what writeToParcel
 * writes, in the same order. mApiKey and mUserName are not written, so a copy rebuilt from a
 * parcel has both null.
 */
package com.server.auditor.ssh.client.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable{

	@SerializedName("id")
	@Expose
	private int mId;
	@SerializedName("key_sha512")
	@Expose
	private String mKeySha;
	@SerializedName("pro_mode")
	@Expose
	private boolean mIsProMode;
	@SerializedName("updated_at")
	@Expose
	private String mUpdatedAt;

	private String mApiKey;
	private String mUserName;

	public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {

		@Override
		public UserProfile createFromParcel(Parcel source) {
			return new UserProfile(source);
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}

	};

	public UserProfile(){

	}

	public UserProfile(Parcel p){
		this.mId = p.readInt();
		this.mKeySha = p.readString(); 
		this.mUpdatedAt = p.readString();
		// The flag travels as a one-element boolean array. The array passed to readBooleanArray
		// must have the written length, one, or the read fails.
		boolean[] bools = new boolean[1];
		p.readBooleanArray(bools);
		this.mIsProMode = bools[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mKeySha);
		dest.writeString(mUpdatedAt);
		boolean[] bools = new boolean[]{mIsProMode};
		dest.writeBooleanArray(bools);
	}

	public int getId() {
		return mId;
	}

	public String getKeySha() {
		return mKeySha;
	}

	public boolean isProMode() {
		return mIsProMode;
	}


	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	public String getApiKey() {
		return mApiKey;
	}

	public String getUserName() {
		return mUserName;
	}

	/**
	 * Bundle keys for the API key and the username, kept apart from the JSON names above.
	 */
	public static final String BUNDLE_APIKEY = "sa_api_api_key_bundle";
	public static final String BUNDLE_USERNAME = "sa_api_username_bundle";

}
