/*
 * Shows a live list of Bluetooth LE advertisers reported by BLEM and lets the user save, nickname,
 * delete, copy or open any of them. Saved devices are read from DBM into mMyDeviceList, and each
 * new advertiser is checked against that cache. Saved devices are put at the top with their
 * nickname; others are appended, and repeat adverts from a known address only update its RSSI and
 * raw bytes in place. mScannedDeviceList is the same list object the RecyclerView adapter renders,
 * so every change to it must be followed by an adapter notify call. Scanning runs only between
 * onResume and onPause, and only once every permission in App.PERMISSIONS is granted.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Main screen: a navigation drawer, a title bar with menu and refresh buttons, a pull-to-refresh
 * list of scanned devices and a banner ad view.
 */
public class ActMain extends AppCompatActivity {

    // Log
    private static final String TAG = "ActMain";
    private static final boolean DEBUG = App.DEBUG_ACT_MAIN;

    private static final long DOUBLE_CLICK_DELAY_TO_QUIT_APP = 2000;     // 2초

    /**
     * Armed by the first BACK press and cleared 2000 ms later by a posted Runnable, or on each
     * onResume; while it is true, a second BACK quits.
     */
    private boolean mDoubleBackToExitPressedOnce = false;

    // Context
    private Context mContext;

    // Class
    private final DBM mDBM;
    /**
     * Scanner singleton; its listener is set in onResume and cleared in onPause, so scan callbacks
     * only arrive while this screen is in the foreground.
     */
    private final BLEM mBLEM;
    private final Util mUtil;

    // Drawer Layout
    private DrawerLayout mDrawer;

    // Navigation Drawer
    private NavigationView mNavigationView;

    // Nav title
    private Button mBtnMenu;
    private Button mBtnRefresh;

    // View
    private SwipeRefreshLayout mScannedItemListSwipeRefreshLayout;
    /**
     * Items are keyed by row position, and the adapter reads rows straight from
     * mScannedDeviceList.
     */
    private RecyclerView mRvAdvertisingDevice;

    // Adapter
    private ScannedDeviceListAdapter mScannedDeviceListAdapter;

    // List
    private ArrayList<ScannedDevice> mScannedDeviceList;
    /**
     * Cache of saved devices from DBM. It is reloaded in onResume, in refreshList and before a
     * delete, and read by the match, nickname and limit checks.
     */
    private ArrayList<MyDevice> mMyDeviceList;

    // ActivityResultLauncher
    private ActivityResultLauncher<Intent> mArlActMyDeviceList;
    /**
     * Both launchers are registered in onCreate, because registerForActivityResult must be called
     * before the activity is started.
     */
    private ActivityResultLauncher<Intent> mArlActDetailView;

    // Ad View
    private AdView mAdView;
    private AdRequest mAdRequest;
    /**
     * Kept as a field so the same listener object stays attached to mAdView; it only logs ad
     * events.
     */
    private AdListener mAdListener;

    // BLE Advertising Listener
    private BLEM.BleAdvertisingListener mBleAdvertisingListener;

    // SwipeRefreshLayout
    private SwipeRefreshLayout.OnRefreshListener mScannedItemListSwipeRefreshLayoutOnRefreshListener;


    /**
     * Takes the DBM, BLEM and Util singletons once, at construction, so every method below shares
     * the same instances.
     */
    public ActMain() {
        mDBM = DBM.getInstance();
        mBLEM = BLEM.getInstance();
        mUtil = Util.getInstance();
    }

    /**
     * Builds the screen in a fixed order: views first, because every later step uses fields filled
     * by initView; then launchers, click handlers and the scan and refresh listeners; then the
     * list binding; and the ad request last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUtil.printLog(DEBUG, TAG, "[onCreate]");

        mContext = ActMain.this;
        // Both lists are created before the adapter, which keeps a reference to mScannedDeviceList
        // rather than a copy.
        mScannedDeviceList = new ArrayList<>();
        mMyDeviceList = new ArrayList<>();

        initView();
        // Unlocked so the drawer can also be opened by a swipe, not only by the menu button.
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        initActivityStartLaunchers();
        setBtnClickListener();
        initBleAdvertisingListener();
        initScannedItemListSwipeRefreshLayoutOnRefreshListener();

        mRvAdvertisingDevice.setLayoutManager(new LinearLayoutManager(this));
        // Passing the activity's own list means the adapter shows whatever
        // addAdvertisingDeviceItem, updateRawData and refreshList leave in it.
        mScannedDeviceListAdapter = new ScannedDeviceListAdapter(mScannedDeviceList);
        mRvAdvertisingDevice.setAdapter(mScannedDeviceListAdapter);
        // A change duration of zero stops the cross-fade that notifyItemChanged would otherwise
        // play on each advert update.
        Objects.requireNonNull(mRvAdvertisingDevice.getItemAnimator()).setChangeDuration(0);
        mScannedItemListSwipeRefreshLayout.setOnRefreshListener(mScannedItemListSwipeRefreshLayoutOnRefreshListener);

        initMobileAd();
    }

    /**
     * Stops scanning and detaches the listener, so no scan callbacks touch the list while the
     * activity is not in the foreground.
     */
    @Override
    protected void onPause() {
        mUtil.printLog(DEBUG, TAG, "[onPause]");
        if (mAdView != null) {
            mAdView.pause();
        }
        // Pause BLE Scanner; onResume sets the listener again and restarts the scan.
        mBLEM.stopBLEM();
        mBLEM.setBlemListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mUtil.printLog(DEBUG, TAG, "[onDestroy]");
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        mUtil.printLog(DEBUG, TAG, "[onStart]");
        super.onStart();
    }

    /**
     * Rebuilds state on each return to the foreground: reloads saved devices, disarms the
     * double-back flag, empties the scanned list, resumes the ad and restarts the scan.
     */
    @Override
    protected void onResume() {
        mUtil.printLog(DEBUG, TAG, "[onResume]");

        // Load My Device List
        mMyDeviceList.clear();
        // A load failure only shows a toast; the screen keeps going with whatever rows the DB call
        // left in the list.
        if (mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
            mUtil.showLongToast(ActMain.this, getString(R.string.msg_cannot_load_my_device_list));
        }

        // Resets the double-back flag, so a BACK press from before the pause cannot count as the
        // first of two.
        mDoubleBackToExitPressedOnce = false;

        // Clears the scanned list, because scanning restarts below and refills it from fresh
        // adverts.
        refreshList();

        // Resume Ad View
        if (mAdView != null) {
            mAdView.resume();
        }

        // checkPermission asks for any missing permissions and returns false, so the scan is only
        // started on a later onResume once all of them are granted.
        if (checkPermission()) {
            // Resume BLE Scanner
            mBLEM.setBlemListener(mBleAdvertisingListener);
            mBLEM.startBLEM();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        mUtil.printLog(DEBUG, TAG, "[onStop]");
        super.onStop();
    }

    /**
     * BACK handling: if the drawer is open, the first press only closes it and does not arm the
     * flag; otherwise it arms the flag and shows a hint. For example, presses at 0 ms and 1500 ms
     * quit with App.RES_CODE_APP_QUIT, but presses at 0 ms and 2500 ms just re-arm the flag. Any
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        mUtil.printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDoubleBackToExitPressedOnce) {
                actFinish(App.RES_CODE_APP_QUIT);
                return true;
            } else {
                if (mDrawer.isDrawerOpen(GravityCompat.START)) {
                    mDrawer.closeDrawer(GravityCompat.START);
                    return true;
                } else {
                    mDoubleBackToExitPressedOnce = true;
                    mUtil.showLongToast(ActMain.this, getString(R.string.msg_double_click_to_quit));

                    // The no-argument Handler posts to the calling thread's looper, which is the
                    // UI thread here, so the flag is cleared on the same thread that reads it.
                    new Handler().postDelayed(() -> mDoubleBackToExitPressedOnce = false, DOUBLE_CLICK_DELAY_TO_QUIT_APP);
                    return true;
                }
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only logs; results from the two child screens arrive through the registered launchers
     * instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUtil.printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For the multi-permission request, the first denied permission found in App.PERMISSIONS
     * decides what happens. If the system will no longer show its dialog (no rationale), the app
     * settings screen is opened; otherwise a toast is shown and the activity finishes with
     * RESULT_CANCELED. If nothing was denied, the result goes to the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mUtil.printLog(DEBUG, TAG, "[onRequestPermissionsResult]");
        switch (requestCode) {
            // Must match the request code passed in checkPermission.
            case App.REQ_CODE_MULTIPLE_PERMISSIONS: {
                // An empty result array, as when the request is interrupted, is treated as a
                // denial but does not close the screen.
                if (grantResults.length < 1) {
                    mUtil.showLongToast(mContext, getString(R.string.msg_app_permission_denied));
                } else {
                    // permissions[i] and grantResults[i] are parallel arrays, so index i picks
                    // both the outcome and its permission name.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                                for (int j = 0; j < App.PERMISSIONS.length; j++) {
                                    if (permissions[i].equalsIgnoreCase(App.PERMISSIONS[j])) {
                                        mUtil.printLog(DEBUG, TAG, "[onRequestPermissionsResult] permissions[ " + i + " ] : " + permissions[i]
                                                + ", App.PERMISSIONS[ " + j + " ] : " + App.PERMISSIONS[j]);
                                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                            mUtil.showAppSettingsActivity(mContext, ActMain.this);
                                        } else {
                                            mUtil.showLongToast(mContext, getString(R.string.msg_app_permission_denied));
                                            actFinish(RESULT_CANCELED);
                                        }
                                        // Returns after the first matching denial, so only one
                                        // settings screen or toast is shown even if several
                                        // permissions were refused.
                                        return;
                                    }
                                }
                        }
                    }
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns true only when every permission in App.PERMISSIONS is already granted; otherwise it
     * asks for just the missing ones in a single request.
     */
    private boolean checkPermission() {
        mUtil.printLog(DEBUG, TAG, "[checkPermission]");
        List<String> permissionRequired = new ArrayList<>();
        for (String appPermission : App.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, appPermission) != PackageManager.PERMISSION_GRANTED) {
                permissionRequired.add(appPermission);
            }
        }
        if (!permissionRequired.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionRequired.toArray(new String[0]),
                    App.REQ_CODE_MULTIPLE_PERMISSIONS);
            // false here means a request is in flight, not that it was refused; the answer comes
            // back in onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    /**
     * Sets the result code for the caller, then finishes; the result must be set before finish()
     * to be delivered.
     */
    private void actFinish(int type) {
        mUtil.printLog(DEBUG, TAG, "[actFinish] type : " + type);
        setResult(type);
        finish();
    }

    /**
     * Window settings come before setContentView because requestWindowFeature must be called
     * before content is added; all view fields are looked up here for the rest of the class.
     */
    private void initView() {
        mUtil.printLog(DEBUG, TAG, "[initView]");

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 화면 회전 차단
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // 화면 켜짐 유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_main);

        // Drawer Layout
        mDrawer = findViewById(R.id.drawer_layout);

        // Navigation View
        mNavigationView = findViewById(R.id.nav_view);
        mNavigationView.setClickable(true);
        // A null tint list keeps the menu icons in their own colours instead of the theme tint.
        mNavigationView.setItemIconTintList(null);

        // Side Menu Footer
        AppCompatTextView text_menu_footer = findViewById(R.id.text_menu_footer);
        // Fills the footer format string with the app name, version name and version code, in that
        // order.
        text_menu_footer.setText(String.format(
                Locale.getDefault(),
                getString(R.string.act_main_side_menu_footer),
                getString(R.string.app_name),
                mUtil.getAppVersionName(this),
                mUtil.getAppVersionCode(this)));

        mBtnMenu = findViewById(R.id.nav_btn_menu);
        mBtnRefresh = findViewById(R.id.nav_btn_refresh);
        AppCompatTextView textTitle = findViewById(R.id.text_nav_title);
        textTitle.setText(getString(R.string.act_main_title));

        mScannedItemListSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mRvAdvertisingDevice = findViewById(R.id.recycle_view_advertising_device);
        mAdView = findViewById(R.id.ad_view);
        mAdView.setVisibility(View.VISIBLE);    // Display Ad View
    }

    /**
     * Results from the detail screen and the saved-device list screen are only logged, so nothing
     * here changes after they return; the list is reloaded in onResume anyway.
     */
    private void initActivityStartLaunchers() {
        mUtil.printLog(DEBUG, TAG, "[initActivityStartLaunchers]");
        mArlActDetailView = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onActResultDetailView);

        mArlActMyDeviceList = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onActResultMyDeviceList);
    }

    private void onActResultDetailView(ActivityResult result) {
        mUtil.printLog(DEBUG, TAG, "[onActResultDetailView] resultCode : " + result.getResultCode());
    }

    private void onActResultMyDeviceList(ActivityResult result) {
        mUtil.printLog(DEBUG, TAG, "[onActResultMyDeviceList] resultCode : " + result.getResultCode());
    }

    /**
     * Wires the title bar buttons and the drawer menu. Refresh empties the scanned list and
     * reloads saved devices, and the list refills from later adverts.
     */
    private void setBtnClickListener() {
        mUtil.printLog(DEBUG, TAG, "[setBtnClickListener]");
        mBtnMenu.setOnClickListener(v -> {
            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] mBtnMenu pressed");
            // Opens the drawer only when it is closed, so repeat taps do nothing.
            if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
                mDrawer.openDrawer(GravityCompat.START);
            }
        });

        mBtnRefresh.setOnClickListener(v -> {
            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] mBtnRefresh pressed");
            refreshList();
        });

        mNavigationView.setNavigationItemSelectedListener(menuItem -> {
            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] menuItem pressed : " + menuItem.getItemId());

            if (menuItem.getItemId() == R.id.menu_item_01) {
                showActMyDeviceList();
            }
            // Returning false leaves the tapped menu item unselected in the drawer.
            return false;
        });
    }

    /**
     * First step of saving a device: confirms the address and name, and YES moves on to the
     * nickname prompt. A null or empty advertised name is shown as the "not applicable" text.
     */
    private void showAddDeviceDlg(ScannedDevice scannedDevice) {
        mUtil.printLog(DEBUG, TAG, "[showAddDeviceDlg]");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(scannedDevice.getMacAddress());

        String deviceName;
        if (scannedDevice.getName() == null || scannedDevice.getName().length() < 1) {
            deviceName = getString(R.string.text_not_applicable);
        } else {
            deviceName = scannedDevice.getName();
        }

        String message = String.format(
                Locale.getDefault(),
                "%s\n(%s %s)",
                getString(R.string.msg_add_device),
                getString(R.string.text_device_name),
                deviceName);

        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            mUtil.printLog(DEBUG, TAG, "[showAddDeviceDlg] yes");
            dialog.dismiss();
            showInputDeviceNameDlg(scannedDevice);
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            mUtil.printLog(DEBUG, TAG, "[showAddDeviceDlg] no");
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Asks to remove a saved device, showing its name and nickname. YES reloads the saved list
     * from DBM, deletes every row whose MAC matches and refreshes, so the row goes back to the
     * unsaved style once its next advert arrives.
     */
    private void showDeleteDeviceDlg(ScannedDevice scannedDevice) {
        mUtil.printLog(DEBUG, TAG, "[showDeleteDeviceDlg]");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(scannedDevice.getMacAddress());

        String deviceName;
        if (scannedDevice.getName() == null || scannedDevice.getName().length() < 1) {
            deviceName = getString(R.string.text_not_applicable);
        } else {
            deviceName = scannedDevice.getName();
        }

        String message = String.format(
                Locale.getDefault(),
                "%s\n(%s %s)\n(%s %s)",
                getString(R.string.msg_delete_device),
                getString(R.string.text_device_name),
                deviceName,
                getString(R.string.text_device_nickname),
                scannedDevice.getNickname());

        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            mUtil.printLog(DEBUG, TAG, "[showDeleteDeviceDlg] yes");
            dialog.dismiss();
            // Reloads from DBM rather than trusting the cache, so the stored index passed to
            // deleteMyDevice comes from the current DB rows.
            mMyDeviceList.clear();
            if (mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
                mUtil.showLongToast(ActMain.this, getString(R.string.msg_cannot_load_my_device_list));
            } else {
                for (MyDevice myDevice : mMyDeviceList) {
                    // The MAC match ignores case, so "AA:BB" and "aa:bb" are the same device; each
                    // matching row is deleted and gets its own toast.
                    if (scannedDevice.getMacAddress().compareToIgnoreCase(myDevice.getMacAddress()) == 0) {
                        if (mDBM.deleteMyDevice(myDevice.getIdx()) == DBM.ERR_DB_SUCCESS) {
                            mUtil.showLongToast(ActMain.this, getString(R.string.msg_delete_device_success));
                        } else {
                            mUtil.showLongToast(ActMain.this, getString(R.string.msg_delete_device_failed));
                        }
                    }
                }
                // Runs even when no row matched, so the list is rebuilt after any confirmed
                // delete.
                refreshList();
            }
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            mUtil.printLog(DEBUG, TAG, "[showDeleteDeviceDlg] no");
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Asks for a nickname and saves the device through DBM. Empty input or a nickname already in
     * use reopens this same dialog, so the user stays in the prompt until they enter a valid name
     * or press NO.
     */
    private void showInputDeviceNameDlg(ScannedDevice scannedDevice) {
        mUtil.printLog(DEBUG, TAG, "[showInputDeviceNameDlg]");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(scannedDevice.getMacAddress());

        String deviceName;
        if (scannedDevice.getName() == null || scannedDevice.getName().length() < 1) {
            deviceName = getString(R.string.text_not_applicable);
        } else {
            deviceName = scannedDevice.getName();
        }

        String message = String.format(
                Locale.getDefault(),
                "%s\n(%s %s)",
                getString(R.string.msg_input_nickname),
                getString(R.string.text_device_name),
                deviceName);

        builder.setMessage(message);

        // Set up the input
        final EditText input = new EditText(this);
        // Keeps the nickname to a single line; the length limit is set just below.
        input.setMaxLines(1);
        // Nicknames are capped at App.MAX_LENGTH_STR_NICKNAME characters at input time.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(App.MAX_LENGTH_STR_NICKNAME)});
        builder.setView(input);
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            String inputDeviceName = input.getText().toString();
            dialog.dismiss();

            // An empty nickname is refused and the prompt reopens with the same device.
            if (inputDeviceName.length() < 1) {
                mUtil.showLongToast(ActMain.this, getString(R.string.msg_input_nickname));
                showInputDeviceNameDlg(scannedDevice);
            } else {
                // The duplicate check ignores case against the cached saved list, so "Tag" is
                // refused if "tag" already exists.
                if (isExistedNickname(inputDeviceName)) {
                    mUtil.showLongToast(ActMain.this, getString(R.string.msg_nickname_already_existed));
                    showInputDeviceNameDlg(scannedDevice);
                } else {
                    MyDevice myDevice = new MyDevice();
                    // Created and modified times both start as the current epoch milliseconds,
                    // read by two separate calls.
                    myDevice.setCreatedDate(System.currentTimeMillis());
                    myDevice.setModifiedDate(System.currentTimeMillis());
                    myDevice.setMacAddress(scannedDevice.getMacAddress());

                    // The saved name uses the same fallback as the dialogs: a missing or empty
                    // advertised name is stored as the "not applicable" text.
                    if (scannedDevice.getName() == null || scannedDevice.getName().length() < 1) {
                        myDevice.setName(getString(R.string.text_not_applicable));
                    } else {
                        myDevice.setName(scannedDevice.getName());
                    }
                    myDevice.setNickname(inputDeviceName);

                    // DBM.ERR_DB_SUCCESS means success, as in the load and delete calls.
                    if (mDBM.addMyDevice(myDevice) == DBM.ERR_DB_SUCCESS) {
                        mUtil.showLongToast(ActMain.this, getString(R.string.msg_add_device_success));
                        refreshList();
                    } else {
                        mUtil.showLongToast(ActMain.this, getString(R.string.msg_add_device_failed));
                    }
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Closes the drawer before launching, so it is already shut when the user comes back.
     */
    private void showActMyDeviceList() {
        mUtil.printLog(DEBUG, TAG, "[showActMyDeviceList]");
        mDrawer.closeDrawer(GravityCompat.START);
        Intent intent = new Intent(ActMain.this, ActMyDeviceList.class);
        mArlActMyDeviceList.launch(intent);
    }

    /**
     * Opens the detail screen for the tapped row, passing its MAC under "address" and its latest
     * raw advert bytes under "data".
     */
    private void showDetailView(int position) {
        mUtil.printLog(DEBUG, TAG, "[showDetailView] position : " + position);
        ScannedDevice scannedDevice = mScannedDeviceList.get(position);
        Intent intent = new Intent(ActMain.this, ActDetailView.class);
        intent.putExtra("address", scannedDevice.getMacAddress());
        intent.putExtra("data", scannedDevice.getRawData());
        mArlActDetailView.launch(intent);
    }

    /**
     * Empties the scanned list and reloads saved devices, then redraws; rows come back only as new
     * adverts arrive, now tagged using the fresh saved list. It is synchronized on the activity,
     * so two refreshes cannot interleave.
     */
    private synchronized void refreshList() {
        mUtil.printLog(DEBUG, TAG, "[refreshList]");
        mScannedDeviceList.clear();
        mMyDeviceList.clear();
        if (mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
            mUtil.showLongToast(ActMain.this, getString(R.string.msg_cannot_load_my_device_list));
        }
        mUtil.printLog(DEBUG, TAG, "[refreshList] mMyDeviceList : " + mMyDeviceList.size());
        // A full notify is needed because every row was removed at once.
        mScannedDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * Tags the device as saved or not by MAC. Saved devices get their nickname and go to index 0,
     * so with saved devices S1 then S2 arriving the list reads [S2, S1, ...]; other devices are
     * appended at the end.
     */
    private void addAdvertisingDeviceItem(ScannedDevice scannedDevice) {
        scannedDevice.setIsMyDevice(isMyDevice(scannedDevice.getMacAddress()));
        if (scannedDevice.isMyDevice()) {
            scannedDevice.setNickname(getNickname(scannedDevice.getMacAddress()));
            mScannedDeviceList.add(0, scannedDevice);
        } else {
            mScannedDeviceList.add(scannedDevice);
        }
    }

    /**
     * Linear, case-insensitive MAC search of the saved-device cache.
     */
    private boolean isMyDevice(String scannedDeviceAddress) {
        for (MyDevice myDevice : mMyDeviceList) {
            if (scannedDeviceAddress.compareToIgnoreCase(myDevice.getMacAddress()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nickname of the first saved device matching the address, or the "not applicable" text when
     * none does.
     */
    private String getNickname(String address) {
        for (MyDevice myDevice : mMyDeviceList) {
            if (address.compareToIgnoreCase(myDevice.getMacAddress()) == 0) {
                return myDevice.getNickname();
            }
        }
        return getString(R.string.text_not_applicable);
    }

    /**
     * True when no row in the scanned list has this MAC (case-insensitive); the scan listener uses
     * it to choose between adding a row and updating one.
     */
    private boolean isNewDevice(String address) {

        for (ScannedDevice scannedDevice : mScannedDeviceList) {
            if (address.compareToIgnoreCase(scannedDevice.getMacAddress()) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Case-insensitive search of cached nicknames; used to refuse duplicates when saving.
     */
    private boolean isExistedNickname(String nickname) {
        for (MyDevice myDevice : mMyDeviceList) {
            if (nickname.compareToIgnoreCase(myDevice.getNickname()) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the row with this MAC and overwrites its raw bytes and RSSI, then redraws only that
     * row. For example, with rows [A, B, C] an advert from "b" matches index 1 and calls
     * notifyItemChanged(1); an unknown address changes nothing.
     */
    private void updateRawData(String address, int rssi, byte[] rawData) {
        int position = 0;
        for (ScannedDevice scannedDevice : mScannedDeviceList) {
            if (address.compareToIgnoreCase(scannedDevice.getMacAddress()) == 0) {
                scannedDevice.setRawData(rawData);
                scannedDevice.setRssi(rssi);
                mScannedDeviceListAdapter.notifyItemChanged(position);
                return;
            }
            position++;
        }
    }

    /**
     * Scan callback: the first advert from an address adds a row; later ones from the same address
     * update that row in place, so each address gets at most one row.
     */
    private void initBleAdvertisingListener() {
        mUtil.printLog(DEBUG, TAG, "[initBleAdvertisingListener]");
        mBleAdvertisingListener = (address, name, rssi, rawData) -> {
            if (isNewDevice(address)) {
                addAdvertisingDeviceItem(
                        new ScannedDevice.Builder(address)
                                .name(name)
                                .rssi(rssi)
                                .rawData(rawData)
                                .build());
                // A full notify is used because a saved device is inserted at index 0, which
                // shifts every existing row.
                mScannedDeviceListAdapter.notifyDataSetChanged();
            } else {
                updateRawData(address, rssi, rawData);
            }
        };
    }

    /**
     * Attaches a logging-only listener to the banner ad and starts loading it with a default
     * request; pause, resume and destroy are done in the lifecycle methods.
     */
    private void initMobileAd() {
        mUtil.printLog(DEBUG, TAG, "[initMobileAd]");
        mAdListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdClosed]");
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                mUtil.printLog(!DEBUG, TAG, "[AdListener] [onAdFailedToLoad] failCode : " + adError.getCode());
                switch (adError.getCode()) {
                    case AdRequest.ERROR_CODE_NO_FILL:
                        mUtil.printLog(!DEBUG, TAG, "[AdListener] [onAdFailedToLoad] AdRequest.ERROR_CODE_NO_FILL");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdOpened]");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdLoaded]");
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdClicked]");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdImpression]");
            }
        };

        mAdView.setAdListener(mAdListener);
        mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
    }

    /**
     * Pull-to-refresh does the same reset as the refresh button, then hides the spinner at once,
     * since the list refills later from scan callbacks.
     */
    private void initScannedItemListSwipeRefreshLayoutOnRefreshListener() {
        mUtil.printLog(DEBUG, TAG, "[initScannedItemListSwipeRefreshLayoutOnRefreshListener]");
        mScannedItemListSwipeRefreshLayoutOnRefreshListener = () -> {
            mUtil.printLog(DEBUG, TAG, "[initScannedItemListSwipeRefreshLayoutOnRefreshListener] [onRefresh]");

            refreshList();

            mScannedItemListSwipeRefreshLayout.setRefreshing(false);
        };
    }

    /**
     * Renders each ScannedDevice with a saved or unsaved style, an add or delete button, a copy
     * button and a tap that opens the detail view. It reads rows from the same list object as
     * mScannedDeviceList, and its click handlers call back into the activity's dialogs and list.
     */
    public class ScannedDeviceListAdapter extends RecyclerView.Adapter<ScannedDeviceListAdapter.ScannedDeviceListAdapterViewHolder> {

        /**
         * Same object as mScannedDeviceList, so it always reflects the activity's current rows.
         */
        private final ArrayList<ScannedDevice> mList;

        public ScannedDeviceListAdapter(ArrayList<ScannedDevice> list) {
            mList = list;
        }

        @NonNull
        @Override
        public ScannedDeviceListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tvc_act_main, parent, false);
            return new ScannedDeviceListAdapterViewHolder(v);
        }

        /**
         * Binds one row and sets its click handlers. Each button's view id is set to the row
         * position, and the handlers read it back with v.getId() to look up mScannedDeviceList, so
         * a handler uses the position from the row's latest bind.
         */
        @Override
        public void onBindViewHolder(@NonNull ScannedDeviceListAdapterViewHolder holder, int position) {
            ScannedDevice scannedDevice = mList.get(position);
            if (scannedDevice != null) {
                holder.btnAddAndDelete.setId(position);
                holder.btnCopy.setId(position);

                if (scannedDevice.isMyDevice()) {
                    holder.layoutTvc.setBackgroundResource(R.drawable.btn_tvc_my_device);
                    holder.layoutNickname.setVisibility(View.VISIBLE);
                    holder.btnAddAndDelete.setBackgroundResource(R.drawable.btn_cell_delete);
                    // Saved device: the button opens the delete dialog for that row.
                    holder.btnAddAndDelete.setOnClickListener(v -> {
                        mUtil.printLog(DEBUG, TAG, "[ScannedDeviceListAdapter] btnAddAndDelete (DELETE) pressed, position : " + v.getId());
                        showDeleteDeviceDlg(mScannedDeviceList.get(v.getId()));
                    });
                } else {
                    holder.layoutTvc.setBackgroundResource(R.drawable.btn_tvc_device);
                    holder.layoutNickname.setVisibility(View.GONE);
                    holder.btnAddAndDelete.setBackgroundResource(R.drawable.btn_cell_add);
                    // Unsaved device: the button opens the add dialog, unless the saved-device
                    // limit is reached.
                    holder.btnAddAndDelete.setOnClickListener(v -> {
                        mUtil.printLog(DEBUG, TAG, "[ScannedDeviceListAdapter] btnAddAndDelete (ADD) pressed, position : " + v.getId());
                        // Adding is refused once App.MAX_NUM_MY_DEVICE devices are stored. The
                        // count is taken from mMyDeviceList as last loaded.
                        if (mMyDeviceList.size() >= App.MAX_NUM_MY_DEVICE) {
                            mUtil.showLongToast(ActMain.this, getString(R.string.msg_exceed_max_my_device));
                        } else {
                            showAddDeviceDlg(mScannedDeviceList.get(v.getId()));
                        }
                    });
                }

                // Copies a plain-text summary of the row to the clipboard: address, name (or "not
                // applicable"), RSSI in dBm and the raw bytes as spaced hex. A nickname line is
                // added only for saved devices.
                holder.btnCopy.setOnClickListener(v -> {
                    mUtil.printLog(DEBUG, TAG, "[ScannedDeviceListAdapter] btnCopy pressed, position : " + v.getId());
                    ScannedDevice copiedDevice = mScannedDeviceList.get(v.getId());
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    String deviceName;
                    if (copiedDevice.getName() != null && copiedDevice.getName().length() >= 1) {
                        deviceName = copiedDevice.getName();
                    } else {
                        deviceName = getString(R.string.text_not_applicable);
                    }

                    String clipBoardText;
                    if (copiedDevice.isMyDevice()) {
                        clipBoardText = String.format(
                                Locale.getDefault(),
                                "[%s]\nDevice Address : %s\nDevice Name : %s\nNickname : %s\nRssi : %d %s\nRaw Data : %s",
                                getString(R.string.app_name),
                                copiedDevice.getMacAddress(),
                                deviceName,
                                copiedDevice.getNickname(),
                                copiedDevice.getRssi(),
                                getString(R.string.static_text_unit_dbm),
                                mUtil.bytesToHexWithSpace(copiedDevice.getRawData()));
                    } else {
                        clipBoardText = String.format(
                                Locale.getDefault(),
                                "[%s]\nDevice Address : %s\nDevice Name : %s\nRssi : %d %s\nRaw Data : %s",
                                getString(R.string.app_name),
                                copiedDevice.getMacAddress(),
                                deviceName,
                                copiedDevice.getRssi(),
                                getString(R.string.static_text_unit_dbm),
                                mUtil.bytesToHexWithSpace(copiedDevice.getRawData()));
                    }
                    mUtil.printLog(DEBUG, TAG, "[ScannedDeviceListAdapter] clipBoardText : " + clipBoardText);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), clipBoardText));
                    mUtil.showLongToast(ActMain.this, getString(R.string.msg_scanned_data_copied_to_clipboard));
                });

                holder.textMacAddressLeft.setText(getString(R.string.text_mac_address));
                holder.textMacAddressRight.setText(scannedDevice.getMacAddress());
                holder.textRssi.setText(String.format(Locale.getDefault(), "%d", scannedDevice.getRssi()));
                holder.textDeviceNameLeft.setText(getString(R.string.text_device_name));
                if (scannedDevice.getName() == null || scannedDevice.getName().length() <= 0) {
                    holder.textDeviceNameRight.setText(getString(R.string.text_not_applicable));
                } else {
                    holder.textDeviceNameRight.setText(scannedDevice.getName());
                }
                holder.textDeviceNicknameLeft.setText(getString(R.string.text_device_nickname));
                holder.textDeviceNicknameRight.setText(scannedDevice.getNickname());
                holder.textRawDataLeft.setText(getString(R.string.text_raw_data));
                // Null and empty raw data both show the "no data" text; any other value is shown
                // as spaced hex.
                if (scannedDevice.getRawData() == null) {
                    holder.textRawDataRight.setText(getString(R.string.no_data));
                } else if (scannedDevice.getRawData().length > 0) {
                    holder.textRawDataRight.setText(mUtil.bytesToHexWithSpace(scannedDevice.getRawData()));
                } else {
                    holder.textRawDataRight.setText(getString(R.string.no_data));
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return (mList != null) ? mList.size() : 0;
        }

        /**
         * Holds the views of one row layout, looked up once per holder so binding does not search
         * the view tree again.
         */
        public class ScannedDeviceListAdapterViewHolder extends RecyclerView.ViewHolder {
            protected LinearLayout layoutTvc;
            protected AppCompatTextView textMacAddressLeft;
            protected AppCompatTextView textMacAddressRight;
            protected AppCompatTextView textRssi;
            protected AppCompatTextView textDeviceNameLeft;
            protected AppCompatTextView textDeviceNameRight;
            protected LinearLayout layoutNickname;
            protected AppCompatTextView textDeviceNicknameLeft;
            protected AppCompatTextView textDeviceNicknameRight;
            protected AppCompatTextView textRawDataLeft;
            protected AppCompatTextView textRawDataRight;
            protected Button btnAddAndDelete;
            protected Button btnCopy;

            public ScannedDeviceListAdapterViewHolder(View view) {
                super(view);
                layoutTvc = view.findViewById(R.id.layout_tvc);
                textMacAddressLeft = view.findViewById(R.id.text_static_mac_address);
                textMacAddressRight = view.findViewById(R.id.text_mac_address);
                textRssi = view.findViewById(R.id.text_rssi);
                textDeviceNameLeft = view.findViewById(R.id.text_static_device_name);
                textDeviceNameRight = view.findViewById(R.id.text_device_name);
                layoutNickname = view.findViewById(R.id.layout_nickname);
                textDeviceNicknameLeft = view.findViewById(R.id.text_static_nickname);
                textDeviceNicknameRight = view.findViewById(R.id.text_nickname);
                textRawDataLeft = view.findViewById(R.id.text_static_raw_data);
                textRawDataRight = view.findViewById(R.id.text_raw_data);
                btnAddAndDelete = view.findViewById(R.id.btn_add_delete);
                btnCopy = view.findViewById(R.id.btn_copy);
                view.setOnClickListener(v -> {
                    // NO_POSITION is returned while the row is being removed or rebound; such taps
                    // are ignored, so the detail view never reads an invalid index.
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mUtil.printLog(DEBUG, TAG, "[ScannedDeviceListAdapterViewHolder] [onClick] position : " + position);
                        showDetailView(position);
                    }
                });
            }
        }
    }
}
