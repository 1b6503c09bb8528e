/*
 * Drives the connected app through Host under Robolectric, running one pump job per test against
 * the PumpStandIn that pump(classic) looks up by address. Several jobs run over both classic
 * Bluetooth and LE. connected and connect take the app from start to the main menu. tapTile, press
 * and value then work the menu grid and the top popup, and each job checks both what the screen
 * shows and the fields the PumpStandIn holds after the request. Amounts on the PumpStandIn are
 * hundredths of a unit, so 100 shows as 1.00, and the host.waitMs calls set how far a job has
 * progressed when it is checked.
 */
package com.lormenix.anydana;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.bolus.p_Bolus_Calculation;
import com.lormenix.anydana.popup.bolus.p_Bolus_DualPatternBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_ExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_Extended_Injection;
import com.lormenix.anydana.popup.bolus.p_Bolus_StepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopExtendedBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_StopStepBolus;
import com.lormenix.anydana.popup.bolus.p_Bolus_SubCalculation;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.popup.temporary.p_Temporary_StartTemporary;
import com.lormenix.anydana.popup.temporary.p_Temporary_StopTemporary;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.setting.v_Setting_BolusRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import host.Host;
import host.PumpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    // ---------------------------------------------------------------- connecting (as PumpLinkTest)
    private static Host connected(boolean classic) {
        // Waits out the intro, grants the permissions and waits for the connect screen before
        // connect runs.
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(3000);
        connect(host, pump(classic));
        return host;
    }

    /** From the connect screen: closes the start-up notice, picks the pump (pairing an LE pump on its
     *  first link) and types its password. */
    private static void connect(Host host, PumpStandIn pump) {
        host.waitForPopup(5000);   // the notice comes from the server
        // The notice is detected by its txt_content view; with no notice there is no btn_left to
        // tap.
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(pump.name);
        host.waitMs(4000);
        // Only a p_OkCancel with the id PASSCODEGET_CONFIRM is accepted, and any other popup is
        // left as it is.
        if (host.topPopup() instanceof p_OkCancel && "PASSCODEGET_CONFIRM".equals(((p_OkCancel) host.topPopup()).getPopupId())) {
            host.tap("btn_left");
            host.waitMs(4000);
        }
        host.waitMs(6000);
        typePassword(host, pump);
    }

    private static void typePassword(Host host, PumpStandIn pump) {
        // Types the password that the PumpStandIn itself reports, so the app is checked against
        // the pump's own value.
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(1000);
    }

    private static PumpStandIn pump(boolean classic) {
        return PumpStandIn.get(classic ? PumpStandIn.CLASSIC_ADDRESS : PumpStandIn.BLE_ADDRESS);
    }

    private static BaseView visible(Host host) {
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static String string(Host host, int res, Object... args) {
        return host.activity().getString(res, args);
    }

    private static String state(Host host) {
        // The header text in which pump states such as suspend, temporary basal or an extended
        // bolus appear.
        return text(host, "txt_main_state");
    }

    private static PumpStandIn.Record lastRecord(PumpStandIn pump) {
        // Throws on an empty history; jobs read it after a request to see the record the pump
        // stored most recently.
        return pump.history.get(pump.history.size() - 1);
    }

    // ---------------------------------------------------------------- tiles and popups
    /** The titles of the grid's tiles, in order. */
    private static List<String> tiles(Host host) {
        List<String> out = new ArrayList<>();
        AdapterView<?> grid = grid(host);
        // Reads titles from the adapter's items through their title resource ids, so it lists
        // every item, laid out or not. A missing grid gives an empty list, so a later contains
        // check fails its assertion instead of throwing.
        for (int i = 0; grid != null && i < grid.getCount(); i++) {
            out.add(string(host, ((clsAdd_Menu_Item) grid.getItemAtPosition(i)).getM_sTitle_Id()));
        }
        return out;
    }

    /** The titles that the grid's tiles show. */
    private static List<String> shownTiles(Host host) {
        // Unlike tiles, reads the rendered txt_title of each laid-out child, so comparing the two
        // checks that the views show their own item's title; this needs a grid and throws when
        // none shows.
        List<String> out = new ArrayList<>();
        AdapterView<?> grid = grid(host);
        for (int i = 0; i < grid.getChildCount(); i++) out.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_title)).getText().toString());
        return out;
    }

    private static AdapterView<?> grid(Host host) {
        List<View> grids = new ArrayList<>();
        // Searches depth-first from the decor view and takes the first gridview found, so a grid
        // that the screen does not show is never returned.
        shownGrids(host.activity().getWindow().getDecorView(), grids);
        return grids.isEmpty() ? null : (AdapterView<?>) grids.get(0);
    }

    private static void shownGrids(View v, List<View> out) {
        // Stopping at any view that is not VISIBLE prunes its whole subtree, so a hidden screen's
        // grid is never collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // A matching AdapterView is collected without descending into it.
        if (v instanceof AdapterView && v.getId() == R.id.gridview) out.add(v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownGrids(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the tile titled title (host.tap would find the header first when it shows the same text). */
    private static void tapTile(Host host, String title) {
        AdapterView<?> grid = grid(host);
        int pos = tiles(host).indexOf(title);
        assertTrue("no tile " + title + " in " + tiles(host), pos >= 0);
        // Child views exist only for laid-out positions, so the child index is the position minus
        // the first visible one; for example, position 7 with position 2 first visible is child 5.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, grid.getItemIdAtPosition(pos));
        host.waitMs(3000);
    }

    /** Taps a popup's button n times (img_updown_plus#2: the plus of its second row). */
    private static void press(Host host, String button, int n) {
        for (int i = 0; i < n; i++) host.tap(button);
    }

    private static String popupText(Host host, int id) {
        return ((TextView) host.topPopup().findViewById(id)).getText().toString();
    }

    /** The value a popup row shows. */
    private static String value(Host host, String row) {
        // Finds the row by its id name inside the top popup, then reads that row's
        // txt_updown_value.
        return ((TextView) host.topPopup().findViewById(id(host, row)).findViewById(R.id.txt_updown_value)).getText().toString();
    }

    private static int id(Host host, String name) {
        // getIdentifier returns 0 for an unknown name, which makes the caller's findViewById give
        // null.
        return host.activity().getResources().getIdentifier(name, "id", host.activity().getPackageName());
    }

    /** Bolus tile, then the Bolus tile of the bolus menu; over classic Bluetooth the app first asks
     *  whether to use the calculation (the option it keeps for a classic pump; not asked while an
     *  extended bolus runs), which is declined. */
    private static void openBolusKinds(Host host) {
        tapTile(host, string(host, R.string.str_014));
        tapTile(host, string(host, R.string.str_014));
        if (host.topPopup() instanceof p_OkCancel) {
            host.tap("btn_right");
            host.waitMs(2000);
        }
        // The bolus menu must hold exactly these three kinds, in this order.
        assertEquals(Arrays.asList(string(host, R.string.str_091), string(host, R.string.str_018), string(host, R.string.str_092)), tiles(host));
    }

    // ---------------------------------------------------------------- jobs
    private static void stepBolus(boolean classic) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);
        // Makes the step bolus popup open at 1.00.
        pump.bolusRates[0] = 100;

        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_091));
        assertTrue(host.topPopup() instanceof p_Bolus_StepBolus);
        assertEquals("1.00", value(host, "udc_bolusamount"));
        host.tap("btn_left");
        // Five seconds into the delivery, the progress shows part of the 1.00 U, strictly between
        // 0 and 1.
        host.waitMs(5000);
        assertEquals(string(host, R.string.str_093), text(host, "txt_main_title"));
        assertEquals("1.00", text(host, "txt_bolus"));
        double shown = Double.parseDouble(text(host, "txt_delivered_bolus"));
        assertTrue(shown > 0 && shown < 1);
        // Ten more seconds finish the delivery: the grid is back, and the pump's last record holds
        // the full 100.
        host.waitMs(10000);
        assertTrue(tiles(host).contains(string(host, R.string.str_037)));
        assertEquals(string(host, R.string.scr_main_value_unit, "13.40"), text(host, "txt_main_daily"));
        assertEquals(100, lastRecord(pump).value);

        // A second bolus, at 60 s/U, stopped after about ten seconds.
        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_091));
        host.tap("60");
        host.tap("btn_left");
        host.waitMs(10000);
        assertEquals("60", text(host, "txt_speed"));
        host.tap("btn_stop");
        assertTrue(host.topPopup() instanceof p_Bolus_StopStepBolus);
        host.tap("btn_left");
        host.waitMs(3000);
        assertTrue(tiles(host).contains(string(host, R.string.str_037)));
        // Stopping clears the pump's running step bolus.
        assertEquals(0, pump.stepBolus);
        int stoppedAt = lastRecord(pump).value;
        assertTrue(stoppedAt > 0 && stoppedAt < 100);
        // A further minute must leave the last record unchanged, so nothing is delivered after the
        // stop.
        host.waitMs(60000);
        assertEquals(stoppedAt, lastRecord(pump).value);
    }

    @Test
    public void stepBolusDeliversWithProgressAndStopsClassic() {
        stepBolus(true);
    }

    @Test
    public void stepBolusDeliversWithProgressAndStopsBle() {
        stepBolus(false);
    }

    @Test
    public void stepBolusAboveThePumpsMaximumIsHeldAtTheMaximum() {
        Host host = connected(true);
        PumpStandIn pump = pump(true);
        // The preset of 300 exceeds the bolusMax of 200, so the popup opens at 2.00 instead of
        // 3.00, and the plus presses cannot raise it.
        pump.bolusMax = 200;
        pump.bolusRates[0] = 300;

        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_091));
        assertEquals("2.00", value(host, "udc_bolusamount"));
        press(host, "img_updown_plus", 3);
        assertEquals("2.00", value(host, "udc_bolusamount"));
        host.tap("btn_left");
        host.waitMs(2000);
        // The pump receives the held maximum of 200, not the preset.
        assertEquals(200, pump.stepBolus);
    }

    /** The stop popup's rounding of the delivered amount differs by transport (classic rounds to the
     *  pump's step), so this job runs on both. */
    private static void extendedBolus(boolean classic) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);

        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_018));
        assertTrue(host.topPopup() instanceof p_Bolus_ExtendedBolus);
        assertEquals("3.00", value(host, "udc_bolusamount"));
        assertEquals("00:30", value(host, "udc_period"));
        // One press on the period row moves 00:30 to 01:00, and the pump then gets 2 steps; the
        // dual pattern job's 02:00 gives 4, so steps are counted in half-hours.
        press(host, "img_updown_plus#2", 1);
        assertEquals("01:00", value(host, "udc_period"));
        host.tap("btn_left");
        host.waitMs(3000);
        assertTrue(tiles(host).contains(string(host, R.string.str_037)));
        assertEquals(300, pump.extendedAmount);
        assertEquals(2, pump.extendedSteps);
        assertTrue(state(host).contains(string(host, R.string.scr_main_state_extended, "3.00")));

        // 20 minutes pass on the pump.
        pump.extendedStart -= 20 * 60000;
        pump.extendedEnd -= 20 * 60000;
        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_018));
        // While an extended bolus runs, its tile opens the running popup, and that popup's
        // btn_left leads straight to the stop popup.
        assertTrue(host.topPopup() instanceof p_Bolus_Extended_Injection);
        host.tap("btn_left");
        assertTrue(host.topPopup() instanceof p_Bolus_StopExtendedBolus);
        // 20 of 60 minutes: a third of 3.00 U (the pump's clock is the wall clock, which moves on a little).
        double delivered = Double.parseDouble(popupText(host, R.id.txt_deliveredinsulin_value));
        assertTrue(delivered >= 1.00 && delivered <= 1.05);
        // The running time reads 00:21 if a minute boundary passes during the job.
        assertTrue(popupText(host, R.id.txt_runningtime_value).matches("00:2[01]"));
        host.tap("btn_left");
        host.waitMs(3000);
        // Stopping pulls the extended bolus's end to the pump's current clock or earlier.
        assertTrue(pump.extendedEnd <= pump.clock());
        assertTrue(tiles(host).contains(string(host, R.string.str_037)));
        assertFalse(state(host).contains(string(host, R.string.scr_main_state_extended, "3.00")));
    }

    @Test
    public void extendedBolusRunsAndIsStoppedFromItsTileClassic() {
        extendedBolus(true);
    }

    @Test
    public void extendedBolusRunsAndIsStoppedFromItsTileBle() {
        extendedBolus(false);
    }

    @Test
    public void dualPatternBolusSendsStepExtendedAndPeriod() {
        Host host = connected(true);
        PumpStandIn pump = pump(true);
        // Gives the step part of the dual pattern its 1.00.
        pump.bolusRates[0] = 100;

        openBolusKinds(host);
        tapTile(host, string(host, R.string.str_092));
        assertTrue(host.topPopup() instanceof p_Bolus_DualPatternBolus);
        assertEquals("1.00", value(host, "udc_bolusstep"));
        // Ten presses on the second row bring the extended part to 0.50, and three on the third
        // bring the period to 02:00.
        press(host, "img_updown_plus#2", 10);
        press(host, "img_updown_plus#3", 3);
        assertEquals("0.50", value(host, "udc_bolusextended"));
        assertEquals("02:00", value(host, "udc_period"));
        host.tap("btn_left");
        host.waitMs(3000);
        // The title from resource str_115 shows while the step part delivers; 15 seconds later the
        // grid is back and the header shows the dual state.
        assertEquals(string(host, R.string.str_115), text(host, "txt_main_title"));
        assertEquals(100, pump.stepBolus);
        assertEquals(50, pump.extendedAmount);
        assertEquals(4, pump.extendedSteps);
        assertTrue(pump.dual);
        host.waitMs(15000);
        assertTrue(tiles(host).contains(string(host, R.string.str_037)));
        assertTrue(state(host).contains(string(host, R.string.scr_main_state_dual)));
        assertEquals(100, lastRecord(pump).value);
    }

    private static void bolusCalculator(boolean classic) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);
        pump.bolusCalculationOption = 2;
        // Filling every slot gives the same ratios whichever slot the app reads for the current
        // time.
        Arrays.fill(pump.cirArray, 10);
        Arrays.fill(pump.cfArray, 50);
        pump.targetGlucose = 120;
        // Read as 1.50 U, in the same hundredths as the other amounts.
        pump.activeInsulin = 150;
        pump.carbohydrate = 60;
        // The pump's last glucose, which an LE pump reports (over classic Bluetooth the app reads its
        // own history, where it has none yet, and takes 220).
        pump.history.add(new PumpStandIn.Record(pump.clock(), 6, 'G', 220));

        // (220 - 120) / 50 + 60 / 10 - 1.50 = 6.50 U.
        tapTile(host, string(host, R.string.str_014));
        // The str_043 tile opens the calculation popup directly, with no question asked first.
        tapTile(host, string(host, R.string.str_043));
        assertTrue(host.topPopup() instanceof p_Bolus_Calculation);
        assertEquals("6.50", text(host, "txt_bolus"));
        host.tap("btn_left");
        host.waitMs(3000);
        // Accepting the calculation leads to the step bolus tile, whose popup is prefilled with
        // the computed 6.50, and the pump receives 650.
        tapTile(host, string(host, R.string.str_091));
        assertTrue(host.topPopup() instanceof p_Bolus_StepBolus);
        assertEquals("6.50", value(host, "udc_bolusamount"));
        host.tap("btn_left");
        host.waitMs(3000);
        assertEquals(650, pump.stepBolus);
        // The bolus leaves two records after the given glucose: type 7 holding carbohydrate 60,
        // then type 6 holding glucose 220.
        PumpStandIn.Record carbs = pump.history.get(pump.history.size() - 2), glucose = pump.history.get(pump.history.size() - 1);
        assertEquals(Arrays.asList(7, 60, 6, 220), Arrays.asList(carbs.type, carbs.value, glucose.type, glucose.value));

        // Once that bolus is in, the Bolus tile's calculation (asked for: the option an LE pump
        // holds, set to ask above, and the one the app keeps for a classic pump) from carbohydrate:
        // 60 / 10 = 6.00 U.
        host.waitMs(90000);
        tapTile(host, string(host, R.string.str_014));
        tapTile(host, string(host, R.string.str_014));
        // Accepts the question of whether to use the calculation; the following popup works from
        // carbohydrate alone.
        host.tap("btn_left");
        host.waitMs(3000);
        assertTrue(host.topPopup() instanceof p_Bolus_SubCalculation);
        assertEquals("6.00", text(host, "txt_bolus"));
        host.tap("btn_left");
        host.waitMs(3000);
        tapTile(host, string(host, R.string.str_091));
        assertEquals("6.00", value(host, "udc_bolusamount"));
    }

    @Test
    public void bolusCalculatorComputesTheDoseAndHandsItToTheStepBolusClassic() {
        bolusCalculator(true);
    }

    @Test
    public void bolusCalculatorComputesTheDoseAndHandsItToTheStepBolusBle() {
        bolusCalculator(false);
    }

    /** A German locale (comma decimals), a dose off the step, a carbohydrate dose that lies exactly on
     *  it, and a bolus that the pump refuses. */
    @Test
    public void bolusCalculatorsTrimTheDoseDownToTheStepAndARefusedBolusIsReported() {
        // The default locale is saved and restored in finally, so later tests keep their own
        // decimal separator.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Host host = connected(true);
            PumpStandIn pump = pump(true);
            pump.bolusCalculationOption = 2;
            pump.extendedBolusMenu = false;
            Arrays.fill(pump.cirArray, 20);
            Arrays.fill(pump.cfArray, 50);
            pump.targetGlucose = 118;
            pump.activeInsulin = 150;
            pump.carbohydrate = 23;

            // (220 - 118) / 50 + 23 / 20 - 1.50 = 1.69 U, trimmed down to the 0.05 U step.
            tapTile(host, string(host, R.string.str_014));
            tapTile(host, string(host, R.string.str_043));
            // Plain rounding would give 1,70; the display shows 1,65 because the dose is cut down
            // to the step.
            assertEquals("1,65", text(host, "txt_bolus"));
            host.tap("btn_left");
            host.waitMs(3000);
            assertTrue(host.topPopup() instanceof p_Bolus_StepBolus);
            // Lowering bolusMax after the popup already holds 1.65 makes the pump refuse the
            // request: stepBolus stays 0 and the str_102 alert shows.
            pump.bolusMax = 100;
            host.tap("btn_left");
            host.waitMs(3000);
            assertEquals(0, pump.stepBolus);
            assertEquals(string(host, R.string.str_102), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // The alert is dismissed so that the next taps reach the grid.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            // 23 / 20 = 1.15 U, which is already on the step.
            pump.bolusMax = 1000;
            tapTile(host, string(host, R.string.str_014));
            tapTile(host, string(host, R.string.str_014));
            host.tap("btn_left");
            host.waitMs(3000);
            assertTrue(host.topPopup() instanceof p_Bolus_SubCalculation);
            // 1.15 is a whole number of 0.05 steps, so trimming leaves it unchanged.
            assertEquals("1,15", text(host, "txt_bolus"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void temporaryBasalStartsShowsInTheHeaderAndStops() {
        Host host = connected(false);
        PumpStandIn pump = pump(false);

        // With no temporary basal running, the str_037 tile opens the start popup; once a
        // temporary basal runs, the same tile opens the stop popup.
        tapTile(host, string(host, R.string.str_037));
        assertTrue(host.topPopup() instanceof p_Temporary_StartTemporary);
        // Five presses on the first row give a ratio of 150, and one on the second gives 2 hours.
        press(host, "img_updown_plus", 5);
        press(host, "img_updown_plus#2", 1);
        host.tap("btn_left");
        host.tap("btn_left");
        host.waitMs(3000);
        assertEquals(150, pump.tempRatio);
        assertEquals(2, pump.tempHours);
        assertTrue(state(host).contains(string(host, R.string.scr_main_state_temp, 150)));

        tapTile(host, string(host, R.string.str_037));
        assertTrue(host.topPopup() instanceof p_Temporary_StopTemporary);
        assertEquals("150", text(host, "txt_ratio"));
        host.tap("btn_left");
        host.tap("btn_left");
        host.waitMs(3000);
        // Stopping pulls tempEnd to the pump's clock or earlier and leaves a record of type 8
        // last.
        assertTrue(pump.tempEnd <= pump.clock());
        assertFalse(state(host).contains(string(host, R.string.scr_main_state_temp, 150)));
        assertEquals(8, lastRecord(pump).type);
    }

    @Test
    public void suspendOnAndOffShowInTheHeader() {
        Host host = connected(true);
        PumpStandIn pump = pump(true);

        // The suspend tile's popup title depends on the pump's state: str_134 while delivering,
        // str_089 while suspended.
        tapTile(host, string(host, R.string.str_017));
        assertEquals(string(host, R.string.str_134), popupText(host, R.id.txt_title));
        host.tap("btn_left");
        host.waitMs(3000);
        assertTrue(pump.suspended);
        assertTrue(state(host).contains(string(host, R.string.scr_main_state_suspend)));
        // While suspended, the header's basal rate reads 0.00 U/h.
        assertEquals(string(host, R.string.scr_main_value_unit_hour, "0.00"), text(host, "txt_main_basal"));
        // The quick menu's edit mode (long press on an added tile) and Done keep each tile's own title.
        String rate = string(host, R.string.str_048);
        // Adds the str_048 tile, then long-presses it to enter edit mode, comparing the data and
        // rendered titles in edit mode and again after txt_main_left ends it.
        tapTile(host, string(host, R.string.str_086));
        host.tap(rate);
        host.tap("btn_left");
        host.waitMs(1000);
        host.longTap(rate);
        assertEquals(tiles(host), shownTiles(host));
        host.tap("txt_main_left");
        assertEquals(tiles(host), shownTiles(host));

        tapTile(host, string(host, R.string.str_017));
        assertEquals(string(host, R.string.str_089), popupText(host, R.id.txt_title));
        host.tap("btn_left");
        host.waitMs(3000);
        assertFalse(pump.suspended);
        assertFalse(state(host).contains(string(host, R.string.scr_main_state_suspend)));
        // Resuming leaves a record of type 9 last, and the suspend tile is still rendered after
        // the edit mode round trip.
        assertEquals(9, lastRecord(pump).type);
        assertTrue(shownTiles(host).contains(string(host, R.string.str_017)));
    }

    @Test
    public void quickMenuTilesAreAddedMovedRemovedAndKeptAcrossARestart() {
        Host host = connected(true);
        PumpStandIn pump = pump(true);
        // The first six tiles are captured before anything is added; with then builds each
        // expected order from them.
        List<String> fixed = new ArrayList<>(tiles(host).subList(0, 6));
        String rate = string(host, R.string.str_048), calc = string(host, R.string.str_043), setting = string(host, R.string.str_044);
        String add = string(host, R.string.str_086);

        // Added tiles go after the fixed ones in the order they were picked, and Add Menu stays
        // last.
        tapTile(host, add);
        host.tap(rate);
        host.tap(calc);
        host.tap(setting);
        host.tap("btn_left");
        host.waitMs(1000);
        assertEquals(with(fixed, rate, calc, setting, add), tiles(host));
        // Each added tile opens its own screen or popup, and Back or btn_right returns to the grid
        // before the next tile is tried.
        tapTile(host, rate);
        assertTrue(visible(host) instanceof v_Setting_BolusRate);
        host.back();
        host.waitMs(1000);
        tapTile(host, calc);
        assertTrue(host.topPopup() instanceof p_Bolus_Calculation);
        host.tap("btn_right");
        host.waitMs(1000);
        tapTile(host, setting);
        assertTrue(visible(host) instanceof v_Setting_Bolus);
        host.back();
        host.waitMs(1000);

        // A long press enters edit mode: the header's left control shows, the Add Menu tile goes.
        host.longTap(setting);
        assertEquals(View.VISIBLE, host.find("txt_main_left").getVisibility());
        assertEquals(with(fixed, rate, calc, setting), tiles(host));
        // Dragging setting onto rate places setting before rate.
        host.drag(setting, rate);
        assertEquals(with(fixed, setting, rate, calc), tiles(host));
        // Drags that involve the fixed tiles leave the order unchanged.
        host.drag(fixed.get(0), rate);
        host.drag(rate, fixed.get(2));
        assertEquals(with(fixed, setting, rate, calc), tiles(host));
        // The delete tap removes setting, the first added tile.
        host.tap("img_del");
        assertEquals(with(fixed, rate, calc), tiles(host));
        // Ending edit mode brings Add Menu back at the end.
        host.tap("txt_main_left");
        assertEquals(with(fixed, rate, calc, add), tiles(host));

        // The licence check at start forgets the pump, so it is picked again.
        host.restart();
        host.waitMs(5000);
        connect(host, pump);
        // The added tiles and their order survive the restart, and the moved tile still opens its
        // screen.
        assertEquals(with(fixed, rate, calc, add), tiles(host));
        tapTile(host, rate);
        assertTrue(visible(host) instanceof v_Setting_BolusRate);
    }

    private static List<String> with(List<String> first, String... more) {
        // Copies first, so the captured fixed list is never changed by later calls.
        List<String> out = new ArrayList<>(first);
        out.addAll(Arrays.asList(more));
        return out;
    }
}
