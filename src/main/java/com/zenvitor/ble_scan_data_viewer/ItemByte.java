/*
 * Holds one byte as display strings: its position label, unsigned decimal, hexadecimal and eight
 * separate bits. The byte constructor derives all of them at once. The no-argument constructor
 * fills in zeros, and the setters change single fields.
 */
package com.zenvitor.ble_scan_data_viewer;

import java.util.Locale;

public class ItemByte {
  public static final int LEN_BITS = 8;

  private String mIdx;
  private String mDecimal;
  private String mHexadecimal;
  /**
   * Index 0 is the most significant bit and index 7 the least; getBit and setBit accept only 0 to
   * 7.
   */
  private final String[] mBits;

  public ItemByte() {
    mIdx = "0";
    mDecimal = "0";
    mHexadecimal = "0x00";

    mBits = new String[LEN_BITS];
    for (int idx = 0; idx < LEN_BITS; idx++) {
      setBit(idx, "0"); 
    }
  }

  public ItemByte(String idx, byte rawByteData) {
    mIdx = idx;
    // Masking with 0xFF reads the byte as unsigned, so -1 gives "255" and 5 gives "005". %X on a
    // negative byte also prints the unsigned form, so -1 becomes "0xFF".
    mDecimal = String.format(Locale.getDefault(), "%03d", (rawByteData & 0xFF));
    mHexadecimal = String.format(Locale.getDefault(), "0x%02X", rawByteData);

    mBits = new String[LEN_BITS];

    // Shifting left by k and then right by 7 brings original bit 7-k to position 7. For 0xA5
    // (10100101) the array reads 1,0,1,0,0,1,0,1.
    mBits[0] = ((rawByteData >> 7 & 1) == 1) ? "1" : "0";
    mBits[1] = ((rawByteData << 1 >> 7 & 1) == 1) ? "1" : "0";
    mBits[2] = ((rawByteData << 2 >> 7 & 1) == 1) ? "1" : "0";
    mBits[3] = ((rawByteData << 3 >> 7 & 1) == 1) ? "1" : "0";
    mBits[4] = ((rawByteData << 4 >> 7 & 1) == 1) ? "1" : "0";
    mBits[5] = ((rawByteData << 5 >> 7 & 1) == 1) ? "1" : "0";
    mBits[6] = ((rawByteData << 6 >> 7 & 1) == 1) ? "1" : "0";
    mBits[7] = ((rawByteData << 7 >> 7 & 1) == 1) ? "1" : "0";
  }

  @Override
  public String toString() {
    return String.format(Locale.getDefault(), "[ItemByte]\nmIdx : %s\nmDecimal : %s\nmHexadecimal : %s\nmBit[0] : %s\nmBit[1] : %s\nmBit[2] : %s\nmBit[3] : %s\nmBit[4] : %s\nmBit[5] : %s\nmBit[6] : %s\nmBit[7] : %s\n",
	getIdx(),
	getDecimal(),
	getHexadecimal(),
	getBit(0),
	getBit(1),
	getBit(2),
	getBit(3),
	getBit(4),
	getBit(5),
	getBit(6),
	getBit(7)
    );
  }

  public void setIdx(String idx) {
    mIdx = idx;
  }

  public String getIdx() {
    return mIdx;
  }

  public void setDecimal(String decimal) {
    mDecimal = decimal;
  }

  public String getDecimal() {
    return mDecimal;
  }

  public void setHexadecimal(String hexadecimal) {
    mHexadecimal = hexadecimal;
  }

  public String getHexadecimal() {
    return mHexadecimal;
  }

  public void setBit(int idx, String bit) {
    mBits[idx] = bit;
  }

  public String getBit(int idx) {
    return mBits[idx];
  }
}
