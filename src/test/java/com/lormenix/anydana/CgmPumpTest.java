/*
 * Connects the app to the PumpStandIn pump and then checks the glucose sensor screens that can be
 * reached from the main menu. connected() follows the start-up flow: it grants permissions, closes
 * the notice if one is shown, selects the pump and enters its password. The helpers find the
 * visible screen through MainActivity's _RootView. They also find the menu grid by searching the
 * visible views depth first, and they turn each grid item into its displayed title so that a tile
 * can be tapped by its string resource. The first test is one ordered path, and each step uses the
 * state that the step before it left. The second test writes the quick-menu preference before
 * start-up.
 */
package com.lormenix.anydana;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;

import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.common.p_ListSelect;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.anydana.screen.cgms.v_Cgms_Graph;
import com.lormenix.anydana.screen.cgms.w_CGMRealtimeGraph;
import com.lormenix.anydana.screen.review.v_Review;
import com.lormenix.anydana.screen.review.v_Review_CGMS;
import com.lormenix.anydana.screen.setting.v_Setting;
import com.lormenix.anydana.screen.setting.v_Setting_Sensor;
import com.lormenix.danar.util.SharedAddMenu;
import com.lormenix.poctech.cgms.database.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.Host;
import host.PumpStandIn;
import host.TransmitterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The glucose sensor's screens as they are reached with a pump connected: tiles, graph, review, bolus. */
@RunWith(RobolectricTestRunner.class)
public class CgmPumpTest {
    // ---------------------------------------------------------------- connecting (as PumpLinkTest)
    private static Host connected() {
        // Each step waits in host time before the next one, so that the screen, popup or device
        // list it needs has time to appear. The order is fixed: permissions, the optional notice,
        // the device list, the pump by name, then the password.
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(3000);
        PumpStandIn pump = pump();
        host.waitForPopup(5000);   // the notice comes from the server
        // The notice may or may not be shown. Its left button is tapped only when its content view
        // is present, so start-up goes on in both cases.
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(pump.name);
        host.waitMs(10000);
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(1000);
        return host;
    }

    /**
     * Looks the pump up by CLASSIC_ADDRESS. The connection helper and the tests both reach it
     * through this method.
     */
    private static PumpStandIn pump() {
        return PumpStandIn.get(PumpStandIn.CLASSIC_ADDRESS);
    }

    /**
     * Casts the activity's selected view to _RootView, so this only works while host.activity() is
     * a MainActivity whose selected view is a root view.
     */
    private static BaseView visible(Host host) {
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static String string(Host host, int res) {
        return host.activity().getString(res);
    }

    // ---------------------------------------------------------------- the grid (as TilesTest)
    private static List<String> tiles(Host host) {
        // Lists the displayed titles in adapter order, so an index in this list is also an adapter
        // position. An item whose title id is 0 is listed by its item key instead. When no visible
        // grid is found, the list is empty.
        List<String> out = new ArrayList<>();
        AdapterView<?> grid = grid(host.activity().getWindow().getDecorView());
        for (int i = 0; grid != null && i < grid.getCount(); i++) {
            clsAdd_Menu_Item item = (clsAdd_Menu_Item) grid.getItemAtPosition(i);
            out.add(item.getM_sTitle_Id() == 0 ? item.getM_sItem_Key() : string(host, item.getM_sTitle_Id()));
        }
        return out;
    }

    /**
     * Searches the view tree depth first and returns the first AdapterView whose id is gridview. A
     * subtree that is not VISIBLE is skipped as a whole, so a grid on a hidden screen is never
     * returned.
     */
    private static AdapterView<?> grid(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof AdapterView && v.getId() == R.id.gridview) return (AdapterView<?>) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    private static void tapTile(Host host, int title) {
        AdapterView<?> grid = grid(host.activity().getWindow().getDecorView());
        // The assertion also proves that grid is not null, because tiles() returns an empty list
        // when no grid is found.
        int pos = tiles(host).indexOf(string(host, title));
        assertTrue("no tile " + string(host, title) + " in " + tiles(host), pos >= 0);
        // performItemClick needs the child view, and child indexes count from the first visible
        // position. For example, a tile at position 5 with first visible position 2 is child 3.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, grid.getItemIdAtPosition(pos));
        host.waitMs(3000);
    }

    /** Waits (looper time) until the visible screen is of class c. */
    private static void waitFor(Host host, Class<?> c) {
        // Polls at most 300 times with 100 ms between polls, which is 30 s of host time. On
        // failure, the assertion message is the class name of the screen that is actually visible.
        for (int t = 0; t < 300 && !c.isInstance(visible(host)); t++) host.waitMs(100);
        assertTrue(visible(host).getClass().getSimpleName(), c.isInstance(visible(host)));
    }

    // ---------------------------------------------------------------- jobs
    /**
     * Sensor row of v_Setting → v_Setting_Sensor, use on, transmitter picked, a reference glucose;
     * back on v_Main the CGMS_MONITOR tile shows. It syncs the pump's history and opens v_Cgms_Graph
     * with the sensor values and the pump's boluses; a bolus from the graph reaches the pump. v_Review
     * then offers the CGMS review, which opens v_Review_CGMS.
     */
    @Test
    public void sensorRowAddsMonitorTileWhoseGraphShowsSensorAndPumpAndBolusesAndReviewOffersCgms() {
        // The tile is absent at first and appears only after the sensor is switched on and
        // calibrated. This run then reuses that sensor state for the graph, the bolus and the
        // review.
        Host host = connected();
        PumpStandIn pump = pump();
        assertFalse(tiles(host).contains(string(host, R.string.str_268)));

        host.tap("txt_main_setting");
        host.waitMs(1500);
        assertTrue(visible(host) instanceof v_Setting);
        // Opens the sensor row, turns use on, picks the transmitter by its serial, and enters 108
        // mg/dL as a reference glucose through the seek bar popup.
        host.tap("lay_sensor");
        waitFor(host, v_Setting_Sensor.class);
        host.tap("switch_onoff");
        host.waitMs(500);
        host.tap("cw_device");
        host.waitMs(1000);
        host.tap(TransmitterStandIn.SERIAL);
        host.waitMs(2000);
        host.tap("cw_refglucose");
        host.waitMs(500);
        ((SeekBar) host.find("seekbar_updown")).setProgress(108);
        host.waitMs(200);
        host.tap("OK");
        host.waitMs(500);
        // Leaves the settings only after the database holds a calibrated record, so the graph can
        // have a value of 108.
        waitForCalibration(host);
        // The first back goes from the sensor settings to v_Setting, and the second goes from
        // there to v_Main, where the tile list is checked.
        host.back();
        host.waitMs(1500);
        host.back();
        host.waitMs(1500);
        assertTrue(tiles(host).contains(string(host, R.string.str_268)));

        // Graph: the sensor's values and the pump's boluses (of the last days, by minute).
        tapTile(host, R.string.str_268);
        waitFor(host, v_Cgms_Graph.class);
        host.waitMs(1000);
        // The graph is drawn before its private fields and its bitmap are read by reflection.
        host.draw();
        w_CGMRealtimeGraph graph = (w_CGMRealtimeGraph) host.find("cgm_graph");
        List<w_CGMRealtimeGraph.GlucoseData> cgm = ReflectionHelpers.getField(graph, "mCGMDataList");
        Set<Integer> values = new HashSet<>();
        for (w_CGMRealtimeGraph.GlucoseData g : cgm) values.add(g.getValue());
        // The reference glucose of 108 must be among the sensor values that the graph holds.
        assertTrue(values.toString(), values.contains(108));
        List<w_CGMRealtimeGraph.BolusData> boluses = ReflectionHelpers.getField(graph, "mBolusDataList");
        // Bolus times are compared by whole minute, that is milliseconds divided by 60000. For
        // example, 125,000 ms is minute 2, so second-level differences between the graph and the
        // pump do not count.
        Set<Long> shown = new HashSet<>(), onPump = new HashSet<>(), recent = new HashSet<>();
        for (w_CGMRealtimeGraph.BolusData b : boluses) shown.add(b.getBolusTime() / 60000);
        // Six days back: 6 × 24 × 3600 × 1000 = 518,400,000 ms before now.
        long since = System.currentTimeMillis() - 6L * 24 * 3600 * 1000;
        for (PumpStandIn.Record r : pump.history) {
            // Type 2 is the record type that the bolus delivered later in this test adds to the
            // pump's history, so only those records are compared.
            if (r.type != 2) continue;
            onPump.add(r.time / 60000);
            if (r.time > since) recent.add(r.time / 60000);
        }
        // The set must not be empty, otherwise the containsAll check after it would pass with
        // nothing in it. Every recent pump bolus must be shown, and every shown bolus must exist
        // on the pump. Boluses older than six days may or may not be shown.
        assertFalse(recent.isEmpty());
        assertTrue(shown.containsAll(recent));
        assertTrue(onPump.containsAll(shown));
        // Only the boluses in the graph's time span (three widths of the 3 hour scale) are drawn.
        long start = ReflectionHelpers.getField(graph, "mBitmapStartTime");
        int inSpan = 0;
        // The span runs 9 × 3,600,000 = 32,400,000 ms from mBitmapStartTime, with both ends
        // included.
        for (w_CGMRealtimeGraph.BolusData b : boluses) if (b.getBolusTime() >= start && b.getBolusTime() <= start + 9 * 3600000L) inSpan++;
        String drawn = Shadow.<ShadowBitmap>extract(ReflectionHelpers.<Bitmap>getField(graph, "mMovingBitmap_03")).getDescription();
        // The ShadowBitmap description records what was drawn, and the drops are counted as split
        // parts minus one. The limit −1 keeps trailing empty parts, so a description that ends
        // with the icon name still counts that icon.
        assertEquals(drawn, inSpan, drawn.split("icon_cgms_water_drop", -1).length - 1);

        // Bolus from the graph: Bolus → (no calculation) → step bolus → its popup → deliver.
        pump.bolusRates[0] = 100;
        host.tap("txt_bolus");
        host.waitMs(500);
        host.tap(string(host, R.string.str_014));
        host.waitMs(3000);
        // A confirmation may come before the bolus popup. It is accepted with the right button
        // only when it is shown.
        if (host.topPopup() instanceof p_OkCancel) {
            host.tap("btn_right");
            host.waitMs(1000);
        }
        // The pump offers extended boluses: the kind is asked first.
        if (host.topPopup() instanceof p_ListSelect) {
            host.tap(string(host, R.string.str_091));
            host.waitMs(3000);
        }
        assertTrue(host.screen().toString(), host.topPopup() instanceof p_Bolus_StepBolus);
        // The left button of the step bolus popup delivers the bolus. The pump then holds the
        // requested amount, and 30 s later its history ends with a type 2 record of 100.
        host.tap("btn_left");
        host.waitMs(3000);
        assertEquals(100, pump.stepBolus);
        host.waitMs(30000);
        PumpStandIn.Record last = pump.history.get(pump.history.size() - 1);
        assertEquals(2, last.type);
        assertEquals(100, last.value);

        // Review: the CGMS entry is there while the sensor is in use, and opens v_Review_CGMS.
        for (int i = 0; i < 5 && host.topPopup() != null; i++) {
            host.back();
            host.waitMs(500);
        }
        if (!(visible(host) instanceof v_Main)) {
            host.back();
            host.waitMs(1500);
        }
        tapTile(host, R.string.str_039);
        waitFor(host, v_Review.class);
        assertNotNull(host.find(string(host, R.string.str_310)));
        host.tap(string(host, R.string.str_310));
        waitFor(host, v_Review_CGMS.class);
        host.waitMs(1000);
        // The review of the sensor lists the value of 108 that was entered during the calibration
        // above.
        assertNotNull(host.find("108"));
    }

    /** With the sensor off, a CGMS_MONITOR tile kept in the menu asks to set the sensor up and opens its settings. */
    @Test
    public void monitorTileWhileSensorIsOffOpensSensorSettings() throws Exception {
        // Before start-up, the quick-menu preference is written as a bracketed list with only the
        // CGMS_MONITOR item's dictionary. The tile therefore exists even though the sensor was
        // never switched on.
        PrefUtil.getInstance(RuntimeEnvironment.getApplication()).put("PREF_KEY_SEL_QUICK_MENU",
                "[" + SharedAddMenu.Exec_Get_CGMS_MONITOR_Item(RuntimeEnvironment.getApplication()).Exec_Get_Dictionary() + "]");
        Host host = connected();
        // With the sensor off, the tile opens an OK/Cancel popup with the str_256 text. Its left
        // button leads to v_Setting_Sensor.
        tapTile(host, R.string.str_268);
        assertTrue(host.topPopup() instanceof p_OkCancel);
        assertNotNull(host.find(string(host, R.string.str_256)));
        host.tap("btn_left");
        waitFor(host, v_Setting_Sensor.class);
    }

    /**
     * Polls the sensor database once per transmitter interval, at most 30 times. It returns as
     * soon as the transmitter's address has a calibration row, and the test fails otherwise.
     */
    private static void waitForCalibration(Host host) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 30; i++) {
            host.waitMs(TransmitterStandIn.INTERVAL_MS);
            if (db.GET_CALDATA_WITH_LASTDATA(TransmitterStandIn.ADDRESS) != null) return;
        }
        fail("no record was calibrated");
    }
}
