/*
 * Exercises DBM on a real SQLite file: adding, listing, updating and deleting devices, the order
 * of the list, the encoded text columns, the error code each call returns once its files are gone,
 * and the name for each code. It also checks App's stored first-permission flag.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

public class DBMTest extends AppTestBase {

    @Test
    public void addListUpdateAndDelete() {
        store("11:22:33:44:55:01", "One", "first");
        // Moves the clock one second so the two rows get different timestamps and the list order
        // is decided.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        store("11:22:33:44:55:02", "Two", "second");
        ArrayList<MyDevice> list = stored();
        // The newest row comes first.
        assertEquals("second", list.get(0).getNickname());
        MyDevice first = list.get(1);
        assertEquals("first", first.getNickname());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        first.setNickname("renamed");
        assertEquals(DBM.ERR_DB_SUCCESS, dbm.updateMyDevice(first));
        list = stored();
        assertEquals(2, list.size());
        assertEquals(first.getIdx(), list.get(0).getIdx());
        assertEquals("renamed", list.get(0).getNickname());
        assertEquals(first.getCreatedDate(), list.get(0).getCreatedDate());
        // After the update the renamed row leads the list while its created date stays the same,
        // so the order follows the modified date.
        assertTrue(list.get(0).getModifiedDate() > first.getModifiedDate());

        assertEquals(DBM.ERR_DB_SUCCESS, dbm.deleteMyDevice(list.get(1).getIdx()));
        list = stored();
        assertEquals(1, list.size());
        assertEquals("renamed", list.get(0).getNickname());
    }

    @Test
    public void textIsStoredAsBase64AndReadBackUnchanged() {
        store("AA:BB", "O'Neil \u2603", "it's");
        MyDevice device = stored().get(0);
        assertEquals("AA:BB", device.getMacAddress());
        assertEquals("O'Neil \u2603", device.getName());
        assertEquals("it's", device.getNickname());

        // Opens the file directly to see the stored column rather than what DBM decodes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_DIR + "/user_data", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select address from table_my_device", null)) {
            cursor.moveToFirst();
            // The address column does not hold the plain AA:BB text.
            assertEquals("QUE6QkI=", cursor.getString(0));
        } finally {
            db.close();
        }
    }

    @Test
    public void failuresReturnTheirCodeAndAnEmptyList() {
        // Removing the files under an open DBM makes each call fail with its own code, 300 to 303.
        deleteDatabaseFiles();
        ArrayList<MyDevice> list = new ArrayList<>();
        list.add(new MyDevice());
        assertEquals(300, dbm.getMyDeviceList(list));
        // The list passed in is cleared even when reading fails.
        assertTrue(list.isEmpty());
        assertEquals(301, dbm.addMyDevice(new MyDevice()));
        assertEquals(302, dbm.updateMyDevice(new MyDevice()));
        assertEquals(303, dbm.deleteMyDevice(1));

        File dir = new File(DB_DIR);
        deleteDatabaseFiles();
        // With the directory itself gone, getMyDeviceList returns 1, the code named
        // ERR_DB_OPEN_FAILED.
        assertTrue(dir.delete());
        try {
            assertEquals(1, dbm.getMyDeviceList(list));
        } finally {
            // Recreated in finally so that later tests find the directory deleteDatabaseFiles
            // lists.
            assertTrue(dir.mkdirs());
        }
    }

    @Test
    public void errorMessageNamesEachCode() {
        // 2 has no entry, so it maps to UNKNOWN_ERROR.
        int[] codes = {0, 1, 100, 300, 301, 302, 303, 2};
        String[] names = {"ERR_DB_SUCCESS", "ERR_DB_OPEN_FAILED", "ERR_DB_CREATE_BSDVMD_TABLE_FAILED",
                "ERR_DB_GET_MY_DEVICE_LIST_FAILED", "ERR_DB_ADD_MY_DEVICE_FAILED", "ERR_DB_MODIFY_MY_DEVICE_FAILED",
                "ERR_DB_DELETE_MY_DEVICE_FAILED", "UNKNOWN_ERROR"};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(names[i], dbm.getErrorMsgByErrorCode(codes[i]));
        }
    }

    @Test
    public void firstPermissionCheckFlagDefaultsToTrueAndIsStored() {
        assertTrue(App.isFirstPermissionCheck());
        App.setFirstPermissionCheck(false);
        assertFalse(App.isFirstPermissionCheck());
        // The flag is kept under first_permission_check in the BLE Scan Data Viewer preferences,
        // not only in memory.
        assertFalse(app.getSharedPreferences("BLE Scan Data Viewer", Context.MODE_PRIVATE)
                .getBoolean("first_permission_check", true));
    }
}
