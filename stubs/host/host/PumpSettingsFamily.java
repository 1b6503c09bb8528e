// Pump stand-in, settings commands (a command family of PumpStandIn, see its top comment): the settings the
// app's setting screens read and write. The user option block with the bolus options (extended bolus menu,
// missed bolus windows; LE also the bolus calculation option), the four preset bolus amounts, the CIR/CF
// arrays (seven time slots; a classic pump keeps four, slots 1, 3, 5 and 7), the active profile's basal
// rates with the pump's basal maximum and step, the four basal profiles and the active profile number.
// Layouts as BtCommendUtil (classic) and the packets' setResponse / getRequest (LE) read and write them,
// notes/pump.md 4. Replies are built from the pump's state; set commands change it, and the pump refuses
// rates beyond its maximum or off its step, and a profile number it doesn't have.
package host;

import static host.PumpStandIn.RESPONSE;
import static host.PumpStandIn.b;
import static host.PumpStandIn.be;
import static host.PumpStandIn.cat;
import static host.PumpStandIn.le;

final class PumpSettingsFamily {
    /** LE basal step codes (DanaR_Packet_Basal_Get_Basal_Rate): 0 = 0.01, 1 = 0.05, 2 = 0.10 U/h. */
    private static final int[] BASAL_STEPS = {1, 5, 10};

    private PumpSettingsFamily() {
    }

    /** A classic frame of this family: CMD and data (multi-byte values most significant first). */
    static void bt(PumpStandIn p, PumpStandIn.Link l, int cmd, byte[] d) {
        switch (cmd) {
            case 0x330B: setOptionBlock(p, l, d); break;
            case 0x320D: cirCf(p, l); break;
            case 0x330D: setCirCf(p, l, d); break;
            case 0x3301: setBolusRates(p, l, d); break;
            case 0x0203: basalRate(p, l); break;
            case 0x3302: setRates(p, l, 0x3302, 0, p.activeProfile, d, 0); break;
            case 0x3206: profileRates(p, l, 0); break;
            case 0x5102: setRates(p, l, 0x5102, 0, d[0], d, 1); break;
            case 0x330C: setProfileNumber(p, l, d[0]); break;
        }
    }

    /** An LE request of this family: opcode and payload (multi-byte values least significant first). */
    static void ble(PumpStandIn p, PumpStandIn.Link l, int op, byte[] d) {
        switch (op) {
            case 0x72: userOptions(p, l); break;
            case 0x73: setUserOptions(p, l, d); break;
            case 0x51: setBolusOption(p, l, d); break;
            case 0x4D: setBolusRates(p, l, d); break;
            case 0x4E: cirCf(p, l); break;
            case 0x4F: setCirCf(p, l, d); break;
            case 0x67: basalRate(p, l); break;
            case 0x68: setRates(p, l, 0, 0x68, p.activeProfile, d, 0); break;
            case 0x65: profileRates(p, l, d[0]); break;
            case 0x66: setRates(p, l, 0, 0x66, d[0], d, 1); break;
            case 0x64: setProfileNumber(p, l, d[0]); break;
        }
    }

    /** A set command's reply: classic [1] done, [0] refused; LE [0] done, [1] refused. */
    private static void done(PumpStandIn.Link l, int cmd, int op, boolean ok) {
        if (l.bt()) l.send(cmd, b(ok ? 1 : 0));
        else l.send(RESPONSE | op, b(ok ? 0 : 1));
    }

    /** A 2-byte value at data[i] in the transport's byte order. */
    private static int u16(PumpStandIn.Link l, byte[] d, int i) {
        return l.bt() ? ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF) : (d[i] & 0xFF) | ((d[i + 1] & 0xFF) << 8);
    }

    private static byte[] u16(PumpStandIn.Link l, int v) {
        return l.bt() ? be(v, 2) : le(v, 2);
    }

    // ------------------------------------------------------------------ user options and bolus options
    /** Classic 0x330B, the option block written back whole (Set_Bolus_Option and Set_User_Option): block
     *  bytes 0-9 (time format .. auto shutdown, 6 = extended bolus menu), missed bolus config and windows
     *  (block 15-31), low reservoir (block 32). */
    private static void setOptionBlock(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        p.timeFormat = d[0] & 0xFF;
        p.buttonScroll = d[1] & 0xFF;
        p.beep = d[2] & 0xFF;
        p.lcdOnSec = d[3] & 0xFF;
        p.backlightOnSec = d[4] & 0xFF;
        p.language = d[5] & 0xFF;
        p.extendedBolusMenu = d[6] != 0;
        p.glucoseUnit = d[8] & 0xFF;
        p.shutdownHour = d[9] & 0xFF;
        setMissedBolus(p, d, 10);
        p.lowReservoir = d[27] & 0xFF;
        l.send(0x330B, b(1));
    }

    private static void setMissedBolus(PumpStandIn p, byte[] d, int at) {
        p.missedBolusConfig = d[at] & 0xFF;
        for (int i = 0; i < 16; i++) p.missedBolus[i / 4][i % 4] = d[at + 1 + i] & 0xFF;
    }

    /** LE user options: time format, button scroll, beep and alarm, LCD on s, backlight on s, language,
     *  glucose unit, auto shutdown h, low reservoir U, cannula volume and refill amount (none kept: 0), the
     *  selectable languages (none). */
    private static void userOptions(PumpStandIn p, PumpStandIn.Link l) {
        l.send(RESPONSE | 0x72, cat(b(p.timeFormat, p.buttonScroll, p.beep, p.lcdOnSec, p.backlightOnSec, p.language,
                p.glucoseUnit, p.shutdownHour, p.lowReservoir), le(0, 2), le(0, 2), new byte[5]));
    }

    private static void setUserOptions(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        p.timeFormat = d[0] & 0xFF;
        p.buttonScroll = d[1] & 0xFF;
        p.beep = d[2] & 0xFF;
        p.lcdOnSec = d[3] & 0xFF;
        p.backlightOnSec = d[4] & 0xFF;
        p.language = d[5] & 0xFF;
        p.glucoseUnit = d[6] & 0xFF;
        p.shutdownHour = d[7] & 0xFF;
        p.lowReservoir = d[8] & 0xFF;
        done(l, 0, 0x73, true);
    }

    /** LE bolus options: extended bolus menu, calculation option, missed bolus config and windows. */
    private static void setBolusOption(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        p.extendedBolusMenu = d[0] != 0;
        p.bolusCalculationOption = d[1] & 0xFF;
        setMissedBolus(p, d, 2);
        done(l, 0, 0x51, true);
    }

    // ------------------------------------------------------------------ bolus amounts, CIR/CF
    /** The four preset bolus amounts; refused above the bolus maximum or off the bolus step. */
    private static void setBolusRates(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        int[] r = new int[4];
        boolean ok = true;
        for (int i = 0; i < 4; i++) {
            r[i] = u16(l, d, i * 2);
            ok &= r[i] <= p.bolusMax && r[i] % p.bolusIncrement == 0;
        }
        if (ok) System.arraycopy(r, 0, p.bolusRates, 0, 4);
        done(l, 0x3301, 0x4D, ok);
    }

    /** Classic 0x320D: 16 bytes, CIR and CF of slots 1, 3, 5, 7 in pairs. LE: language, glucose unit,
     *  then the seven CIRs and the seven CFs. */
    private static void cirCf(PumpStandIn p, PumpStandIn.Link l) {
        if (l.bt()) {
            byte[] out = new byte[0];
            for (int s = 0; s < 7; s += 2) out = cat(out, be(p.cirArray[s], 2), be(p.cfArray[s], 2));
            l.send(0x320D, out);
        } else {
            byte[] out = b(p.language, p.glucoseUnit);
            for (int s = 0; s < 7; s++) out = cat(out, le(p.cirArray[s], 2));
            for (int s = 0; s < 7; s++) out = cat(out, le(p.cfArray[s], 2));
            l.send(RESPONSE | 0x4E, out);
        }
    }

    private static void setCirCf(PumpStandIn p, PumpStandIn.Link l, byte[] d) {
        if (l.bt()) {
            for (int s = 0; s < 7; s += 2) {
                p.cirArray[s] = u16(l, d, s * 2);
                p.cfArray[s] = u16(l, d, s * 2 + 2);
            }
        } else {
            for (int s = 0; s < 7; s++) {
                p.cirArray[s] = u16(l, d, s * 2);
                p.cfArray[s] = u16(l, d, 14 + s * 2);
            }
        }
        done(l, 0x330D, 0x4F, true);
    }

    // ------------------------------------------------------------------ basal
    /** The active profile's rates with the pump's basal maximum and step. Classic 0x0203: [1] step
     *  (hundredths), [2..3] maximum, [5..52] rates. LE: maximum, step code, rates. */
    private static void basalRate(PumpStandIn p, PumpStandIn.Link l) {
        byte[] rates = new byte[0];
        for (int h = 0; h < 24; h++) rates = cat(rates, u16(l, p.basal[p.activeProfile][h]));
        if (l.bt()) {
            l.send(0x0203, cat(b(0, p.basalStep), be(p.basalMax, 2), b(0), rates));
        } else {
            int code = 0;
            for (int i = 0; i < BASAL_STEPS.length; i++) if (BASAL_STEPS[i] == p.basalStep) code = i;
            l.send(RESPONSE | 0x67, cat(le(p.basalMax, 2), b(code), rates));
        }
    }

    /** The rates of a profile. Classic 0x3206 asks for all four: one frame [profile, rates] each. */
    private static void profileRates(PumpStandIn p, PumpStandIn.Link l, int profile) {
        for (int n = 0; n < 4; n++) {
            if (!l.bt() && n != profile) continue;
            byte[] rates = l.bt() ? b(n) : new byte[0];
            for (int h = 0; h < 24; h++) rates = cat(rates, u16(l, p.basal[n][h]));
            l.send(l.bt() ? 0x3206 : RESPONSE | 0x65, rates);
        }
    }

    /** 24 rates from data[at] into a profile (Set_Basal_Rate: the active one; Set_Profile_Basal_Rate: the
     *  one named). Refused for an unknown profile or a rate above the maximum or off the step. */
    private static void setRates(PumpStandIn p, PumpStandIn.Link l, int cmd, int op, int profile, byte[] d, int at) {
        int[] r = new int[24];
        boolean ok = profile >= 0 && profile < 4;
        for (int h = 0; h < 24; h++) {
            r[h] = u16(l, d, at + h * 2);
            ok &= r[h] <= p.basalMax && r[h] % p.basalStep == 0;
        }
        if (ok) System.arraycopy(r, 0, p.basal[profile], 0, 24);
        done(l, cmd, op, ok);
    }

    private static void setProfileNumber(PumpStandIn p, PumpStandIn.Link l, int profile) {
        boolean ok = profile >= 0 && profile < 4;
        if (ok) p.activeProfile = profile;
        done(l, 0x330C, 0x64, ok);
    }
}
