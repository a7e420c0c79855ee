/*
 * Tests the main screen from launch to quit. First, startup: the empty device table, the requested
 * permissions, the title, the version footer and the banner. Then each answer to the permission
 * prompt, and how scan results become rows, with stored devices first and no scanning while
 * paused. After that, list refresh, adding a device under a nickname with its limits, deleting
 * every record for an address, copying a row, the side drawer and the double-back quit. Rows are
 * made by packets sent through advertise and are read back through the adapter and its holders.
 */
package com.zenvitor.ble_scan_data_viewer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

public class ActMainTest extends AppTestBase {

    static final String A1 = "11:22:33:44:55:01";
    static final String A2 = "11:22:33:44:55:02";
    static final int LIST = R.id.recycle_view_advertising_device;

    /**
     * Counts the adapter's items, not the children that are laid out, so rows off the screen count
     * too.
     */
    private int rows(Activity main) {
        return ((RecyclerView) main.findViewById(LIST)).getAdapter().getItemCount();
    }

    /** The row's own buttons: their ids become the row's position when it is bound. */
    private void pressRowButton(Activity main, int position, boolean copy) {
        ActMain.ScannedDeviceListAdapter.ScannedDeviceListAdapterViewHolder row =
                (ActMain.ScannedDeviceListAdapter.ScannedDeviceListAdapterViewHolder) holder(main, LIST, position);
        (copy ? row.btnCopy : row.btnAddAndDelete).performClick();
        // Lets the dialog or toast that the button posted appear before the caller looks for it.
        idle();
    }

    /**
     * This reaches the nickname input only when row 0 is not stored: the button first opens a
     * confirmation, and its positive button opens a second dialog whose custom frame holds the
     * EditText.
     */
    private void enterNickname(Activity main, String nickname) {
        pressRowButton(main, 0, false);
        press(dialog(), BUTTON_POSITIVE);
        AlertDialog input = dialog();
        FrameLayout custom = input.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(nickname);
        press(input, BUTTON_POSITIVE);
    }

    private static boolean back(Activity activity) {
        // Returns whether the screen consumed the key.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startCreatesTableAndLaunchesMainScreenWithTitleFooterAndBanner() {
        // With the database files gone, app.onCreate must build the table again; an empty read
        // then still reports success.
        deleteDatabaseFiles();
        app.onCreate();
        assertEquals(DBM.ERR_DB_SUCCESS, dbm.getMyDeviceList(new ArrayList<>()));
        // The order matters: the permission tests below deny the second entry, BLUETOOTH_SCAN.
        assertArrayEquals(new String[] {Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}, App.PERMISSIONS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActMain.class.getName(), launch.getComponent().getClassName());
        ActMain main = Robolectric.buildActivity(ActMain.class, launch).setup().get();
        View screen = main.getWindow().getDecorView();
        assertEquals("BLE Scan Data Viewer", text(screen, R.id.text_nav_title));
        // The footer joins the version name and the version code in parentheses.
        assertEquals("BLE Scan Data Viewer v1.1 (2)", text(screen, R.id.text_menu_footer));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void bannerOfEachScreenLoadsThroughItsListener() {
        // The detail screen needs both extras to open.
        Intent detail = new Intent(app, ActDetailView.class).putExtra("address", A1).putExtra("data", new byte[] {1});
        Activity[] screens = {Robolectric.buildActivity(ActMain.class).setup().get(),
                Robolectric.buildActivity(ActMyDeviceList.class).setup().get(),
                Robolectric.buildActivity(ActDetailView.class, detail).setup().get()};
        for (Activity screen : screens) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.ad_view).getVisibility());
            String tag = screen.getClass().getSimpleName();
            // Under Robolectric the banner request ends in the no-fill error. Finding that message
            // under each activity's simple class name shows that each screen attached its own
            // AdListener.
            assertTrue(tag, ShadowLog.getLogsForTag(tag).stream().anyMatch(
                    log -> log.msg.equals("[AdListener] [onAdFailedToLoad] AdRequest.ERROR_CODE_NO_FILL")));
        }
    }

    @Test
    public void missingPermissionsAreRequestedAndEachAnswerHandled() {
        // On a fresh start the missing permissions are asked for in a single request that holds
        // the whole PERMISSIONS array.
        ActMain main = Robolectric.buildActivity(ActMain.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(App.REQ_CODE_MULTIPLE_PERMISSIONS, request.requestCode);
        assertArrayEquals(App.PERMISSIONS, request.requestedPermissions);
        String[] asked = request.requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        String deniedText = main.getString(R.string.msg_app_permission_denied);

        // Empty arrays, as when the prompt is dismissed, count as denied: a toast appears and the
        // screen stays open.
        main.onRequestPermissionsResult(App.REQ_CODE_MULTIPLE_PERMISSIONS, new String[0], new int[0]);
        assertEquals(deniedText, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        ShadowToast.reset();
        // A denial without a rationale sends the user to this app's system settings page, with no
        // toast, and the screen does not finish.
        main.onRequestPermissionsResult(App.REQ_CODE_MULTIPLE_PERMISSIONS, asked, denied);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.zenvitor.ble_scan_data_viewer", settings.getDataString());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());
        // Clears the started intents so the check after the next answer sees only new starts.
        shadowOf(main).clearNextStartedActivities();

        // Once the platform says a rationale should be shown for the denied permission, the same
        // answer shows the toast and finishes with RESULT_CANCELED instead.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[1], true);
        main.onRequestPermissionsResult(App.REQ_CODE_MULTIPLE_PERMISSIONS, asked, denied);
        assertEquals(deniedText, ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void scanAddsNewAddressesUpdatesKnownOnesAndPutsStoredDevicesOnTop() {
        // Stored with a lower-case address; the scanned packet below uses upper case, and the row
        // still shows the stored nickname, so the match ignores case.
        store("aa:bb:cc:dd:ee:02", "Stored", "Mine");
        ActivityController<ActMain> controller = startMain();
        ActMain main = controller.get();
        ShadowBluetoothLeScanner scanner = shadowOf(Start.bluetoothAdapter(app).getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        ScanCallback callback = scanner.getActiveScans().get(0).scanCallback();
        // Pausing stops the scan; resuming below starts exactly one scan again.
        controller.pause();
        assertEquals(0, scanner.getActiveScans().size());
        // A result already on its way when the scan stopped no longer reaches the paused screen.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(Start.bluetoothAdapter(app).getRemoteDevice("AA:BB:CC:DD:EE:09"), null, -60, 0));
        idle();
        assertEquals(0, rows(main));
        controller.resume();
        assertEquals(1, scanner.getActiveScans().size());

        advertise(A1, "First", -70, "02 01 06");
        advertise("AA:BB:CC:DD:EE:02", null, -50, "02 01 06 03 FF 00 00");
        advertise(A1, "Renamed", -40, "02 01 1A");
        // A1 twice gives one row, so two addresses give two rows.
        assertEquals(2, rows(main));

        // The stored device is on top although it was scanned second; its null name shows as N/A.
        View top = row(main, LIST, 0);
        assertEquals("AA:BB:CC:DD:EE:02", text(top, R.id.text_mac_address));
        assertEquals(View.VISIBLE, top.findViewById(R.id.layout_nickname).getVisibility());
        assertEquals("Mine", text(top, R.id.text_nickname));
        assertEquals("N/A", text(top, R.id.text_device_name));
        assertEquals("02 01 06 03 FF 00 00", text(top, R.id.text_raw_data));

        View known = row(main, LIST, 1);
        assertEquals(View.GONE, known.findViewById(R.id.layout_nickname).getVisibility());
        // A repeat packet keeps the name from the first one ("First", not "Renamed") but takes the
        // newest rssi and raw data.
        assertEquals("First", text(known, R.id.text_device_name));
        assertEquals("-40", text(known, R.id.text_rssi));
        assertEquals("02 01 1A", text(known, R.id.text_raw_data));
    }

    @Test
    public void refreshButtonAndSwipeClearTheListAndReloadStoredDevices() throws Exception {
        ActMain main = startMain().get();
        advertise(A1, "One", -60, "02 01 06");
        // Stored after A1 was scanned, so its nickname shows only once the refresh has reloaded
        // the stored devices.
        store(A1, "One", "Later");

        main.findViewById(R.id.nav_btn_refresh).performClick();
        assertEquals(0, rows(main));
        advertise(A1, "One", -60, "02 01 06");
        assertEquals("Later", text(row(main, LIST, 0), R.id.text_nickname));

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // The swipe gesture is not simulated. The listener is read from SwipeRefreshLayout's
        // private mListener field and called directly, and the check is that it clears the list
        // and stops the spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(0, rows(main));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void addDeviceStoresItUnderTheNicknameGiven() {
        ActMain main = startMain().get();
        advertise(A1, "Sensor", -60, "02 01 06");
        enterNickname(main, "Desk");

        ArrayList<MyDevice> stored = stored();
        assertEquals(1, stored.size());
        assertEquals(A1, stored.get(0).getMacAddress());
        assertEquals("Sensor", stored.get(0).getName());
        assertEquals("Desk", stored.get(0).getNickname());
        assertEquals(main.getString(R.string.msg_add_device_success), ShadowToast.getTextOfLatestToast());
        // A successful add empties the list.
        assertEquals(0, rows(main));
    }

    @Test
    public void nicknameMustBeNewAndNonEmptyAndIsCutAtForty() {
        // An existing nickname that differs from DESK only in case.
        store(A2, "Other", "desk");
        ActMain main = startMain().get();
        advertise(A1, null, -60, "02 01 06");

        // Empty input is refused with a toast and the input dialog stays open; DESK is then
        // refused as well, so nickname comparison ignores case.
        enterNickname(main, "");
        assertEquals(main.getString(R.string.msg_input_nickname), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        enterNickname(main, "DESK");
        assertEquals(main.getString(R.string.msg_nickname_already_existed), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals(1, stored().size());

        // Fifty characters are cut to MAX_LENGTH_STR_NICKNAME, and the null scan name is stored as
        // N/A.
        enterNickname(main, "n".repeat(50));
        MyDevice added = stored().get(0);
        assertEquals("n".repeat(App.MAX_LENGTH_STR_NICKNAME), added.getNickname());
        assertEquals("N/A", added.getName());
    }

    @Test
    public void twentyFirstDeviceIsRefused() {
        // Fills the store to MAX_NUM_MY_DEVICE with addresses ending 00, 01, ... in hex and unique
        // nicknames.
        for (int i = 0; i < App.MAX_NUM_MY_DEVICE; i++) {
            store(String.format("00:00:00:00:00:%02X", i), "", "n" + i);
        }
        ActMain main = startMain().get();
        advertise(A1, "New", -60, "02 01 06");
        pressRowButton(main, 0, false);
        assertEquals(main.getString(R.string.msg_exceed_max_my_device), ShadowToast.getTextOfLatestToast());
        // At the limit the add button shows only a toast, and no confirmation dialog opens.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteFromMainListRemovesEveryRecordOfThatAddress() {
        store(A1, "One", "first");
        // The same address twice, once in lower case; the delete removes both and keeps A2.
        store(A1.toLowerCase(), "One", "again");
        store(A2, "Two", "kept");
        ActMain main = startMain().get();
        advertise(A1, "One", -60, "02 01 06");

        pressRowButton(main, 0, false);
        press(dialog(), BUTTON_POSITIVE);
        ArrayList<MyDevice> stored = stored();
        assertEquals(1, stored.size());
        assertEquals(A2, stored.get(0).getMacAddress());
        assertEquals(main.getString(R.string.msg_delete_device_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(main));
    }

    @Test
    public void copyPutsTheRowOnTheClipboardWithNicknameOnlyForStoredDevices() {
        store(A2, "Two", "Mine");
        ActMain main = startMain().get();
        // A2 is stored, so it takes row 0 and A1 falls to row 1.
        advertise(A1, null, -60, "02 01 06");
        advertise(A2, "Two", -50, "02 01 1A");
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);

        pressRowButton(main, 1, true);
        // An unstored device's copy has no Nickname line, and a null name reads N/A.
        assertEquals("[BLE Scan Data Viewer]\nDevice Address : " + A1 + "\nDevice Name : N/A\nRssi : -60 dBm\nRaw Data : 02 01 06",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.msg_scanned_data_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        pressRowButton(main, 0, true);
        assertEquals("[BLE Scan Data Viewer]\nDevice Address : " + A2 + "\nDevice Name : Two\nNickname : Mine\nRssi : -50 dBm\nRaw Data : 02 01 1A",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The drawer slides on draw, which Robolectric does not run: its frames are asked for here. */
    private static void settle(DrawerLayout drawer) {
        // Each of the two steps advances the clock by 500 ms and lets computeScroll move the
        // drawer, which is enough for it to finish opening or closing.
        for (int frame = 0; frame < 2; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            drawer.computeScroll();
        }
    }

    @Test
    public void sideMenuOpensMyDeviceListAndBackClosesAnOpenDrawer() {
        ActMain main = startMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.nav_btn_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back is consumed and only closes the drawer: no quit toast, no
        // finish.
        assertTrue(back(main));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_item_01, 0);
        assertEquals(ActMyDeviceList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() {
        ActMain main = startMain().get();
        back(main);
        assertEquals(main.getString(R.string.msg_double_click_to_quit), ShadowToast.getTextOfLatestToast());
        // After more than two seconds (2100 ms) the next back counts as a first press again, so
        // only the third press, which comes right after it, quits with RES_CODE_APP_QUIT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
        assertEquals(App.RES_CODE_APP_QUIT, shadowOf(main).getResultCode());
    }
}
