/*
 * Keeps a started, sticky service running while the CGM preference is on, and owns the single
 * foreground notification that reflects Bluetooth state, device setup and the latest glucose
 * reading. A 60-second handler loop, a Bluetooth state receiver and four POCTechBleUtil listeners
 * all lead into updateNotification, which rebuilds and reposts that notification. Notification
 * taps send PendingIntents back to this service with one of the action strings, and onStartCommand
 * turns each one into an activity launch, a refresh or a stop. The receiver and listeners are
 * attached in onCreate and detached in onDestroy, which also drops the BLE link.
 */
package com.lormenix.anydana.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.lormenix.anydana.POCTachChartActivity;
import com.lormenix.anydana.POCTachSettingActivity;
import com.lormenix.anydana.POCTechReqRefBGActivity;
import com.lormenix.anydana.R;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.TimeUtil;
import com.lormenix.poctech.cgms.POCTechBleUtil;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.belvivo.util.Logger;
import com.belvivo.util.PrefUtil;

public class POCTechService extends Service {
    private static final String TAG = POCTechService.class.getSimpleName();

    /**
     * Id passed to startForeground; every refresh reuses it, so each rebuild replaces the visible
     * notification in place instead of adding a new one.
     */
    private static final int FOREGROUND_SERVICE_ID = 10001;
    /**
     * Separate id for the REFBG request, so it can be shown alongside the foreground notification
     * and cancelled on its own when ACTION_REQ_REFBG_SHOW arrives.
     */
    private static final int REQ_REFBG_NOTI_ID = 10002;

    /**
     * Action strings are matched in onStartCommand, and the same values go on the PendingIntents
     * built here, so notification taps loop back into this service rather than opening screens
     * directly.
     */
    public static final String ACTION_START = "START";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_NOTI_UPDATE = "NOTI_UPDATE";

    public static final String ACTION_CHART_SHOW = "CHART_SHOW";
    public static final String ACTION_SETTING_SHOW = "SETTING_SHOW";
    public static final String ACTION_BT_SETTING_SHOW = "BT_SETTING_SHOW";
    public static final String ACTION_REQ_REFBG_SHOW = "REQ_REFBG_SHOW";

    /**
     * Set to the service itself in onCreate; this field and the helpers below stay null until
     * then, so updateNotification must not run before onCreate.
     */
    private Context mContext;
    private Logger Log;
    private PrefUtil mPrefUtil;
    private POCTechBleUtil mPOCTechBleUtil;

    /**
     * Created when the service object is built on the main thread, so the refresh runnable runs on
     * the main looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Refreshes, then reschedules itself 60,000 ms later; removing any pending copy first keeps
     * exactly one refresh queued even though onCreate also posts it.
     */
    private Runnable mNotiUpdateRun = new Runnable() {
        @Override
        public void run() {
            updateNotification();

            mHandler.removeCallbacks(mNotiUpdateRun);
            mHandler.postDelayed(mNotiUpdateRun, 60 * 1000);
        }
    };

    /**
     * Only adapter on/off changes are acted on; refreshing lets the notification switch to or away
     * from the Bluetooth-off message without waiting for the next timer tick.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                updateNotification();
            }
        }
    };

    /**
     * Every connect result, success or failure, triggers a refresh; the device argument is not
     * read.
     */
    private POCTechBleUtil.onBTConnectListener mOnBTConnectListener = new POCTechBleUtil.onBTConnectListener() {
        @Override
        public void onBTConnect(boolean result, BluetoothDevice connDevice) {
            updateNotification();
        }
    };

    /**
     * Posts a distinct tappable notification whose intent returns here as ACTION_REQ_REFBG_SHOW,
     * where the notification is cancelled and the REFBG activity opened.
     */
    private POCTechBleUtil.onReqRefBGDataListener mOnReqRefBGDataListener = new POCTechBleUtil.onReqRefBGDataListener() {
        @Override
        public void onReqRefBGDataListener() {
            Intent reqRefBGShowIntent = new Intent(mContext, POCTechService.class);
            reqRefBGShowIntent.setAction(ACTION_REQ_REFBG_SHOW);
            PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, reqRefBGShowIntent, 0);

            Notification notification = new Notification.Builder(mContext)
                    .setContentTitle(getString(R.string.str_700))
                    .setContentText(getString(R.string.str_701))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(REQ_REFBG_NOTI_ID, notification);
            }
        }
    };

    private POCTechBleUtil.onNewRawDataListener mOnNewRawDataListener = new POCTechBleUtil.onNewRawDataListener() {
        @Override
        public void onNewRawDataListener(int cnt) {
            // A count of zero is ignored, so an empty batch does not rebuild the notification.
            if (cnt > 0) {
                updateNotification();
            }
        }
    };

    private POCTechBleUtil.onNewBGDataListener mOnNewBGDataListener = new POCTechBleUtil.onNewBGDataListener() {
        @Override
        public void onNewBGDataListener(int cnt, long bgTime, float bgValue) {
            // Same rule for glucose results; bgTime and bgValue go unused because
            // updateNotification reads the latest calibrated record itself.
            if (cnt > 0) {
                updateNotification();
            }
        }
    };

    public POCTechService() { }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        Log = Logger.getInstance(mContext);
        mPrefUtil = PrefUtil.getInstance(mContext);
        mPOCTechBleUtil = POCTechBleUtil.getInstance(mContext);

        // A registration failure is swallowed so service creation still completes.
        try {
            registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception ignore) { /* already */ }

        // The same listener instances are passed to the matching remove calls in onDestroy,
        // pairing each add with its removal.
        mPOCTechBleUtil.addBTConnectListener(mOnBTConnectListener);
        mPOCTechBleUtil.addReqRefBGDataListener(mOnReqRefBGDataListener);
        mPOCTechBleUtil.addNewRawDataListener(mOnNewRawDataListener);
        mPOCTechBleUtil.addNewBGDataListener(mOnNewBGDataListener);

        // The first timed refresh comes after one minute; the immediate one usually arrives with
        // the ACTION_START command.
        mHandler.removeCallbacks(mNotiUpdateRun);
        mHandler.postDelayed(mNotiUpdateRun, 60 * 1000);

        Log.e(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // The timer is stopped first so no queued refresh can call startForeground while the
        // service is being torn down.
        mHandler.removeCallbacks(mNotiUpdateRun);

        mPOCTechBleUtil.removeBTConnectListener(mOnBTConnectListener);
        mPOCTechBleUtil.removeReqRefBGDataListener(mOnReqRefBGDataListener);
        mPOCTechBleUtil.removeNewRawDataListener(mOnNewRawDataListener);
        mPOCTechBleUtil.removeNewBGDataListener(mOnNewBGDataListener);

        try {
            unregisterReceiver(mReceiver);
        } catch (Exception ignore) { /* already */ }

        // Disconnect is skipped when the status reads 0, the same value at which
        // updateNotification issues a connect.
        if (mPOCTechBleUtil.getConnectStatus() != 0) {
            mPOCTechBleUtil.disconnect();
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible because START_STICKY lets the system restart the service
        // without redelivering one; that case only logs.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            Log.e(TAG, "onStartCommand = " + action);

            switch (action) {
                case ACTION_START:
                case ACTION_NOTI_UPDATE:
                    updateNotification();
                    break;
                case ACTION_CHART_SHOW:
                    // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK since there
                    // is no calling task; SINGLE_TOP reuses an instance already on top.
                    Intent chartIntent = new Intent(mContext, POCTachChartActivity.class);
                    chartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    mContext.startActivity(chartIntent);
                    break;
                case ACTION_SETTING_SHOW:
                    Intent settingIntent = new Intent(mContext, POCTachSettingActivity.class);
                    settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    mContext.startActivity(settingIntent);
                    break;
                case ACTION_BT_SETTING_SHOW:
                    // Opens the system prompt to turn Bluetooth on; this is the target of the
                    // Bluetooth-off notification.
                    Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    btEnableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    mContext.startActivity(btEnableIntent);
                    break;
                case ACTION_REQ_REFBG_SHOW:

                    // The request notification is removed before the screen opens, so one tap
                    // consumes it.
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(REQ_REFBG_NOTI_ID);
                    }

                    Intent reqRefBGActivityIntent = new Intent(mContext, POCTechReqRefBGActivity.class);
                    reqRefBGActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    mContext.startActivity(reqRefBGActivityIntent);
                    break;
                case ACTION_STOP:
                    // Reached only by a start command carrying ACTION_STOP; the static stopService
                    // helper ends the service without passing through here.
                    stopSelf();
                    break;

            }
        } else {
            Log.e(TAG, "onStartCommand no action");
        }

        return START_STICKY;
    }

    /**
     * Scans every running service and compares fully qualified class names, returning false when
     * none matches.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (POCTechService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startService(Context context) {
        // When the service is already running nothing is sent, so this call triggers no refresh.
        if (context != null && !isServiceRunning(context)) {
            Intent pocTechIntent = new Intent(context, POCTechService.class);
            pocTechIntent.setAction(POCTechService.ACTION_START);
            context.startService(pocTechIntent);
        }
    }

    public static void stopService(Context context) {
        if (context != null && isServiceRunning(context)) {
            Intent pocTechIntent = new Intent(context, POCTechService.class);
            pocTechIntent.setAction(POCTechService.ACTION_STOP);
            // Context.stopService delivers no command, so onStartCommand never sees this action;
            // the service ends through onDestroy.
            context.stopService(pocTechIntent);
        }
    }

    /**
     * Picks one notification in priority order: Bluetooth off, no saved device address, fresh
     * reading with a value, early data without a value, stale data during a sync, and finally a
     * generic fallback whenever no earlier case built one. The result always goes to
     * startForeground, which posts it and keeps the service in the foreground.
     */
    private void updateNotification() {
        if (mPrefUtil.getBoolean("PREF_KEY_CGM_POCTECH_USE")) {
            Notification notification = null;

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Checked first, so the Bluetooth-off message wins over every other state.
            if (!mBluetoothAdapter.isEnabled())
            {
                Intent settingIntent = new Intent(mContext, POCTechService.class);
                settingIntent.setAction(ACTION_BT_SETTING_SHOW);
                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                notification = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.str_700))
                        .setContentText(getString(R.string.str_702))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build();
            }

            if (notification == null) {
                String pocTechDeviceAddress = mPrefUtil.getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS");
                // Null and empty addresses both count as unconfigured and lead to the settings
                // screen.
                if (pocTechDeviceAddress == null || pocTechDeviceAddress.equals("")) {
                    Intent settingIntent = new Intent(mContext, POCTechService.class);
                    settingIntent.setAction(ACTION_SETTING_SHOW);
                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                    notification = new Notification.Builder(this)
                            .setContentTitle(getString(R.string.str_700))
                            .setContentText(getString(R.string.str_703))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .build();
                } else {
                    // Each refresh while the status reads 0 issues a connect to the saved address,
                    // so the minute timer also serves as a reconnect loop.
                    if (mPOCTechBleUtil.getConnectStatus() == 0) {
                        mPOCTechBleUtil.connect(pocTechDeviceAddress);
                    }
                    DBData_CalData calData = mPOCTechBleUtil.getLastCalData();
                    // Freshness is measured from the raw data time: 6 h is 21,600,000 ms, so a
                    // record 5 h old takes the reading branch and one 7 h old takes the sync
                    // branch below.
                    if (calData != null) {
                        // data is only shown if it is less than 6 hours old
                        if ((calData.getRawdataTime() + 3600 * 6 * 1000) > System.currentTimeMillis()) {
                            // A value of zero or below means no usable reading yet, so the reading
                            // layout is not built.
                            if (calData.getSg_noise_remove() > 0) {
                                Intent chartIntent = new Intent(mContext, POCTechService.class);
                                chartIntent.setAction(ACTION_CHART_SHOW);
                                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, chartIntent, 0);

                                Intent settingIntent = new Intent(mContext, POCTechService.class);
                                settingIntent.setAction(ACTION_SETTING_SHOW);
                                PendingIntent pendingSettingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                                // 0 stands for no arrow and stays 0 when there is no usable
                                // previous record; it hides the arrow view below.
                                int arrow_resource = 0;
                                DBData_CalData prevCalData = mPOCTechBleUtil.getLastPrevCalData();
                                if (prevCalData != null && prevCalData.getSg_noise_remove() > 0) {
                                    double slope = DanaUtil.glucoseCalculateSlope(calData.getSg_noise_remove(), calData.getRawdataTime(),
                                            prevCalData.getSg_noise_remove(), prevCalData.getRawdataTime());
                                    // Sample times are in milliseconds (they are compared with
                                    // currentTimeMillis), so multiplying by 60,000 expresses the
                                    // slope per minute; values are mmol/L and the arrow limits are
                                    // mg/dL per minute (as in v_Cgms_Graph), hence the 18.
                                    arrow_resource = DanaUtil.glucoseSlopeToSimpleArrowSymbol(slope * 1000 * 60 * 18);
                                }

                                // A custom layout replaces the standard title and text; tapping
                                // the body opens the chart while the separate button opens
                                // settings.
                                RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.noti_poctech_cgm);

                                // The stored value is multiplied by 18 and truncated toward zero:
                                // 5.5 gives 99.0 and the string 99mg/dL, with no space.
                                String cgmBgString = (int)(calData.getSg_noise_remove() * 18) + "mg/dL";

                                bigViews.setTextViewText(R.id.txt_cgm_noti_value, cgmBgString);
                                bigViews.setTextViewText(R.id.txt_cgm_noti_date, "(" + TimeUtil.getAgoDateString(mContext, calData.getRawdataTime()) + ")");

                                if (arrow_resource == 0) {
                                    bigViews.setViewVisibility(R.id.img_cgm_noti_arw, View.GONE);
                                } else {
                                    bigViews.setViewVisibility(R.id.img_cgm_noti_arw, View.VISIBLE);
                                    bigViews.setImageViewResource(R.id.img_cgm_noti_arw, arrow_resource);
                                }
                                bigViews.setOnClickPendingIntent(R.id.btn_cgm_noti_setting, pendingSettingIntent);

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
                                builder.setSmallIcon(R.drawable.ic_launcher);
                                builder.setContent(bigViews);
                                builder.setContentIntent(pendingIntent);
                                notification = builder.build();
                            } else {
                                // Only records numbered up to 20 get the early message; a
                                // valueless record numbered 21 or higher leaves notification null
                                // and falls to the generic fallback.
                                if (calData.getRawdataDataNo() <= 20) {
                                    Intent settingIntent = new Intent(mContext, POCTechService.class);
                                    settingIntent.setAction(ACTION_SETTING_SHOW);
                                    PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                                    notification = new Notification.Builder(this)
                                            .setContentTitle(getString(R.string.str_700))
                                            .setContentText(getString(R.string.str_706))
                                            .setContentIntent(pendingIntent)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .build();
                                }
                            }
                        } else {
                            // Stale data yields the sync message only while the status is 2 and a
                            // sync is running; otherwise the fallback applies.
                            if (mPOCTechBleUtil.getConnectStatus() == 2 && mPOCTechBleUtil.isDataSync()) {
                                Intent settingIntent = new Intent(mContext, POCTechService.class);
                                settingIntent.setAction(ACTION_SETTING_SHOW);
                                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                                notification = new Notification.Builder(this)
                                        .setContentTitle(getString(R.string.str_700))
                                        .setContentText(getString(R.string.str_707))
                                        .setContentIntent(pendingIntent)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .build();
                            }
                        }
                    }
                }
            }

            // Catches every path that built nothing, including the case where there is no
            // calibrated record at all.
            if (notification == null) {
                Intent settingIntent = new Intent(mContext, POCTechService.class);
                settingIntent.setAction(ACTION_SETTING_SHOW);
                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, settingIntent, 0);

                notification = new Notification.Builder(this)
                        .setContentTitle(getString(R.string.str_700))
                        .setContentText(getString(R.string.str_704))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .build();
            }

            // Called on every refresh, not only the first; reposting with the same id updates what
            // is shown.
            startForeground(FOREGROUND_SERVICE_ID, notification);
        } else {
            // With the preference off the service shuts itself down through the static helper,
            // which first confirms it is running.
            stopService(mContext);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start commands.
        return null;
    }
}
