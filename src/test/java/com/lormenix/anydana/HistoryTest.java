/*
 * Robolectric tests that drive the app against a simulated pump, over both a classic and an LE
 * link, through connecting, syncing the pump's history and opening each review screen. Each check
 * recomputes the expected screen text from the pump's own record list, so test and pump data never
 * drift apart. The helpers share one pattern: find a view by its resource name at runtime, wait
 * with fixed pauses on the host, then assert on text, visibility or drawable. The last tests make
 * a sync fail partway and check that the stored records and the last-sync date stay as they were.
 */
package com.lormenix.anydana;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo._progress_circle.Progress_View;
import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.review.v_Review;
import com.lormenix.anydana.screen.review.v_Review_AlarmCode;
import com.lormenix.anydana.screen.review.v_Review_Basal;
import com.lormenix.anydana.screen.review.v_Review_Bolus;
import com.lormenix.anydana.screen.review.v_Review_BolusAverage;
import com.lormenix.anydana.screen.review.v_Review_Carbohydrate;
import com.lormenix.anydana.screen.review.v_Review_DailyTotal;
import com.lormenix.anydana.screen.review.v_Review_Glucose;
import com.lormenix.anydana.screen.review.v_Review_Prime;
import com.lormenix.anydana.screen.review.v_Review_Refill;
import com.lormenix.anydana.screen.review.v_Review_Suspend;
import com.lormenix.anydana.screen.review.v_Review_TemporaryBasal;
import com.lormenix.anydana.screen.v_Connect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Host;
import host.PumpHistoryFamily;
import host.PumpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * One day in milliseconds (86,400,000), used to step back whole days from the pump's midnight.
     */
    private static final long DAY = 24 * 3600000L;

    /**
     * The screen currently shown inside the root view; most assertions check its class to learn
     * which screen the app reached.
     */
    private static BaseView visible(Host host) {
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static String string(Host host, int res) {
        return host.activity().getString(res);
    }

    /**
     * The id is looked up by name in the app's package at runtime, so callers pass layout id names
     * as plain strings.
     */
    private static String text(View v, String id) {
        return ((TextView) v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName())))
                .getText().toString();
    }

    private static View child(View v, String id) {
        return v.findViewById(v.getResources().getIdentifier(id, "id", v.getContext().getPackageName()));
    }

    private static PumpStandIn pump(boolean classic) {
        return PumpStandIn.get(classic ? PumpStandIn.CLASSIC_ADDRESS : PumpStandIn.BLE_ADDRESS);
    }

    /** The app started and connected to the pump (paired through the passkey question on LE), password typed. */
    private static Host connected(boolean classic) {
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(3000);
        host.waitForPopup(5000);   // the notice comes from the server
        // The notice popup does not always appear, so it is dismissed only if its content view was
        // found.
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        PumpStandIn pump = pump(classic);
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(pump.name);
        host.waitMs(4000);
        // Only the LE path has the passkey question, answered with the left button before the
        // password prompt.
        if (!classic) {
            host.tap("btn_left");
            host.waitMs(4000);
        }
        host.waitMs(6000);
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(500);
        return host;
    }

    /** Taps the Review tile and waits until the sync ended (the review grid shows); returns the progress
     *  shown on the way and the message it ended with. */
    private static List<String> sync(Host host) {
        List<String> seen = new ArrayList<>();
        // The progress text that marks a sync in progress; the watcher below records it at most
        // once, as the first entry.
        String syncing = string(host, R.string.str_233);
        Progress_View progress = progressView(host.activity().getWindow().getDecorView());
        // the progress's texts as they are set: a short sync may end before the tap returns
        for (TextView v : texts(progress, new ArrayList<>())) {
            v.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    if (seen.isEmpty() && s.toString().equals(syncing)) seen.add(syncing);
                }
            });
        }
        host.tap(string(host, R.string.str_039));
        // Polls for the review grid every 100 ms, up to 300 times (about 30 s), stopping as soon
        // as it shows.
        for (int t = 0; t < 300 && !(visible(host) instanceof v_Review); t++) host.waitMs(100);
        assertEquals(View.GONE, progress.getVisibility());
        // After the first entry, every still-visible progress text is appended, which is where the
        // ending message comes from.
        for (TextView v : texts(progress, new ArrayList<>())) if (v.getVisibility() == View.VISIBLE) seen.add(v.getText().toString());
        return seen;
    }

    /**
     * Depth-first search that returns the first progress view found, or null if the tree holds
     * none.
     */
    private static Progress_View progressView(View v) {
        if (v instanceof Progress_View) return (Progress_View) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Progress_View p = progressView(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Collects every TextView under the view, the view itself included, in tree order, into the
     * list passed in and returns that list.
     */
    private static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static long lastDate(Host host, PumpStandIn pump) {
        // Reads the app's stored last-sync time for this pump; 0 when none has been stored.
        return PrefUtil.getInstance(host.activity()).getLong("PREF_KEY_HISTORY_LAST_DATE_" + pump.address, 0);
    }

    /** How many records of a type the app's history table holds for the pump. */
    private static int stored(Host host, PumpStandIn pump, int type) {
        return new DBAdapter(host.activity()).GET_DANAHISTORY_TYPE(pump.address, type).length();
    }

    /** The pump's records of a type, newest first, as it sends them. */
    private static List<PumpStandIn.Record> records(PumpStandIn pump, int type) {
        List<PumpStandIn.Record> out = new ArrayList<>();
        // Filters by type and sorts newest first, the order the review lists show, so index i in
        // this list pairs with row i.
        for (PumpStandIn.Record r : pump.history) if (r.type == type) out.add(r);
        out.sort((a, b) -> Long.compare(b.time, a.time));
        return out;
    }

    private static Calendar at(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    /**
     * Midnight of the pump's current day, on the pump's own calendar rather than the device clock.
     */
    private static long todayStart(PumpStandIn pump) {
        Calendar c = pump.calendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int bolusSum(PumpStandIn pump, long from, long to) {
        int sum = 0;
        // Half-open range: a bolus exactly at the end time is left out. Sums type 2 records, the
        // ones the bolus screen lists.
        for (PumpStandIn.Record r : records(pump, 2)) if (r.time >= from && r.time < to) sum += r.value;
        return sum;
    }

    /** Hundredths shown with one decimal, cut (not rounded) as the screens show them. */
    private static String tenths(int hundredths) {
        // For example 1299 gives 12 and 129 % 10 = 9, so "12.9"; the last digit is dropped, not
        // rounded.
        return String.format(Locale.US, "%d.%d", hundredths / 100, hundredths / 10 % 10);
    }

    /** The rows of the shown list, each bound by the screen's own adapter. */
    private static List<View> rows(Host host) {
        ListView list = (ListView) host.find("listview");
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Each row is built fresh with no view to reuse, so every position is bound even if the
        // list would not show it on screen.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        return rows;
    }

    /** Opens a review screen from the grid. */
    private static void open(Host host, int title, Class<?> screen) {
        host.tap(string(host, title));
        host.waitMs(3000);
        // The screen's class name is the failure message, so a wrong screen names the one that was
        // expected.
        assertTrue(screen.getSimpleName(), screen.isInstance(visible(host)));
    }

    private static void close(Host host) {
        host.back();
        host.waitMs(1500);
        assertTrue(visible(host) instanceof v_Review);
    }

    /** Each row shows its record's day and time, and below it the month of the next, older row when it
     *  changes; rows.get(i) against records.get(i). */
    private static void checkDates(List<View> rows, List<PumpStandIn.Record> records, boolean time) {
        // Row and record counts must match first, since the loop pairs them by index.
        assertEquals(records.size(), rows.size());
        SimpleDateFormat month = new SimpleDateFormat("MMM. yyyy", Locale.ENGLISH);
        for (int i = 0; i < rows.size(); i++) {
            Calendar c = at(records.get(i).time);
            assertEquals(String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH)), text(rows.get(i), "txt_date"));
            if (time) {
                assertEquals(String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)),
                        text(rows.get(i), "txt_time"));
            }
            // A month header is expected only when the next, older record falls in another month;
            // for example a March row followed by a February row shows the February header, and
            // the last row never shows one.
            String next = i + 1 < rows.size() ? month.format(new Date(records.get(i + 1).time)) : null;
            boolean header = next != null && !next.equals(month.format(c.getTime()));
            assertEquals(header ? View.VISIBLE : View.GONE, child(rows.get(i), "lay_section_root").getVisibility());
            if (header) assertEquals(next, text(rows.get(i), "txt_section"));
        }
    }

    private static int image(View row) {
        ImageView v = (ImageView) child(row, "img_code");
        // The drawable's source resource id, taken from the Robolectric shadow; a hidden image
        // counts as 0 so it can be compared with "no icon".
        return v.getVisibility() == View.VISIBLE ? shadowOf(v.getDrawable()).getCreatedFromResId() : 0;
    }

    // ---------------------------------------------------------------- sync

    private static void syncStoresThePumpsHistoryAndTheNextSyncAsksOnlyForWhatCameAfter(boolean classic) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);
        // Pump clock before the sync, the lower bound for the stored last-sync date.
        long before = pump.clock();
        List<String> seen = sync(host);

        assertTrue(visible(host) instanceof v_Review);
        assertEquals(List.of(string(host, R.string.str_233), string(host, R.string.str_234)), seen);
        // On this first sync the request is expected to start at a date in the year 2000.
        Calendar from = at(PumpHistoryFamily.askedFrom(pump));
        assertEquals(2000, from.get(Calendar.YEAR));
        // Every history type from 2 to 11 must be stored with exactly as many records as the pump
        // holds.
        for (int type = 2; type <= 11; type++) assertEquals(records(pump, type).size(), stored(host, pump, type));
        long last = lastDate(host, pump);
        // The stored date must fall between the moment the sync began, allowing one second, and
        // the pump's clock now.
        assertTrue(last >= before - 1000 && last <= pump.clock());

        // The pump's user enters a glucose reading on the pump; the next sync asks from the last one on.
        host.back();
        host.waitMs(1500);
        pump.history.add(new PumpStandIn.Record(pump.clock(), 6, 0, 131));
        seen = sync(host);
        assertTrue(visible(host) instanceof v_Review);
        assertEquals(List.of(string(host, R.string.str_233), string(host, R.string.str_234)), seen);
        // The second request starts at the stored last date, compared in whole seconds because
        // milliseconds are not kept across the exchange.
        assertEquals(last / 1000, PumpHistoryFamily.askedFrom(pump) / 1000);
        assertEquals(records(pump, 6).size(), stored(host, pump, 6));
        assertTrue(lastDate(host, pump) > last);
    }

    @Test
    public void syncStoresThePumpsHistoryAndTheNextSyncAsksOnlyForWhatCameAfterClassic() {
        syncStoresThePumpsHistoryAndTheNextSyncAsksOnlyForWhatCameAfter(true);
    }

    @Test
    public void syncStoresThePumpsHistoryAndTheNextSyncAsksOnlyForWhatCameAfterBle() {
        syncStoresThePumpsHistoryAndTheNextSyncAsksOnlyForWhatCameAfter(false);
    }

    // ---------------------------------------------------------------- review screens

    private static void reviewScreensListThePumpsRecords(boolean classic) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);
        sync(host);
        assertTrue(visible(host) instanceof v_Review);

        open(host, R.string.str_351, v_Review_Bolus.class);
        List<View> rows = rows(host);
        List<PumpStandIn.Record> recs = records(pump, 2);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            PumpStandIn.Record r = recs.get(i);
            assertEquals(String.format(Locale.US, "%d.%02d", r.value / 100, r.value % 100), text(rows.get(i), "txt_amount"));
            // Duration digits come from the code: with code 0x0381, 0x0381 & 0x0F = 1 and 0x0381
            // >> 8 = 3, so "01:03".
            assertEquals(String.format(Locale.US, "%02d:%02d", r.code & 0x0F, r.code >> 8), text(rows.get(i), "txt_duration"));
            // The high nibble of the low byte picks the icon: 0x80, 0xC0 and 0xA0 each map to
            // their own drawable, and any other value maps to code_de.
            int kind = r.code & 0xF0;
            assertEquals(kind == 0x80 ? R.drawable.code_s : kind == 0xC0 ? R.drawable.code_e : kind == 0xA0
                    ? R.drawable.code_ds : R.drawable.code_de, image(rows.get(i)));
        }
        close(host);

        open(host, R.string.str_352, v_Review_BolusAverage.class);
        rows = rows(host);
        int[] days = {3, 7, 14, 21, 28};
        assertEquals(days.length, rows.size());
        for (int i = 0; i < days.length; i++) {
            long t0 = todayStart(pump);
            assertEquals(String.format(Locale.US, "%02d-day average", days[i]), text(rows.get(i), "txt_title"));
            // Each average is the bolus sum over the whole days before today, divided with integer
            // division; a 1000 sum over 3 days gives 333, shown as "3.3U".
            assertEquals(tenths(bolusSum(pump, t0 - days[i] * DAY, t0) / days[i]) + "U", text(rows.get(i), "txt_amount"));
        }
        close(host);

        open(host, R.string.str_353, v_Review_DailyTotal.class);
        rows = rows(host);
        // The first row is today's running total, built from the pump's daily total rather than a
        // stored record, so it is checked apart from the rest.
        View today = rows.remove(0);
        int bolusToday = bolusSum(pump, todayStart(pump), todayStart(pump) + DAY);
        assertEquals(String.format(Locale.US, "%02d", pump.calendar().get(Calendar.DAY_OF_MONTH)), text(today, "txt_date"));
        // Today's basal is the daily total minus today's boluses.
        assertEquals(tenths(pump.dailyTotal - bolusToday), text(today, "txt_basal"));
        assertEquals(tenths(pump.dailyTotal), text(today, "txt_total"));
        recs = records(pump, 3);
        checkDates(rows, recs, false);
        for (int i = 0; i < rows.size(); i++) {
            // In a type 3 record the code holds the basal and the value holds the total, both in
            // hundredths.
            assertEquals(tenths(recs.get(i).code), text(rows.get(i), "txt_basal"));
            assertEquals(tenths(recs.get(i).value), text(rows.get(i), "txt_total"));
        }
        close(host);

        open(host, R.string.str_354, v_Review_Refill.class);
        rows = rows(host);
        recs = records(pump, 5);
        checkDates(rows, recs, true);
        // Refill amounts show whole units: integer division by 100 drops the fraction.
        for (int i = 0; i < rows.size(); i++) assertEquals(String.valueOf(recs.get(i).value / 100), text(rows.get(i), "txt_amount"));
        close(host);

        open(host, R.string.str_355, v_Review_Prime.class);
        rows = rows(host);
        recs = records(pump, 4);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(tenths(recs.get(i).value), text(rows.get(i), "txt_amount"));
            // Only code 'C' shows an icon; for any other code the image is expected hidden, which
            // image() reports as 0.
            assertEquals(recs.get(i).code == 'C' ? R.drawable.code_alarm_c : 0, image(rows.get(i)));
        }
        close(host);

        open(host, R.string.str_356, v_Review_Carbohydrate.class);
        rows = rows(host);
        recs = records(pump, 7);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(recs.get(i).value), text(rows.get(i), "txt_amount"));
            assertEquals(string(host, R.string.str_033), text(rows.get(i), "txt_amount_unit"));
        }
        close(host);

        open(host, R.string.str_357, v_Review_Glucose.class);
        rows = rows(host);
        recs = records(pump, 6);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(recs.get(i).value), text(rows.get(i), "txt_amount"));
            assertEquals(string(host, R.string.str_031), text(rows.get(i), "txt_amount_unit"));
        }
        close(host);

        open(host, R.string.str_358, v_Review_AlarmCode.class);
        rows = rows(host);
        recs = records(pump, 10);
        checkDates(rows, recs, true);
        // Position of the record's code in this string picks the matching icon from the array
        // below.
        String codes = "COBSPR";
        int[] icons = {R.drawable.code_alarm_c, R.drawable.code_alarm_o, R.drawable.code_alarm_b, R.drawable.code_alarm_s,
                R.drawable.code_alarm_p, R.drawable.code_alarm_r};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(String.valueOf(recs.get(i).value / 100), text(rows.get(i), "txt_amount"));
            assertEquals(icons[codes.indexOf(recs.get(i).code)], image(rows.get(i)));
        }
        close(host);

        open(host, R.string.str_359, v_Review_Suspend.class);
        rows = rows(host);
        recs = records(pump, 9);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            // Code 'O' shows one label and any other code the other.
            assertEquals(string(host, recs.get(i).code == 'O' ? R.string.str_162 : R.string.str_163), text(rows.get(i), "txt_amount"));
        }
        close(host);

        open(host, R.string.str_360, v_Review_TemporaryBasal.class);
        rows = rows(host);
        recs = records(pump, 8);
        checkDates(rows, recs, true);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(string(host, recs.get(i).code == 'O' ? R.string.str_162 : R.string.str_163), text(rows.get(i), "txt_amount"));
        }
        close(host);

        // Basal: the last day with hourly basal records, and that day's total.
        open(host, R.string.str_361, v_Review_Basal.class);
        recs = records(pump, 11);
        // Records are newest first, so the first one's time marks the most recent basal day.
        long day = recs.get(0).time;
        int total = 0;
        // Sums every basal record whose day of year matches that day.
        for (PumpStandIn.Record r : recs) if (at(r.time).get(Calendar.DAY_OF_YEAR) == at(day).get(Calendar.DAY_OF_YEAR)) total += r.value;
        assertEquals(new SimpleDateFormat("yy.MM.dd", Locale.US).format(new Date(day)),
                ((TextView) host.find("txt_date_value")).getText().toString());
        // The total shows two decimals, for example 2450 gives "24.50".
        assertEquals(String.format(Locale.US, "%d.%02d", total / 100, total % 100),
                ((TextView) host.find("txt_tatalbasal_value")).getText().toString());
        close(host);
    }

    @Test
    public void reviewScreensListThePumpsRecordsClassic() {
        reviewScreensListThePumpsRecords(true);
    }

    @Test
    public void reviewScreensListThePumpsRecordsBle() {
        reviewScreensListThePumpsRecords(false);
    }

    private static void reviewScreensShowNoDataForAPumpWithoutHistory(boolean classic) {
        Host host = connected(classic);
        // With the pump's history emptied before the sync, every list screen must show its no-data
        // layout.
        pump(classic).history.clear();
        sync(host);
        assertTrue(visible(host) instanceof v_Review);
        // Bolus average and basal are left out: the average screen always has its five rows,
        // checked below as zeros.
        int[] titles = {R.string.str_351, R.string.str_353, R.string.str_354, R.string.str_355, R.string.str_356,
                R.string.str_357, R.string.str_358, R.string.str_359, R.string.str_360};
        for (int title : titles) {
            host.tap(string(host, title));
            host.waitMs(3000);
            assertNotNull(string(host, title), host.find("lay_nodata"));
            // The list view is not shown at all, not just left empty.
            assertNull(string(host, title), host.find("listview"));
            close(host);
        }
        open(host, R.string.str_352, v_Review_BolusAverage.class);
        for (View row : rows(host)) assertEquals("0.0U", text(row, "txt_amount"));
        close(host);
    }

    @Test
    public void reviewScreensShowNoDataForAPumpWithoutHistoryClassic() {
        reviewScreensShowNoDataForAPumpWithoutHistory(true);
    }

    @Test
    public void reviewScreensShowNoDataForAPumpWithoutHistoryBle() {
        reviewScreensShowNoDataForAPumpWithoutHistory(false);
    }

    // ---------------------------------------------------------------- failed sync

    /** Connected and synced once; returns the host with the pump's counts stored per type in before. */
    private static Host synced(boolean classic, int[] before) {
        Host host = connected(classic);
        PumpStandIn pump = pump(classic);
        sync(host);
        // Counts are indexed by type number, so the array needs 12 slots for types 2 to 11.
        for (int type = 2; type <= 11; type++) before[type] = stored(host, pump, type);
        host.back();
        host.waitMs(1500);
        // New records on the pump.
        pump.history.add(new PumpStandIn.Record(pump.clock(), 6, 0, 131));
        pump.history.add(new PumpStandIn.Record(pump.clock(), 7, 0, 40));
        pump.history.add(new PumpStandIn.Record(pump.clock(), 2, 0x80, 250));
        pump.history.add(new PumpStandIn.Record(pump.clock(), 2, 0x80, 100));
        return host;
    }

    private static void assertKept(Host host, PumpStandIn pump, long last, int[] before) {
        // A failed sync must leave both the last-sync date and every type's stored count as they
        // were.
        assertEquals(last, lastDate(host, pump));
        for (int type = 2; type <= 11; type++) assertEquals(before[type], stored(host, pump, type));
    }

    @Test
    public void pumpGoingAwayMidSyncEndsInTheFailProgressAndKeepsWhatWasStoredBle() {
        int[] before = new int[12];
        Host host = synced(false, before);
        PumpStandIn pump = pump(false);
        long last = lastDate(host, pump);

        // The pump leaves range after sending two of the records.
        PumpHistoryFamily.leaveAfter(pump, 2);
        List<String> seen = sync(host);
        // The failed sync ends on a different message from the successful one.
        assertEquals(List.of(string(host, R.string.str_233), string(host, R.string.str_235)), seen);

        // The app leaves for the connect screen some seconds after the failure.
        host.waitMs(6000);
        assertTrue(visible(host) instanceof v_Connect);
        assertKept(host, pump, last, before);
    }

    @Test
    public void pumpSwitchedOffMidSyncEndsOnTheConnectScreenAndKeepsWhatWasStoredClassic() {
        int[] before = new int[12];
        Host host = synced(true, before);
        PumpStandIn pump = pump(true);
        long last = lastDate(host, pump);

        // Asked one type at a time, the pump is switched off after its first bolus record. Its link ends at
        // once: the app shows the connect screen with its lost-connection alert, and the sync's 3 s history
        // timer then ends the sync with no message of its own.
        PumpHistoryFamily.switchOffAfter(pump, 1);
        host.tap(string(host, R.string.str_039));
        // The tap starts the sync directly; the sync helper is not used because its wait for the
        // review grid would not succeed here.
        host.waitMs(5000);
        assertTrue(visible(host) instanceof v_Connect);
        assertEquals(string(host, R.string.str_139), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The progress view is hidden again once the history timer ends the sync.
        assertEquals(View.GONE, progressView(host.activity().getWindow().getDecorView()).getVisibility());
        assertKept(host, pump, last, before);

        // The sync has ended: switched on again, the next one asks from the same date and stores the records.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pump.comeBack();
        host.tap("btn_connect");
        // Reconnecting needs a long pause before the password prompt can be filled in.
        host.waitMs(10000);
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(500);
        // The failed sync's end opened the review grid behind the connect screen; back to the menu.
        assertTrue(visible(host) instanceof v_Review);
        host.back();
        host.waitMs(1500);
        // This time the sync ends with the same message as an undisturbed one.
        assertEquals(List.of(string(host, R.string.str_233), string(host, R.string.str_234)), sync(host));
        assertEquals(last / 1000, PumpHistoryFamily.askedFrom(pump) / 1000);
        // Both new bolus records are now stored on top of the earlier count, so none of the failed
        // attempt's records were kept twice.
        assertEquals(before[2] + 2, stored(host, pump, 2));
    }
}
