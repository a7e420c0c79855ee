/*
 * Checks the stored-device screen: rows newest first, a title that counts the stored devices and
 * follows deletes, deletion only after a confirmation, and the two exits with different results.
 * The back button gives RESULT_CANCELED, while the back key gives RES_CODE_APP_QUIT.
 */
package com.zenvitor.ble_scan_data_viewer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ActMyDeviceListTest extends AppTestBase {

    static final int LIST = R.id.recycle_view_my_device;

    @Test
    public void listShowsStoredDevicesNewestFirstAndDeletesWithConfirm() {
        store("11:22:33:44:55:01", "", "older");
        // Moving the clock on one second gives the two records different times, which fixes the
        // newest-first order.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        store("11:22:33:44:55:02", "Two", "newer");
        ActMyDeviceList list = Robolectric.buildActivity(ActMyDeviceList.class).setup().get();
        View screen = list.getWindow().getDecorView();
        assertEquals("My Devices (2)", text(screen, R.id.text_nav_title));
        assertEquals("newer", text(row(list, LIST, 0), R.id.text_device_nickname));
        View older = row(list, LIST, 1);
        assertEquals("11:22:33:44:55:01", text(older, R.id.text_mac_address));
        // An empty stored name is shown as N/A.
        assertEquals("N/A", text(older, R.id.text_device_name));

        ((ActMyDeviceList.MyDeviceListAdapter.MyDeviceListAdapterViewHolder) holder(list, LIST, 1)).btnDelete.performClick();
        // Lets the confirmation dialog appear; the delete happens only after its positive button
        // is pressed.
        idle();
        press(dialog(), BUTTON_POSITIVE);
        assertEquals(list.getString(R.string.msg_delete_device_success), ShadowToast.getTextOfLatestToast());
        // The title count drops from 2 to 1 without reopening the screen.
        assertEquals("My Devices (1)", text(screen, R.id.text_nav_title));
        assertEquals("newer", stored().get(0).getNickname());
        assertEquals(1, stored().size());

        // The back button finishes with RESULT_CANCELED, unlike the back key in the next test.
        list.findViewById(R.id.nav_btn_back).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    public void backKeyReturnsAppQuit() {
        ActMyDeviceList list = Robolectric.buildActivity(ActMyDeviceList.class).setup().get();
        assertTrue(list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(list.isFinishing());
        assertEquals(App.RES_CODE_APP_QUIT, shadowOf(list).getResultCode());
    }
}
