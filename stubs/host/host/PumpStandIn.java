// Pump stand-in: the insulin pump the app pairs with, over classic Bluetooth (RFCOMM) or Bluetooth LE
// (GATT fff1/fff2). A plain device with a small state of its own (the public fields below); every reply
// is built from that state when it is asked for (notes/pump.md 4).
//
// Files:
//   PumpStandIn  the device: its state and its handling, one method per command family, each answering
//                on either transport through a Link (this file).
//   PumpBtLink   classic side: the RFCOMM socket the app opens (ShadowRfcommDevice hands it over), the
//                frames of BtCommendUtil (7E 7E L F1 CMD data CRC 2E 2E), and pacing of main-looper time.
//   PumpBleLink  LE side: service fff0 (notify fff1, write fff2), the frames of BleCommendUtil
//                (A5 A5 L [type, opcode, payload] CRC 5A 5A), 20-byte writes and notifications.
//
// Adding a command (the extension point):
//   1. Write a method here named for its family (e.g. tempBasal(Link l, ...)), or for a larger family a
//      class of its own beside this file (PumpDeliveryFamily, PumpSettingsFamily, PumpHistoryFamily), that
//      reads or changes the state and answers with l.send(code, data). On classic Bluetooth l.bt() is true and code is the
//      frame's CMD (e.g. 0x0205), data its data bytes. On LE code is type << 8 | opcode: a response is
//      RESPONSE | opcode (e.g. RESPONSE | 0x61), a notification NOTIFY | opcode; data is the payload after
//      those two bytes. Build data from the state with b(), le(), be() and cat(); see notes/pump.md 4 for
//      the layouts the app reads.
//   2. Call it from onBt (by CMD) and/or onBle (by opcode) below.
// A request nobody answers gets no reply, so the app's 3 s reply timer ends the link, as with a pump that
// does not know the command. Handling runs on the classic link's thread or on the main looper (LE), under
// this object's lock.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lormenix.anydana.Const;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.data.packet.init.DanaR_Packet_Review_Get_Password;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.BtCommendUtil;
import com.lormenix.danar.util.ReviewDataSyncUtil;
import com.lormenix.danar.util.SooilBleUtil;
import com.lormenix.danar.util.SooilBtUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PumpStandIn implements RfcommPeer, GattPeer {
    /** The pumps the runner starts: one classic, one LE, one whose name clsCommon.isSNCheck rejects. */
    public static final String CLASSIC_ADDRESS = "00:80:25:4A:33:01";
    public static final String CLASSIC_NAME = "PMP12345CD";
    public static final String BLE_ADDRESS = "D0:B5:C2:90:11:22";
    public static final String BLE_NAME = "PMP345AB";
    public static final String OTHER_ADDRESS = "D0:B5:C2:90:44:55";
    public static final String OTHER_NAME = "PMP-3456";

    /** LE type bytes (DanaR_Packet_Base.pasingResponse, BTCommUtil): handshake, response, notification. */
    public static final int HANDSHAKE = 0x02 << 8;
    public static final int RESPONSE = 0xB2 << 8;
    public static final int NOTIFY = 0xC3 << 8;

    /** How a reply reaches the app: one link of this pump, classic (PumpBtLink) or LE (PumpBleLink). */
    public interface Link {
        boolean bt();

        /** Classic: code = CMD, data = the frame's data. LE: code = type << 8 | opcode, data = payload. */
        void send(int code, byte[] data);

        /** The pump leaves: the link ends from its side. */
        void drop();
    }

    private static final List<PumpStandIn> PUMPS = new ArrayList<>();

    // ------------------------------------------------------------------ state
    public final String name;
    public final String address;
    public final boolean classic;
    public boolean inRange = true;
    /** LE pairing key the pump hands out (message 0xD2) and checks (message 0xD0). */
    public int passkey = 0x3A7C;
    /** Busy with something on its own screen: refuses links (classic 0x0303 bit 0x01, LE "BUSY"). */
    public boolean busy = false;
    /** Bolus step in hundredths of a unit (classic 0x0302). */
    public int bolusIncrement = 5;
    /** Answer to the classic check exchange 0xF0F1 (1..127 passes the app's check). */
    public int checkVersion = 1;
    /** Amounts in hundredths of a unit, rates in hundredths per hour. */
    public int reservoir = 15000;
    public int battery = 80;
    public int dailyTotal = 1240;
    public int dailyMax = 8000;
    public int activeInsulin = 150;
    public boolean suspended = false;
    /** Bolus blocked (the pump's shutdown/limit state). */
    public boolean blocked = false;
    public int activeProfile = 0;
    /** Four basal profiles (A-D) of 24 hourly rates. */
    public final int[][] basal = new int[4][24];
    /** A running temporary basal: ratio in percent of the profile rate, until tempEnd (pump clock, ms). */
    public int tempRatio = 0;
    public long tempEnd = 0;
    /** A running extended bolus (rate per hour, until extendedEnd) or dual bolus (its extended part). */
    public int extendedRate = 0;
    public long extendedEnd = 0;
    public boolean dual = false;
    /** Last step bolus: amount and time (pump clock, ms; 0 = none). */
    public int lastBolus = 0;
    public long lastBolusTime = 0;
    /** Deliveries (PumpDeliveryFamily): the largest bolus, the four preset step bolus amounts, the
     *  bolus calculator's target glucose and the last carbohydrate entry (g) (its CIR and CF are those
     *  of the time slot, cirArray / cfArray), the LE bolus calculation option (0 none); the step bolus
     *  being delivered (amount, speed 0-2 = 12, 30, 60 s/U, delivered so far; 0 = none); the running
     *  extended bolus's amount, period (30-minute steps) and start, and the temporary basal's hours and
     *  start (pump clock, ms). */
    public int bolusMax = 1000;
    public final int[] bolusRates = {300, 400, 500, 200};
    public int targetGlucose = 120, carbohydrate = 0;
    public int bolusCalculationOption = 0;
    public int stepBolus = 0, stepSpeed = 0, stepDelivered = 0;
    public int extendedAmount = 0, extendedSteps = 0;
    public long extendedStart = 0;
    public int tempHours = 0;
    public long tempStart = 0;
    /** Pump clock minus phone clock, ms. */
    public long clockOffset = 0;
    /** The pump's own user changed its clock since the app last cleared the flag (0xF0F2 / 0x22). */
    public boolean userTimeChanged = false;
    /** History upload mode, set by the app around a history read (0x3001 / 0x3002, LE 0x25). */
    public boolean uploadMode = false;
    /** What the pump did, oldest first. */
    public final List<Record> history = new ArrayList<>();
    /** User options, the 0x320B block: time format, button scroll, beep, LCD on s, backlight on s,
     *  language, glucose unit, auto shutdown h, low reservoir alert U, extended bolus menu, missed bolus
     *  windows (config bits 0x01..0x08 and 4 x {start h, start min, end h, end min}). */
    public int timeFormat = 0, buttonScroll = 0, beep = 1, lcdOnSec = 15, backlightOnSec = 15, language = 1;
    public int glucoseUnit = 0, shutdownHour = 0, lowReservoir = 20;
    public boolean extendedBolusMenu = true;
    public int missedBolusConfig = 0;
    public final int[][] missedBolus = new int[4][4];
    /** Settings (PumpSettingsFamily): CIR (g/U) and CF of the day's seven time slots (a classic pump keeps
     *  slots 1, 3, 5, 7), CF as the app sends it (mg/dL, or on LE in mmol/L hundredths); the largest hourly
     *  basal rate and the basal step (hundredths per hour). */
    public final int[] cirArray = {12, 12, 10, 10, 9, 9, 11};
    public final int[] cfArray = {50, 50, 45, 45, 40, 40, 55};
    public int basalMax = 300, basalStep = 5;

    /** One history entry: pump-clock time, type as the app's history table numbers it (2 meal bolus,
     *  3 daily, 4 prime, 5 refill, 6 glucose, 7 carbohydrate, 8 temporary basal, 9 suspend, 10 alarm,
     *  11 basal hour), a code and a value (a bolus's and a daily total's: see PumpHistoryFamily). */
    public static class Record {
        public final long time;
        public final int type, code, value;

        public Record(long time, int type, int code, int value) {
            this.time = time;
            this.type = type;
            this.code = code;
            this.value = value;
        }
    }

    private String mPassword;
    private byte[] mBtPassword;
    private byte[] mBlePassword;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private Link mLink;

    // ------------------------------------------------------------------ start
    /**
     * Starts the runner's three pumps, ending the links of any started before. An earlier run in this
     * JVM (a test before) is treated as an ended process: its app hears nothing more (its link
     * listeners and retry target are dropped before its links end), and the app's link singletons and
     * link statics are dropped, so that the app meets the pumps as a newly started process does.
     * Main thread.
     */
    public static void start() {
        Object oldApp = ReflectionHelpers.getStaticField(BTCommUtil.class, "mInstance");
        if (oldApp != null) {
            ReflectionHelpers.setField(oldApp, "mBTCommListenerArray", null);
            ReflectionHelpers.setField(oldApp, "mPasskeyGetListenerArray", null);
            ReflectionHelpers.setField(oldApp, "address", "");
        }
        for (PumpStandIn p : PUMPS) p.goAway();
        PUMPS.clear();
        for (Class<?> c : new Class<?>[]{BTCommUtil.class, SooilBtUtil.class, SooilBleUtil.class, BtCommendUtil.class,
                ReviewDataSyncUtil.class}) {
            ReflectionHelpers.setStaticField(c, "mInstance", null);
        }
        Const.mPassword = "";
        ReflectionHelpers.setStaticField(MainActivity.class, "mDisconnectNoAlertTime", 0L);
        PUMPS.add(new PumpStandIn(CLASSIC_NAME, CLASSIC_ADDRESS, true));
        PUMPS.add(new PumpStandIn(BLE_NAME, BLE_ADDRESS, false));
        PUMPS.add(new PumpStandIn(OTHER_NAME, OTHER_ADDRESS, false));
    }

    public static PumpStandIn get(String address) {
        for (PumpStandIn p : PUMPS) if (p.address.equalsIgnoreCase(address) || p.name.equals(address)) return p;
        return null;
    }

    private PumpStandIn(String name, String address, boolean classic) {
        this.name = name;
        this.address = address;
        this.classic = classic;
        for (int h = 0; h < 24; h++) {
            basal[0][h] = h < 6 ? 70 : h < 12 ? 100 : h < 18 ? 90 : 80;
            basal[1][h] = 60;
            basal[2][h] = 80;
            basal[3][h] = 100;
        }
        setPassword("2580");
        PumpHistoryFamily.startUp(this);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        if (classic) {
            // A classic pump shows the device class the app's classic filter asks for (v_DeviceList).
            shadowOf(mDevice).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                    ReflectionHelpers.ClassParameter.from(int.class, 1292)));
            RfcommPeer.register(address, this);
        } else {
            shadowOf(mDevice).setGattConnectionInterceptor(gatt -> mLink = new PumpBleLink(this, gatt));
            GattPeer.register(address, this);
            byte[] n = name.getBytes(StandardCharsets.US_ASCII);
            byte[] adv = cat(b(2, 0x01, 0x06, n.length + 1, 0x09), n);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(mDevice, ScanRecord.parseFromBytes(adv), -55, SystemClock.elapsedRealtimeNanos()));
        }
    }

    // ------------------------------------------------------------------ range and links
    @Override
    public boolean inRange() {
        return inRange;
    }

    @Override
    public boolean accept(BluetoothSocket socket) {
        if (!inRange) return false;
        mLink = new PumpBtLink(this, socket);
        return true;
    }

    @Override
    public void onWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        if (mLink instanceof PumpBleLink) ((PumpBleLink) mLink).onWrite(gatt, ch, value);
    }

    /** The pump leaves range: its link ends and new links fail until comeBack(). */
    public void goAway() {
        inRange = false;
        if (mLink != null) mLink.drop();
        mLink = null;
    }

    public void comeBack() {
        inRange = true;
    }

    Handler handler() {
        return mHandler;
    }

    // ------------------------------------------------------------------ password
    public String password() {
        return mPassword;
    }

    /**
     * Sets the password (digits, as the user types it). The bytes each transport sends for it are found
     * by running the app's own code on every 16-bit value until it yields the password: BtCommendUtil
     * parsing a classic 0x0304 frame (into Const.mPassword), and DanaR_Packet_Review_Get_Password, which
     * reads the LE handshake bytes as BTCommUtil does. Nothing here knows or undoes the app's masks.
     * Call on the main thread.
     */
    public void setPassword(String digits) {
        String stored = digits.replaceFirst("^0+(?=.)", "");
        byte[][] bytes = PASSWORD_BYTES.get(stored);
        if (bytes == null) {
            bytes = new byte[][]{btPasswordBytes(stored), blePasswordBytes(stored)};
            PASSWORD_BYTES.put(stored, bytes);
        }
        mPassword = digits;
        mBtPassword = bytes[0];
        mBlePassword = bytes[1];
    }

    private static final Map<String, byte[][]> PASSWORD_BYTES = new HashMap<>();

    private static byte[] btPasswordBytes(String stored) {
        String saved = Const.mPassword;
        try {
            Constructor<BtCommendUtil> c = BtCommendUtil.class.getDeclaredConstructor(
                    Context.class, SooilBtUtil.class, BtCommendUtil.OnBtCommSend.class);
            c.setAccessible(true);
            BtCommendUtil app = c.newInstance(RuntimeEnvironment.getApplication(), null, null);
            // A busy state first, so that the 0x0304 frames below start no check exchange.
            byte[] state = new byte[22];
            state[21] = 0x01;
            app.onParsing(PumpBtLink.frame(0x0303, state));
            for (int v = 0; v <= 0xFFFF; v++) {
                byte[] option = cat(new byte[9], be(v, 2));
                app.onParsing(PumpBtLink.frame(0x0304, option));
                if (stored.equals(Const.mPassword)) return be(v, 2);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            Const.mPassword = saved;
        }
        throw new IllegalArgumentException("no classic password bytes give " + stored);
    }

    private static byte[] blePasswordBytes(String stored) {
        for (int v = 0; v <= 0xFFFF; v++) {
            byte[] bytes = le(v, 2);
            DanaR_Packet_Review_Get_Password p = new DanaR_Packet_Review_Get_Password(cat(b(0xB2, 0x04), bytes));
            if (stored.equalsIgnoreCase(p.getPassword())) return bytes;
        }
        throw new IllegalArgumentException("no LE password bytes give " + stored);
    }

    // ------------------------------------------------------------------ clock and derived state
    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    public Calendar calendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(clock());
        return c;
    }

    private boolean tempRunning() {
        return tempEnd > clock();
    }

    private boolean extendedRunning() {
        return extendedEnd > clock();
    }

    public int currentBasal() {
        if (suspended) return 0;
        int rate = basal[activeProfile][calendar().get(Calendar.HOUR_OF_DAY)];
        return tempRunning() ? rate * tempRatio / 100 : rate;
    }

    /** Status bits as the app reads them: 0x01 suspended, 0x02 blocked, 0x04 temporary basal,
     *  0x08 extended bolus, 0x10 dual bolus. */
    private int statusBits() {
        return (suspended ? 0x01 : 0) | (blocked ? 0x02 : 0) | (tempRunning() ? 0x04 : 0)
                | (extendedRunning() && !dual ? 0x08 : 0) | (extendedRunning() && dual ? 0x10 : 0);
    }

    // ------------------------------------------------------------------ dispatch
    /** A classic link came up: the pump announces itself (bolus step, state, options with password). */
    synchronized void linkUp(Link l) {
        l.send(0x0302, b(0, bolusIncrement));
        l.send(0x0303, cat(new byte[21], b(busy ? 0x01 : 0)));
        l.send(0x0304, cat(new byte[9], mBtPassword));
    }

    /** A classic frame from the app: CMD and data. */
    synchronized void onBt(Link l, int cmd, byte[] data) {
        if (!inRange) return;
        switch (cmd) {
            case 0xF0F1: check(l); break;
            case 0x3208: keepConnection(l); break;
            case 0x020A: case 0x020B: status(l, cmd); break;
            case 0x320C: profileNumber(l); break;
            case 0x320A: pumpTime(l); break;
            case 0x330A: setPumpTime(l, data); break;
            case 0x320B: userOptions(l); break;
            case 0xF0F2: timeChangeFlag(l); break;
            case 0xF0F3: clearTimeChangeFlag(l); break;
            case 0x3001: case 0x3002: uploadMode(l, cmd == 0x3001); break;
            case 0x4301: case 0x4302: case 0x4303: case 0x4304: case 0x4305: case 0x4307: case 0x4308:
            case 0x4309: case 0x430A: case 0x430B: case 0x050A: case 0x050B: PumpHistoryFamily.bt(this, l, cmd, data); break;
            case 0x3203: case 0x3205: case 0x0206: case 0x0207: case 0x0204: case 0x020C: case 0x0402: case 0x0102:
            case 0x0104: case 0x0101: case 0x0407: case 0x0406: case 0x0408: case 0x0205: case 0x0401: case 0x0403:
            case 0x0404: case 0x0405: PumpDeliveryFamily.bt(this, l, cmd, data); break;
            case 0x330B: case 0x320D: case 0x330D: case 0x3301: case 0x0203: case 0x3302: case 0x3206: case 0x5102:
            case 0x330C: PumpSettingsFamily.bt(this, l, cmd, data); break;
        }
    }

    /** An LE body from the app: type 0x01 handshake message or 0xA1 packet request, opcode, payload. */
    synchronized void onBle(Link l, int type, int op, byte[] p) {
        if (!inRange) return;
        if (type == 0x01) {
            handshake(l, op, p);
            return;
        }
        switch (op) {
            case 0xFF: keepConnection(l); break;
            case 0x02: status(l, op); break;
            case 0x63: profileNumber(l); break;
            case 0x70: pumpTime(l); break;
            case 0x71: setPumpTime(l, p); break;
            case 0x22: timeChangeFlag(l); break;
            case 0x23: clearTimeChangeFlag(l); break;
            case 0x25: uploadMode(l, p.length > 0 && p[0] == 1); break;
            case 0x11: case 0x12: case 0x13: case 0x14: case 0x15: case 0x16: case 0x17: case 0x18:
            case 0x19: case 0x1A: case 0x1F: case 0x10: case 0x26: PumpHistoryFamily.ble(this, l, op, p); break;
            case 0x40: case 0x41: case 0x45: case 0x4B: case 0x4C: case 0x50: case 0xE0: case 0x4A: case 0x44: case 0x47:
            case 0x49: case 0x48: case 0x61: case 0x60: case 0x62: case 0x69: case 0x6A: PumpDeliveryFamily.ble(this, l, op, p); break;
            case 0x72: case 0x73: case 0x51: case 0x4D: case 0x4E: case 0x4F: case 0x67: case 0x68: case 0x65: case 0x66:
            case 0x64: PumpSettingsFamily.ble(this, l, op, p); break;
        }
    }

    // ------------------------------------------------------------------ families
    /** LE handshake (BTCommUtil): 0 name → OK / BUSY / refusal; 0xD0 stored passkey → 0 if it is ours;
     *  0xD1 passkey request → accepted, and after the user confirms on the pump its passkey (0xD2);
     *  1 → the password bytes. */
    private void handshake(Link l, int msg, byte[] p) {
        switch (msg) {
            case 0x00:
                if (busy) l.send(HANDSHAKE, "BUSY".getBytes(StandardCharsets.US_ASCII));
                else if (name.equals(new String(p, StandardCharsets.US_ASCII))) l.send(HANDSHAKE, "OK".getBytes(StandardCharsets.US_ASCII));
                else l.send(HANDSHAKE, "NO".getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xD0:
                l.send(HANDSHAKE | 0xD0, b(Arrays.equals(p, be(passkey, 2)) ? 0 : 1));
                break;
            case 0xD1:
                l.send(HANDSHAKE | 0xD1, b(0));
                mHandler.postDelayed(() -> l.send(HANDSHAKE | 0xD2, be(passkey, 2)), 1000);
                break;
            case 0x01:
                l.send(HANDSHAKE | 0x01, mBlePassword);
                break;
        }
    }

    /** Classic check exchange after the option frame: [3, version]. */
    private void check(Link l) {
        l.send(0xF0F1, b(3, checkVersion));
    }

    private void keepConnection(Link l) {
        l.send(l.bt() ? 0x3208 : RESPONSE | 0xFF, b(0));
    }

    /** Initial screen information. Classic: 0x020A, then (asked next) 0x020B, the more-information
     *  block whose last two bytes are the active insulin. Daily total and reservoir go x7.5 there. */
    private void status(Link l, int cmd) {
        int basalNow = currentBasal();
        int ext = extendedRunning() ? extendedRate : 0;
        if (!l.bt()) {
            l.send(RESPONSE | 0x02, cat(b(statusBits()), le(dailyTotal, 2), le(dailyMax, 2), le(reservoir, 2),
                    le(basalNow, 2), b(tempRunning() ? tempRatio : 0, battery), le(ext, 2), le(activeInsulin, 2)));
        } else if (cmd == 0x020A) {
            l.send(0x020A, cat(b(suspended ? 1 : 0, 0), le(x75(dailyTotal), 3), be(dailyMax, 2), le(x75(reservoir), 3),
                    b(blocked ? 1 : 0), be(basalNow, 2), b(tempRunning() ? tempRatio : 0, tempRunning() ? 1 : 0,
                            extendedRunning() && dual ? 1 : 0, 0, extendedRunning() && !dual ? 1 : 0), be(ext, 2), b(battery)));
        } else {
            Calendar last = Calendar.getInstance();
            last.setTimeInMillis(lastBolusTime == 0 ? clock() : lastBolusTime);
            int tempLeft = tempRunning() ? (int) ((tempEnd - clock()) / 60000) : 0;
            int extLeft = extendedRunning() ? (int) ((extendedEnd - clock()) / 60000) : 0;
            l.send(0x020B, cat(le(x75(dailyTotal), 3), b(extendedRunning() ? 1 : 0), be(tempLeft, 2), be(extLeft, 2),
                    b(last.get(Calendar.YEAR) % 100, last.get(Calendar.MONTH) + 1, last.get(Calendar.DAY_OF_MONTH),
                            last.get(Calendar.HOUR_OF_DAY), last.get(Calendar.MINUTE)),
                    be(lastBolus, 2), be(activeInsulin, 2)));
        }
    }

    private void profileNumber(Link l) {
        l.send(l.bt() ? 0x320C : RESPONSE | 0x63, b(activeProfile));
    }

    /** Classic [ss, mi, hh, dd, mm, yy]; LE [yy, mm, dd, hh, mi, ss]. */
    private void pumpTime(Link l) {
        Calendar c = calendar();
        int[] t = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        if (l.bt()) l.send(0x320A, b(t[5], t[4], t[3], t[2], t[1], t[0]));
        else l.send(RESPONSE | 0x70, b(t));
    }

    private void setPumpTime(Link l, byte[] d) {
        int[] t = l.bt() ? new int[]{d[5], d[4], d[3], d[2], d[1], d[0]} : new int[]{d[0], d[1], d[2], d[3], d[4], d[5]};
        clockOffset = time(t) - System.currentTimeMillis();
        l.send(l.bt() ? 0x330A : RESPONSE | 0x71, b(l.bt() ? 1 : 0));
    }

    /** Classic 0x320B, the user option block (Get_Bolus_Option, Get_User_Option and their set steps). */
    private void userOptions(Link l) {
        byte[] windows = new byte[16];
        for (int i = 0; i < 16; i++) windows[i] = (byte) missedBolus[i / 4][i % 4];
        l.send(0x320B, cat(b(timeFormat, buttonScroll, beep, lcdOnSec, backlightOnSec, language,
                extendedBolusMenu ? 1 : 0, 0, glucoseUnit, shutdownHour), new byte[5], b(missedBolusConfig), windows,
                b(lowReservoir)));
    }

    private void timeChangeFlag(Link l) {
        l.send(l.bt() ? 0xF0F2 : RESPONSE | 0x22, b(userTimeChanged ? 1 : 0));
    }

    private void clearTimeChangeFlag(Link l) {
        userTimeChanged = false;
        l.send(l.bt() ? 0xF0F3 : RESPONSE | 0x23, b(l.bt() ? 1 : 0));
    }

    private void uploadMode(Link l, boolean on) {
        uploadMode = on;
        if (l.bt()) l.send(on ? 0x3001 : 0x3002, b(1));
        else l.send(RESPONSE | 0x25, b(0));
    }

    // ------------------------------------------------------------------ bytes
    /** Time in ms from pump fields {yy, mm (1-12), dd, hh, mi, ss}, read unsigned. */
    static long time(int[] t) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + (t[0] & 0xFF), (t[1] & 0xFF) - 1, t[2] & 0xFF, t[3] & 0xFF, t[4] & 0xFF, t[5] & 0xFF);
        return c.getTimeInMillis();
    }

    /** Classic amounts in 1/750 unit, which the app divides by 7.5. */
    private static int x75(int hundredths) {
        return (int) Math.round(hundredths * 7.5);
    }

    public static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    /** n bytes, least significant first. */
    public static byte[] le(int v, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[i] = (byte) (v >> (8 * i));
        return out;
    }

    /** n bytes, most significant first. */
    public static byte[] be(int v, int n) {
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[n - 1 - i] = (byte) (v >> (8 * i));
        return out;
    }

    public static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
