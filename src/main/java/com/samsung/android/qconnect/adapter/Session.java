/*
 * Describes one transfer session (link, direction, peer identity, files or count, progress and
 * outcome) and moves it between processes as a Parcelable. Senders fill only the fields an event
 * needs, leaving the rest as null or 0, and the receiver matches events by sessionId.
 * writeToParcel and the private Parcel constructor list the fields in the same order with matching
 * types; a new field has to go in at the same position in both, or every later field is misread.
 */
package com.samsung.android.qconnect.adapter;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Session implements Parcelable {
	/**
	 * Grouped by hundreds: 100 is informational, 200 success, and 400 a general error with 401 to
	 * 403 as specific errors.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_INFO = 100;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ERROR = 400;
	public static final int STATUS_ERROR_FAIL = 401;
	public static final int STATUS_ERROR_CANCELLED = 402;
	public static final int STATUS_ERROR_CLEAR = 403;

	/**
	 * Passed as linkType to the constructor; the Bluetooth adapter always uses LINK_BT.
	 */
	public static final int LINK_NONE = 0;
	public static final int LINK_BT = 1;
	public static final int LINK_WIFI_P2P = 2;

	/**
	 * Passed as direction to the constructor; the Bluetooth adapter uses UPLOAD or DOWNLOAD.
	 */
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_UPLOAD = 1;
	public static final int DIRECTION_DOWNLOAD = 2;

	public String wifiP2pAddress;
	public String deviceName;
	public ArrayList<Uri> uris;
	public String itemType;
	public String outBoundId;
	public int linkType;
	public int direction;
	public String sessionId;
	public String titleFileName;
	public int totalCount;
	public long totalSize;
	public int progressPercent;
	public int reason;
	public int successCount;
	public long requestId;
	public String p2pPrimaryDeviceType;
	public int btCod;
	public String btAddress;
	public String oppSessionId;

	/**
	 * Only link type and direction are set; every other field starts as null or 0 until the caller
	 * assigns it.
	 */
	public Session(int linkType, int direction) {
		this.linkType = linkType;
		this.direction = direction;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(wifiP2pAddress);
		dest.writeString(deviceName);
		// Written as a typed list of Uri so the reader can rebuild it with Uri.CREATOR.
		dest.writeTypedList(uris);
		dest.writeString(itemType);
		dest.writeString(outBoundId);
		dest.writeInt(linkType);
		dest.writeInt(direction);
		dest.writeString(sessionId);
		dest.writeString(titleFileName);
		dest.writeInt(totalCount);
		dest.writeLong(totalSize);
		dest.writeInt(progressPercent);
		dest.writeInt(reason);
		dest.writeInt(successCount);
		dest.writeLong(requestId);
		dest.writeString(p2pPrimaryDeviceType);
		dest.writeInt(btCod);
		dest.writeString(btAddress);
		dest.writeString(oppSessionId);
	}

	public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
		@Override
		public Session createFromParcel(Parcel source) {
			return new Session(source);
		}

		@Override
		public Session[] newArray(int size) {
			return new Session[size];
		}
	};

	private Session(Parcel in) {
		wifiP2pAddress = in.readString();
		deviceName = in.readString();
		// A fresh list is created before reading, so the receiver always gets a non-null uris even
		// when the sender left it null.
		uris = new ArrayList<Uri>();
		in.readTypedList(uris, Uri.CREATOR);

		itemType = in.readString();
		outBoundId = in.readString();

		linkType = in.readInt();
		direction = in.readInt();
		sessionId = in.readString();
		titleFileName = in.readString();
		totalCount = in.readInt();
		totalSize = in.readLong();
		progressPercent = in.readInt();
		reason = in.readInt();
		successCount = in.readInt();
		requestId = in.readLong();

		// These last four fields are read after requestId, matching their position at the end of
		// writeToParcel.
		p2pPrimaryDeviceType = in.readString();
		btCod = in.readInt();
		btAddress = in.readString();
		oppSessionId = in.readString();
	}

	/**
	 * Lists every field except uris, in a fixed order that differs slightly from the parcel order.
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Session [wifiP2pAddress="); //$NON-NLS-1$
		builder.append(wifiP2pAddress);
		builder.append(", deviceName="); //$NON-NLS-1$
		builder.append(deviceName);
		builder.append(", itemType="); //$NON-NLS-1$
		builder.append(itemType);
		builder.append(", outBoundId="); //$NON-NLS-1$
		builder.append(outBoundId);
		builder.append(", linkType="); //$NON-NLS-1$
		builder.append(linkType);
		builder.append(", direction="); //$NON-NLS-1$
		builder.append(direction);
		builder.append(", titleFileName="); //$NON-NLS-1$
		builder.append(titleFileName);
		builder.append(", totalCount="); //$NON-NLS-1$
		builder.append(totalCount);
		builder.append(", totalSize="); //$NON-NLS-1$
		builder.append(totalSize);
		builder.append(", sessionId="); //$NON-NLS-1$
		builder.append(sessionId);
		builder.append(", progressPercent=");  //$NON-NLS-1$
		builder.append(progressPercent);
		builder.append(", reason="); //$NON-NLS-1$
		builder.append(reason);
		builder.append(", successCount="); //$NON-NLS-1$
		builder.append(successCount);
		builder.append(", requestId=");  //$NON-NLS-1$
		builder.append(requestId);
		builder.append(", p2pPrimaryDeviceType="); // $NON-NLS-1$
		builder.append(p2pPrimaryDeviceType);
		builder.append(", btCod="); // $NON-NLS-1$
		builder.append(btCod);
		builder.append(", btAddress="); // $NON-NLS-1$
		builder.append(btAddress);
		builder.append(", oppSessionId="); // $NON-NLS-1$
		builder.append(oppSessionId);
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
}
