/*
 * Describes one device seen in a scan: address, name, nickname, signal strength, the raw bytes
 * received and whether it is a registered device. Instances come from the Builder, the no-argument
 * constructor or a Parcel. Raw data is stored as null when missing or empty, and otherwise as a
 * private copy; the Builder, its target constructor and setRawData each apply this rule.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class ScannedDevice implements Parcelable {
  private String mMacAddress;
  private String mName;
  private String mNickname;
  private int mRssi;
  private byte[] mRawData;

  private boolean mIsMyDevice;

  public ScannedDevice() {
    mMacAddress = "";
    mName = "";
    mNickname = "";
    // Integer.MIN_VALUE marks an RSSI that has not been set here. The Builder instead leaves rssi
    // at 0 unless rssi() is called.
    mRssi = Integer.MIN_VALUE;
    mRawData = null;
    mIsMyDevice = false;
  }

  /**
   * Only the address is required. Each optional setter returns the builder so that calls can be
   * chained before build().
   */
  public static class Builder {
      // Required parameters
      private final String macAddress;

      // Optional parameters - initialized to default values
      private String name = "";
      private String nickname = "";
      private int rssi;
      private byte[] rawData;
      private boolean isMyDevice = false;

      public Builder(String macAddress) {
        this.macAddress = macAddress;
      }

      public Builder name(String name) {
        this.name = name;
        return this;
      }

      public Builder nickname(String nickname) {
        this.nickname = nickname;
        return this;
      }

      public Builder rssi(int rssi) {
        this.rssi = rssi;
        return this;
      }

      public Builder rawData(byte[] rawData) {
        // A zero-length array is treated like null, so an empty payload and a missing one look the
        // same to readers.
        if (rawData == null || rawData.length < 1) {
          this.rawData = null;
        } else {
          this.rawData = Arrays.copyOf(rawData, rawData.length);
        }
        return this;
      }

      public Builder isMyDevice(boolean isMyDevice) {
        this.isMyDevice = isMyDevice;
        return this;
      }

      public ScannedDevice build() {
        return new ScannedDevice(this);
      }
  }

  private ScannedDevice(Builder builder) {
    mMacAddress = builder.macAddress;
    mName = builder.name;
    mNickname = builder.nickname;
    mRssi = builder.rssi;

    // Copied again so that two devices built from the same builder do not share one array.
    if (builder.rawData == null || builder.rawData.length < 1) {
      mRawData = null;
    } else {
      mRawData = Arrays.copyOf(builder.rawData, builder.rawData.length);
    }

    mIsMyDevice = builder.isMyDevice;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The field order must match readFromParcel exactly.
    out.writeString(mMacAddress);
    out.writeString(mName);
    out.writeString(mNickname);
    out.writeInt(mRssi);
    // writeByteArray with null writes a length of -1, which createByteArray turns back into null,
    // so a missing payload survives the round trip.
    out.writeByteArray(mRawData);
    // The boolean is sent as 1 or 0 and read back by comparing with 1.
    out.writeInt(mIsMyDevice ? 1 : 0);
  }

  private void readFromParcel(Parcel in) {
    mMacAddress = in.readString();
    mName = in.readString();
    mNickname = in.readString();
    mRssi = in.readInt();
    mRawData = in.createByteArray();
    mIsMyDevice = (in.readInt() == 1);
  }

  public ScannedDevice(Parcel in) {
    readFromParcel(in);
  }

  public static final Parcelable.Creator<ScannedDevice> CREATOR = new Parcelable.Creator<ScannedDevice>() {
    @Override
    public ScannedDevice createFromParcel(Parcel in) {
      return new ScannedDevice(in);
    }

    @Override
    public ScannedDevice[] newArray(int size) {
      return new ScannedDevice[size];
    }
  };

  @Override
  public String toString() {
    // Raw data is shown through Util's hex formatter, or as "null" when missing.
    return String.format(Locale.getDefault(), "[ScannedDevice]\nmMacAddress : %s\nmName : %s\nmNickname : %s\nmRssi : %d\nmRawData : %s\nmIsMyDevice : %s",
	mMacAddress, mName, mNickname, mRssi, ((mRawData != null) ? Util.getInstance().bytesToHexWithSpace(mRawData) : "null"), mIsMyDevice ? "true" : "false");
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

  public void setRssi(int rssi) {
    mRssi = rssi;
  }

  public int getRssi() {
    return mRssi;
  }

  public void setRawData(byte[] rawData) {
    if (rawData == null || rawData.length < 1) {
      mRawData = null;
    } else {
      mRawData = Arrays.copyOf(rawData, rawData.length);
    }
  }

  public byte[] getRawData() {
    return mRawData;
  }

  public void setIsMyDevice(boolean isMyDevice) {
    mIsMyDevice = isMyDevice;
  }

  public boolean isMyDevice() {
    return mIsMyDevice;
  }
}
