/*
 * Holds the paging fields Gson fills from a list response and carries them between Android
 * components as a Parcelable. Only the next-page path is readable from outside.
 */
package com.server.auditor.ssh.client.api.submodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The paging block of a list response; next is the path of the following page, null on the last.
 */
public class Meta implements Parcelable {
	@Expose
	@SerializedName("limit")
	private int mLimit;

	@Expose
	@SerializedName("next")
	private String mNext;

	@Expose
	@SerializedName("offset")
	private int mOffset;

	@Expose
	@SerializedName("previous")
	private String mPrevious;

	@Expose
	@SerializedName("total_count")
	private int mTotalCount;

	/**
	 * Android rebuilds a Meta through this creator, which hands the parcel to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {

		@Override
		public Meta createFromParcel(Parcel source) {
			return new Meta(source);
		}

		@Override
		public Meta[] newArray(int size) {
			return new Meta[size];
		}

	};

	/**
	 * Gives Gson a no-argument constructor, so it can build an instance before setting the exposed
	 * fields.
	 */
	public Meta() {

	}

	public Meta(int limit, String next, int offset, String previous, int totalCount) {
		mLimit = limit;
		mNext = next;
		mOffset = offset;
		mPrevious = previous;
		mTotalCount = totalCount;
	}

	/**
	 * Reads in exactly the order writeToParcel writes: limit, next, offset, previous, total count.
	 * Changing one order without the other shifts every later value.
	 */
	public Meta(Parcel p) {
		mLimit = p.readInt();
		mNext = p.readString();
		mOffset = p.readInt();
		mPrevious = p.readString();
		mTotalCount = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLimit);
		dest.writeString(mNext);
		dest.writeInt(mOffset);
		dest.writeString(mPrevious);
		dest.writeInt(mTotalCount);
	}

	public String getNext() {
		return mNext;
	}
}
