/*
 * Sets up app-wide state when the process starts: the application context, a private
 * SharedPreferences file named after the app_name string, the runtime permission list, and the
 * database through DBM.initDM. These values are static, so getAppContext, getResourceString and
 * the permission-check preference methods rely on onCreate having run first. The per-screen debug
 * flags all start from one switch, and shared constants such as the quit result code and device
 * limits live here.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * [클래스 설명]
 * Application
 */
public class App extends Application {

    private static final String TAG = "APP";
    // 디버거 출력(debugger logcat)
    private static final boolean ENABLE_LOGCAT_DEBUG = false;
    // 광고 배너 표시
    public static final boolean ENABLE_AD_VIEW = true;

    // 디버거 출력(debugger logcat)
    public static boolean DEBUG_APP                 = ENABLE_LOGCAT_DEBUG;
    /**
     * Non-final, so they can be changed at run time; a class that copies one into its own static
     * final field keeps the value read at its own initialization.
     */
    public static boolean DEBUG_BLEM                = ENABLE_LOGCAT_DEBUG;
    public static boolean DEBUG_ACT_MAIN            = ENABLE_LOGCAT_DEBUG;
    public static boolean DEBUG_ACT_MY_DEVICE_LIST  = ENABLE_LOGCAT_DEBUG;
    public static boolean DEBUG_ACT_DETAIL_VIEW     = ENABLE_LOGCAT_DEBUG;
    public static boolean DEBUG_DBM                 = ENABLE_LOGCAT_DEBUG;
    public static boolean DEBUG_UTIL                = ENABLE_LOGCAT_DEBUG;

    // RELEASE 디버거 출력
    private static final boolean DEBUG = false;

    public static final int REQ_CODE_MULTIPLE_PERMISSIONS = 101;

    public static final int MAX_NUM_MY_DEVICE       = 20;
    public static final int MAX_LENGTH_STR_NICKNAME = 40;

    // 공통 Activity 결과코드
    public final static int RES_CODE_APP_QUIT      = 10010;

    // SharedPreferences
    private static final String FIRST_PERMISSION_CHECK    = "first_permission_check";

    public static String[] PERMISSIONS;
    private static Context mContext;
    private static SharedPreferences mSharedPreferences;
    private static SharedPreferences.Editor mPrefEditor;

    public App()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Util.getInstance().printLog(DEBUG, TAG, "[onCreate]");

        mContext = getApplicationContext();
        // The preference file is named by the app_name string resource, so a different value for
        // that resource opens a different file.
        mSharedPreferences = mContext.getSharedPreferences( App.getResourceString(R.string.app_name), MODE_PRIVATE);
        mPrefEditor = mSharedPreferences.edit();

        // Android 12 (API level S) and later use the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
        // permissions; older versions use the legacy Bluetooth permissions plus location for
        // scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PERMISSIONS = new String[] {

                    Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            PERMISSIONS = new String[] {

                    Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }

        // Runs last, after mContext is set, because getAppContext is read here.
        DBM.getInstance().initDM( App.getAppContext().getString(R.string.app_name));
    }

    /**
     * Application Context 반환
     * @return
     */
    public static Context getAppContext() {
        return mContext;
    }

    /**
     * 리소스 String 반환
     * @param resourceId
     * @return
     */
    public static String getResourceString(int resourceId) {
        // Throws if called before onCreate, because mContext is still null then.
        return mContext.getResources().getString(resourceId);
    }

    /**
     * 앱 최초 실행 권한 체크 설정
     * @param bFirst
     */
    public static void setFirstPermissionCheck(boolean bFirst) {

        Util.getInstance().printLog(DEBUG, TAG, "[setFirstPermissionCheck] bFirst : " + bFirst);

        mPrefEditor.putBoolean( FIRST_PERMISSION_CHECK, bFirst);
        // commit writes synchronously and blocks until the value is stored.
        mPrefEditor.commit();
    }

    /**
     * 설정값 반환
     * @return
     */
    public static boolean isFirstPermissionCheck() {
        Util.getInstance().printLog(DEBUG, TAG, "[isFirstPermissionCheck]");
        // Defaults to true when the key has never been written, so a fresh install reports true.
        return mSharedPreferences.getBoolean( FIRST_PERMISSION_CHECK, true);
    }

}
