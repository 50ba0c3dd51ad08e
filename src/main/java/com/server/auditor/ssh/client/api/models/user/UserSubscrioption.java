/*
 * Holds a subscription record from the API: ids, shop user id, creation, update and validity
 * times, and the server's current time. Every value is a string except the int id. Gson fills it
 * from JSON, and it crosses component boundaries as a Parcelable. Its write order and read order
 * must match field for field.
 */
package com.server.auditor.ssh.client.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserSubscrioption implements Parcelable {

	@SerializedName("id")
	private int mId;

	@SerializedName("created_at")
	@Expose
	private String mCreatedAt;

	@SerializedName("resource_uri")
	@Expose
	private String mResourceUri;

	@SerializedName("subscription_id")
	@Expose
	private String mSubscriptionId;

	@SerializedName("update_at")
	@Expose
	private String mUpdateAt;

	@SerializedName("user_id_in_shop")
	@Expose
	private String mUserIdInShop;

	@SerializedName("valid_until")
	@Expose
	private String mValidUntil;

	@SerializedName("now")
	@Expose
	private String mServerTime;

	public static final Parcelable.Creator<UserSubscrioption> CREATOR = new Parcelable.Creator<UserSubscrioption>() {

		@Override
		public UserSubscrioption createFromParcel(Parcel source) {
			return new UserSubscrioption(source);
		}

		@Override
		public UserSubscrioption[] newArray(int size) {
			return new UserSubscrioption[size];
		}

	};

	public UserSubscrioption() {

	}

	/**
	 * Reads one int and then seven strings, in the order writeToParcel writes them. Adding a field
	 * on one side only shifts every value after it into the wrong field.
	 */
	public UserSubscrioption(Parcel p) {
		this.mId = p.readInt();
		this.mCreatedAt = p.readString();
		this.mResourceUri = p.readString();
		this.mSubscriptionId = p.readString();
		this.mUpdateAt = p.readString();
		this.mUserIdInShop = p.readString();
		this.mValidUntil = p.readString();
		this.mServerTime = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The int id goes first, so it must also be read first with readInt before any readString.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mCreatedAt);
		dest.writeString(mResourceUri);
		dest.writeString(mSubscriptionId);
		dest.writeString(mUpdateAt);
		dest.writeString(mUserIdInShop);
		dest.writeString(mValidUntil);
		dest.writeString(mServerTime);
	}

	public int getmId() {
		return mId;
	}

	public String getmCreatedAt() {
		return mCreatedAt;
	}

	public String getmResourceUri() {
		return mResourceUri;
	}

	public String getmSubscriptionId() {
		return mSubscriptionId;
	}

	public String getmUpdateAt() {
		return mUpdateAt;
	}

	public String getmUserIdInShop() {
		return mUserIdInShop;
	}

	public String getmValidUntil() {
		return mValidUntil;
	}

	public String getmServerTime() {
		return mServerTime;
	}

}
