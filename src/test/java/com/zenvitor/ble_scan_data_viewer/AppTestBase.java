/*
 * Sets up every test in the package from the same starting point and gives the tests short
 * helpers. Before each test the BLEM singleton is cleared and the database directory emptied, and
 * only then is the DBM set up, so a test sees no rows left by an earlier one. The other helpers
 * store and list devices through that DBM, open the main screen, feed scan data through Start, run
 * the main looper, and read list rows and dialogs from the screen.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Every test starts from the app as Android starts it (App created from the manifest), with an
 * empty device table and a BLEM that has not scanned yet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Directory whose files deleteDatabaseFiles removes; DBMTest also opens the user_data file in
     * it directly.
     */
    static final String DB_DIR = "data/data/com.zenvitor.ble_scan_data_viewer";

    App app;
    DBM dbm;

    @Before
    public void startFromKnownState() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Nulls the static mInstance field so a BLEM left scanning by an earlier test is not
        // carried into this one.
        Field blem = BLEM.class.getDeclaredField("mInstance");
        blem.setAccessible(true);
        blem.set(null, null);
        // The files go before initDM runs, so the DBM starts on an empty device table.
        deleteDatabaseFiles();
        dbm = DBM.getInstance();
        dbm.initDM("test");
    }

    static void deleteDatabaseFiles() {
        for (File file : new File(DB_DIR).listFiles()) {
            file.delete();
        }
    }

    MyDevice store(String address, String name, String nickname) {
        MyDevice device = new MyDevice();
        device.setMacAddress(address);
        device.setName(name);
        device.setNickname(nickname);
        dbm.addMyDevice(device);
        return device;
    }

    /**
     * Fills a fresh list through getMyDeviceList and ignores the return code.
     */
    ArrayList<MyDevice> stored() {
        ArrayList<MyDevice> list = new ArrayList<>();
        dbm.getMyDeviceList(list);
        return list;
    }

    /** The main screen after the user turned Bluetooth on and granted the permissions. */
    ActivityController<ActMain> startMain() {
        // setup() takes the activity through create, start and resume before Bluetooth is enabled.
        ActivityController<ActMain> main = Robolectric.buildActivity(ActMain.class).setup();
        Start.bluetoothAdapter(app).enable();
        Start.grantRequestedPermissions(main);
        return main;
    }

    void advertise(String address, String name, int rssi, String hex) {
        Start.advertise(app, address, name, rssi, Start.hexToBytes(hex));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position of the list, laid out as on the screen. */
    static RecyclerView.ViewHolder holder(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // An exact 1080 by 20000 pixel size lays out enough rows, because
        // findViewHolderForAdapterPosition returns null for a position that was not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static View row(Activity activity, int listId, int position) {
        return holder(activity, listId, position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the main looper before the test checks the result.
        idle();
    }
}
