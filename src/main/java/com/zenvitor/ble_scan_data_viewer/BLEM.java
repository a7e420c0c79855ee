/*
 * Runs one app-wide BLE scan and forwards each advertisement to a single registered listener.
 * getInstance builds the instance on first use; it gets the BluetoothManager and creates one
 * ScanCallback that is reused for every start and stop, so stopScan matches the running scan.
 * startBLEM finds the adapter and scanner and starts an unfiltered balanced scan, guarded by
 * mIsScannerRunning; stopping and scan failures clear that flag. Each single result is reduced to
 * MAC address, name, RSSI and trimmed record bytes and passed to onRawData, while batch results
 * are only logged.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;

/**
 * [클래스 설명]
 * BLE 관리
 * BLE scan을 수행하고 scan data를 listener로 전달한다.
 */
public class BLEM {

    private static final String TAG       = "BLEM";                 // TAG
    private static final boolean DEBUG    = App.DEBUG_BLEM;         // BLEM 디버깅 로그

    private BleAdvertisingListener mBleAdvertisingListener;
    private final Util mUtil = Util.getInstance();

    private static BLEM mInstance;
    private Context mContext;                   // App Context
    private BluetoothManager mBtManager;        // Bluetooth Manager
    private BluetoothAdapter mBtAdapter;        // Bluetooth Adapter
    private BluetoothLeScanner mBleScanner;     // BLE Scanner
    private ScanCallback mBleScanCallback;      // BLE Scanning Callback
    /**
     * Guards against starting twice; set just before startScan and cleared on stop or on scan
     * failure.
     */
    private boolean mIsScannerRunning = false;  // BLE Scanning Flag

    /**
     * BLE 관리
     */
    private BLEM() {

        mUtil.printLog(DEBUG, TAG, "[Constructor]");

        // Application Context 획득
        mContext = App.getAppContext();

        // Bluetooth Manager
        mBtManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // BLE Scanner Callback 생성 및 초기화
        initBleScanCallback();
    }

    // Singleton instance
    public static BLEM getInstance() {

        // 인스턴스가 없는 경우 새로 생성
        if ( mInstance == null) {
            // Created on the first call. The constructor needs App's context, so this must not run
            // before App.onCreate.
            mInstance = new BLEM();
        }

        return mInstance;
    }

    /**
     * Context 설정
     * @param context
     */
    public void setContext( Context context)
    {
        // Only used if the Bluetooth manager has to be fetched again in startBLEM.
        mContext = context;
    }

    /**
     * BLE 및 서비스 대한 listener 설정
     * @param listener
     */
    public void setBlemListener(BleAdvertisingListener listener)
    {
        mUtil.printLog(DEBUG, TAG, "[setBlemListener]");
        mBleAdvertisingListener = listener;
    }

    /**
     * Bluetooth 활성화 여부 확인
     * @return
     */
    public boolean isBtEnabled()
    {
        mUtil.printLog(DEBUG, TAG, "[isBtEnabled]");

        // 블루투스 활성화 유무 체크
        if (mBtManager != null) {
            // Asks for the adapter on each call, so the answer follows the current Bluetooth
            // state.
            BluetoothAdapter adapter = mBtManager.getAdapter();
            return adapter != null && adapter.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * BLE Manager 시작
     */
    public void startBLEM() {

        mUtil.printLog(DEBUG, TAG, "[startBLEM] mIsScannerRunning : " + mIsScannerRunning);

        // Repeated calls while a scan is running do nothing.
        if (mIsScannerRunning) {
            return;
        }

        // Bluetooth Manager 획득
        if (mBtManager == null) {
            // Retries the lookup in case the constructor got null.
            mBtManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if (mBtManager != null) {

            mBtAdapter = mBtManager.getAdapter();
            if (mBtAdapter != null) {

                // Device 検索を中止
                mBtAdapter.cancelDiscovery();

                // BLE Scanner 획득
                mBleScanner = mBtAdapter.getBluetoothLeScanner();
                // The scanner can be null, for example while Bluetooth is off; then nothing starts
                // and the flag stays false.
                if (mBleScanner != null) {

                    mUtil.printLog(DEBUG, TAG, "[startBLEM] mBleScanner not null");
                    // Scan 시작
                    startBleScan();

                } else {
                    mUtil.printLog(DEBUG, TAG, "[startBLEM] mBleScanner is null");
                }

            } else {
                mUtil.printLog(DEBUG, TAG, "[startBLEM] mBtAdapter is null");
            }

        } else {
            mUtil.printLog(DEBUG, TAG, "[startBLEM] mBtManager is null");
        }
    }

    /**
     * BLE Manager 중지
     */
    public void stopBLEM() {

        mUtil.printLog(DEBUG, TAG, "[stopBLEM]");

        // Scan 중지
        if (mIsScannerRunning) {
            // Skipped when no scan is running, so repeated calls do nothing.
            stopBleScan();
        }
    }


    /**
     * BLE Scan 시작
     */
    private void startBleScan() {

        mUtil.printLog(DEBUG, TAG, "[startBleScan]");

        if (mBleScanner != null) {

            // Scan 실행
            mUtil.printLog(DEBUG, TAG, "[startBleScan] start scanning ");
            // Set before startScan; a failure reported later through onScanFailed clears it again.
            mIsScannerRunning = true;

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();

            // A null filter list reports every advertising device.
            mBleScanner.startScan(null, scanSettings, mBleScanCallback);

        } else {

            mUtil.printLog(DEBUG, TAG, "[startBleScan] mBleScanner is null");
            mIsScannerRunning = false;
        }
    }

    /**
     *  BLE Scan 중지
     */
    private void stopBleScan() {

        mUtil.printLog(DEBUG, TAG, "[stopBleScan]");

        // Cleared even if the scanner is gone, so the next startBLEM can start again.
        mIsScannerRunning = false;
        if ( mBleScanner != null) {
            // Must be the same callback object that was passed to startScan for the scan to stop.
            mBleScanner.stopScan(mBleScanCallback);
        }
    }

    /**
     * BLE Scanner Callback 초기화
     */
    private void initBleScanCallback() {

        mUtil.printLog(DEBUG, TAG, "[initBleScanCallback]");

        mBleScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                super.onScanResult(callbackType, result);
                // Scan data 처리
                processScanData(callbackType, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {

                super.onBatchScanResults(results);

                // Batch results are only logged and are not passed to the listener.
                for (ScanResult result : results) {
                    mUtil.printLog(DEBUG, TAG, "[initBleScanCallback] [onBatchScanResults] result : " + result.toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {

                super.onScanFailed(errorCode);

                mUtil.printLog(DEBUG, TAG, "[initBleScanCallback] [onScanFailed] errorCode : " + errorCode);

                // Clearing the flag lets the next startBLEM try again.
                mIsScannerRunning = false;
            }
        };
    }

    /**
     * Scan data 처리
     * @param callbackType
     * @param scanResult
     */
    private void processScanData(int callbackType, ScanResult scanResult) {

        String macAddress = scanResult.getDevice().getAddress();
        // The name can be null for a device that advertises none; it is passed on as is.
        String name = scanResult.getDevice().getName();
        int rssi = scanResult.getRssi();
        // Stays null when the result carries no scan record.
        byte[] data = null;

        if ( scanResult.getScanRecord() != null) {

            data = mUtil.trimByte(scanResult.getScanRecord().getBytes());
        }

        // With no listener set, results are dropped.
        if (mBleAdvertisingListener != null) {
            // Scan data 전달
            mBleAdvertisingListener.onRawData(macAddress, name, rssi, data);
        }
    }

    /**
     * BleAdvertisingEvent listener
     * BLE 및 서비스 대한 listener
     */
    public interface BleAdvertisingListener {

        /**
         * Called once per single scan result, directly from the scan callback; data is null when
         * no scan record was present.
         */
        void onRawData(String macAddress, String deviceName, int rssi, byte[] data);
    }
}
