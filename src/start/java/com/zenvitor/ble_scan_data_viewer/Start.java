/*
 * Runs the app under Robolectric from an ordinary command line. main hands the packet file and PNG
 * paths to the test as system properties, runs only the run method through JUnit and exits with 0
 * only if it passed. run starts whatever activity the manifest names as launcher, enables
 * Bluetooth, grants every permission in the first request, and then pushes each packet line into
 * the callback of every BLE scan that is active at that moment. It then prints the title and one
 * line per main-list row, and renders the window into a PNG. The tests reuse the static helpers,
 * such as bluetoothAdapter.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: Robolectric is the Android host. It creates App from the manifest and launches the
 * manifest's launcher activity; the user turns Bluetooth on and grants the permissions at the first
 * prompt; the advertisers of a packet file (stubs/ble_packets.txt by default) reach the scan that
 * BLEM started, through BLEM's own ScanCallback. Then it prints the main screen's rows and writes a
 * PNG picture of the screen.
 * Usage: Start PACKET_FILE PNG_FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    /** Android pads a scan record with zeros to this size. */
    static final int SCAN_RECORD_SIZE = 62;

    /**
     * args[0] is the packet file and args[1] the PNG path; with fewer than two arguments this
     * throws before any test runs.
     */
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: the arguments travel as properties.
        System.setProperty("start.packets", args[0]);
        System.setProperty("start.png", args[1]);
        // Request.method runs just run, not every test method of the class; the trace of each
        // failure goes to stderr.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher is resolved from the manifest and loaded by reflection, so the class itself
        // is never named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, and the permission request
        // read below comes from that pass.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        bluetoothAdapter(app).enable();
        // This must come after setup: grantRequestedPermissions answers the request the activity
        // has already made, and if there is none it returns without doing anything.
        grantRequestedPermissions(controller);

        // Each line reads "address, name, rssi, hex bytes", e.g. "11:22:33:44:55:01, One, -60, 02
        // 01 06". Blank lines and lines starting with # are skipped; split limit 4 keeps the hex
        // field whole; an empty name becomes null.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.packets")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] field = line.split(",", 4);
            advertise(app, field[0].trim(), field[1].trim().isEmpty() ? null : field[1].trim(),
                    Integer.parseInt(field[2].trim()), hexToBytes(field[3]));
        }

        RecyclerView list = activity.findViewById(R.id.recycle_view_advertising_device);
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println("Main screen: " + ((TextView) activity.findViewById(R.id.text_nav_title)).getText()
                + ", " + adapter.getItemCount() + " rows");
        // Every position is bound afresh by describeRow, so rows that lie off the screen are
        // printed too.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            System.out.println(describeRow(adapter, list, position));
        }

        // The decor view's size follows the @Config qualifiers (411 by 891 dp at xhdpi, two pixels
        // per dp), and NATIVE graphics mode makes draw produce real pixels.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the main screen: " + System.getProperty("start.png"));
    }

    static BluetoothAdapter bluetoothAdapter(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** The user's answer to the first prompt: every permission asked for is granted. */
    static void grantRequestedPermissions(ActivityController<? extends Activity> controller) {
        // Without a pending request, for example when every permission was already granted,
        // nothing happens.
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // The pause before the answer and the resume after it match the real prompt, during which
        // the activity is paused. The grants are recorded in the shadow application first, so
        // permission checks made in the result handler or in onResume see them.
        controller.pause();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        controller.resume();
        // Runs the work that the result handler and resume posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One advertising packet, as the radio hands it to every scan that is running. */
    static void advertise(Context context, String address, String name, int rssi, byte[] advertisingBytes) {
        BluetoothAdapter adapter = bluetoothAdapter(context);
        // getRemoteDevice accepts only a well-formed upper-case address such as 11:22:33:44:55:01;
        // any other form throws IllegalArgumentException.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Padding to 62 bytes gives the layout Util.trimByte walks: for 02 01 06 the walk steps
        // from 0 to 3, stops on the zero there and keeps three bytes. A longer input is cut to 62
        // bytes.
        ScanRecord record = ScanRecord.parseFromBytes(Arrays.copyOf(advertisingBytes, SCAN_RECORD_SIZE));
        ScanResult result = new ScanResult(device, record, rssi, System.nanoTime());
        // The result goes to each active scan; if no scan is running, the packet is dropped
        // without any error.
        shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().forEach(scan ->
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        // Idling lets the list update finish before the next packet or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tokens are separated by whitespace. Each is parsed as base 16 and cast to a byte, which
     * keeps the low eight bits: "FF" gives 255, stored as -1. An empty or non-hex token throws
     * NumberFormatException.
     */
    static byte[] hexToBytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** What the row at position shows, bound by the app's own adapter. */
    @SuppressWarnings("unchecked")
    static String describeRow(RecyclerView.Adapter adapter, RecyclerView list, int position) {
        // A fresh holder is created and bound instead of looking up an on-screen child, so any
        // position can be described. The result reads "address | name | rssi dBm | raw", plus "|
        // nickname" when the nickname layout is visible.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        View row = holder.itemView;
        String text = text(row, R.id.text_mac_address) + " | " + text(row, R.id.text_device_name)
                + " | " + text(row, R.id.text_rssi) + " dBm | " + text(row, R.id.text_raw_data);
        if (row.findViewById(R.id.layout_nickname).getVisibility() == View.VISIBLE) {
            text += " | " + text(row, R.id.text_nickname);
        }
        return text;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
