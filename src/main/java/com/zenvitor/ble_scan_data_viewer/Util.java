package com.zenvitor.ble_scan_data_viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import java.util.Arrays;
import java.util.Locale;

/**
 * [클래스 설명]
 * 공통 유틸리티: 로그, 토스트, 앱 설정 화면, 앱 버전, byte 배열 처리
 */
public class Util {

    private static final String TAG       = "Util";
    private static final boolean DEBUG    = App.DEBUG_UTIL;

    private static Util mInstance;

    private Util() {
    }

    // Singleton instance
    public static Util getInstance() {

        if (mInstance == null) {
            mInstance = new Util();
        }

        return mInstance;
    }

    /**
     * Writes msg to the Android log under tag, only when debug is true.
     */
    public void printLog(boolean debug, String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public void showLongToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens this app's own page of the system settings, where the user can grant the permissions.
     */
    public void showAppSettingsActivity(Context context, Activity activity) {
        printLog(DEBUG, TAG, "[showAppSettingsActivity]");

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        activity.startActivity(intent);
    }

    public String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return (packageInfo != null) ? packageInfo.versionName : "";
    }

    public long getAppVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return (packageInfo != null) ? PackageInfoCompat.getLongVersionCode(packageInfo) : 0;
    }

    private PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            printLog(DEBUG, TAG, "[getPackageInfo] " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Two-digit upper-case hex separated by single spaces, e.g. "02 01 1A". Null gives "".
     */
    public String bytesToHexWithSpace(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format(Locale.US, "%02X", b));
        }
        return sb.toString();
    }

    /**
     * A scan record is a series of [length][type][data…] structures, padded with zeros to its full
     * size. Returns the record up to the end of its last structure: the walk stops at the first zero
     * length or at the end of the record.
     */
    public byte[] trimByte(byte[] record) {
        int end = 0;
        while (end < record.length && record[end] != 0) {
            end += (record[end] & 0xFF) + 1;
        }
        return Arrays.copyOf(record, Math.min(end, record.length));
    }
}
