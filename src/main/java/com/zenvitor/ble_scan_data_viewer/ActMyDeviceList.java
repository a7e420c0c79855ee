/*
 * Shows the devices saved in the local database as a scrolling list, reloaded on each resume and
 * after a delete. The activity and its inner adapter share one ArrayList. refreshList clears it,
 * refills it from DBM.getMyDeviceList and calls notifyDataSetChanged, and onBindViewHolder reads
 * rows from it by position. A row's delete button opens a confirmation dialog that reloads the
 * list, deletes every entry whose MAC address matches ignoring case, then refreshes. When
 * App.ENABLE_AD_VIEW is set, a banner ad is loaded in onCreate and then paused, resumed and
 * destroyed along with the activity.
 */
package com.zenvitor.ble_scan_data_viewer;

import android.annotation.SuppressLint;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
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
 * [클래스 설명]
 * 등록된 디바이스 목록
 */
public class ActMyDeviceList extends AppCompatActivity {

    private final static String TAG = "ActMyDeviceList";
    /**
     * Copied once when this class is initialized, so later run-time changes to
     * App.DEBUG_ACT_MY_DEVICE_LIST do not change this screen's logging.
     */
    private final static boolean DEBUG = App.DEBUG_ACT_MY_DEVICE_LIST;

    private final DBM mDBM     = DBM.getInstance();
    private final Util mUtil   = Util.getInstance();

    // 상단 네비게이션바
    private Button mBtnBack;
    private AppCompatTextView mTextNavTitle;

    private RecyclerView mRvMyDevice;
    /**
     * Owned by the activity and handed to the adapter by reference, so every clear and reload here
     * is what the adapter shows after notifyDataSetChanged.
     */
    private ArrayList<MyDevice> mMyDeviceList;
    private MyDeviceListAdapter mMyDeviceListAdapter;

    // 광고 배너
    private AdView mAdView;
    private AdListener mAdListener;
    private AdRequest mAdRequest;

    /**
     * activity 생성
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mUtil.printLog(DEBUG, TAG, "[onCreate]");

        // Created before the adapter is built, because the adapter keeps this same list object
        // instead of making its own.
        mMyDeviceList = new ArrayList<>();

        // 뷰 생성 및 초기화
        initView();
        // 버튼 클릭 이벤트
        setBtnClickListener();

        // The list is still empty here; rows first appear when onResume loads them from the
        // database.
        mRvMyDevice.setLayoutManager( new LinearLayoutManager(this));
        mMyDeviceListAdapter = new MyDeviceListAdapter( mMyDeviceList );
        mRvMyDevice.setAdapter(mMyDeviceListAdapter);

        // Turns off the change animation so notifyDataSetChanged redraws rows without animating
        // them; requireNonNull throws if the view has no item animator.
        Objects.requireNonNull(mRvMyDevice.getItemAnimator()).setChangeDuration(0);

        // The banner view is only looked up in initView under the same flag, so mAdView stays null
        // when ads are off and the lifecycle methods skip it.
        if ( App.ENABLE_AD_VIEW) {
            initMobileAd();
        }
    }

    /**
     * activity 일시 정지
     */
    @Override
    protected void onPause() {

        mUtil.printLog(DEBUG, TAG, "[onPause]");
        super.onPause();

        // Pauses the banner while the screen is not in front; onResume resumes it.
        if ( mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * activity 종료
     */
    @Override
    protected void onDestroy() {

        mUtil.printLog(DEBUG, TAG, "[onDestroy]");
        if ( mAdView != null) {
            // Releases the banner before the activity itself is torn down.
            mAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * activity 화면에 표시됨
     */
    @Override
    protected void onStart() {

        mUtil.printLog(DEBUG, TAG, "[onStart]");
        super.onStart();
    }

    /**
     * activity 재개됨
     */
    @Override
    protected void onResume() {

        mUtil.printLog(DEBUG, TAG, "[onResume]");
        super.onResume();

        // Reloaded on every resume so changes made while this screen was hidden show up.
        // getMyDeviceList returns DBM.ERR_DB_SUCCESS on success; any other value shows the toast.
        mMyDeviceList.clear();
        if ( mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
            // 토스트
            mUtil.showLongToast(this, getString(R.string.msg_cannot_load_my_device_list));
        }
        // refreshList clears and loads the list again on its own, then updates the title count and
        // tells the adapter to redraw.
        refreshList();

        if ( mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * activity 화면에서 보이지 않음
     */
    @Override
    protected void onStop() {

        mUtil.printLog(DEBUG, TAG, "[onStop]");
        super.onStop();
    }

    /**
     * Back 버튼 처리
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        mUtil.printLog(DEBUG, TAG, "[onKeyDown] keyCode : " + keyCode);

        // The back key is always reported as handled; other keys take the framework's answer.
        boolean result = true;

        switch (keyCode) {

            // The hardware back key finishes with App.RES_CODE_APP_QUIT, while the on-screen back
            // button finishes with RESULT_CANCELED, so the starting activity can tell the two
            // apart by result code.
            case KeyEvent.KEYCODE_BACK:
                // 화면 종료
                actFinish(App.RES_CODE_APP_QUIT);
                break;

            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * on activity result
     * 다른 activity 로부터 전달받은 결과
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        mUtil.printLog(DEBUG, TAG, "[onActivityResult] requestCode : " + requestCode + ", resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 권한 요청에 대한 사용자 응답
     * @param requestCode  권한 체크 시 전달된 request code와 비교
     * @param permissions  요청된 권한
     * @param grantResults 요청에 대한 사용자 응답 결과.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        mUtil.printLog(DEBUG, TAG, "[onRequestPermissionsResult]");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 화면 종료
     */
    private void actFinish(int nResult)
    {
        mUtil.printLog(DEBUG, TAG, "[actFinish] type : " + nResult);

        // The result must be set before finish so it reaches the activity that started this
        // screen.
        setResult(nResult);
        finish();
    }

    /**
     * 뷰 생성 및 초기화
     */
    @SuppressLint("WrongViewCast")
    private void initView()
    {
        mUtil.printLog(DEBUG, TAG, "[initView]");

        // Window features must be requested before setContentView, which is why this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.act_my_device_list);

        mBtnBack = findViewById(R.id.nav_btn_back);
        mTextNavTitle = findViewById(R.id.text_nav_title);
        // Plain title until refreshList replaces it with the title plus the device count.
        mTextNavTitle.setText( getString(R.string.act_my_device_list));

        mRvMyDevice = findViewById(R.id.recycle_view_my_device);

        if ( App.ENABLE_AD_VIEW) {
            mAdView = findViewById(R.id.ad_view);
            // The banner is shown only when ads are enabled; otherwise mAdView stays null.
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 버튼 클릭 이벤트
     */
    private void setBtnClickListener()
    {
        mUtil.printLog(DEBUG, TAG, "[setBtnClickListener]");

        // The on-screen back arrow closes with RESULT_CANCELED rather than the quit code used by
        // the hardware key.
        mBtnBack.setOnClickListener((View view) -> {

            mUtil.printLog(DEBUG, TAG, "[setBtnClickListener] mBtnBack pressed");
            // 화면 종료
            actFinish(RESULT_CANCELED);
        });
    }

    /**
     * 디바이스 삭제 다이얼로그
     * @param myDevice
     */
    private void showDeleteDeviceDlg( MyDevice myDevice )
    {
        mUtil.printLog(DEBUG, TAG, "[showDeleteDeviceDlg]");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The MAC address is the dialog title and also the key used below to find the rows to
        // delete.
        builder.setTitle( myDevice.getMacAddress());

        String tempName = myDevice.getName();

        // A null or empty name shows the not-applicable text, the same rule the list rows use.
        if ( tempName == null || tempName.length() < 1) {
            tempName = getString(R.string.text_not_applicable);
        }

        // Builds the delete prompt followed by two bracketed lines, one with the name label and
        // name and one with the nickname label and nickname; a null nickname prints as the text
        // null.
        builder.setMessage( String.format( Locale.getDefault(), "%s\n(%s %s)\n(%s %s)",
                getString(R.string.msg_delete_device),
                getString(R.string.text_device_name), tempName,
                getString(R.string.text_device_nickname), myDevice.getNickname()));

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {

            mUtil.printLog(DEBUG, TAG, "[showDeleteDeviceDlg] yes");
            dialog.dismiss();

            // Reloads from the database rather than using the on-screen rows, so the match below
            // is made against the current stored entries.
            mMyDeviceList.clear();
            if ( mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
                // 토스트
                mUtil.showLongToast(this, getString(R.string.msg_cannot_load_my_device_list));
            } else {
                for (MyDevice item : mMyDeviceList) {
                    // Matches by MAC address ignoring case and deletes by the row's database
                    // index. Every matching row is deleted and each shows its own toast; with no
                    // match no toast appears and the list is only refreshed.
                    if (myDevice.getMacAddress().compareToIgnoreCase(item.getMacAddress()) == 0) {
                        // deleteMyDevice returns DBM.ERR_DB_SUCCESS on success; any other value
                        // is treated as failure.
                        if ( mDBM.deleteMyDevice(item.getIdx()) == DBM.ERR_DB_SUCCESS) {
                            // 등록된 디바이스 삭제 성공
                            mUtil.showLongToast(this, getString(R.string.msg_delete_device_success));
                        } else {
                            // 등록된 디바이스 삭제 실패
                            mUtil.showLongToast(this, getString(R.string.msg_delete_device_failed));
                        }
                    }
                }
                // 목록 새로고침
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
     * 목록 새로고침
     */
    private synchronized void refreshList()
    {
        mUtil.printLog(DEBUG, TAG, "[refreshList]");

        // Emptied first so rows are never appended to old entries; after a failed read the list
        // holds only what getMyDeviceList added.
        mMyDeviceList.clear();

        if ( mDBM.getMyDeviceList(mMyDeviceList) != DBM.ERR_DB_SUCCESS) {
            // 토스트
            mUtil.showLongToast(this, getString(R.string.msg_cannot_load_my_device_list));
        }

        // Next the title is rebuilt as the screen name plus the row count, for example "... (3)"
        // for three devices, and the adapter is told the whole list changed.
        mUtil.printLog(DEBUG, TAG, "[refreshList] mMyDeviceList : " + mMyDeviceList.size());

        // 타이틀 refresh
        mTextNavTitle.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.act_my_device_list), mMyDeviceList.size()));

        // 목록 다시 불러오기
        mMyDeviceListAdapter.notifyDataSetChanged();
    }

    /**
     * 배너 광고 설정 및 광고 Listener
     */
    private void initMobileAd()
    {
        mUtil.printLog(DEBUG, TAG, "[initMobileAd]");

        // The callbacks only log; none of them changes state or retries a failed load.
        mAdListener = new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mUtil.printLog(DEBUG, TAG, "[AdListener] [onAdClosed]");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                super.onAdFailedToLoad(loadAdError);
                // The failure logs pass the negated debug flag, unlike the other callbacks here.
                mUtil.printLog(!DEBUG, TAG, "[AdListener] [onAdFailedToLoad] failCode : " + loadAdError.getCode());

                // The no-fill code means no ad was available for the request, and it gets its own
                // log line apart from other errors.
                if ( loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL ) {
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

        // 광고 이벤트 Listener
        mAdView.setAdListener(mAdListener);

        // 광고 Request
        mAdRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd so events from the first load are reported.
        mAdView.loadAd(mAdRequest);
    }

    /**
     * 등록된 디바이스 목록 Adapter
     */
    public class MyDeviceListAdapter extends RecyclerView.Adapter<MyDeviceListAdapter.MyDeviceListAdapterViewHolder> {

        /**
         * The same list object as the activity's mMyDeviceList.
         */
        private final ArrayList<MyDevice> mList;

        public class MyDeviceListAdapterViewHolder extends RecyclerView.ViewHolder {

            protected LinearLayout layoutTvc;
            protected AppCompatTextView textMacAddressLeft;
            protected AppCompatTextView textMacAddressRight;
            protected AppCompatTextView textDeviceNameLeft;
            protected AppCompatTextView textDeviceNameRight;
            protected Button btnDelete;
            protected AppCompatTextView textDeviceNicknameLeft;
            protected AppCompatTextView textDeviceNicknameRight;

            public MyDeviceListAdapterViewHolder(View view)
            {
                super(view);

                layoutTvc = view.findViewById(R.id.layout_tvc);
                textMacAddressLeft = view.findViewById(R.id.text_static_mac_address);
                textMacAddressRight = view.findViewById(R.id.text_mac_address);
                textDeviceNameLeft = view.findViewById(R.id.text_static_device_name);
                textDeviceNameRight = view.findViewById(R.id.text_device_name);
                btnDelete = view.findViewById(R.id.btn_delete);
                textDeviceNicknameLeft = view.findViewById(R.id.text_static_device_nickname);
                textDeviceNicknameRight = view.findViewById(R.id.text_device_nickname);

                // Row taps only log the position. NO_POSITION is skipped because the row may be
                // being removed or not yet laid out.
                view.setOnClickListener(v -> {

                    int position = getAbsoluteAdapterPosition();

                    if (position != RecyclerView.NO_POSITION) {
                        mUtil.printLog(DEBUG, TAG, "[MyDeviceListAdapterViewHolder] [onClick] position : " + position);
                    }
                });
            }
        }

        public MyDeviceListAdapter(ArrayList<MyDevice> list)
        {
            mList = list;
        }

        @NonNull
        @Override
        public MyDeviceListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view;

            // Inflated with attachToRoot false because the RecyclerView adds the row itself.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tvc_act_my_device_list, parent, false);

            return new MyDeviceListAdapterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyDeviceListAdapterViewHolder holder, final int position)
        {
            MyDevice data = mList.get(position);

            // A null entry leaves the recycled holder showing whatever it displayed last.
            if (data != null) {

                // 디바이스 삭제 버튼 클릭 이벤트
                holder.btnDelete.setId(position);
                holder.layoutTvc.setBackgroundResource(R.drawable.bg_rect_my_device);

                // Just above, the button's view id is overwritten with the row position, and the
                // click reads it back to pick the device from mMyDeviceList, which is the same
                // list as mList. For example, the third row's button gets id 2.
                holder.btnDelete.setOnClickListener(view -> {

                    mUtil.printLog(DEBUG, TAG, "[MyDeviceListAdapter] btnDelete pressed, position : " + view.getId());
                    showDeleteDeviceDlg(mMyDeviceList.get(view.getId()));
                });

                holder.textMacAddressLeft.setText(getString(R.string.text_mac_address));
                holder.textMacAddressRight.setText(data.getMacAddress());

                holder.textDeviceNameLeft.setText(getString(R.string.text_device_name));

                String deviceName = data.getName();

                // A null or empty name shows the not-applicable text instead.
                if ( deviceName != null && deviceName.length() > 0) {
                    holder.textDeviceNameRight.setText(data.getName());
                } else {
                    holder.textDeviceNameRight.setText(getString(R.string.text_not_applicable));
                }

                holder.textDeviceNicknameLeft.setText(getString(R.string.text_device_nickname));
                // The nickname is shown as stored, with no fallback.
                holder.textDeviceNicknameRight.setText(data.getNickname());
            }
        }

        /**
         * Returns 0 for a null list; onCreate passes in the non-null mMyDeviceList.
         */
        @Override
        public int getItemCount()
        {
            // 아이템 개수 반환
            return mList != null ? mList.size() : 0;
        }
    }
}
