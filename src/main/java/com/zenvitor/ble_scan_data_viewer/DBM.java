/*
 * Stores the user's registered devices in one SQLite table and offers list, add, update and delete
 * calls on it. A shared instance, created on first use, opens the database file for each call,
 * runs one statement inside a transaction, then closes the file. The outcome is left in
 * mLastErrorCode, which each public call also returns. initDM must run first so that the table
 * exists. Text columns hold Base64 of the strings' default-charset bytes, so every write encodes
 * and getMyDeviceList decodes.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Locale;

public class DBM {
  private static final String TAG = "DBM";
  private static final boolean DEBUG = App.DEBUG_DBM;

  private static DBM mInstance = null;

  /**
   * Open only between openDB and closeDB within a single call; no method keeps it open across
   * calls.
   */
  private SQLiteDatabase mDB;
  /**
   * Written first by openDB and then by the operation itself. If opening fails, the call returns
   * at once, so the caller sees the code of the first step that failed.
   */
  private int mLastErrorCode;

  private final Util mUtil = Util.getInstance();

  /* 데이타베이스 파일 경로 */
  private static final String DB_FILE_PATH = "data/data/com.zenvitor.ble_scan_data_viewer/user_data";

  /* BLE Scan Data Viewer 자신의 데이터 테이블 */
  private static final String BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME = "table_my_device";

  /* BLE Scan Data Viewer 자신의 데이터 테이블 컬럼 목록 */
  private static final String COL_BSDVMD_IDX = "idx";
  private static final String COL_BSDVMD_CREATED_DATE = "created_date";
  private static final String COL_BSDVMD_MODIFIED_DATE = "modified_date";
  private static final String COL_BSDVMD_MAC_ADDRESS = "address";
  private static final String COL_BSDVMD_NAME = "name";
  private static final String COL_BSDVMD_NICKNAME = "nickname";

  /* 테이블 컬럼명 저장 변수 */
  private static final String[] COL_NAME_BSDVMD = {
    COL_BSDVMD_IDX,
    COL_BSDVMD_CREATED_DATE,
    COL_BSDVMD_MODIFIED_DATE,
    COL_BSDVMD_MAC_ADDRESS,
    COL_BSDVMD_NAME,
    COL_BSDVMD_NICKNAME
  };

  /* 에러코드 목록 */
  public static final int ERR_DB_SUCCESS = 0;
  /**
   * The codes are grouped: 1 for opening, 100 for creating the table, and 300 to 303 for the
   * device operations. getErrorMsgByErrorCode maps each one back to its name.
   */
  private static final int ERR_DB_OPEN_FAILED = 1;
  private static final int ERR_DB_CREATE_BSDVMD_TABLE_FAILED = 100;
  private static final int ERR_DB_GET_MY_DEVICE_LIST_FAILED = 300;
  private static final int ERR_DB_ADD_MY_DEVICE_FAILED = 301;
  private static final int ERR_DB_MODIFY_MY_DEVICE_FAILED = 302;
  private static final int ERR_DB_DELETE_MY_DEVICE_FAILED = 303;

  public static DBM getInstance() {
    if (mInstance == null) {
      mInstance = new DBM();
    }
    return mInstance;
  }

  private DBM() {
    mUtil.printLog(DEBUG, TAG, "Constructor");
  }

  /**
   * appName is only logged. A failure here is logged but not thrown, and each later call still
   * opens the database on its own.
   */
  public void initDM(String appName) {
    mUtil.printLog(DEBUG, TAG, "[initDM] appName : " + appName);

    createMyDeviceTable();

    if (mLastErrorCode != ERR_DB_SUCCESS) {
      mUtil.printLog(DEBUG, TAG, "[initDB] createDeviceTable() failed by [errorCode : " + mLastErrorCode + "]");
    }
  }

  private void openDB(String dbFilePath) {
    mUtil.printLog(DEBUG, TAG, "[openDB] dbFilePath : " + dbFilePath);

    try {
      // CREATE_IF_NECESSARY makes the first open create the file. On an exception mDB is not
      // reassigned and the open counts as failed.
      mDB = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
      mLastErrorCode = ERR_DB_SUCCESS;
    } catch (Exception e) {
      e.printStackTrace();
      mLastErrorCode = ERR_DB_OPEN_FAILED;
    }
  }

  /**
   * Closes mDB without a null check, so callers reach it only after openDB has succeeded.
   */
  private void closeDB() {
    mUtil.printLog(DEBUG, TAG, "[closeDB]");
    mDB.close();
  }

  private void createMyDeviceTable() {
    mUtil.printLog(DEBUG, TAG, "[createMyDeviceTable]");

    openDB(DB_FILE_PATH);

    if (mLastErrorCode != ERR_DB_SUCCESS) { return; }

    mDB.beginTransaction();

    // The statement has no existence check, so once the table exists execSQL throws and the code
    // becomes ERR_DB_CREATE_BSDVMD_TABLE_FAILED. endTransaction and closeDB still run.
    try {
      /* 테이블 생성 */
      mDB.execSQL("create table " + BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME + "("
	+ COL_BSDVMD_IDX + " integer PRIMARY KEY autoincrement, "
	+ COL_BSDVMD_CREATED_DATE + " integer, "
	+ COL_BSDVMD_MODIFIED_DATE + " integer, "
	+ COL_BSDVMD_MAC_ADDRESS + " text, "
	+ COL_BSDVMD_NAME + " text, "
	+ COL_BSDVMD_NICKNAME + " text" 
	+ ");");

      mDB.setTransactionSuccessful();
      mLastErrorCode = ERR_DB_SUCCESS;
    } catch (Exception e) {
      mLastErrorCode = ERR_DB_CREATE_BSDVMD_TABLE_FAILED;
    } finally {
      mDB.endTransaction();
    }

    closeDB();
  }

  /**
   * Fills the caller's list with every stored device, most recently modified first, and returns
   * the error code. Columns are read by position 0 to 5, which relies on select * returning them
   * in the order the create statement declares.
   */
  public int getMyDeviceList(ArrayList<MyDevice> itemList) {
    mUtil.printLog(DEBUG, TAG, "[getMyDeviceList]");

    openDB(DB_FILE_PATH);

    if (mLastErrorCode != ERR_DB_SUCCESS) { return mLastErrorCode; }

    try {
      Cursor cursor;

      // Cleared before reading and again on failure, so the caller is never left with stale or
      // partly filled rows.
      itemList.clear();

      mDB.beginTransaction();

      cursor = mDB.rawQuery("select * from " + BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME + " order by " + COL_BSDVMD_MODIFIED_DATE + " desc", null);
	while (cursor.moveToNext()) {
	  MyDevice item = new MyDevice();

	  item.setIdx(cursor.getInt(0));
	  item.setCreatedDate(cursor.getLong(1));
	  item.setModifiedDate(cursor.getLong(2));
	  // Decoding reverses the write path: a stored "QUI=" becomes the bytes 0x41 0x42 and then the
	  // string "AB".
	  item.setMacAddress(new String(Base64.decode(cursor.getString(3), Base64.NO_WRAP)));
	  item.setName(new String(Base64.decode(cursor.getString(4), Base64.NO_WRAP)));
	  item.setNickname(new String(Base64.decode(cursor.getString(5), Base64.NO_WRAP)));

	  itemList.add(item);
	}

	mDB.setTransactionSuccessful();
	mLastErrorCode = ERR_DB_SUCCESS;

	cursor.close();
    } catch (Exception e) {
      mUtil.printLog(DEBUG, TAG, "[getMyDeviceList] Exception Occurred : " + e.getLocalizedMessage());
      e.printStackTrace();

      mLastErrorCode = ERR_DB_GET_MY_DEVICE_LIST_FAILED;

      itemList.clear();
    } finally {
      mDB.endTransaction();
    }

    closeDB();

    return mLastErrorCode;
  }

  /**
   * Inserts a row with both dates set to the current time and returns the error code. idx comes
   * from autoincrement, so the item's own idx is ignored. Address, name and nickname must be
   * non-null, because getBytes is called on each of them.
   */
  public int addMyDevice(MyDevice item) {
    String query;

    mUtil.printLog(DEBUG, TAG, "[addMyDevice] item : " + item.toString());

    openDB(DB_FILE_PATH);

    if (mLastErrorCode != ERR_DB_SUCCESS) { return mLastErrorCode; }

    // The values are formatted straight into quoted SQL literals. Base64 output uses only letters,
    // digits, '+', '/' and '=', so the encoded text has no quote that could end a literal.
    query = String.format(Locale.getDefault(), "insert into %s (%s, %s, %s, %s, %s) values (%d, %d, '%s', '%s', '%s')",
	BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME,
	COL_BSDVMD_CREATED_DATE,
	COL_BSDVMD_MODIFIED_DATE,
	COL_BSDVMD_MAC_ADDRESS,
	COL_BSDVMD_NAME,
	COL_BSDVMD_NICKNAME,
	System.currentTimeMillis(),
	System.currentTimeMillis(),
	Base64.encodeToString(item.getMacAddress().getBytes(), Base64.NO_WRAP),
	Base64.encodeToString(item.getName().getBytes(), Base64.NO_WRAP),
	Base64.encodeToString(item.getNickname().getBytes(), Base64.NO_WRAP)
    );

    mUtil.printLog(DEBUG, TAG, "[addMyDevice] query : " + query);

    try {
      mDB.beginTransaction();
      mDB.execSQL(query);
      mDB.setTransactionSuccessful();

      mLastErrorCode = ERR_DB_SUCCESS;
    } catch (Exception e) {
      mUtil.printLog(DEBUG, TAG, "[addMyDevice] Exception Occurred : " + e.getLocalizedMessage());
      e.printStackTrace();

      mLastErrorCode = ERR_DB_ADD_MY_DEVICE_FAILED;
    } finally {
      mDB.endTransaction();
    }

    closeDB();

    return mLastErrorCode;
  }

  /**
   * Rewrites every column of the row whose idx equals item.getIdx(). The created date is copied
   * from the item, so pass an item loaded by getMyDeviceList; a fresh MyDevice would write 0. The
   * modified date becomes now, which moves the row to the front of the next list.
   */
  public int updateMyDevice(MyDevice item) {
    String whereClause;
    ContentValues values;

    mUtil.printLog(DEBUG, TAG, "[updateMyDevice] idx : " + item.getIdx());

    openDB(DB_FILE_PATH);

    if (mLastErrorCode != ERR_DB_SUCCESS) { return mLastErrorCode; }

    whereClause = COL_BSDVMD_IDX + "=" + item.getIdx();

    values = new ContentValues();
    values.put(COL_BSDVMD_CREATED_DATE, item.getCreatedDate());
    values.put(COL_BSDVMD_MODIFIED_DATE, System.currentTimeMillis());
    values.put(COL_BSDVMD_MAC_ADDRESS, Base64.encodeToString(item.getMacAddress().getBytes(), Base64.NO_WRAP));
    values.put(COL_BSDVMD_NAME, Base64.encodeToString(item.getName().getBytes(), Base64.NO_WRAP));
    values.put(COL_BSDVMD_NICKNAME, Base64.encodeToString(item.getNickname().getBytes(), Base64.NO_WRAP));

    try {
      mDB.beginTransaction();
      // If no row has that idx, nothing changes and the call still reports ERR_DB_SUCCESS.
      mDB.update(BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME, values, whereClause, null);
      mDB.setTransactionSuccessful();

      mLastErrorCode = ERR_DB_SUCCESS;
    } catch (Exception e) {
      mUtil.printLog(DEBUG, TAG, "[updateMyDevice] Exception Occurred : " + e.getLocalizedMessage());
      e.printStackTrace();

      mLastErrorCode = ERR_DB_MODIFY_MY_DEVICE_FAILED;
    } finally {
      mDB.endTransaction();
    }

    closeDB();

    return mLastErrorCode;
  }

  /**
   * Removes the row with the given idx. An idx that matches no row still returns ERR_DB_SUCCESS.
   */
  public int deleteMyDevice(int idx) {
    mUtil.printLog(DEBUG, TAG, "[deleteMyDevice] idx : " + idx);

    openDB(DB_FILE_PATH);

    if (mLastErrorCode != ERR_DB_SUCCESS) { return mLastErrorCode; }

    try {
      mDB.beginTransaction();
      mDB.delete(BLE_SCAN_DATA_VIEWER_MY_DEVICE_TABLE_NAME, COL_BSDVMD_IDX + "=" + idx, null);
      mDB.setTransactionSuccessful();

      mLastErrorCode = ERR_DB_SUCCESS;
    } catch (Exception e) {
      mUtil.printLog(DEBUG, TAG, "[deleteMyDevice] Exception Occurred : " + e.getLocalizedMessage());
      e.printStackTrace();

      mLastErrorCode = ERR_DB_DELETE_MY_DEVICE_FAILED;
    } finally {
      mDB.endTransaction();
    }

    closeDB();

    return mLastErrorCode;
  }

  /**
   * Returns the constant's name for a code; for example, 301 gives "ERR_DB_ADD_MY_DEVICE_FAILED".
   * Any other value gives "UNKNOWN_ERROR".
   */
  public String getErrorMsgByErrorCode(int errorCode) {
    switch (errorCode) {
    case ERR_DB_SUCCESS:
      return "ERR_DB_SUCCESS";
    case ERR_DB_OPEN_FAILED:
      return "ERR_DB_OPEN_FAILED";
    case ERR_DB_CREATE_BSDVMD_TABLE_FAILED:
      return "ERR_DB_CREATE_BSDVMD_TABLE_FAILED";
    case ERR_DB_GET_MY_DEVICE_LIST_FAILED:
      return "ERR_DB_GET_MY_DEVICE_LIST_FAILED";
    case ERR_DB_ADD_MY_DEVICE_FAILED:
      return "ERR_DB_ADD_MY_DEVICE_FAILED";
    case ERR_DB_MODIFY_MY_DEVICE_FAILED:
      return "ERR_DB_MODIFY_MY_DEVICE_FAILED";
    case ERR_DB_DELETE_MY_DEVICE_FAILED:
      return "ERR_DB_DELETE_MY_DEVICE_FAILED";
    default:
      return "UNKNOWN_ERROR";
    }
  }
}
