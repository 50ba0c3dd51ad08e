/*
 * Base model that pairs an API object's integer id with its resource URI. Gson maps it, and it is
 * parcelled as an int followed by a string, which the Parcel constructor reads back in that order.
 */
package com.server.auditor.ssh.client.api.submodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WithResourseId implements Parcelable{
	/**
	 * Protected, unlike mResourseUri, so subclasses can set or read the id directly.
	 */
	@Expose
	@SerializedName("id")
	protected int mId;
	
	@Expose
	@SerializedName("resource_uri")
	private String mResourseUri;


	/**
	 * Always constructs the base type, so an object parcelled through this CREATOR comes back as a
	 * WithResourseId carrying only these two fields.
	 */
	public static final Parcelable.Creator<WithResourseId> CREATOR = new Parcelable.Creator<WithResourseId>() {

		@Override
		public WithResourseId createFromParcel(Parcel source) {
			return new WithResourseId(source);
		}

		@Override
		public WithResourseId[] newArray(int size) {
			return new WithResourseId[size];
		}

	};

	public WithResourseId(){

	}

	public WithResourseId(int mId, String mResourseUri){
		this.mId = mId;
		this.mResourseUri = mResourseUri;
	}

	public WithResourseId(Parcel p){
		this.mId = p.readInt();
		this.mResourseUri = p.readString();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeString(mResourseUri);
	}

	public int getId() {
		return mId;
	}

	public String getResourseUri() {
		return mResourseUri;
	}


}
