/*
 * Carries one file's transfer event (session key, link type, direction, URI, name, MIME type, size
 * and reason) between processes as a Parcelable. writeToParcel and the private Parcel constructor
 * must keep the same field order and types, or the receiver will misread every later field.
 */
package com.samsung.android.qconnect.adapter;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {

	public static final int STATUS_NONE = 0;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ERROR = 400;

	public String sessionId;
	public int linkType;
	public int direction;
	public Uri uri;
	public String fileName;
	public String mimeType;
	public long fileSize;
	public int reason;

	/**
	 * Package-private, so only this package creates instances; callers then assign the remaining
	 * public fields directly.
	 */
	FileInfo(String aSessionId, int aLinkType, int aDirection, Uri aUri) {
		this.sessionId = aSessionId;
		this.linkType = aLinkType;
		this.direction = aDirection;
		this.uri = aUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sessionId);
		dest.writeInt(linkType);
		dest.writeInt(direction);
		dest.writeParcelable(uri, flags);
		dest.writeString(fileName);
		dest.writeString(mimeType);
		dest.writeLong(fileSize);
		dest.writeInt(reason);
	}

	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel source) {
			return new FileInfo(source);
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};

	private FileInfo(Parcel in) {
		sessionId = in.readString();
		linkType = in.readInt();
		direction = in.readInt();
		// The Uri class loader is needed to unmarshal the nested Parcelable written by
		// writeParcelable.
		uri = in.readParcelable(Uri.class.getClassLoader());
		fileName = in.readString();
		mimeType = in.readString();
		fileSize = in.readLong();
		reason = in.readInt();
	}
}
