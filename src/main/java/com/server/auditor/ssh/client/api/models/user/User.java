/*
 * Holds the account details sent to the API: username, two password values, platform, shop user
 * id, subscription id, mAmazonUserId and package name. It moves them between Android components.
 * Gson maps the fields to JSON keys through @SerializedName. A Bundle can seed an instance through
 * the BUNDLE_* keys. Parcel transfer goes through writeToParcel and the Parcel constructor, which
 * must read values in the order they are written.
 */
package com.server.auditor.ssh.client.api.models.user;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {

	@SerializedName("username")
	@Expose
	private String mUsername;

	@SerializedName("password1")
	@Expose
	private String mPassword1;

	@SerializedName("password2")
	@Expose
	private String mPassword2;

	@SerializedName("platform")
	@Expose
	private String mPlatform;

	@SerializedName("user_id_in_shop")
	@Expose
	private String mTokenSubscription;
	
	@SerializedName("subscription_id")
	@Expose
	private String mSubscriptionId;

	@SerializedName("amazon_user_id")
	private String mAmazonUserId;

	@SerializedName("package_name")
	private String mPackageName;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

	};

	public User(String username) {
		mUsername = username;
	}

	public User() {

	}

	/**
	 * Sets platform, token and subscription id to empty strings instead of leaving them null, so
	 * Gson's default null-skipping still writes them out. mAmazonUserId and mPackageName stay
	 * null.
	 */
	public User(String username, String password1, String password2) {
		mUsername = username;
		mPassword1 = password1;
		mPassword2 = password2;

		mPlatform = "";
		mTokenSubscription = "";
		mSubscriptionId = "";
	}

	public User(String username, String password1, String password2, String platform, String mTokenSubscription, String mSubscriptionId, String amazonUserId, String packageName) {
		this.mUsername = username;
		this.mPassword1 = password1;
		this.mPassword2 = password2;
		this.mPlatform = platform;
		this.mTokenSubscription = mTokenSubscription;
		this.mSubscriptionId = mSubscriptionId;
		this.mAmazonUserId = amazonUserId;
		this.mPackageName = packageName;
	}

	/**
	 * Copies only the keys the bundle contains, and each absent key leaves its field null. A null
	 * bundle throws NullPointerException at the first containsKey.
	 */
	public User(Bundle bundle) {
		if (bundle.containsKey(BUNDLE_USERNAME))
			mUsername =  bundle.getString(BUNDLE_USERNAME);
		if (bundle.containsKey(BUNDLE_PASSWORD1))
			mPassword1 =  bundle.getString(BUNDLE_PASSWORD1);
		if (bundle.containsKey(BUNDLE_PASSWORD2))
			mPassword2 =  bundle.getString(BUNDLE_PASSWORD2);
		if (bundle.containsKey(BUNDLE_PLATFORM))
			mPlatform =  bundle.getString(BUNDLE_PLATFORM);
		if (bundle.containsKey(BUNDLE_TOKEN_SUBS))
			mTokenSubscription =  bundle.getString(BUNDLE_TOKEN_SUBS);
		if (bundle.containsKey(BUNDLE_SUBSCRIPTION_ID))
			mSubscriptionId =  bundle.getString(BUNDLE_SUBSCRIPTION_ID);
		if (bundle.containsKey(BUNDLE_AMAZON_USER_ID))
			mAmazonUserId = bundle.getString(BUNDLE_AMAZON_USER_ID);
		if (bundle.containsKey(BUNDLE_PACKAGE_NAME))
			mPackageName = bundle.getString(BUNDLE_PACKAGE_NAME);

	}

	/**
	 * Reads seven strings in exactly the order writeToParcel writes them. A change on one side
	 * must be mirrored on the other, or every later field picks up its neighbour's value.
	 */
	public User(Parcel in) {
		mUsername = in.readString();
		mPassword1 = in.readString();
		mPassword2 = in.readString();
		mPlatform = in.readString();
		mTokenSubscription = in.readString();
		mSubscriptionId = in.readString();
		mPackageName = in.readString();
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword2() {
		return mPassword2;
	}

	public String getPassword1() {
		return mPassword1;
	}

	public String getPlatform() {
		return mPlatform;
	}

	public String getToken() {
		return mTokenSubscription;
	}

	public String getSubsId() {
		return mSubscriptionId;
	}

	public String getAmazonUserId() {
		return mAmazonUserId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes, in order: username, password1, password2, platform, token, subscription id and
	 * package name. mAmazonUserId is not among them, so an instance rebuilt from the parcel has it
	 * null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUsername);
		dest.writeString(mPassword1);
		dest.writeString(mPassword2);
		dest.writeString(mPlatform);
		dest.writeString(mTokenSubscription);
		dest.writeString(mSubscriptionId);
		dest.writeString(mPackageName);
	}

	/**
	 * Keys read by the Bundle constructor. These are bundle key strings, separate from the JSON
	 * names used by Gson.
	 */
	public static final String BUNDLE_USERNAME = "sa_api_username";
	public static final String BUNDLE_PASSWORD1 = "sa_api_password1";
	public static final String BUNDLE_PASSWORD2 = "sa_api_password2";
	public static final String BUNDLE_PLATFORM = "sa_api_platform";
	public static final String BUNDLE_TOKEN_SUBS = "sa_api_token_subs";
	public static final String BUNDLE_SUBSCRIPTION_ID = "sa_api_subscripion_id";
	public static final String BUNDLE_AMAZON_USER_ID = "sa_amazon_user_id";
	public static final String BUNDLE_PACKAGE_NAME = "sa_package_name";

}
