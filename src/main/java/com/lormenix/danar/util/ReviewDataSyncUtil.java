/*
 * Runs a step-by-step sync of pump history over Bluetooth through one shared instance, whose
 * mSyncState selects the request syncMachine sends next. Each request step registers
 * mBtCommListener and writes one packet. The listener then runs on the Handler's thread: it checks
 * that the reply type matches the current state, stores what later steps need, advances mSyncState
 * and calls syncMachine again. The order is time-change flag, pump time, upload mode 1, then
 * either one all-history read or ten per-category reads, then upload mode 0, an optional flag
 * clear, and finally SUCCESS or FAIL, which reset the shared fields to idle. A repeating progress
 * tick and a 3 s kill timer run on the same Handler alongside the packet flow.
 */
package com.lormenix.danar.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.lormenix.anydana.R;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_Pump_Time;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Alarm;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_All_History;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Basal;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Base;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Blood_Glucose;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Bolus;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Carbohydrate;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Daily;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Get_User_Time_Change_Flag;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Prime;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Refill;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_History_Upload_Mode;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Suspend;
import com.lormenix.anydana.data.packet.review.DanaR_Packet_Review_Temporary;
import com.lormenix.anydana.widget.i_ProgressAction;
import com.belvivo.util.PrefUtil;

import java.util.Calendar;

/**
 * All sync state lives in instance fields of the one shared instance, so only one sync can run at
 * a time; startSync enforces this by refusing any start while mSyncState is not NONE.
 */
public class ReviewDataSyncUtil {

    /**
     * Created lazily by the first getInstance call and then reused for the life of the process,
     * along with the context passed on that first call.
     */
    private static ReviewDataSyncUtil mInstance = null;
    /**
     * NONE is idle and the only state in which startSync accepts a request. SUCCESS and FAIL are
     * end states that syncMachine turns back into NONE straight away. Every other value names both
     * the request syncMachine sends and the reply packet type that the listener waits for in that
     * state.
     */
    private static enum SYNC_STATE {NONE, SUCCESS, FAIL, GET_TIME_CHANGE_FLAG, GET_PUMP_TIME, SET_UPLOAD_MODE, GET_ALL_HISTORY,
                                    GET_BOLUS, GET_DAILY, GET_PRIME, GET_REFILL, GET_BLOOD_GLUCOSE, GET_CARBOHYDRATE, GET_TEMPORARY, GET_SUSPEND, GET_ALARM, GET_BASAL, SET_NORMAL_MODE, CLEAR_TIME_CHANGE_FLAG};

    //**************************************************************************************************************************
    //-제약사항
    // 1. Process 다이얼로그는 Activity에서 띄워진 다이얼로그를 이어받아서 처리하기 때문에 데이터 동기화 진행에 Activity가 필요
    //**************************************************************************************************************************

    private View mParentsView = null;
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that creates the
     * singleton. Every reply handler, progress tick and kill timer runs there, which keeps all
     * reads and writes of mSyncState on that one thread.
     */
    private Handler mHandler = new Handler();

    /**
     * This view is passed to showRateProgress when the GET_TIME_CHANGE_FLAG step opens the
     * progress dialog, so it has to be set before startSync if the dialog needs it.
     */
    public void setmParentsView(View mParentsView) {
        this.mParentsView = mParentsView;
    }

    /**
     * On the first call the instance keeps this context for string lookups, preferences and
     * Bluetooth access. Later calls never replace that context; they only swap in the new context
     * as the progress sink when it implements i_ProgressAction, so the dialog follows the most
     * recent caller.
     */
    public static ReviewDataSyncUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ReviewDataSyncUtil(context);
        } else {
            if (context instanceof i_ProgressAction) {
                ((ReviewDataSyncUtil) mInstance).setProgressAction(((i_ProgressAction) context));
            }
        }

        return mInstance;
    }

    private Context mContext = null;
    /**
     * Receives every dialog call. syncMachine dereferences it in NONE, SUCCESS, FAIL and
     * GET_TIME_CHANGE_FLAG, and mProgressRun on every tick, so a context implementing
     * i_ProgressAction must have reached getInstance before startSync is called.
     */
    private i_ProgressAction mProgressAction = null;


    /**
     * Private, so instances come only from getInstance; the progress sink is taken from the
     * context only when it implements i_ProgressAction, and otherwise stays null until
     * setProgressAction is called.
     */
    private ReviewDataSyncUtil(Context context) {
        mContext = context;

        if (context instanceof i_ProgressAction) {
            setProgressAction(((i_ProgressAction) context));
        }

        mIsSyncing = false;
    }

    public void setProgressAction(i_ProgressAction progressAction) {
        mProgressAction = progressAction;
    }

    private boolean mIsSyncing = false;
    public boolean isSyncing() {
        return mIsSyncing;
    }

    /**
     * Called with true only when SET_NORMAL_MODE or CLEAR_TIME_CHANGE_FLAG finish without the kill
     * timer having fired. Each failure path calls it with false before moving to FAIL, and a
     * refused startSync calls it with false at once.
     */
    public static interface OnReviewDataSyncComplete {
        public abstract void onReviewDataSyncComplete(boolean success);
    }

    private OnReviewDataSyncComplete mOnReviewDataSyncComplete = null;

    /**
     * Current step. syncMachine reads it to choose the request, and the reply handler reads it to
     * decide which packet type it accepts, so every caller sets it before calling syncMachine.
     */
    private SYNC_STATE mSyncState = SYNC_STATE.NONE;

    /**
     * Returns true and begins only when idle. While any step is in progress it returns false, and
     * the rejected caller's listener gets false at once; the running sync keeps its own listener
     * and carries on untouched.
     */
    public boolean startSync(OnReviewDataSyncComplete completeListener) {
        boolean isStart = false;
        if (mSyncState == SYNC_STATE.NONE) {
            // 처리 순서
            // 1. 시간 변경 플래그 읽기
            // 2. 펌프시간 읽기
            // 3. 히스토리 데이터 업로드 모드 변경
            // 4. 히스토리 데이터 읽기
            // 5. 히스토리 데이터 업로드 모드 원래상태로 돌리기 ( 단, 펌프시간을 내부 히스토리 최종시간으로 적용해야 함)
            // 6. 시간 변경 플래그가 처음 읽은게 0이 아니면, 리뷰 플래그 클리어 시키기


            // 초기화
            syncMachine(); // 혹시나 해서 진행정보 초기화

            // 리스너 연결
            mOnReviewDataSyncComplete = completeListener;

            // The first syncMachine call above runs the NONE branch, which clears the counters,
            // timers and mOnReviewDataSyncComplete. The listener is therefore attached only after
            // that reset, and the state is then moved on so the second call sends the first
            // request.
            mSyncState = SYNC_STATE.GET_TIME_CHANGE_FLAG;

            syncMachine();
            isStart = true;
        } else {
            if (completeListener != null) {
                completeListener.onReviewDataSyncComplete(false);
            }
        }

        return isStart;
    }

    // 시간 변경 플래그 및 펌프시간 읽기 등에 쓰기 위한 시간 설정
    private int mTimeChangeFlag = 0;
    /**
     * Both mTimeChangeFlag above and mPumpTime live for one sync only: they are set by the first
     * two replies and set back to 0 by NONE, SUCCESS and FAIL.
     */
    private long mPumpTime = 0;

    /**
     * Counts the history records stored during this sync, one per accepted data packet in either
     * read path. Each progress tick shows it through changeCountProgress, and NONE, SUCCESS and
     * FAIL reset it to 0.
     */
    private int mHistoryCount = 0;

    /**
     * Progress window for the current step: mProgressRun raises NOW_PROGRESS by one per tick and
     * clamps it into MIN_PROGRESS..MAX_PROGRESS. Steps that set only MAX_PROGRESS keep the
     * previous MIN and NOW, so the bar carries on from where the earlier step left it.
     */
    private int MAX_PROGRESS = 100;
    private int MIN_PROGRESS = 0;
    private int NOW_PROGRESS = 0;

    /**
     * Sends the request for the current mSyncState, or for NONE, SUCCESS and FAIL tears the run
     * down. It never waits for a reply: the listener calls back into it once the matching packet
     * arrives, so each call does exactly one step.
     */
    private void syncMachine() {

        switch (mSyncState) {
            // Resets without showing a result. startSync runs this before every start, so
            // counters, timers, the listener and the flags of an earlier run cannot leak into the
            // new one.
            case NONE:
                mHistoryCount = 0;

                // Stops the repeating progress tick and any pending kill timer. Without this, the
                // tick keeps reposting itself every 10 ms after the run has ended.
                mHandler.removeCallbacks(mProgressRun);
                mHandler.removeCallbacks(mGetHistoryDelayKillRun);

                mProgressAction.hideProgress();
                // Success 혹은 Fail 메시지가 나갈 뒤로는 이 변수들은 초기화
                mOnReviewDataSyncComplete = null;

                mTimeChangeFlag = 0;
                mPumpTime = 0;

                isGetHistoryDelayKill = false;
                break;

            // Shows the success text and falls back to NONE. Whoever set SUCCESS has already
            // called the listener, so here the listener reference is only dropped.
            case SUCCESS:
                mHistoryCount = 0;
                mHandler.removeCallbacks(mProgressRun);
                mHandler.removeCallbacks(mGetHistoryDelayKillRun);
                // Success Toast
                // 로그가 남았다는 것만 이걸로 표시 ( 진행시작 다이얼로그 사라지고, 성공이냐 아니냐를 보여준다)
                mProgressAction.hideSuccessProgress(mContext.getString(R.string.str_234));

                mSyncState = SYNC_STATE.NONE;

                // Success 혹은 Fail 메시지가 나갈 뒤로는 이 변수들은 초기화
                mOnReviewDataSyncComplete = null;

                mTimeChangeFlag = 0;
                mPumpTime = 0;

                isGetHistoryDelayKill = false;
                break;

            // Same teardown as SUCCESS but with the fail text. Each caller reports false to the
            // listener before choosing FAIL, because the reference is cleared here and no later
            // step can reach it.
            case FAIL:
                mHistoryCount = 0;
                mHandler.removeCallbacks(mProgressRun);
                mHandler.removeCallbacks(mGetHistoryDelayKillRun);
                // Fail Toast
                // 로그가 남았다는 것만 이걸로 표시 ( 진행시작 다이얼로그 사라지고, 성공이냐 아니냐를 보여준다 )
                mProgressAction.hideFailProgress(mContext.getString(R.string.str_235));

                mSyncState = SYNC_STATE.NONE;

                // Success 혹은 Fail 메시지가 나갈 뒤로는 이 변수들은 초기화
                mOnReviewDataSyncComplete = null;

                mTimeChangeFlag = 0;
                mPumpTime = 0;

                isGetHistoryDelayKill = false;
                break;

            // The only step that opens the dialog and starts the 10 ms progress tick; the window
            // runs from 0 to 5. It then asks the pump for the user time-change flag.
            case GET_TIME_CHANGE_FLAG:
                // 시간 변경 여부 플래그 읽기
                MAX_PROGRESS = 5;
                MIN_PROGRESS = 0;
                NOW_PROGRESS = 0;

                mProgressAction.showRateProgress(mContext.getString(R.string.str_233), mParentsView);
                // 다이얼로그 보여주기 ( 동기화 진행중 메시지 다이얼로그 )
                mHandler.postDelayed(mProgressRun, 10);

                // Every request step adds mBtCommListener again, and the reply handler removes it
                // once the expected packet has arrived.
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_Get_User_Time_Change_Flag flag_packet = new DanaR_Packet_Review_Get_User_Time_Change_Flag();
                BTCommUtil.getInstance(mContext).writeBTComm(flag_packet);
                break;

            // Window 5..10. The reply becomes mPumpTime, which is later saved as the start time
            // for the next run.
            case GET_PUMP_TIME:
                // 펌프시간 읽기
                MAX_PROGRESS = 10;
                MIN_PROGRESS = 5;
                NOW_PROGRESS = 5;

                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Option_Get_Pump_Time pump_time_packet = new DanaR_Packet_Option_Get_Pump_Time();
                BTCommUtil.getInstance(mContext).writeBTComm(pump_time_packet);
                break;

            // Sets upload mode 1 before any history read; upload mode 0 is sent back in
            // SET_NORMAL_MODE. No progress fields are set here, so the 5..10 window from
            // GET_PUMP_TIME stays in use.
            case SET_UPLOAD_MODE:
                // 업로드 모드 설정
                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_Set_History_Upload_Mode upload_mode_packet = new DanaR_Packet_Review_Set_History_Upload_Mode(1);
                BTCommUtil.getInstance(mContext).writeBTComm(upload_mode_packet);
                break;

            // One request covering all history since the start time. It is used when the
            // CONNECT_STATE_BT bit is not set in the connect state, with a progress window of
            // 15..95.
            case GET_ALL_HISTORY:
                // 히스토리 동기화 ( 종류 중에 / 모든내용 가져오기 패킷 )
                MAX_PROGRESS = 95;
                MIN_PROGRESS = 15;
                NOW_PROGRESS = 15;

                // 시간설정
                // 마지막 시간이 기록되어 있지 않다면 2000년 1월 1일 0시 0분 0초
                String device_address_get_all = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                // The start time is the date saved under this device address, but only when one is
                // stored and the flag read at the start is 0 or below. Otherwise the calendar is
                // set to the fixed start below.
                long last_date_millis_get_all = PrefUtil.getInstance(mContext).getLong("PREF_KEY_HISTORY_LAST_DATE_" + device_address_get_all, 0);
                Calendar calendar_last_date_get_all = Calendar.getInstance();

                if (last_date_millis_get_all != 0 && mTimeChangeFlag <= 0) {
                    calendar_last_date_get_all.setTimeInMillis(last_date_millis_get_all);
                } else {
                    // Calendar.set leaves MILLISECOND at its current value, but only whole-second
                    // fields are sent, so the milliseconds have no effect on the request.
                    calendar_last_date_get_all.set(2000,0,1,0,0,0);
                }

                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_All_History all_history_packet = new DanaR_Packet_Review_All_History(
                        calendar_last_date_get_all.get(Calendar.YEAR) - 2000, calendar_last_date_get_all.get(Calendar.MONTH) + 1, calendar_last_date_get_all.get(Calendar.DAY_OF_MONTH)
                        , calendar_last_date_get_all.get(Calendar.HOUR_OF_DAY), calendar_last_date_get_all.get(Calendar.MINUTE), calendar_last_date_get_all.get(Calendar.SECOND));

                // The packet built above carries the start as six small fields: year minus 2000
                // and a 1-based month. A Calendar YEAR of 2017 with MONTH 11 therefore goes out as
                // 17 and 12, while day, hour, minute and second pass through unchanged.
                BTCommUtil.getInstance(mContext).writeBTComm(all_history_packet);
                break;

            // Per-category path. Each state asks for one kind of history from the same start time,
            // and the reply handler chains them in the order Bolus, Daily, Prime, Refill, Blood
            // Glucose, Carbohydrate, Temporary, Suspend, Alarm, Basal.
            case GET_BOLUS:
            case GET_DAILY:
            case GET_PRIME:
            case GET_REFILL:
            case GET_BLOOD_GLUCOSE:
            case GET_CARBOHYDRATE:
            case GET_TEMPORARY:
            case GET_SUSPEND:
            case GET_ALARM:
            case GET_BASAL:
                // 히스토리 동기화 ( 종류 중에 / 1개 가져오기 패킷 )

                // 시간설정
                // 마지막 시간이 기록되어 있지 않다면 2000년 1월 1일 0시 0분 0초
                String device_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                long last_date_millis = PrefUtil.getInstance(mContext).getLong("PREF_KEY_HISTORY_LAST_DATE_" + device_address, 0);
                Calendar calendar_last_date = Calendar.getInstance();

                if (last_date_millis != 0 && mTimeChangeFlag <= 0) {
                    calendar_last_date.setTimeInMillis(last_date_millis);
                } else {
                    calendar_last_date.set(2000,0,1,0,0,0);
                }

                // Extra guard used only on this path. A saved date with a year before 2000 would
                // make a negative year field, for example 1999 giving -1, so it is moved up to the
                // fixed start.
                if ( calendar_last_date.get(Calendar.YEAR) < 2000) {
                    calendar_last_date.set(2000,0,1,0,0,0);
                }

                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_Base history_packet = null;
                // Each category raises only MAX_PROGRESS: 30 for Bolus, then 5 more per category
                // up to 70 for Alarm, then 95 for Basal. MIN stays at 5 and NOW carries on from
                // the pump-time step, so the bar climbs one stage per category.
                switch (mSyncState) {
                    case GET_BOLUS:
                        MAX_PROGRESS = 30;
                        history_packet = new DanaR_Packet_Review_Bolus(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_DAILY:
                        MAX_PROGRESS = 35;
                        history_packet = new DanaR_Packet_Review_Daily(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_PRIME:
                        MAX_PROGRESS = 40;
                        history_packet = new DanaR_Packet_Review_Prime(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_REFILL:
                        MAX_PROGRESS = 45;
                        history_packet = new DanaR_Packet_Review_Refill(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_BLOOD_GLUCOSE:
                        MAX_PROGRESS = 50;
                        history_packet = new DanaR_Packet_Review_Blood_Glucose(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_CARBOHYDRATE:
                        MAX_PROGRESS = 55;
                        history_packet = new DanaR_Packet_Review_Carbohydrate(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_TEMPORARY:
                        MAX_PROGRESS = 60;
                        history_packet = new DanaR_Packet_Review_Temporary(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_SUSPEND:
                        MAX_PROGRESS = 65;
                        history_packet = new DanaR_Packet_Review_Suspend(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_ALARM:
                        MAX_PROGRESS = 70;
                        history_packet = new DanaR_Packet_Review_Alarm(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                    case GET_BASAL:
                        MAX_PROGRESS = 95;
                        history_packet = new DanaR_Packet_Review_Basal(
                                calendar_last_date.get(Calendar.YEAR) - 2000, calendar_last_date.get(Calendar.MONTH) + 1, calendar_last_date.get(Calendar.DAY_OF_MONTH)
                                , calendar_last_date.get(Calendar.HOUR_OF_DAY), calendar_last_date.get(Calendar.MINUTE), calendar_last_date.get(Calendar.SECOND));
                        break;
                }

                // history_packet stays null only if the inner switch matched no case. The run then
                // stops as a failure, and the listener is told false first.
                if (history_packet != null) {
                    BTCommUtil.getInstance(mContext).writeBTComm(history_packet);
                } else {
                    BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                    if (mOnReviewDataSyncComplete != null) {
                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                    }

                    mSyncState = SYNC_STATE.FAIL;

                    syncMachine();
                }
                break;

            // Sends upload mode 0 with a window of 95..99. It is reached after the last read ends,
            // or from the kill timer while the BT connect bit is still set.
            case SET_NORMAL_MODE:
                // 일반 모드 설정

                MAX_PROGRESS = 99;
                MIN_PROGRESS = 95;
                NOW_PROGRESS = 95;

                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_Set_History_Upload_Mode normal_mode_packet = new DanaR_Packet_Review_Set_History_Upload_Mode(0);
                BTCommUtil.getInstance(mContext).writeBTComm(normal_mode_packet);
                break;

            // Entered only when the time-change flag read at the start was above 0. It asks the
            // pump to clear that flag before the run can finish.
            case CLEAR_TIME_CHANGE_FLAG:
                // 리뷰용 시간 변경 플래그 클리어

                MAX_PROGRESS = 99;

                BTCommUtil.getInstance(mContext).addBTCommListener(mBtCommListener);

                // 요청 패킷
                DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear time_change_flag_clear_packet = new DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear();
                BTCommUtil.getInstance(mContext).writeBTComm(time_change_flag_clear_packet);
                break;

            default:
                break;
        }
    }

    /**
     * Set by the kill timer. It stops SET_NORMAL_MODE from saving the last-read date and turns the
     * listener result into false; NONE, SUCCESS and FAIL reset it.
     */
    private boolean isGetHistoryDelayKill = false;

    /**
     * Reposts itself every 10 ms until NONE, SUCCESS or FAIL remove it. For example, in
     * GET_TIME_CHANGE_FLAG NOW_PROGRESS goes 1, 2, up to 5 within about 50 ms and then holds at 5
     * until a later step widens the window.
     */
    private Runnable mProgressRun = new Runnable() {
        @Override
        public void run() {

            NOW_PROGRESS ++;

            // The upper clamp holds the bar at the step's ceiling while that step waits for its
            // reply. The lower clamp lifts it when a step has set MIN above the current value.
            if (NOW_PROGRESS > MAX_PROGRESS)
            {
                NOW_PROGRESS = MAX_PROGRESS;
            }
            else if (NOW_PROGRESS < MIN_PROGRESS)
            {
                NOW_PROGRESS = MIN_PROGRESS;
            }

            mProgressAction.changeRateProgress(NOW_PROGRESS);
            mProgressAction.changeCountProgress(mHistoryCount);
            // 다음번에 진행
            mHandler.postDelayed(mProgressRun, 10);
        }
    };

    /**
     * Receives packets from BTCommUtil, drops nulls and non-responses, and posts the rest to
     * mHandler so the state switch runs on the Handler's thread. A packet whose type does not
     * match the current state is ignored, and the listener stays registered for the next one.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTResponseData(DanaR_Packet_Base packet) {
            if (packet == null || packet.isResponse() == false) return;

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (mSyncState) {

                        case GET_BOLUS:
                        case GET_DAILY:
                        case GET_PRIME:
                        case GET_REFILL:
                        case GET_BLOOD_GLUCOSE:
                        case GET_CARBOHYDRATE:
                        case GET_TEMPORARY:
                        case GET_SUSPEND:
                        case GET_ALARM:
                        case GET_BASAL:
                            // Per-category reply. Error 0 with isEnd closes the category, error 0
                            // without isEnd is one history record, and any other error fails the
                            // whole sync.
                            if (packet instanceof DanaR_Packet_Review_Base) {

                                DanaR_Packet_Review_Base historyPacket = (DanaR_Packet_Review_Base)packet;

                                if (historyPacket.getError() == 0) {

                                    if (historyPacket.isEnd()) {



                                        // The listener and the kill timer are both removed before
                                        // moving on, so a late record or a timeout cannot act on
                                        // the category that just ended.
                                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                        // 데이터 전송 종료 딜레이 킬 삭제
                                        mHandler.removeCallbacks(mGetHistoryDelayKillRun);

                                        // Posted as a separate message, so the work that moves to
                                        // the next step runs only after this reply handler has
                                        // returned.
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                // 하나의 카테고리를 불러오더라도 상위 동기화와 함께 사용되므로 중간 업로드 모드는 처리해야 함
                                                if (mSyncState == SYNC_STATE.GET_BASAL) {
                                                    BTCommUtil.getInstance(mContext).runKeepAlive();

                                                    Thread thread = new Thread() {
                                                        @Override
                                                        public void run() {
                                                            DBAdapter db = new DBAdapter(mContext);
                                                            db.APPLY_ADD_DANAHISTORY();

                                                            mHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // 다음 단계
                                                                    mSyncState = SYNC_STATE.SET_NORMAL_MODE;

                                                                    syncMachine();
                                                                }
                                                            });
                                                        }
                                                    };

                                                    thread.start();
                                                    return;
                                                }

                                                // 블루투스 리스너를 재설정한다.
                                                // 이유: 꼭 진행중일때만 리스너를 등록하게 되는게 아니므로, 업로드 모드 설정 응답을 받기위해 따로 리스너를 등록해야 한다.
                                                BTCommUtil.getInstance(mContext).addBTCommListener(new BTCommUtil.onBTCommListener() {
                                                    @Override
                                                    public void onBTConnect(boolean isConnect, boolean isConnecting, boolean isConnected, boolean isConnectError, BluetoothDevice connectDevice, boolean isChangedBond) {

                                                    }

                                                    @Override
                                                    public void onBTResponseData(DanaR_Packet_Base packet) {
                                                        if (packet == null || packet.isResponse() == false) return;

                                                        // Only the upload-mode reply counts here. This
                                                        // one-off listener removes itself, so it acts once
                                                        // per category, and then the next category is chosen
                                                        // on the Handler's thread.
                                                        if (packet instanceof DanaR_Packet_Review_Set_History_Upload_Mode) {
                                                            BTCommUtil.getInstance(mContext).removeBTCommListener(this);

                                                            mHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Advances one category in the fixed order. The
                                                                    // status carried by this upload-mode reply is not
                                                                    // checked.
                                                                    switch (mSyncState) {
                                                                        case GET_BOLUS:
                                                                            mSyncState = SYNC_STATE.GET_DAILY;
                                                                            break;

                                                                        case GET_DAILY:
                                                                            mSyncState = SYNC_STATE.GET_PRIME;
                                                                            break;

                                                                        case GET_PRIME:
                                                                            mSyncState = SYNC_STATE.GET_REFILL;
                                                                            break;

                                                                        case GET_REFILL:
                                                                            mSyncState = SYNC_STATE.GET_BLOOD_GLUCOSE;
                                                                            break;

                                                                        case GET_BLOOD_GLUCOSE:
                                                                            mSyncState = SYNC_STATE.GET_CARBOHYDRATE;
                                                                            break;

                                                                        case GET_CARBOHYDRATE:
                                                                            mSyncState = SYNC_STATE.GET_TEMPORARY;
                                                                            break;

                                                                        case GET_TEMPORARY:
                                                                            mSyncState = SYNC_STATE.GET_SUSPEND;
                                                                            break;

                                                                        case GET_SUSPEND:
                                                                            mSyncState = SYNC_STATE.GET_ALARM;
                                                                            break;

                                                                        case GET_ALARM:
                                                                            mSyncState = SYNC_STATE.GET_BASAL;
                                                                            break;

                                                                        case GET_BASAL:
                                                                            mSyncState = SYNC_STATE.SET_NORMAL_MODE;
                                                                            break;

                                                                        // Any state outside the category chain ends the run
                                                                        // as a failure, and the listener is told false
                                                                        // before FAIL is set.
                                                                        default:
                                                                            // 절대 여기로 올 수 없게 만들 것

                                                                            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                                                            if (mOnReviewDataSyncComplete != null) {
                                                                                mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                                                                            }

                                                                            mSyncState = SYNC_STATE.FAIL;
                                                                            break;
                                                                    }

                                                                    syncMachine();
                                                                }
                                                            });

                                                        }
                                                    }
                                                });

                                                // 업로드 모드 설정
                                                DanaR_Packet_Review_Set_History_Upload_Mode upload_mode_packet = new DanaR_Packet_Review_Set_History_Upload_Mode(1);
                                                // Sends upload mode 1 again between categories. Its
                                                // reply is what the one-off listener above waits for
                                                // before the next category request goes out.
                                                BTCommUtil.getInstance(mContext).writeBTComm(upload_mode_packet);
                                            }
                                        });
                                    } else {

                                        // Only records with at least 10 bytes of history data are
                                        // stored. Shorter data packets neither count nor restart
                                        // the kill timer.
                                        if (historyPacket.getHistoryData() != null && historyPacket.getHistoryData().length >= 10) {
                                            // 데이터 전송 종료 딜레이 킬 삭제
                                            mHandler.removeCallbacks(mGetHistoryDelayKillRun);
                                            // 데이터 전송 종료 딜레이 생성
                                            mHandler.postDelayed(mGetHistoryDelayKillRun, 3000);

                                            // Each stored record restarts the 3000 ms kill timer
                                            // above. Reading therefore ends on its own if no
                                            // further record arrives within 3 s, and each record
                                            // adds one to the count shown by the progress tick.
                                            mHistoryCount += 1;

                                            // 다음 데이터 수신에 지장없도록 킵얼라이브 시간을 리셋
                                            BTCommUtil.getInstance(mContext).resetKeepAliveTime();

                                            // 가져온 히스토리는 DB 버퍼에 추가만 해놓는다 ( 실제 반영은 중간 업로드 설정을 원복한 후에 한다 )
                                            String device_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                            DBAdapter db = new DBAdapter(mContext);
                                            // Records go to ADD_DANAHISTORY with the device
                                            // address, one packet at a time. APPLY_ADD_DANAHISTORY
                                            // is called only after the Basal end packet or the
                                            // all-history end packet, not after a kill-timer stop.
                                            db.ADD_DANAHISTORY(device_address, historyPacket.getHistoryData());
                                        }
                                    }
                                } else {
                                    // A non-zero error from the pump stops the whole sync, not
                                    // just this category: the listener gets false and the run
                                    // moves to FAIL.
                                    BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                    if (mOnReviewDataSyncComplete != null) {
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                                    }

                                    mSyncState = SYNC_STATE.FAIL;
                                    syncMachine();
                                }
                            }
                            break;

                        // Stores the pump's flag. A value above 0 both forces the history start
                        // back to the fixed start and adds the CLEAR_TIME_CHANGE_FLAG step before
                        // the run finishes.
                        case GET_TIME_CHANGE_FLAG:
                            if (packet instanceof DanaR_Packet_Review_Get_User_Time_Change_Flag) {

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                DanaR_Packet_Review_Get_User_Time_Change_Flag timeChangePacket = (DanaR_Packet_Review_Get_User_Time_Change_Flag)packet;
                                mTimeChangeFlag = timeChangePacket.getUserTimeChangeFlag();

                                // 다음 단계
                                mSyncState = SYNC_STATE.GET_PUMP_TIME;

                                syncMachine();
                            }
                            break;

                        case GET_PUMP_TIME:
                            if (packet instanceof DanaR_Packet_Option_Get_Pump_Time) {

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                // The pump sends the year as an offset from 2000 and a 1-based
                                // month, the reverse of the request encoding. Fields 17 and 12
                                // become Calendar year 2017 with MONTH 11.
                                DanaR_Packet_Option_Get_Pump_Time pumpTimePacket = (DanaR_Packet_Option_Get_Pump_Time)packet;

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(pumpTimePacket.getYear() + 2000, pumpTimePacket.getMonth() - 1, pumpTimePacket.getDay(),
                                        pumpTimePacket.getHour(), pumpTimePacket.getMin(), pumpTimePacket.getSec());

                                // Saved at SET_NORMAL_MODE, unless the kill timer fired, as the next
                                // sync's start. Because it is read before the history, the next
                                // read begins at the pump time taken before this read.
                                mPumpTime = calendar.getTimeInMillis();

                                // 다음 단계
                                mSyncState = SYNC_STATE.SET_UPLOAD_MODE;

                                syncMachine();
                            }
                            break;

                        case SET_UPLOAD_MODE:
                            if (packet instanceof DanaR_Packet_Review_Set_History_Upload_Mode) {

                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                DanaR_Packet_Review_Set_History_Upload_Mode uploadModePacket = (DanaR_Packet_Review_Set_History_Upload_Mode)packet;

                                // Status 0 means the mode change was accepted. The connect state
                                // then chooses ten per-category reads when the CONNECT_STATE_BT
                                // bit is set, or one all-history read otherwise; any other status
                                // fails the run.
                                if (uploadModePacket.getStatus() == 0) {

                                    // 어차피 전 과정을 하나만 하든 다 하든 히스토리 수집하는 동안 모드를 변경하고 바꾸기 때문에
                                    // 여기에서도 블루투스 연결에 따라 다르게 동작을 시켜준다

                                    // 업로드 모드는 블루투스 연결상태에서만 설정이 가능하기 때문에 여기에 들어왔다면 이미 블루투스 연결인건 알 수 있지만, 다른곳에서 동기화할때를
                                    // 대비해 한번 더 체크를 해준다
                                    if ((BTCommUtil.getInstance(mContext).getBtConnectState() & BTCommUtil.CONNECT_STATE_BT) == BTCommUtil.CONNECT_STATE_BT) {
                                        // 다음 단계
                                        mSyncState = SYNC_STATE.GET_BOLUS;
                                    } else {
                                        // 다음 단계
                                        mSyncState = SYNC_STATE.GET_ALL_HISTORY;
                                    }

                                    syncMachine();
                                } else {
                                    // 어차피 연속하는 것은 SUCCESS나 FAIL로 각각 나뉘기 때문에 USER_CANCEL을 보낼 일이 없다

                                    if (mOnReviewDataSyncComplete != null) {
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                                    }

                                    mSyncState = SYNC_STATE.FAIL;
                                    syncMachine();
                                }
                            }
                            break;

                        // Same record, end and error handling as the per-category path, but with
                        // no length check on the history data. The end packet goes straight to the
                        // DB apply and then to SET_NORMAL_MODE.
                        case GET_ALL_HISTORY:
                            if (packet instanceof DanaR_Packet_Review_All_History) {
                                DanaR_Packet_Review_All_History allHistoryPacket = (DanaR_Packet_Review_All_History)packet;
                                if (allHistoryPacket.getError() == 0) {

                                    if (allHistoryPacket.isEnd()) {

                                        BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                        mHandler.removeCallbacks(mGetHistoryDelayKillRun);

                                        // runKeepAlive is called before the DB apply thread
                                        // starts, and resetKeepAliveTime after each record, in
                                        // both history paths.
                                        BTCommUtil.getInstance(mContext).runKeepAlive();

                                        // APPLY_ADD_DANAHISTORY runs off the Handler's thread. The
                                        // state change is posted back, so syncMachine still runs
                                        // on the Handler's thread.
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                DBAdapter db = new DBAdapter(mContext);
                                                db.APPLY_ADD_DANAHISTORY();

                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // 다음 단계
                                                        mSyncState = SYNC_STATE.SET_NORMAL_MODE;

                                                        syncMachine();
                                                    }
                                                });
                                            }
                                        };

                                        thread.start();
                                    } else {

                                        // 데이터 전송 종료 딜레이 킬 삭제
                                        mHandler.removeCallbacks(mGetHistoryDelayKillRun);
                                        // 데이터 전송 종료 딜레이 생성
                                        mHandler.postDelayed(mGetHistoryDelayKillRun, 3000);

                                        // Counted like a per-category record; the progress tick
                                        // shows the running total.
                                        mHistoryCount += 1;

                                        // 다음 데이터 수신에 지장없도록 킵얼라이브 시간을 리셋
                                        BTCommUtil.getInstance(mContext).resetKeepAliveTime();

                                        // 가져온 히스토리는 DB 버퍼에 추가만 해놓는다 ( 실제 반영은 중간 업로드 설정을 원복한 후에 한다 )
                                        String device_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                        DBAdapter db = new DBAdapter(mContext);
                                        db.ADD_DANAHISTORY(device_address, allHistoryPacket.getHistoryData());
                                    }
                                } else {

                                    BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

                                    if (mOnReviewDataSyncComplete != null) {
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                                    }

                                    mSyncState = SYNC_STATE.FAIL;
                                    syncMachine();
                                }
                            }
                            break;

                        case SET_NORMAL_MODE:
                            if (packet instanceof DanaR_Packet_Review_Set_History_Upload_Mode) {
                                // Any upload-mode reply ends the read; its status is not checked.
                                // Unless the kill timer cut the read short, the last-read date is
                                // saved before branching, so both the clear-flag path and the
                                // direct success path keep it.
                                BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);
                                // 히스토리 쓰고 바로 중간 업로드 모드 설정해야 하나 ???

                                // 리뷰 하는 중에 시간변경이 일어났다고 하면, 히스토리 가져와야 한다.
                                // 펌프 시간으로 모두 업데이트 해버리면 안된다.
                                // 히스토리 자체를 읽을 시간을 설정하나, 현재 폰의 시간을 설정하나 별 차이는 없다 ( 고로 굳이 펌프시간 안읽기도 가능 / 스캔 완료 시점에 펌프시간을 읽는 형태로 개선 필요 )

                                // 데이터가 완료되었다면 여기서 즉각적으로 마지막 읽은 시간을 업데이트 해준다
                                String device_address = PrefUtil.getInstance(mContext).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS");
                                // Stores mPumpTime under the per-device key that both history
                                // paths read on the next run. A stored value of 0 would make the
                                // next run fall back to the fixed start.
                                if (!isGetHistoryDelayKill) {
                                    PrefUtil.getInstance(mContext).put("PREF_KEY_HISTORY_LAST_DATE_" + device_address, mPumpTime);
                                }

                                // 시간 변경 플래그가 0이 아니면, 리뷰 플래그 클리어 시키기
                                // 들어온 패킷이 성공이건 실패건 어차피 시간변경 플래그가 있다면 여기서 리뷰 플래그 클리어 시킬 것
                                if (mTimeChangeFlag > 0) {
                                    // 다음 단계
                                    mSyncState = SYNC_STATE.CLEAR_TIME_CHANGE_FLAG;

                                    syncMachine();
                                } else {
                                    // SUCCESS / FAIL 나눠서 넣기
                                    if (mOnReviewDataSyncComplete != null) {
                                        // Reports true unless the kill timer ended the read. In
                                        // that case the listener gets false while the state
                                        // machine still goes through SUCCESS.
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(!isGetHistoryDelayKill);
                                    }

                                    mSyncState = SYNC_STATE.SUCCESS;
                                    syncMachine();
                                }
                            }
                            break;

                        case CLEAR_TIME_CHANGE_FLAG:
                            if (packet instanceof DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear) {
                                DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear timeChangeFlagClearPacket = (DanaR_Packet_Review_Set_User_Time_Change_Flag_Clear)packet;

                                // Status 0 finishes the run through SUCCESS, with the same
                                // kill-timer rule for the listener result; any other status
                                // reports false and moves to FAIL.
                                if (timeChangeFlagClearPacket.getStatus() == 0) {

                                    // SUCCESS / FAIL 나눠서 넣기
                                    if (mOnReviewDataSyncComplete != null) {
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(!isGetHistoryDelayKill);
                                    }

                                    mSyncState = SYNC_STATE.SUCCESS;
                                    syncMachine();
                                } else {
                                    if (mOnReviewDataSyncComplete != null) {
                                        mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                                    }

                                    mSyncState = SYNC_STATE.FAIL;
                                    syncMachine();
                                }
                            }
                            break;
                    }
                }
            });
        }

        // Connection events are not used here; the sync reacts only to reply packets and to the
        // kill timer.
        @Override
        public void onBTConnect(boolean isConnect, boolean isConnecting, boolean isConnected, boolean isConnectError, BluetoothDevice connectDevice, boolean isChangedBond) {

        }
    };

    /**
     * Fires when no history record has arrived for 3000 ms during a history read. It marks the run
     * as cut short and stops listening for history. If the BT connect bit is still set it sends
     * upload mode 0 through SET_NORMAL_MODE; otherwise it fails the run.
     */
    private Runnable mGetHistoryDelayKillRun = new Runnable() {
        @Override
        public void run() {

            // Removing its own pending callbacks drops any other queued copy, so the timeout is
            // handled once per run.
            mHandler.removeCallbacks(mGetHistoryDelayKillRun);

            // 킬 타이머가 동작했다면 히스토리를 받았던 패킷의 답신을 아직 받지 않은 상태이기 때문에
            // 무조건 모드를 바꾸는 행위를 통해 답신을 유도해야 한다.
            //(현재 블루투스 연결 상태로는 아무리 block을 해도 답장은 못온다)

            BTCommUtil.getInstance(mContext).removeBTCommListener(mBtCommListener);

            isGetHistoryDelayKill = true;

            // Without the BT bit no mode request is attempted: the listener gets false and the run
            // goes straight to FAIL.
            if ((BTCommUtil.getInstance(mContext).getBtConnectState() & BTCommUtil.CONNECT_STATE_BT) == BTCommUtil.CONNECT_STATE_BT) {
                mSyncState = SYNC_STATE.SET_NORMAL_MODE;
                syncMachine();
            } else {

                if (mOnReviewDataSyncComplete != null) {
                    mOnReviewDataSyncComplete.onReviewDataSyncComplete(false);
                }

                mSyncState = SYNC_STATE.FAIL;
                syncMachine();
            }
        }
    };
}
