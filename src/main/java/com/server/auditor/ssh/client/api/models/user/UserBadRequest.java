/*
 * Models the error body the API returns for a rejected user request. Per-field message lists sit
 * under "user" and general messages under "error". Gson parses the body, and it passes between
 * components as a Parcelable. Callers must check hasUserErrorMessage before using the per-field
 * getters.
 */
package com.server.auditor.ssh.client.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UserBadRequest implements Parcelable{

	@SerializedName("user")
	private InnerUser mUser = null;

	/**
	 * Starts as an empty list, so the Parcel constructor has a list for readStringList to fill.
	 */
	@SerializedName("error")
	private List<String> mError = new ArrayList<String>();

	public static final Parcelable.Creator<UserBadRequest> CREATOR = new Parcelable.Creator<UserBadRequest>() {

		@Override
		public UserBadRequest createFromParcel(Parcel source) {
			return new UserBadRequest(source);
		}

		@Override
		public UserBadRequest[] newArray(int size) {
			return new UserBadRequest[size];
		}

	};

	public UserBadRequest(){

	}

	/**
	 * Reads the inner user before the error list, matching writeToParcel, and builds an
	 * InnerUser only if the sender had one.
	 */
	public UserBadRequest(Parcel p){
		if (p.readByte() != 0) {
			mUser = new InnerUser(p);
		}
		p.readStringList(mError);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * mUser is preceded by a presence flag, so an instance with no "user" object in its JSON
	 * can still be parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (mUser != null ? 1 : 0));
		if (mUser != null) {
			mUser.writeToParcel(dest, flags);
		}
		dest.writeStringList(mError);
	}

	public boolean hasUserErrorMessage(){
		return mUser != null; 
	}

	/**
	 * Tests only for null, so it returns true for an empty list, including the one in a
	 * default-constructed instance.
	 */
	public boolean hasErrorMessage(){
		return mError != null;
	}

	public List<String> getErrorMessage(){
		return mError;
	}

	/**
	 * This getter and the two below it dereference mUser directly. They throw NullPointerException
	 * when the response had no "user" object, that is, when hasUserErrorMessage is false.
	 */
	public List<String> getUsername() {
		return mUser.mUsername;
	}

	public List<String> getPassword1() {
		return mUser.mPassword1;
	}

	public List<String> getPassword2() {
		return mUser.mPassword2;
	}

	/**
	 * Per-field validation messages. Its Parcel layout is three string lists in fixed order:
	 * username, password1, password2. The Parcel constructor reads them back in that same order.
	 */
	public static class InnerUser implements Parcelable{

		@SerializedName("username")
		private List<String> mUsername = new ArrayList<String>();

		@SerializedName("password1")
		private List<String> mPassword1 = new ArrayList<String>();

		@SerializedName("password2")
		private List<String> mPassword2 = new ArrayList<String>();

		public InnerUser(Parcel parcel) {
			parcel.readStringList(mUsername);
			parcel.readStringList(mPassword1);
			parcel.readStringList(mPassword2);
		}


		public List<String> getUsername() {
			return mUsername;
		}


		public List<String> getPassword() {
			return mPassword2;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringList(mUsername);
			dest.writeStringList(mPassword1);
			dest.writeStringList(mPassword2);
		}

	}

}
