/*
 * Checks the byte-level helpers away from the screens: ItemByte's unsigned decimal, hex and bit
 * views, Util.trimByte and bytesToHexWithSpace, and how ScannedDevice copies its raw data and
 * survives a Parcel.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteRulesTest {

    private final Util util = Util.getInstance();

    private static String describe(ItemByte item) {
        // Gives the index, the decimal value, the hex value and then bits 0 to 7 in order, for
        // example "07 165 0xA5 10100101".
        StringBuilder text = new StringBuilder(item.getIdx() + " " + item.getDecimal() + " " + item.getHexadecimal() + " ");
        for (int bit = 0; bit < ItemByte.LEN_BITS; bit++) {
            text.append(item.getBit(bit));
        }
        return text.toString();
    }

    @Test
    public void itemByteReadsNegativeBytesAsUnsigned() {
        // 0xA5 is -91 as a Java byte but reads as 165. The decimal is padded to three digits and
        // the hex has two uppercase digits after 0x. 0x80 giving 10000000 shows that bit 0 is the
        // most significant bit.
        assertEquals("07 165 0xA5 10100101", describe(new ItemByte("07", (byte) 0xA5)));
        assertEquals("63 255 0xFF 11111111", describe(new ItemByte("63", (byte) -1)));
        assertEquals("00 128 0x80 10000000", describe(new ItemByte("00", (byte) 0x80)));
        assertEquals("01 001 0x01 00000001", describe(new ItemByte("01", (byte) 1)));
    }

    @Test
    public void trimByteCutsThePaddingAfterTheLastStructure() {
        // The length bytes 2 and 2 cover six bytes, and the next byte, 0, ends the data, so the
        // trailing zeros go. A length that runs past the end, such as 9 or 0xFF, keeps the whole
        // array, and a leading 0 leaves nothing.
        assertArrayEquals(new byte[] {2, 1, 6, 2, 10, 0}, util.trimByte(new byte[] {2, 1, 6, 2, 10, 0, 0, 0, 0}));
        assertArrayEquals(new byte[] {2, 1, 6}, util.trimByte(new byte[] {2, 1, 6}));
        assertArrayEquals(new byte[] {2, 1, 6, 9, 1}, util.trimByte(new byte[] {2, 1, 6, 9, 1}));
        assertArrayEquals(new byte[] {(byte) 0xFF, 1}, util.trimByte(new byte[] {(byte) 0xFF, 1}));
        assertEquals(0, util.trimByte(new byte[] {0, 0, 0}).length);
    }

    @Test
    public void bytesToHexWithSpaceIsUpperCaseTwoDigitHex() {
        assertEquals("02 01 1A FF 00", util.bytesToHexWithSpace(new byte[] {2, 1, 0x1A, -1, 0}));
        assertEquals("", util.bytesToHexWithSpace(new byte[0]));
    }

    @Test
    public void scannedDeviceKeepsItsOwnCopyOfRawData() {
        byte[] raw = {1, 2, 3};
        ScannedDevice device = new ScannedDevice.Builder("AA").rawData(raw).build();
        raw[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, device.getRawData());
        // setRawData copies as well: raw[0] was already 9 when it was set, but the later change to
        // raw[1] is not seen.
        device.setRawData(raw);
        raw[1] = 9;
        assertArrayEquals(new byte[] {9, 2, 3}, device.getRawData());
        // An empty array is kept as null, both through the setter and through the builder.
        device.setRawData(new byte[0]);
        assertNull(device.getRawData());
        assertNull(new ScannedDevice.Builder("AA").rawData(new byte[0]).build().getRawData());
    }

    @Test
    public void scannedDeviceSurvivesAParcel() {
        ScannedDevice[] devices = {
                new ScannedDevice.Builder("AA:01").name("One").nickname("n").rssi(-40).rawData(new byte[] {5, -6}).isMyDevice(true).build(),
                new ScannedDevice.Builder("AA:02").rssi(-90).build()};
        for (ScannedDevice device : devices) {
            Parcel parcel = Parcel.obtain();
            device.writeToParcel(parcel, 0);
            // Rewinds to the start; otherwise createFromParcel would read from past the written
            // data.
            parcel.setDataPosition(0);
            ScannedDevice copy = ScannedDevice.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            assertEquals(device.toString(), copy.toString());
        }
    }
}
