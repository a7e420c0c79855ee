/*
 * Displays one byte array passed in through the launching Intent, titled with the device address
 * passed alongside it, in two linked views: a grid of hex cells and a scrolling list that breaks
 * each byte into index, decimal, hex and eight bits. The two views share the selected byte index,
 * mSelectedIdx. A tap on a list row changes it, recolours the matching grid cell and rebinds every
 * row so only that row is highlighted. The copy button writes a text dump of the same data to the
 * clipboard. A banner ad is loaded in onCreate and paused, resumed and destroyed alongside the
 * activity's lifecycle callbacks.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * onCreate must read the extras before initView, which puts the address in the title. It must also
 * fill mScannedByteList before the adapter is built, because the adapter holds that same list
 * rather than a copy.
 */
public class ActDetailView extends AppCompatActivity {

    private final static String TAG = "ActDetailView";
    private static final boolean DEBUG = App.DEBUG_ACT_DETAIL_VIEW;

    /**
     * Intent extra keys a caller uses to supply the byte array and the device address.
     */
    public static final String EXTRA_SCAN_DATA = "data";
    public static final String EXTRA_DEVICE_ADDRESS = "address";

    private final Util mUtil = Util.getInstance();

    private Context mContext;

    private String mMacAddress;
    private byte[] mScannedBytes;
    /**
     * Index of the highlighted byte, shared by the grid colouring and the list row backgrounds; it
     * starts at 0, so the first byte is highlighted on entry.
     */
    private int mSelectedIdx;

    private RecyclerView mRvAdvData;
    /**
     * One ItemByte per entry of mScannedBytes, in the same order, so list position i is byte i.
     */
    private ArrayList<ItemByte> mScannedByteList;
    private AdvertisingDataListAdapter mScannedDataListAdapter;

    private Button mBtnBack, mBtnCopy;

    /**
     * Each row layout holds eight grid cells; row n covers bytes 8(n-1) through 8n-1.
     */
    private LinearLayout mLayoutRawDataRow_01, mLayoutRawDataRow_02, mLayoutRawDataRow_03, mLayoutRawDataRow_04,
            mLayoutRawDataRow_05, mLayoutRawDataRow_06, mLayoutRawDataRow_07, mLayoutRawDataRow_08;

    private AppCompatTextView[] mArrTextRawByte;
    /**
     * Cell i of the grid shows byte i, so the grid holds 64 cells and can show at most 64 bytes.
     */
    private static final int[] RAW_DATA_RES_IDs = {
            R.id.text_byte_01, R.id.text_byte_02, R.id.text_byte_03, R.id.text_byte_04,

            R.id.text_byte_05, R.id.text_byte_06, R.id.text_byte_07, R.id.text_byte_08,

            R.id.text_byte_09, R.id.text_byte_10, R.id.text_byte_11, R.id.text_byte_12,

            R.id.text_byte_13, R.id.text_byte_14, R.id.text_byte_15, R.id.text_byte_16,

            R.id.text_byte_17, R.id.text_byte_18, R.id.text_byte_19, R.id.text_byte_20,

            R.id.text_byte_21, R.id.text_byte_22, R.id.text_byte_23, R.id.text_byte_24,

            R.id.text_byte_25, R.id.text_byte_26, R.id.text_byte_27, R.id.text_byte_28,

            R.id.text_byte_29, R.id.text_byte_30, R.id.text_byte_31, R.id.text_byte_32,

            R.id.text_byte_33, R.id.text_byte_34, R.id.text_byte_35, R.id.text_byte_36,

            R.id.text_byte_37, R.id.text_byte_38, R.id.text_byte_39, R.id.text_byte_40,

            R.id.text_byte_41, R.id.text_byte_42, R.id.text_byte_43, R.id.text_byte_44,

            R.id.text_byte_45, R.id.text_byte_46, R.id.text_byte_47, R.id.text_byte_48,

            R.id.text_byte_49, R.id.text_byte_50, R.id.text_byte_51, R.id.text_byte_52,

            R.id.text_byte_53, R.id.text_byte_54, R.id.text_byte_55, R.id.text_byte_56,

            R.id.text_byte_57, R.id.text_byte_58, R.id.text_byte_59, R.id.text_byte_60,

            R.id.text_byte_61, R.id.text_byte_62, R.id.text_byte_63, R.id.text_byte_64
    };

    private AdView mAdView;
    private AdRequest mAdRequest;
    private AdListener mAdListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUtil.printLog(DEBUG, TAG, "[onCreate]");

        mContext = this;
        mSelectedIdx = 0;

        mScannedByteList = new ArrayList<>();

        // With no extras both fields stay null, and the later steps read mScannedBytes without a
        // null check.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMacAddress = extras.getString(EXTRA_DEVICE_ADDRESS);
            mScannedBytes = extras.getByteArray(EXTRA_SCAN_DATA);
        }

        initView();

        makeScannedDataList();
        makeRawDataText();

        setBtnClickListener();

        mRvAdvData.setLayoutManager(new LinearLayoutManager(this));
        mScannedDataListAdapter = new AdvertisingDataListAdapter(mScannedByteList);
        mRvAdvData.setAdapter(mScannedDataListAdapter);

        // A change duration of 0 turns off the item-change fade, so a new highlight shows at once.
        Objects.requireNonNull(mRvAdvData.getItemAnimator()).setChangeDuration(0);

        initMobileAd();
    }

    @Override
    protected void onPause() {
        mUtil.printLog(DEBUG, TAG, "[onPause]");

        if (mAdView != null) {
            mAdView.pause();
        }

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

    @Override
    protected void onResume() {
        mUtil.printLog(DEBUG, TAG, "[onResume]");

        // Runs on every resume, including the first one after onCreate, so the first cell is red
        // before any tap; the adapter must already exist here.
        updateRawData();
        mScannedDataListAdapter.notifyDataSetChanged();

        if (mAdView != null) {
            mAdView.resume();
        }

        super.onResume();
    }

    @Override
    protected void onStop() {
        mUtil.printLog(DEBUG, TAG, "[onStop]");
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mUtil.printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

        switch (keyCode) {
            // Back does the same as the on-screen back button: finish with RESULT_CANCELED.
            // Returning true stops the default back handling.
            case KeyEvent.KEYCODE_BACK:
                actFinish(Activity.RESULT_CANCELED);
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        mUtil.printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mUtil.printLog(DEBUG, TAG, "[onRequestPermissionsResult]");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void actFinish(final int actResult) {
        mUtil.printLog(DEBUG, TAG, "[actFinish] type : " + actResult);

        // The result is set before finish() so the caller receives it.
        setResult(actResult);
        finish();
    }

    private void initView() {
        mUtil.printLog(DEBUG, TAG, "[initView]");

        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_detail_view);

        mBtnBack = findViewById(R.id.nav_btn_back);
        mBtnCopy = findViewById(R.id.nav_btn_copy);

        final AppCompatTextView textTitle = findViewById(R.id.text_nav_title);
        textTitle.setText(mMacAddress);

        // The array is sized from the ID table, so adding IDs to RAW_DATA_RES_IDs adds cells with
        // no other change here.
        mArrTextRawByte = new AppCompatTextView[RAW_DATA_RES_IDs.length];
        for (int i = 0; i < mArrTextRawByte.length; i++) {
            mArrTextRawByte[i] = findViewById(RAW_DATA_RES_IDs[i]);
        }

        mLayoutRawDataRow_01 = findViewById(R.id.layout_raw_data_row_01);
        mLayoutRawDataRow_02 = findViewById(R.id.layout_raw_data_row_02);
        mLayoutRawDataRow_03 = findViewById(R.id.layout_raw_data_row_03);
        mLayoutRawDataRow_04 = findViewById(R.id.layout_raw_data_row_04);
        mLayoutRawDataRow_05 = findViewById(R.id.layout_raw_data_row_05);
        mLayoutRawDataRow_06 = findViewById(R.id.layout_raw_data_row_06);
        mLayoutRawDataRow_07 = findViewById(R.id.layout_raw_data_row_07);
        mLayoutRawDataRow_08 = findViewById(R.id.layout_raw_data_row_08);

        mRvAdvData = findViewById(R.id.recycle_view_advertise_data);

        mAdView = findViewById(R.id.ad_view);
        // The ad view is shown whether or not an ad ever loads.
        mAdView.setVisibility(View.VISIBLE);
    }

    private void setBtnClickListener() {
        mUtil.printLog(DEBUG, TAG, "[setBtnClickListener]");

        mBtnBack.setOnClickListener(view -> {
            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] mBtnBack pressed");

            actFinish(Activity.RESULT_CANCELED);
        });

        mBtnCopy.setOnClickListener(view -> {
            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] mBtnCopy pressed");

            copyDataToClipBoard();
        });
    }

    private void makeScannedDataList() {
        mUtil.printLog(DEBUG, TAG, "[makeScannedDataList]");

        for (int i = 0; i < mScannedBytes.length; i++) {
            // Zero-padded to at least two digits: index 5 becomes "05", while an index of 100
            // would give "100".
            String idx = String.format(Locale.getDefault(), "%02d", i);
            mScannedByteList.add(new ItemByte(idx, mScannedBytes[i]));
        }
    }

    private void makeRawDataText() {
        mUtil.printLog(DEBUG, TAG, "[makeRawDataText]");

        // Every cell is hidden first, then only cells that have a byte are shown. INVISIBLE keeps
        // each hidden cell's space, so a part-filled row stays aligned with full rows.
        for (int i = 0; i < RAW_DATA_RES_IDs.length; i++) {
            mArrTextRawByte[i].setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < mScannedBytes.length; i++) {
            mArrTextRawByte[i].setVisibility(View.VISIBLE);
            // %X prints a negative byte as its unsigned value: (byte) -1 gives "0xFF", and 10
            // gives "0x0A".
            mArrTextRawByte[i].setText (String.format(Locale.getDefault(), "0x%02X", mScannedBytes[i]));
        }

        // Rows are collapsed first and then reopened by length, because a row with no bytes must
        // take no space at all.
        mLayoutRawDataRow_01.setVisibility(View.GONE);
        mLayoutRawDataRow_02.setVisibility(View.GONE);
        mLayoutRawDataRow_03.setVisibility(View.GONE);
        mLayoutRawDataRow_04.setVisibility(View.GONE);
        mLayoutRawDataRow_05.setVisibility(View.GONE);
        mLayoutRawDataRow_06.setVisibility(View.GONE);
        mLayoutRawDataRow_07.setVisibility(View.GONE);
        mLayoutRawDataRow_08.setVisibility(View.GONE);

        // A row is shown once the array reaches its first byte. For 20 bytes, rows 1 to 3 show (20
        // > 0, 8 and 16) and row 4 does not (20 > 24 is false). Cells 20 to 23 in row 3 stay
        // invisible.
        if (mScannedBytes.length > 0) mLayoutRawDataRow_01.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 8) mLayoutRawDataRow_02.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 16) mLayoutRawDataRow_03.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 24) mLayoutRawDataRow_04.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 32) mLayoutRawDataRow_05.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 40) mLayoutRawDataRow_06.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 48) mLayoutRawDataRow_07.setVisibility(View.VISIBLE);
        if (mScannedBytes.length > 56) mLayoutRawDataRow_08.setVisibility(View.VISIBLE);
    }

    private void updateRawData() {
        mUtil.printLog(DEBUG, TAG, "[updateRawData] mSelectedIdx : " + mSelectedIdx);

        // Repaints every cell rather than only the old and new ones, so no previous selection
        // state is needed. Cells past the data are also coloured, but they stay invisible.
        for (int i = 0; i < mArrTextRawByte.length; i++) {
            if (i == mSelectedIdx) {
                mArrTextRawByte[i].setTextColor(ContextCompat.getColor(mContext, R.color.vivid_red));
            } else {
                mArrTextRawByte[i].setTextColor(ContextCompat.getColor(mContext, R.color.very_dark_blue_text));
            }
        }
    }

    private void copyDataToClipBoard() {
        mUtil.printLog(DEBUG, TAG, "[copyDataToClipBoard]");

        StringBuilder sb = new StringBuilder();
        // One line per byte in the same field order as a list row: index, decimal, hex, then bits
        // 0 to 7 as returned by ItemByte.getBit.
        for (ItemByte item : mScannedByteList) {
            sb.append(String.format("[%s]  [%s]  [%s]  [  %s  %s  %s  %s  %s  %s  %s  %s  ]\n",
                    item.getIdx(), item.getDecimal(), item.getHexadecimal(),
                    item.getBit(0), item.getBit(1), item.getBit(2), item.getBit(3),
                    item.getBit(4), item.getBit(5), item.getBit(6), item.getBit(7)));
        }

        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard text is a header with the app name and device address, a spaced hex dump
        // of the whole array, then the per-byte lines built above.
        String clipBoardText = String.format(Locale.getDefault(), "[%s]\nDevice Address : %s\nRaw Data : %s\n-- Bytes --\n%s",
                getString(R.string.app_name),
                mMacAddress, mUtil.bytesToHexWithSpace(mScannedBytes), sb);

        mUtil.printLog(DEBUG, TAG, "[copyDataToClipBoard] clipBoardText : " + clipBoardText);
        // The app name is the clip's label; the formatted text is its content.
        clipboardManager.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), clipBoardText));

        mUtil.showLongToast(this, getString(R.string.msg_scanned_data_copied_to_clipboard));
    }

    private void initMobileAd() {
        mUtil.printLog(DEBUG, TAG, "[initMobileAd]");

        // Each callback calls the superclass and logs. Besides logging, the handlers take no
        // action, so an ad that fails to load leaves the rest of the screen working.
        mAdListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdClosed]");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // A failure is logged with the inverse of DEBUG as the flag, unlike the other
                // callbacks, and no-fill errors are logged a second time.
                mUtil.printLog(!DEBUG, TAG, "[AdListener] [onAdFailedToLoad] failCode : " + loadAdError.getCode());
                if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                    mUtil.printLog(!DEBUG, TAG, "[AdListener] [onAdFailedToLoad] AdRequest.ERROR_CODE_NO_FILL");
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

        // The listener is set before loadAd, so callbacks for this request reach it.
        mAdRequest = new AdRequest.Builder().build();
        mAdView.loadAd(mAdRequest);
    }

    /**
     * Inner (non-static) class, because its view holders read and write the activity's
     * mSelectedIdx and call updateRawData.
     */
    public class AdvertisingDataListAdapter extends RecyclerView.Adapter<AdvertisingDataListAdapter.AdvertisingDataListAdapterViewHolder> {

        /**
         * The same list object the activity filled in makeScannedDataList, not a copy.
         */
        private final ArrayList<ItemByte> mList;

        public AdvertisingDataListAdapter(ArrayList<ItemByte> list) {
            mList = list;
        }

        /**
         * Looks up the row's views once, so binding only sets text and background.
         */
        public class AdvertisingDataListAdapterViewHolder extends RecyclerView.ViewHolder {

            protected LinearLayout layoutTvc;

            protected AppCompatTextView textByteIndex,
                    textDecimal,
                    textHexadecimal,

                    textBit_0,
                    textBit_1,
                    textBit_2,
                    textBit_3,
                    textBit_4,
                    textBit_5,
                    textBit_6,
                    textBit_7;

            public AdvertisingDataListAdapterViewHolder(View view) {
                super(view);

                layoutTvc = view.findViewById(R.id.layout_tvc);

                textByteIndex = view.findViewById(R.id.text_byte_index);
                textDecimal = view.findViewById(R.id.text_byte_decimal);
                textHexadecimal = view.findViewById(R.id.text_byte_hexadecimal);

                textBit_0 = view.findViewById(R.id.text_bit_01);
                textBit_1 = view.findViewById(R.id.text_bit_02);
                textBit_2 = view.findViewById(R.id.text_bit_03);
                textBit_3 = view.findViewById(R.id.text_bit_04);
                textBit_4 = view.findViewById(R.id.text_bit_05);
                textBit_5 = view.findViewById(R.id.text_bit_06);
                textBit_6 = view.findViewById(R.id.text_bit_07);
                textBit_7 = view.findViewById(R.id.text_bit_08);

                // getAbsoluteAdapterPosition returns NO_POSITION when the row's position is not
                // currently known, and such a click is ignored. Otherwise the selection moves to
                // this byte, the grid is recoloured, and a full notifyDataSetChanged rebinds all
                // rows so the old highlight is cleared too.
                view.setOnClickListener(v -> {
                    int position = getAbsoluteAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mUtil.printLog(DEBUG, TAG, "[AdvertisingDataListAdapterViewHolder] [onClick] position : " + position);

                        mSelectedIdx = position;
                        updateRawData();
                        mScannedDataListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @NonNull
        @Override
        public AdvertisingDataListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.tvc_act_detail_view, parent, false);

            return new AdvertisingDataListAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AdvertisingDataListAdapterViewHolder holder, int position) {
            final ItemByte item = mList.get(position);

            if (item != null) {
                // The selected byte's row gets a different background; every other bound row gets
                // the plain one, which clears a highlight left on a reused view.
                if (position == mSelectedIdx) {
                    holder.layoutTvc.setBackgroundResource(R.drawable.bg_rect_my_device);
                } else {
                    holder.layoutTvc.setBackgroundResource(R.drawable.bg_rect_device);
                }

                holder.textByteIndex.setText(item.getIdx());
                holder.textDecimal.setText(item.getDecimal());
                holder.textHexadecimal.setText(item.getHexadecimal());

                // Bit fields are filled from getBit(0) to getBit(7) into views text_bit_01 to
                // text_bit_08, in the same order as the clipboard dump.
                holder.textBit_0.setText(item.getBit(0));
                holder.textBit_1.setText(item.getBit(1));
                holder.textBit_2.setText(item.getBit(2));
                holder.textBit_3.setText(item.getBit(3));
                holder.textBit_4.setText(item.getBit(4));
                holder.textBit_5.setText(item.getBit(5));
                holder.textBit_6.setText(item.getBit(6));
                holder.textBit_7.setText(item.getBit(7));
            }
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null, so the RecyclerView then shows no rows.
            return mList != null ? mList.size() : 0;
        }
    }
}
