/*
 * Holds one registered device as DBM stores it: its row idx, its creation and modification times,
 * and its address, name and nickname as plain text. It travels between Android components as a
 * Parcelable, written and read back field by field.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/* BLE Scan 시, 등록해서 보고자 하는 디바이스 정보 */
public class MyDevice implements Parcelable {
  private int mIdx;
  /**
   * Milliseconds from System.currentTimeMillis when the values come from DBM.
   */
  private long mCreatedDate;
  private long mModifiedDate;

  private String mMacAddress;
  private String mName;
  private String mNickname;

  public MyDevice() {
    // idx stays -1 and both dates stay 0 until the fields are set, for example from a row that DBM
    // has read.
    mIdx = -1;
    mCreatedDate = 0;
    mModifiedDate = 0;

    mMacAddress = "";
    mName = "";
    mNickname = "";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order must match readFromParcel exactly: one int, two longs, then three strings.
    out.writeInt(mIdx);
    out.writeLong(mCreatedDate);
    out.writeLong(mModifiedDate);
    out.writeString(mMacAddress);
    out.writeString(mName);
    out.writeString(mNickname);
  }

  private void readFromParcel(Parcel in) {
    mIdx = in.readInt();
    mCreatedDate = in.readLong();
    mModifiedDate = in.readLong();
    mMacAddress = in.readString();
    mName = in.readString();
    mNickname = in.readString();
  }

  public MyDevice(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
   */
  public static final Parcelable.Creator<MyDevice> CREATOR = new Parcelable.Creator<MyDevice>() {
    @Override
    public MyDevice createFromParcel(Parcel in) {
      return new MyDevice(in);
    }

    @Override
    public MyDevice[] newArray(int size) {
      return new MyDevice[size];
    }
  };

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "[MyDevice]\nidx : %d\ncreatedDate : %d\nmodifiedDate : %d\nmMacAddress : %s\nmName : %s\nmNickname : %s",
	mIdx, mCreatedDate, mModifiedDate, mMacAddress, mName, mNickname);
  }

  public void setIdx(int idx) {
    mIdx = idx;
  }

  public int getIdx() {
    return mIdx;
  }

  public void setCreatedDate(long createdDate) {
    mCreatedDate = createdDate;
  }

  public long getCreatedDate() {
    return mCreatedDate;
  }

  public void setModifiedDate(long modifiedDate) {
    mModifiedDate = modifiedDate;
  }

  public long getModifiedDate() {
    return mModifiedDate;
  }

  public void setMacAddress(String macAddress) {
    mMacAddress = macAddress;
  }

  public String getMacAddress() {
    return mMacAddress;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public void setNickname(String nickname) {
    mNickname = nickname;
  }

  public String getNickname() {
    return mNickname;
  }
}
