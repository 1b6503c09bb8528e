// Pump stand-in, delivery commands (a command family of PumpStandIn, see its top comment): the bolus
// information the app's bolus screens ask for (step bolus information, extended bolus state, bolus
// option, bolus rates, calculation and carbohydrate information), and the deliveries themselves: a step
// bolus delivered over time (progress 0x0202 / C3 02, then delivery complete 0x0101 / C3 01) and
// stoppable, an extended bolus running and cancellable, a dual bolus (a step part delivered like a step
// bolus and an extended part running), a temporary basal running and cancellable, suspend on and off,
// and the history records the app saves before a bolus (carbohydrate, glucose). Each delivery is added to
// the pump's history. Layouts as BtCommendUtil (classic) and the packets' setResponse (LE) read them,
// notes/pump.md 4. Replies are built from the pump's state; deliveries change it.
package host;

import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import static host.PumpStandIn.NOTIFY;
import static host.PumpStandIn.RESPONSE;
import static host.PumpStandIn.b;
import static host.PumpStandIn.be;
import static host.PumpStandIn.cat;
import static host.PumpStandIn.le;

final class PumpDeliveryFamily {
    /** Seconds a unit takes at speed 0, 1, 2 (the step bolus popup's 12, 30, 60). */
    private static final int[] SECONDS_PER_UNIT = {12, 30, 60};
    /** Looper time between two progress reports of a bolus being delivered. */
    private static final long TICK_MS = 1000;
    /** History codes (as PumpHistoryFamily): step, extended, dual step part, dual extended part; on, off. */
    private static final int STEP = 0x80, EXTENDED = 0xC0, DUAL_STEP = 0xA0, DUAL_EXTENDED = 0xE0;
    private static final int ON = 'O', OFF = 'F';
    /** Classic history record type → the history table's type (DanaR_Packet_Etc_Set_History_Save). */
    private static final int[][] BT_TYPE = {{1, 2}, {2, 3}, {3, 4}, {9, 5}, {6, 6}, {8, 7}, {13, 8}, {11, 9},
            {5, 10}, {12, 11}};

    /** The bolus each pump is delivering now. */
    private static final Map<PumpStandIn, Delivery> DELIVERING = Collections.synchronizedMap(new IdentityHashMap<>());

    private PumpDeliveryFamily() {
    }

    /** A classic frame of this family: CMD and data. */
    static void bt(PumpStandIn p, PumpStandIn.Link l, int cmd, byte[] d) {
        switch (cmd) {
            case 0x3203: l.send(0x3203, b(0, p.bolusIncrement, 0)); break;
            case 0x3205: l.send(0x3205, be(p.bolusMax, 2)); break;
            case 0x0206: bolusRates(p, l); break;
            case 0x0207: extendedState(p, l); break;
            case 0x0204: calculation(p, l); break;
            case 0x020C: carbohydrate(p, l); break;
            case 0x0402: historySave(p, l, d); break;
            case 0x0102: case 0x0104: stepStart(p, l, cmd, ((d[0] & 0xFF) << 8) | (d[1] & 0xFF), d[2]); break;
            case 0x0101: stepStop(p, l); break;
            case 0x0407: extendedStart(p, l, ((d[0] & 0xFF) << 8) | (d[1] & 0xFF), d[2] & 0xFF); break;
            case 0x0406: extendedCancel(p, l); break;
            case 0x0408: dualStart(p, l, ((d[0] & 0xFF) << 8) | (d[1] & 0xFF), ((d[2] & 0xFF) << 8) | (d[3] & 0xFF), d[4] & 0xFF); break;
            case 0x0205: tempState(p, l); break;
            case 0x0401: tempStart(p, l, d[0] & 0xFF, d[1] & 0xFF); break;
            case 0x0403: tempCancel(p, l); break;
            case 0x0404: case 0x0405: suspend(p, l, cmd == 0x0404); break;
        }
    }

    /** An LE request of this family: opcode and payload (multi-byte values least significant first). */
    static void ble(PumpStandIn p, PumpStandIn.Link l, int op, byte[] d) {
        switch (op) {
            case 0x40: stepInformation(p, l); break;
            case 0x41: extendedState(p, l); break;
            case 0x45: carbohydrate(p, l); break;
            case 0x4B: calculation(p, l); break;
            case 0x4C: bolusRates(p, l); break;
            case 0x50: bolusOption(p, l); break;
            case 0xE0: historySave(p, l, d); break;
            case 0x4A: stepStart(p, l, 0, (d[0] & 0xFF) | ((d[1] & 0xFF) << 8), d[2]); break;
            case 0x44: stepStop(p, l); break;
            case 0x47: extendedStart(p, l, (d[0] & 0xFF) | ((d[1] & 0xFF) << 8), d[2] & 0xFF); break;
            case 0x49: extendedCancel(p, l); break;
            case 0x48: dualStart(p, l, (d[0] & 0xFF) | ((d[1] & 0xFF) << 8), (d[2] & 0xFF) | ((d[3] & 0xFF) << 8), d[4] & 0xFF); break;
            case 0x61: tempState(p, l); break;
            case 0x60: tempStart(p, l, d[0] & 0xFF, d[1] & 0xFF); break;
            case 0x62: tempCancel(p, l); break;
            case 0x69: case 0x6A: suspend(p, l, op == 0x69); break;
        }
    }

    /** A set command's reply: classic [1] done, [0] refused; LE [0] done, [1] refused. */
    private static void done(PumpStandIn.Link l, int cmd, int op, boolean ok) {
        if (l.bt()) l.send(cmd, b(ok ? 1 : 0));
        else l.send(RESPONSE | op, b(ok ? 0 : 1));
    }

    // ------------------------------------------------------------------ information
    /** Why a bolus can't start now, as the app's bolus information reads it: 1 suspended, 2 daily
     *  maximum reached, 4 blocked; 0 none. (Classic: from the 0x020A status frame.) */
    private static int bolusError(PumpStandIn p) {
        return p.suspended ? 1 : p.dailyTotal >= p.dailyMax ? 2 : p.blocked ? 4 : 0;
    }

    private static boolean extendedRunning(PumpStandIn p) {
        return p.extendedEnd > p.clock();
    }

    private static boolean tempRunning(PumpStandIn p) {
        return p.tempEnd > p.clock();
    }

    /** LE step bolus information: error, bolus type (0: the first preset), its preset amount, the last
     *  bolus's hour, minute and amount, the maximum and the step. */
    private static void stepInformation(PumpStandIn p, PumpStandIn.Link l) {
        Calendar last = lastBolus(p);
        l.send(RESPONSE | 0x40, cat(b(bolusError(p), 0), le(p.bolusRates[0], 2),
                b(last.get(Calendar.HOUR_OF_DAY), last.get(Calendar.MINUTE)), le(p.lastBolus, 2), le(p.bolusMax, 2),
                b(p.bolusIncrement)));
    }

    private static Calendar lastBolus(PumpStandIn p) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(p.lastBolusTime == 0 ? p.clock() : p.lastBolusTime);
        return c;
    }

    /** The four preset amounts. Classic 0x0206 also carries the last bolus ([13] hour, [14] minute,
     *  [15..16] amount), which the step bolus information reads. */
    private static void bolusRates(PumpStandIn p, PumpStandIn.Link l) {
        int[] r = p.bolusRates;
        if (l.bt()) {
            Calendar last = lastBolus(p);
            l.send(0x0206, cat(be(r[0], 2), be(r[1], 2), be(r[2], 2), be(r[3], 2), new byte[5],
                    b(last.get(Calendar.HOUR_OF_DAY), last.get(Calendar.MINUTE)), be(p.lastBolus, 2)));
        } else {
            l.send(RESPONSE | 0x4C, cat(le(r[0], 2), le(r[1], 2), le(r[2], 2), le(r[3], 2)));
        }
    }

    /** LE bolus option: extended bolus menu, calculation option, missed bolus config and windows. */
    private static void bolusOption(PumpStandIn p, PumpStandIn.Link l) {
        byte[] windows = new byte[16];
        for (int i = 0; i < 16; i++) windows[i] = (byte) p.missedBolus[i / 4][i % 4];
        l.send(RESPONSE | 0x50, cat(b(p.extendedBolusMenu ? 1 : 0, p.bolusCalculationOption, p.missedBolusConfig), windows));
    }

    /** The running extended bolus: on, period (30-minute steps), amount, running time, delivered so far.
     *  Classic 0x0207: running seconds in [4..6] (least significant first), delivered x7.5 in [6..8]
     *  (most significant first); byte 6 is shared and stays 0 for the amounts a pump holds. */
    private static void extendedState(PumpStandIn p, PumpStandIn.Link l) {
        boolean on = extendedRunning(p);
        long elapsed = on ? p.clock() - p.extendedStart : 0;
        int delivered = on ? (int) (p.extendedAmount * elapsed / (p.extendedSteps * 1800000L)) : 0;
        int steps = on ? p.extendedSteps : 0, amount = on ? p.extendedAmount : 0;
        if (l.bt()) {
            byte[] d = cat(b(on ? 1 : 0, steps), be(amount, 2), le((int) (elapsed / 1000), 3), new byte[2]);
            int x = (int) Math.round(delivered * 7.5);
            d[7] = (byte) (x >> 8);
            d[8] = (byte) x;
            l.send(0x0207, d);
        } else {
            l.send(RESPONSE | 0x41, cat(b(bolusError(p), on ? 1 : 0, steps), le(amount, 2), le((int) (elapsed / 60000), 2),
                    le(delivered, 2)));
        }
    }

    /** The last glucose the pump recorded, 0 if none. */
    private static int lastGlucose(PumpStandIn p) {
        for (int i = p.history.size() - 1; i >= 0; i--) {
            if (p.history.get(i).type == 6) return p.history.get(i).value;
        }
        return 0;
    }

    /** The CIR / CF time slot of the pump's hour: morning 6-9, 9-12, afternoon 12-15, 15-18, evening
     *  18-21, 21-24, night 0-6. */
    private static int slot(PumpStandIn p) {
        int h = p.calendar().get(Calendar.HOUR_OF_DAY);
        return h < 6 ? 6 : (h - 6) / 3;
    }

    /** Bolus calculation information: CIR, CF, active insulin, target, glucose unit, carbohydrate
     *  (classic 0x0204; LE also error and current glucose first). */
    private static void calculation(PumpStandIn p, PumpStandIn.Link l) {
        int cir = p.cirArray[slot(p)], cf = p.cfArray[slot(p)];
        if (l.bt()) {
            l.send(0x0204, cat(be(cir, 2), be(cf, 2), be(p.activeInsulin, 2), be(p.targetGlucose, 2),
                    b(p.glucoseUnit), be(p.carbohydrate, 2)));
        } else {
            l.send(RESPONSE | 0x4B, cat(b(bolusError(p)), le(lastGlucose(p), 2), le(p.carbohydrate, 2),
                    le(p.targetGlucose, 2), le(cir, 2), le(cf, 2), le(p.activeInsulin, 2), b(p.glucoseUnit)));
        }
    }

    /** Carbohydrate calculation information: carbohydrate and CIR (classic 0x020C). */
    private static void carbohydrate(PumpStandIn p, PumpStandIn.Link l) {
        int cir = p.cirArray[slot(p)];
        if (l.bt()) l.send(0x020C, cat(be(p.carbohydrate, 2), be(cir, 2)));
        else l.send(RESPONSE | 0x45, cat(b(bolusError(p)), le(p.carbohydrate, 2), le(cir, 2)));
    }

    /** A history record the app saves: [type, yy, mm, dd, hh, mi, ss, code, value]. Classic: type in
     *  the pump's own numbering, value most significant first; LE: the table's type, value least
     *  significant first. */
    private static void historySave(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        int type = d[0] & 0xFF, value;
        if (l.bt()) {
            for (int[] m : BT_TYPE) if (m[0] == type) type = m[1];
            value = ((d[8] & 0xFF) << 8) | (d[9] & 0xFF);
        } else {
            value = (d[8] & 0xFF) | ((d[9] & 0xFF) << 8);
        }
        long time = PumpStandIn.time(new int[]{d[1], d[2], d[3], d[4], d[5], d[6]});
        p.history.add(new PumpStandIn.Record(time, type, d[7] & 0xFF, value));
        if (type == 7) p.carbohydrate = value;
        done(l, 0x0402, 0xE0, true);
    }

    // ------------------------------------------------------------------ step bolus
    /** A step bolus (or a dual bolus's step part) being delivered, one progress report per tick. */
    private static final class Delivery implements Runnable {
        final PumpStandIn pump;
        final PumpStandIn.Link link;
        final int amount, secondsPerUnit;
        final boolean dual;
        int ticks = 0;

        Delivery(PumpStandIn pump, PumpStandIn.Link link, int amount, int speed, boolean dual) {
            this.pump = pump;
            this.link = link;
            this.amount = amount;
            this.secondsPerUnit = SECONDS_PER_UNIT[speed >= 0 && speed < 3 ? speed : 0];
            this.dual = dual;
        }

        @Override
        public void run() {
            synchronized (pump) {
                if (DELIVERING.get(pump) != this) return;
                ticks++;
                int delivered = Math.min(amount, ticks * 100 / secondsPerUnit / pump.bolusIncrement * pump.bolusIncrement);
                pump.stepDelivered = delivered;
                if (delivered >= amount) {
                    finish(this);
                    complete(link, delivered);
                } else {
                    if (link.bt()) link.send(0x0202, be(amount - delivered, 2));
                    else link.send(NOTIFY | 0x02, le(delivered, 2));
                    pump.handler().postDelayed(this, TICK_MS);
                }
            }
        }
    }

    /** Why a bolus of amount can't start: 0x10 one is being delivered, 0x40 the pump refuses it
     *  (suspended, blocked, daily maximum reached, above the bolus maximum, nothing to give); 0 none. */
    private static int refusal(PumpStandIn p, int amount) {
        if (DELIVERING.containsKey(p)) return 0x10;
        if (bolusError(p) != 0 || amount <= 0 || amount > p.bolusMax) return 0x40;
        return 0;
    }

    private static void startDelivery(PumpStandIn p, PumpStandIn.Link l, int amount, int speed, boolean dual) {
        Delivery d = new Delivery(p, l, amount, speed, dual);
        DELIVERING.put(p, d);
        p.stepBolus = amount;
        p.stepSpeed = d.secondsPerUnit == 12 ? 0 : d.secondsPerUnit == 30 ? 1 : 2;
        p.stepDelivered = 0;
        p.handler().postDelayed(d, TICK_MS);
    }

    /** The delivery ends (done or stopped): what went in is counted and recorded. */
    private static void finish(Delivery d) {
        PumpStandIn p = d.pump;
        DELIVERING.remove(p);
        p.handler().removeCallbacks(d);
        int delivered = p.stepDelivered;
        p.stepBolus = 0;
        p.dailyTotal += delivered;
        p.reservoir -= delivered;
        p.activeInsulin += delivered;
        p.lastBolus = delivered;
        p.lastBolusTime = p.clock();
        p.history.add(new PumpStandIn.Record(p.clock(), 2, d.dual ? DUAL_STEP : STEP, delivered));
    }

    /** Delivery complete: classic 0x0101 (the app reports the amount it asked for), LE C3 01 with the
     *  amount delivered. */
    private static void complete(PumpStandIn.Link l, int delivered) {
        if (l.bt()) l.send(0x0101, b(0));
        else l.send(NOTIFY | 0x01, le(delivered, 2));
    }

    /** Step bolus start. Classic reply [2] started, [1] refused (the app maps 2 to 0 and others to an
     *  error); LE [status]: 0 started, 0x10 a bolus is being delivered, 0x40 refused. */
    private static void stepStart(PumpStandIn p, PumpStandIn.Link l, int cmd, int amount, int speed) {
        int refused = refusal(p, amount);
        if (refused == 0) startDelivery(p, l, amount, speed, false);
        if (l.bt()) l.send(cmd, b(refused == 0 ? 2 : 1));
        else l.send(RESPONSE | 0x4A, b(refused));
    }

    /** Stop: what went in so far stays delivered. Classic: the 0x0101 reply is the delivery's end; LE:
     *  [0], then delivery complete with the amount delivered. */
    private static void stepStop(PumpStandIn p, PumpStandIn.Link l) {
        Delivery d = DELIVERING.get(p);
        if (d != null) finish(d);
        if (l.bt()) {
            l.send(0x0101, b(0));
        } else {
            l.send(RESPONSE | 0x44, b(d != null ? 0 : 1));
            if (d != null) complete(l, p.stepDelivered);
        }
    }

    // ------------------------------------------------------------------ extended and dual bolus
    private static void runExtended(PumpStandIn p, int amount, int steps, boolean dual) {
        p.extendedAmount = amount;
        p.extendedSteps = steps;
        p.extendedStart = p.clock();
        p.extendedEnd = p.extendedStart + steps * 1800000L;
        p.extendedRate = amount * 2 / steps;
        p.dual = dual;
        // The kind with the period's hours in the code, its minutes in code bits 8-15 (PumpHistoryFamily).
        p.history.add(new PumpStandIn.Record(p.clock(), 2, (dual ? DUAL_EXTENDED : EXTENDED) | steps / 2 | (steps % 2 * 30) << 8, amount));
    }

    /** Extended bolus start: amount over steps x 30 minutes. Classic [1] started, [0] refused; LE [0] / [1]. */
    private static void extendedStart(PumpStandIn p, PumpStandIn.Link l, int amount, int steps) {
        boolean ok = !extendedRunning(p) && bolusError(p) == 0 && steps > 0 && amount > 0 && amount <= p.bolusMax;
        if (ok) runExtended(p, amount, steps, false);
        done(l, 0x0407, 0x47, ok);
    }

    /** Cancels the running extended bolus (or dual bolus's extended part). */
    private static void extendedCancel(PumpStandIn p, PumpStandIn.Link l) {
        boolean ok = extendedRunning(p);
        if (ok) p.extendedEnd = p.clock();
        done(l, 0x0406, 0x49, ok);
    }

    /** Dual bolus: the step part delivered now (as a step bolus at 12 s/U), the extended part over the
     *  period. Classic [2] started, [4] an extended bolus runs, [1] refused; LE 0, 0x20, 0x10 / 0x40. */
    private static void dualStart(PumpStandIn p, PumpStandIn.Link l, int step, int extended, int steps) {
        int refused = extendedRunning(p) ? 0x20 : refusal(p, step + extended);
        if (refused == 0 && (steps <= 0 || extended <= 0)) refused = 0x40;
        if (refused == 0) {
            runExtended(p, extended, steps, true);
            startDelivery(p, l, step, 0, true);
        }
        if (l.bt()) l.send(0x0408, b(refused == 0 ? 2 : refused == 0x20 ? 4 : 1));
        else l.send(RESPONSE | 0x48, b(refused));
    }

    // ------------------------------------------------------------------ temporary basal and suspend
    /** Temporary basal state: on, ratio (%), hours, running time (classic seconds in 3 bytes; LE error
     *  first, then minutes). */
    private static void tempState(PumpStandIn p, PumpStandIn.Link l) {
        boolean on = tempRunning(p);
        long elapsed = on ? p.clock() - p.tempStart : 0;
        if (l.bt()) {
            l.send(0x0205, cat(b(on ? 1 : 0, on ? p.tempRatio : 0, on ? p.tempHours : 0), le((int) (elapsed / 1000), 3)));
        } else {
            l.send(RESPONSE | 0x61, cat(b(p.suspended ? 1 : 0, on ? 1 : 0, on ? p.tempRatio : 0, on ? p.tempHours : 0),
                    le((int) (elapsed / 60000), 2)));
        }
    }

    /** Temporary basal: ratio % of the profile rate for hours. Classic [1] ok; LE [0] ok. */
    private static void tempStart(PumpStandIn p, PumpStandIn.Link l, int ratio, int hours) {
        boolean ok = !p.suspended && hours > 0;
        if (ok) {
            p.tempRatio = ratio;
            p.tempHours = hours;
            p.tempStart = p.clock();
            p.tempEnd = p.tempStart + hours * 3600000L;
            p.history.add(new PumpStandIn.Record(p.clock(), 8, ON, ratio));
        }
        done(l, 0x0401, 0x60, ok);
    }

    private static void tempCancel(PumpStandIn p, PumpStandIn.Link l) {
        boolean ok = tempRunning(p);
        if (ok) {
            p.tempEnd = p.clock();
            p.history.add(new PumpStandIn.Record(p.clock(), 8, OFF, p.tempRatio));
        }
        done(l, 0x0403, 0x62, ok);
    }

    /** Suspend on (basal stops) or off. */
    private static void suspend(PumpStandIn p, PumpStandIn.Link l, boolean on) {
        p.suspended = on;
        p.history.add(new PumpStandIn.Record(p.clock(), 9, on ? ON : OFF, 0));
        done(l, on ? 0x0404 : 0x0405, on ? 0x69 : 0x6A, true);
    }
}
