/*
 * Tests the glucose sensor feature with no pump connected: the settings screen, the service,
 * record storage, calibration, notifications, the graph and the review. Every test starts the app
 * again. The sensor settings screen is opened directly on the _RootView with a newly built
 * user-option packet. The transmitter is bound by tapping its serial in the device list. Results
 * are read back from three places: the DBAdapter database (cycles, raw records, calibration rows,
 * reference glucose), the shadowed NotificationManager under ids 10001 and 10002, and the
 * displayed views. Most checks wait whole multiples of TransmitterStandIn.INTERVAL_MS of host time
 * for records to arrive.
 */
package com.lormenix.anydana;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.data.packet.option.DanaR_Packet_Option_Get_User_Option;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.cgms.w_CGMRealtimeGraph;
import com.lormenix.anydana.screen.review.v_Review_CGMS;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.anydana.service.POCTechService;
import com.lormenix.poctech.cgms.database.DBAdapter;
import com.lormenix.poctech.cgms.database.dataclass.DBData_CalData;
import com.lormenix.poctech.cgms.database.dataclass.DBData_Cycle;
import com.lormenix.poctech.cgms.database.dataclass.DBData_RawData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import host.Host;
import host.TransmitterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Holds only constants and static helpers. All state lives in the app, its preferences and its
 * sensor database.
 */
@RunWith(RobolectricTestRunner.class)
public class CgmTest {
    /**
     * Every database query here uses this address to select the transmitter's cycles, records and
     * calibration rows.
     */
    private static final String MAC = TransmitterStandIn.ADDRESS;
    /**
     * The id of the service's status notification. The id after it belongs to the request for a
     * reference glucose, and opening that notification opens POCTechReqRefBGActivity.
     */
    private static final int STATUS_ID = 10001;
    private static final int REQ_REFBG_ID = 10002;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a new DBAdapter on every call, so each query is made through a fresh adapter.
     */
    private static DBAdapter db() {
        return new DBAdapter(app());
    }

    /** The app started, permissions granted, the start-up notice closed. */
    private static Host start() {
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(2000);
        host.waitForPopup(5000);   // the notice comes from the server
        // The notice is closed only when its "Do not show again" text is found.
        if (host.find("Do not show again") != null) host.tap("Close");
        return host;
    }

    /** v_Setting_Sensor, opened as v_Setting does once the pump has sent its user options. */
    private static void openSensorSettings(Host host) {
        // Adds the screen the same way v_Setting does, but without the pump. The packet is newly
        // constructed and carries no data from a pump.
        _RootView root = (_RootView) ((MainActivity) host.activity()).getSelectView();
        root.addVisibleView(Const.ChildViewKey.v_Setting_Sensor,
                new v_Setting_Sensor.vsd_Setting_Sensor(new DanaR_Packet_Option_Get_User_Option()), null,
                BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
        host.waitMs(1000);
    }

    /** Sensor settings, use switched on, the transmitter picked from the list and bound. */
    private static Host startWithTransmitter() {
        // Order matters here: use must be switched on before the device row can list and bind the
        // transmitter.
        Host host = start();
        openSensorSettings(host);
        host.tap("switch_onoff");
        host.waitMs(500);
        host.tap("cw_device");
        host.waitMs(1000);
        host.tap(TransmitterStandIn.SERIAL);
        host.waitMs(2000);
        return host;
    }

    private static String subtitle(Host host, String row) {
        // Finds the row by its id and reads the text of its txt_subtitle child. The row must be a
        // ViewGroup that has that child.
        return ((TextView) ((ViewGroup) host.find(row)).findViewById(R.id.txt_subtitle)).getText().toString();
    }

    private static String title(Host host, String row) {
        return ((TextView) ((ViewGroup) host.find(row)).findViewById(R.id.txt_title)).getText().toString();
    }

    private static Notification notification(int id) {
        // Returns null when nothing is posted under the id. notificationText() and the assertNull
        // checks depend on this.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String notificationText(int id) {
        Notification n = notification(id);
        return n == null ? null : Host.notificationText(n);
    }

    private static int indexOf(Host host, int id) {
        // Gives the position of the notification in the host's list, which is what
        // openNotification and tapNotification take.
        return host.notifications().indexOf(notification(id));
    }

    private static List<DBData_RawData> records() {
        // Only the raw records of the newest cycle are returned, so records of an earlier sensor
        // are left out. When no cycle exists yet, the list is empty.
        DBData_Cycle cycle = db().GET_LAST_CYCLE(MAC);
        return cycle == null ? new ArrayList<>() : db().GET_RAWDATA_LIST_WITH_CYCLE(cycle.getId());
    }

    private static List<Integer> numbers(List<DBData_RawData> list) {
        List<Integer> out = new ArrayList<>();
        for (DBData_RawData r : list) out.add(r.getDataNo());
        // The record numbers are sorted so that a comparison with range() does not depend on the
        // order in which they are stored.
        Collections.sort(out);
        return out;
    }

    private static List<Integer> range(int from, int to) {
        // Both ends are included: range(0, 2) gives [0, 1, 2], and from > to gives an empty list.
        List<Integer> out = new ArrayList<>();
        for (int i = from; i <= to; i++) out.add(i);
        return out;
    }

    /** Enters a reference glucose in mg/dL through the sensor settings row and its popup. */
    private static void enterRefGlucose(Host host, int mgdl) {
        host.tap("cw_refglucose");
        host.waitMs(500);
        ((SeekBar) host.find("seekbar_updown")).setProgress(mgdl);
        host.waitMs(200);
        host.tap("OK");
        host.waitMs(500);
    }

    /**
     * Lets the transmitter send records until one carries a calibration. The app's clock is the
     * JVM's wall clock and records carry whole minutes, so a record counts as after the reference
     * glucose once the wall clock has passed into the next minute; this waits until then.
     */
    private static DBData_CalData waitForCalibration(Host host) {
        // Checks once per interval, at most 30 times, and returns the newest calibration row. The
        // return after fail is never reached. Java still needs it because fail is an ordinary
        // method.
        for (int i = 0; i < 30; i++) {
            host.waitMs(TransmitterStandIn.INTERVAL_MS);
            DBData_CalData last = db().GET_CALDATA_WITH_LASTDATA(MAC);
            if (last != null) return last;
        }
        fail("no record was calibrated");
        return null;
    }

    //////////////////////////////////////////////////////////
    // Sensor settings
    //////////////////////////////////////////////////////////
    @Test
    public void useSwitchStartsServiceAndAddsTileAndOffUndoesBoth() {
        // Switching on starts POCTechService, adds CGMS_MONITOR to the quick-menu preference and
        // posts the str_703 status. Switching off must undo all three.
        Host host = start();
        openSensorSettings(host);
        assertNull(host.service(POCTechService.class));

        host.tap("switch_onoff");
        assertNotNull(host.service(POCTechService.class));
        assertTrue(PrefUtil.getInstance(app()).getString("PREF_KEY_SEL_QUICK_MENU", "").contains("CGMS_MONITOR"));
        assertEquals("CGMS | " + app().getString(R.string.str_703), notificationText(STATUS_ID));

        host.tap("switch_onoff");
        assertNull(host.service(POCTechService.class));
        assertFalse(PrefUtil.getInstance(app()).getString("PREF_KEY_SEL_QUICK_MENU", "").contains("CGMS_MONITOR"));
        assertNull(notification(STATUS_ID));
    }

    @Test
    public void deviceListShowsOnlyTransmittersAndPickingOneBindsAndFetchesItsRecords() {
        Host host = start();
        // Another BLE device nearby, advertising a heart-rate service (0x180D).
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(other).setName("HRM-0000001");
        // The added scan result carries the advertising bytes above, an RSSI of −50 and the
        // current elapsed time. The list must leave this device out and show the transmitter.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other,
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6, 3, 3, 0x0D, 0x18, 4, 9, 'H', 'R', 'M'}), -50, SystemClock.elapsedRealtimeNanos()));
        openSensorSettings(host);
        host.tap("switch_onoff");
        host.tap("cw_device");
        host.waitMs(1000);
        assertNotNull(host.find(TransmitterStandIn.SERIAL));
        assertNull(host.find("HRM-000000"));

        host.tap(TransmitterStandIn.SERIAL);
        host.waitMs(2000);
        // After the pick, the row shows the serial, the preference stores the address, the connect
        // row reads str_042, and records 0 to START_RECORDS − 1 are already stored.
        assertEquals(TransmitterStandIn.SERIAL, subtitle(host, "cw_device"));
        assertEquals(MAC, PrefUtil.getInstance(app()).getString("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS"));
        assertEquals(app().getString(R.string.str_042), title(host, "cw_connect"));
        assertEquals(range(0, TransmitterStandIn.START_RECORDS - 1), numbers(records()));
    }

    @Test
    public void connectRowDisconnectsAndConnectsAgain() {
        Host host = startWithTransmitter();
        // The connect row switches state. It confirms with str_266 and goes to str_004 when
        // disconnecting, then confirms with str_267 and goes back to str_042 when connecting.
        host.tap("cw_connect");
        assertNotNull(host.find(app().getString(R.string.str_266)));
        host.tap("OK");
        host.waitMs(500);
        assertEquals(app().getString(R.string.str_004), title(host, "cw_connect"));

        host.tap("cw_connect");
        assertNotNull(host.find(app().getString(R.string.str_267)));
        host.tap("OK");
        host.waitMs(1000);
        assertEquals(app().getString(R.string.str_042), title(host, "cw_connect"));
    }

    @Test
    public void sensorChangeStartsANewSensorWhoseRecordsOpenANewCycle() {
        Host host = startWithTransmitter();
        int oldCycle = db().GET_LAST_CYCLE(MAC).getId();
        host.tap("cw_sensorchange");
        host.waitMs(500);
        // The sensor change must not leave a progress display showing.
        assertFalse(((BaseActivity) host.activity()).isShowProgress());

        // After one interval, a new cycle exists and holds only record 0, so record numbering
        // starts again for each sensor.
        host.waitMs(TransmitterStandIn.INTERVAL_MS);
        assertTrue(db().GET_LAST_CYCLE(MAC).getId() != oldCycle);
        assertEquals(range(0, 0), numbers(records()));
    }

    @Test
    public void exportCopiesTheSensorDatabaseToDownloads() {
        Host host = startWithTransmitter();
        // The path is cut from the toast starting at its first '/'. The toast must equal str_709
        // formatted with that path, and the copied file must be the same length as the
        // POCTechCGMSDB database file.
        host.tap("cw_export_db");
        String toast = ShadowToast.getTextOfLatestToast().toString();
        String path = toast.substring(toast.indexOf('/'));
        assertEquals(app().getString(R.string.str_709, path), toast);
        assertEquals(app().getDatabasePath("POCTechCGMSDB").length(), new File(path).length());
    }

    //////////////////////////////////////////////////////////
    // Data
    //////////////////////////////////////////////////////////
    @Test
    public void recordsMissedOutOfRangeAreBackFilled() {
        Host host = startWithTransmitter();
        // While the transmitter is out of range for two intervals, no record past those fetched at
        // binding is stored.
        TransmitterStandIn.get().setInRange(false);
        host.waitMs(2 * TransmitterStandIn.INTERVAL_MS);
        assertEquals(range(0, TransmitterStandIn.START_RECORDS - 1), numbers(records()));

        // The service tries again each minute.
        TransmitterStandIn.get().setInRange(true);
        // 61 s of host time covers one of the service's retries, which come once a minute. Both
        // missed records are then filled in: the last number goes from START_RECORDS − 1 to
        // START_RECORDS + 1.
        host.waitMs(61000);
        assertEquals(range(0, TransmitterStandIn.START_RECORDS + 1), numbers(records()));
    }

    //////////////////////////////////////////////////////////
    // Calibration
    //////////////////////////////////////////////////////////
    @Test
    public void referenceGlucoseIsStoredAndOnlyFollowingRecordsGetValues() {
        Host host = startWithTransmitter();
        assertNull(db().GET_CALDATA_WITH_LASTDATA(MAC));

        enterRefGlucose(host, 108);
        // 108 mg/dL is stored as 108 / 18 = 6.0 mmol/L.
        assertEquals(6.0f, db().GET_REFBGDATA_WITH_PREVTIME(System.currentTimeMillis()).getBg(), 0.001f);
        assertTrue(subtitle(host, "cw_refglucose").endsWith("108 " + app().getString(R.string.str_031)));

        DBData_CalData first = waitForCalibration(host);
        // The first calibrated record is numbered at least START_RECORDS, so none of the records
        // fetched at binding were given a value.
        assertTrue(first.getRawdataDataNo() >= TransmitterStandIn.START_RECORDS);
        // The value is converted back to mg/dL and rounded half up: 6.0 × 18 + 0.5 = 108.5, which
        // is truncated to 108.
        assertEquals(108, (int) (first.getSg_noise_remove() * 18 + 0.5f));
        // none of the records from before the reference glucose got a value
        assertEquals(first.getRawdataDataNo(), db().GET_CALDATA_WITH_START_END(MAC, 0, System.currentTimeMillis()).get(0).getRawdataDataNo());
    }

    @Test
    public void aNewSensorGetsNoValuesFromTheOldSensorsReferenceGlucose() {
        Host host = startWithTransmitter();
        enterRefGlucose(host, 108);
        DBData_CalData old = waitForCalibration(host);
        host.tap("cw_sensorchange");
        // Three intervals after the change, the new cycle holds records 0 to 2, and the old
        // sensor's reference glucose must not have calibrated any of them.
        host.waitMs(3 * TransmitterStandIn.INTERVAL_MS);
        assertTrue(db().GET_LAST_CYCLE(MAC).getId() != old.getCycleId());
        assertEquals(range(0, 2), numbers(records()));
        // no calibration row at all in the new sensor's cycle
        assertNull(db().GET_CALDATA_WITH_LASTDATA(MAC));
    }

    //////////////////////////////////////////////////////////
    // Service notification
    //////////////////////////////////////////////////////////
    @Test
    public void notificationTellsBluetoothOffNoTransmitterAndNoData() throws Exception {
        Host host = start();
        openSensorSettings(host);
        host.tap("switch_onoff");
        assertEquals("CGMS | " + app().getString(R.string.str_703), notificationText(STATUS_ID));

        // With Bluetooth off, the status changes to str_702 at the service's next check, which
        // comes within 61 s. Bluetooth is turned back on before the transmitter is picked, and
        // binding then shows str_704.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.waitMs(61000);
        assertEquals("CGMS | " + app().getString(R.string.str_702), notificationText(STATUS_ID));
        // Tapping it asks, from the service, for Bluetooth to be turned on.
        host.openNotification(indexOf(host, STATUS_ID));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        host.tap("cw_device");
        host.waitMs(1000);
        host.tap(TransmitterStandIn.SERIAL);
        host.waitMs(2000);
        assertEquals("CGMS | " + app().getString(R.string.str_704), notificationText(STATUS_ID));
    }

    @Test
    public void notificationTellsWarmUpOfANewSensor() {
        Host host = startWithTransmitter();
        host.tap("cw_sensorchange");
        host.waitMs(TransmitterStandIn.INTERVAL_MS);
        enterRefGlucose(host, 108);
        DBData_CalData cal = waitForCalibration(host);
        // After a sensor change, the calibrated record is numbered below WETTING_RECORDS, so the
        // status reads as warming up (str_706).
        assertTrue(cal.getRawdataDataNo() < TransmitterStandIn.WETTING_RECORDS);
        assertEquals("CGMS | " + app().getString(R.string.str_706), notificationText(STATUS_ID));
    }

    @Test
    public void notificationShowsValueAgeAndTrendAndOpensChartAndSettings() throws Exception {
        Host host = startWithTransmitter();
        enterRefGlucose(host, 108);
        float before = waitForCalibration(host).getSg_noise_remove();
        // For example, "108mg/dL | (1 minute ago) | …". Either "minute" or "minutes" is accepted.
        assertTrue(notificationText(STATUS_ID).matches("108mg/dL \\| \\(\\d+ minutes? ago\\) \\| .*"));

        // A rising current. The filtered value first dips below the reference for a few records,
        // then climbs to a new level, so the arrow is read only once the newest value is clearly
        // (0.2 mmol/L) above the one before, at the next moment when two values lie in different
        // minutes.
        TransmitterStandIn.get().working = 900;
        ImageView arrow = null;
        boolean rising = false;
        // Checks at most 60 intervals. Once the newest value has gone more than 0.2 above the
        // earlier one, the rising flag stays true. The arrow is read only when the last two
        // calibration rows have different raw times.
        for (int i = 0; i < 60 && arrow == null; i++) {
            host.waitMs(TransmitterStandIn.INTERVAL_MS);
            List<DBData_CalData> values = db().GET_CALDATA_WITH_START_END(MAC, 0, System.currentTimeMillis());
            rising = rising || values.get(values.size() - 1).getSg_noise_remove() > before + 0.2f;
            if (rising && db().GET_CALDATA_WITH_LASTDATA(MAC).getRawdataTime() != db().GET_CALDATA_WITH_LASTPREVDATA(MAC).getRawdataTime()) {
                // Builds the notification's RemoteViews into a FrameLayout so that the arrow's
                // visibility and drawable can be checked.
                View v = notification(STATUS_ID).contentView.apply(app(), new FrameLayout(app()));
                arrow = v.findViewById(R.id.img_cgm_noti_arw);
            }
        }
        assertNotNull(arrow);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(R.drawable.icon_cgm_noti_up, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        // Tapping the notification's body opens the chart. Its settings button opens
        // POCTachSettingActivity, which shows the bound transmitter.
        host.openNotification(indexOf(host, STATUS_ID));
        assertTrue(host.activity() instanceof POCTachChartActivity);
        host.back();
        host.tapNotification(indexOf(host, STATUS_ID), "btn_cgm_noti_setting");
        assertTrue(host.activity() instanceof POCTachSettingActivity);
        assertEquals(TransmitterStandIn.SERIAL, subtitle(host, "cw_device"));
    }

    @Test
    public void refGlucoseRequestOpensEntryThatStoresTheValueAndCloses() throws Exception {
        Host host = startWithTransmitter();
        // The request for a reference glucose is posted right after binding, with the str_701
        // text.
        assertEquals("CGMS | " + app().getString(R.string.str_701), notificationText(REQ_REFBG_ID));

        host.openNotification(indexOf(host, REQ_REFBG_ID));
        assertTrue(host.activity() instanceof POCTechReqRefBGActivity);
        // Opening the request removes it. After OK, the app returns to MainActivity and stores 126
        // / 18 = 7.0.
        assertNull(notification(REQ_REFBG_ID));
        ((SeekBar) host.find("seekbar_updown")).setProgress(126);
        host.waitMs(200);
        host.tap("OK");
        host.waitMs(500);
        assertTrue(host.activity() instanceof MainActivity);
        assertEquals(7.0f, db().GET_REFBGDATA_WITH_PREVTIME(System.currentTimeMillis()).getBg(), 0.001f);
        assertTrue(subtitle(host, "cw_refglucose").endsWith("126 " + app().getString(R.string.str_031)));
    }

    //////////////////////////////////////////////////////////
    // Graph and review
    //////////////////////////////////////////////////////////
    @Test
    public void graphShowsValuesAndScaleAndPickersMoveTheWindow() throws Exception {
        Host host = startWithTransmitter();
        enterRefGlucose(host, 108);
        waitForCalibration(host);
        host.openNotification(indexOf(host, STATUS_ID));
        host.waitMs(1000);
        assertTrue(host.activity() instanceof POCTachChartActivity);
        host.draw();
        assertEquals("108", text(host, "txt_cgms_value"));

        // The selected scale is shown in black and the others in white.
        host.tap("txt_6hr");
        assertEquals(Color.BLACK, ((TextView) host.find("txt_6hr")).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) host.find("txt_3hr")).getCurrentTextColor());

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        host.tap("img_cgms_cal");
        find(host.topDialog().getWindow().getDecorView(), DatePicker.class)
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        host.tap("OK");
        host.waitMs(500);
        host.draw();
        // Calendar months start at 0, so 1 is added. For example, month 2 with day 5 gives
        // "….03.05".
        assertEquals(String.format("%04d.%02d.%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                text(host, "txt_cgms_date"));
        // no sensor value two days back
        assertFalse("108".equals(text(host, "txt_cgms_value")));

        // The clock button at the graph's top left opens the time picker.
        View graph = host.find("cgm_graph");
        // The touch lands 5 px inside the clock button, which takes up the top left xxh_25pixels
        // by xxh_25pixels of the graph. A down event and then an up event make the tap.
        int p = app().getResources().getDimensionPixelSize(R.dimen.xxh_25pixels) + 5;
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p, p, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p, p, 0));
        host.waitMs(500);
        TimePicker time = find(host.topDialog().getWindow().getDecorView(), TimePicker.class);
        // 15:30 is shown on a 12-hour clock as "3:30 ".
        time.setHour(15);
        time.setMinute(30);
        host.tap("OK");
        host.waitMs(500);
        host.draw();
        assertTrue(text(host, "txt_cgms_time"), text(host, "txt_cgms_time").startsWith("3:30 "));
        // A time on the whole minute shows that minute, never the one before.
        day.set(Calendar.HOUR_OF_DAY, 15);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Moves to 15:31, 15:32 and 15:33 at second 0. Each of them must show its own minute, for
        // example "3:31 ".
        for (int minute = 31; minute <= 33; minute++) {
            day.set(Calendar.MINUTE, minute);
            ((w_CGMRealtimeGraph) graph).goTimeMove(day.getTimeInMillis());
            host.draw();
            assertTrue(text(host, "txt_cgms_time"), text(host, "txt_cgms_time").startsWith("3:" + minute + " "));
        }
    }

    @Test
    public void reviewListsTheSensorValuesWhenTheSensorIsInUse() {
        Host host = startWithTransmitter();
        enterRefGlucose(host, 108);
        waitForCalibration(host);
        _RootView root = (_RootView) ((MainActivity) host.activity()).getSelectView();
        // Both review screens are added directly on the _RootView. v_Review must offer the str_310
        // entry, and v_Review_CGMS must list the value of 108.
        root.addVisibleView(Const.ChildViewKey.v_Review, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
        host.waitMs(1000);
        assertNotNull(host.find(app().getString(R.string.str_310)));

        root.addVisibleView(Const.ChildViewKey.v_Review_CGMS,
                new v_Review_CGMS.vsd_Review_CGMS(new DanaR_Packet_Option_Get_User_Option()), null,
                BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
        host.waitMs(1000);
        assertNotNull(host.find("108"));
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Searches depth first and returns the first view, the root included, that is an instance of
     * c. It returns null when there is none. Unlike grid() in the pump tests, it does not check
     * visibility.
     */
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }
}
