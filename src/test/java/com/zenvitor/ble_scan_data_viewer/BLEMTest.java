/*
 * Checks BLEM against the Robolectric Bluetooth shadows: it follows the adapter state, starts and
 * stops scans, restarts after a reported failure, and passes each scan result to its listener.
 */
package com.zenvitor.ble_scan_data_viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BLEMTest extends AppTestBase {

    @Test
    public void scansOnceAtATimeRetriesAfterFailureAndStops() {
        BLEM blem = BLEM.getInstance();
        BluetoothAdapter adapter = Start.bluetoothAdapter(app);
        // isBtEnabled follows the adapter, which starts disabled.
        assertFalse(blem.isBtEnabled());
        adapter.enable();
        assertTrue(blem.isBtEnabled());

        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        blem.startBLEM();
        // A second start while a scan is running does not register another scan.
        blem.startBLEM();
        assertEquals(1, scanner.getActiveScans().size());

        // Reports a failure through the callback the scanner holds; the shadow still counts that
        // scan, so the restart shows up as a second entry.
        scanner.getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        blem.startBLEM();
        assertEquals(2, scanner.getActiveScans().size());

        blem.stopBLEM();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void listenerGetsEachResultWithTrimmedDataOrNull() {
        BLEM blem = BLEM.getInstance();
        List<Object[]> heard = new ArrayList<>();
        blem.setBlemListener((address, name, rssi, data) -> heard.add(new Object[] {address, name, rssi, data}));
        Start.bluetoothAdapter(app).enable();
        blem.startBLEM();

        advertise("11:22:33:44:55:01", "One", -61, "02 01 06 02 0A 00");
        ScanCallback callback = shadowOf(Start.bluetoothAdapter(app).getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();
        // This result has a null scan record, unlike the advertise call above, which supplies the
        // bytes.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(
                Start.bluetoothAdapter(app).getRemoteDevice("11:22:33:44:55:02"), null, -70, 0));

        assertEquals(2, heard.size());
        // Only address, name and rssi are compared here; the data array needs assertArrayEquals.
        assertArrayEquals(new Object[] {"11:22:33:44:55:01", "One", -61}, Arrays.copyOf(heard.get(0), 3));
        assertArrayEquals(new byte[] {2, 1, 6, 2, 10, 0}, (byte[]) heard.get(0)[3]);
        // A result with no record gives null data, not an empty array.
        assertNull(heard.get(1)[3]);
    }
}
