// Pump stand-in, history commands (a command family of PumpStandIn, see its top comment): the history the
// pump keeps from its start (records of every type over the last weeks, as a pump in use has them), the
// history read of the app's review sync (classic: one record type per request, 0x4301..0x430B; LE: all
// types at once, 0x1F), and the review figures the pump works out from its history: the bolus averages
// (classic 0x050B, LE 0x10) and today's delivery totals (classic 0x050A, LE 0x26). Layouts as
// BtCommendUtil (classic) and the packets' setResponse (LE) read them, notes/pump.md 4.
//
// A record goes out as [type, yy, mm, dd, hh, mi, ss, code, value hi, value lo], newest first, the type in
// the pump's own numbering on classic Bluetooth and in the history table's on LE. Two types use the time
// fields for more: a bolus (2) sends its duration's minutes in ss and its kind (0x80 step, 0xC0 extended,
// 0xA0 dual step part, 0xE0 dual extended part) with the duration's hours in code, so a bolus Record keeps
// those minutes in code bits 8-15; a daily total (3) sends the day's basal in hh, mi, so its Record keeps
// the basal in code and the day's total in value.
package host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static host.PumpStandIn.RESPONSE;
import static host.PumpStandIn.b;
import static host.PumpStandIn.be;
import static host.PumpStandIn.cat;
import static host.PumpStandIn.le;

public final class PumpHistoryFamily {
    private static final long DAY = 24 * 3600000L;
    /** Time a link takes to end after the other side went out of range. */
    private static final long SUPERVISION_TIMEOUT_MS = 5000;
    private static final int STEP = 0x80, EXTENDED = 0xC0, DUAL_STEP = 0xA0, DUAL_EXTENDED = 0xE0;
    private static final int ON = 'O', OFF = 'F';

    /** Classic history CMD, the pump's record type and the history table's type. */
    private static final int[][] BT_HISTORY = {
            {0x4301, 0x01, 2}, {0x4302, 0x02, 3}, {0x4303, 0x03, 4}, {0x4308, 0x09, 5}, {0x4304, 0x06, 6},
            {0x4307, 0x08, 7}, {0x430B, 0x0D, 8}, {0x4309, 0x0B, 9}, {0x4305, 0x05, 10}, {0x430A, 0x0C, 11}};

    /** Where each pump's last history read started (pump clock, ms). */
    private static final Map<PumpStandIn, Long> ASKED_FROM = new IdentityHashMap<>();
    /** Pumps that leave after sending so many more history records. */
    private static final Map<PumpStandIn, Integer> LEAVING = new IdentityHashMap<>();
    /** Those of them that are switched off rather than carried away: their link ends at once. */
    private static final Set<PumpStandIn> SWITCHING_OFF = Collections.newSetFromMap(new IdentityHashMap<>());

    private PumpHistoryFamily() {
    }

    /** The date the app's last history read asked from (pump clock, ms; 0 = none yet). */
    public static long askedFrom(PumpStandIn p) {
        synchronized (p) {
            Long from = ASKED_FROM.get(p);
            return from == null ? 0 : from;
        }
    }

    /** The pump goes out of range in the middle of the next history read, after sending n records: from
     *  then on it hears nothing, and its link ends when the link supervision timeout runs out. */
    public static void leaveAfter(PumpStandIn p, int n) {
        synchronized (p) {
            LEAVING.put(p, n);
            SWITCHING_OFF.remove(p);
        }
    }

    /** The pump is switched off in the middle of the next history read, after sending n records: its link
     *  ends at once. */
    public static void switchOffAfter(PumpStandIn p, int n) {
        synchronized (p) {
            LEAVING.put(p, n);
            SWITCHING_OFF.add(p);
        }
    }

    // ------------------------------------------------------------------ start-up history
    /** The history a pump in use has when the stand-in starts: the last weeks' boluses, daily totals,
     *  refills and primes, glucose and carbohydrate entries, temporary basals, a suspend, alarms, and the
     *  last two days' basal hour by hour (profile A). */
    static void startUp(PumpStandIn p) {
        Calendar today = p.calendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long t0 = today.getTimeInMillis();
        List<PumpStandIn.Record> h = p.history;

        h.add(rec(t0, 38, 9, 0, 5, 0, 25000));
        h.add(rec(t0, 38, 9, 4, 4, 'P', 1000));
        h.add(rec(t0, 38, 9, 6, 4, 'C', 30));
        h.add(rec(t0, 33, 22, 5, 10, 'O', 0));
        h.add(rec(t0, 27, 12, 40, 2, STEP, 650));
        h.add(rec(t0, 23, 7, 50, 2, STEP, 400));
        h.add(rec(t0, 20, 8, 15, 10, 'B', 0));
        h.add(rec(t0, 19, 19, 5, 2, EXTENDED | 2 | 30 << 8, 300));
        h.add(rec(t0, 16, 9, 30, 8, ON, 50));
        h.add(rec(t0, 16, 11, 30, 8, OFF, 50));
        h.add(rec(t0, 15, 12, 20, 2, STEP, 550));
        h.add(rec(t0, 14, 10, 20, 9, ON, 0));
        h.add(rec(t0, 14, 10, 50, 9, OFF, 0));
        h.add(rec(t0, 12, 14, 0, 8, ON, 150));
        h.add(rec(t0, 12, 16, 0, 8, OFF, 150));
        h.add(rec(t0, 12, 18, 45, 2, STEP, 480));
        h.add(rec(t0, 9, 7, 20, 6, 0, 123));
        h.add(rec(t0, 9, 7, 24, 7, 0, 75));
        h.add(rec(t0, 9, 7, 25, 2, STEP, 750));
        h.add(rec(t0, 8, 12, 30, 2, DUAL_STEP, 350));
        h.add(rec(t0, 8, 12, 30, 2, DUAL_EXTENDED | 1 | 30 << 8, 250));
        h.add(rec(t0, 6, 18, 40, 10, 'R', 2000));
        h.add(rec(t0, 6, 19, 10, 2, STEP, 520));
        h.add(rec(t0, 5, 9, 0, 5, 0, 20000));
        h.add(rec(t0, 5, 9, 4, 4, 'P', 1000));
        h.add(rec(t0, 5, 9, 6, 4, 'C', 30));
        h.add(rec(t0, 5, 12, 10, 6, 0, 180));
        h.add(rec(t0, 5, 12, 14, 7, 0, 30));
        h.add(rec(t0, 5, 12, 15, 2, STEP, 300));
        h.add(rec(t0, 3, 7, 55, 6, 0, 98));
        h.add(rec(t0, 3, 8, 0, 2, STEP, 420));
        h.add(rec(t0, 2, 13, 0, 6, 0, 145));
        h.add(rec(t0, 2, 13, 4, 7, 0, 60));
        h.add(rec(t0, 2, 13, 5, 2, STEP, 600));
        h.add(rec(t0, 1, 7, 30, 6, 0, 112));
        h.add(rec(t0, 1, 7, 34, 7, 0, 45));
        h.add(rec(t0, 1, 7, 35, 2, STEP, 450));
        h.add(rec(t0, 1, 19, 0, 2, STEP, 500));

        // The day's totals are logged when the day ends: its basal (profile A) and its total with the boluses.
        int basalDay = 0;
        for (int rate : p.basal[0]) basalDay += rate;
        for (int d = 10; d >= 1; d--) {
            int total = basalDay + bolusSum(p, t0 - d * DAY, t0 - (d - 1) * DAY);
            h.add(rec(t0, d, 23, 59, 3, basalDay, total));
        }
        for (int d = 2; d >= 1; d--) {
            for (int hour = 0; hour < 24; hour++) h.add(rec(t0, d, hour, 0, 11, 0, p.basal[0][hour]));
        }
    }

    /** A record d days before the day starting at t0, at hh:mi. */
    private static PumpStandIn.Record rec(long t0, int d, int hh, int mi, int type, int code, int value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t0);
        c.add(Calendar.DAY_OF_MONTH, -d);
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mi);
        return new PumpStandIn.Record(c.getTimeInMillis(), type, code, value);
    }

    /** Boluses given from `from` up to `to` (pump clock, ms), hundredths of a unit. */
    private static int bolusSum(PumpStandIn p, long from, long to) {
        int sum = 0;
        for (PumpStandIn.Record r : p.history) if (r.type == 2 && r.time >= from && r.time < to) sum += r.value;
        return sum;
    }

    private static long todayStart(PumpStandIn p) {
        Calendar c = p.calendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    // ------------------------------------------------------------------ dispatch
    /** A classic frame of this family: CMD and data. */
    static void bt(PumpStandIn p, PumpStandIn.Link l, int cmd, byte[] d) {
        switch (cmd) {
            case 0x050A: todayTotals(p, l); break;
            case 0x050B: bolusAverages(p, l); break;
            default:
                for (int[] m : BT_HISTORY) if (m[0] == cmd) history(p, l, cmd, m[1], m[2], d);
        }
    }

    /** An LE request of this family: opcode and payload. */
    static void ble(PumpStandIn p, PumpStandIn.Link l, int op, byte[] d) {
        switch (op) {
            case 0x26: todayTotals(p, l); break;
            case 0x10: bolusAverages(p, l); break;
            default: history(p, l, op, 0, op == 0x1F ? 0 : op - 0x0F, d);
        }
    }

    // ------------------------------------------------------------------ families
    /** The records of one type (type 0: all) from the request's date [yy, mm, dd, hh, mi, ss] on, newest
     *  first, one frame each, then the end: classic 0x4300, LE [0]. */
    private static void history(PumpStandIn p, PumpStandIn.Link l, int code, int btType, int type, byte[] since) {
        long from = PumpStandIn.time(new int[]{since[0], since[1], since[2], since[3], since[4], since[5]});
        ASKED_FROM.put(p, from);
        List<PumpStandIn.Record> records = new ArrayList<>();
        for (PumpStandIn.Record r : p.history) if (r.time >= from && (type == 0 || r.type == type)) records.add(r);
        records.sort((a, c) -> Long.compare(c.time, a.time));
        for (PumpStandIn.Record r : records) {
            Integer left = LEAVING.get(p);
            if (left != null && left <= 0) {
                LEAVING.remove(p);
                p.inRange = false;
                p.handler().postDelayed(p::goAway, SWITCHING_OFF.remove(p) ? 0 : SUPERVISION_TIMEOUT_MS);
                return;
            }
            if (left != null) LEAVING.put(p, left - 1);
            byte[] data = cat(b(l.bt() ? btType : r.type), fields(r));
            l.send(l.bt() ? code : RESPONSE | code, data);
        }
        l.send(l.bt() ? 0x4300 : RESPONSE | code, b(0));
    }

    /** [yy, mm, dd, hh, mi, ss, code, value hi, value lo] of a record. */
    private static byte[] fields(PumpStandIn.Record r) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(r.time);
        int hh = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE), ss = c.get(Calendar.SECOND), code = r.code;
        if (r.type == 2) {
            ss = r.code >> 8;
        } else if (r.type == 3) {
            hh = r.code >> 8;
            mi = r.code;
            ss = 0;
            code = 0;
        }
        return cat(b(c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), hh, mi, ss, code),
                be(r.value, 2));
    }

    /** The average bolus a day over the last 3, 7, 14, 21 and 28 whole days. Classic five values most
     *  significant first; LE least significant first. */
    private static void bolusAverages(PumpStandIn p, PumpStandIn.Link l) {
        long t0 = todayStart(p);
        byte[] data = new byte[0];
        for (int days : new int[]{3, 7, 14, 21, 28}) {
            int avg = bolusSum(p, t0 - days * DAY, t0) / days;
            data = cat(data, l.bt() ? be(avg, 2) : le(avg, 2));
        }
        l.send(l.bt() ? 0x050B : RESPONSE | 0x10, data);
    }

    /** Today's delivery: the total, its basal part (the total less today's boluses) and its bolus part.
     *  Classic total and basal in 1/750 units, three bytes least significant first; LE the three. */
    private static void todayTotals(PumpStandIn p, PumpStandIn.Link l) {
        long t0 = todayStart(p);
        int bolus = Math.min(p.dailyTotal, bolusSum(p, t0, t0 + DAY));
        int basal = p.dailyTotal - bolus;
        if (l.bt()) {
            l.send(0x050A, cat(le((int) Math.round(p.dailyTotal * 7.5), 3), le((int) Math.round(basal * 7.5), 3)));
        } else {
            l.send(RESPONSE | 0x26, cat(le(p.dailyTotal, 2), le(basal, 2), le(bolus, 2)));
        }
    }
}
