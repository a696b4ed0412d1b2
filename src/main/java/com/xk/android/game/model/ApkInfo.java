/*
 * Holds one app update record: version code, file size, two download URLs and an enabled flag.
 * Records come from the preference cache, the JSON parser or a Parcel, and travel between
 * components as a Parcelable broadcast extra. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, or values will land in the wrong fields.
 */
package com.xk.android.game.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.xk.android.base.util.StringUtils;

/**
 * アプリ更新情報
 *
 */
public class ApkInfo implements Parcelable {
	
	/**
	 * Used by Android to rebuild ApkInfo records from a Parcel, for example when a receiver reads
	 * the broadcast extra.
	 */
	public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {

		@Override
		public ApkInfo createFromParcel(Parcel parcel) {
			return new ApkInfo(parcel);
		}

		@Override
		public ApkInfo[] newArray(int size) {
			return new ApkInfo[size];
		}
		
	};
	
	/** バージョンコード */
	private int versionCode;
	/** ファイルサイズ */
	private long size;
	/** ダウンロードURL */
	private String downloadUrl;
	/** ダウンロードURL（2つ目） */
	private String downloadUrl2;
	/** 有効フラグ */
	private boolean enabled;
	
	public ApkInfo(int versionCode, long size, String downloadUrl, String downloadUrl2) {
		this.versionCode = versionCode;
		this.size = size;
		this.downloadUrl = downloadUrl;
		this.downloadUrl2 = downloadUrl2;
		// Every new record starts disabled whatever its content, so callers must opt in with
		// setEnabled.
		this.enabled = false;
	}
	
	public ApkInfo(Parcel parcel) {
		this.versionCode = parcel.readInt();
		this.size = parcel.readLong();
		this.downloadUrl = parcel.readString();
		this.downloadUrl2 = parcel.readString();
		// The flag travels as the text "true" or "false"; Boolean.valueOf turns any text other
		// than "true" (case ignored), or null, into false.
		this.enabled = Boolean.valueOf(parcel.readString());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(versionCode);
		parcel.writeLong(size);
		parcel.writeString(downloadUrl);
		parcel.writeString(downloadUrl2);
		parcel.writeString(String.valueOf(enabled));
	}

	public int getVersionCode() {
		return versionCode;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getDownloadUrl() {
		return downloadUrl;
	}
	
	public String getDownloadUrl2() {
		return downloadUrl2;
	}

	/**
	 * Example: enabled true, first URL empty and second URL set gives true; enabled false gives
	 * false whatever the URLs hold.
	 */
	public boolean isAvailable() {
		// 有効フラグが立っていて、ダウンロードURLが一つでもあれば
		// それは有効な更新情報である
		return enabled && (!StringUtils.isEmpty(downloadUrl)
		                || !StringUtils.isEmpty(downloadUrl2));
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
