/*
 * Robolectric tests that drive the app's pump connection screens through Host, against the
 * PumpStandIn objects for a classic pump and an LE pump. Host starts the activity, taps views by
 * id name or text, and moves the app's clock with waitMs. Each test follows the same path:
 * connectScreen, then picking a pump, answering the LE pairing question when it comes, and typing
 * the password. It then checks the screen shown by _RootView, the BTCommUtil link state, the
 * stored preferences and the latest alert or toast. Most cases run twice through a private helper
 * whose boolean chooses the classic pump (true) or the LE pump (false).
 */
package com.lormenix.anydana;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting_Time;
import com.lormenix.anydana.screen.v_Connect;
import com.lormenix.anydana.screen.v_DeviceList;
import com.lormenix.anydana.screen.v_Main;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.DanaUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import host.Host;
import host.PumpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PumpLinkTest {
    private static BaseView visible(Host host) {
        // Every screen check goes through this: the activity's selected view cast to _RootView,
        // then the view it currently shows.
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static PrefUtil prefs(Host host) {
        return PrefUtil.getInstance(host.activity());
    }

    /**
     * Reports the BTCommUtil link, used for both the classic and the LE pump.
     */
    private static boolean connected(Host host) {
        return BTCommUtil.getInstance(host.activity()).isConnect();
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private static String string(Host host, int res, Object... args) {
        // Builds expected texts from the app's own string resources and format arguments, so the
        // checks follow the resources rather than fixed text.
        return host.activity().getString(res, args);
    }

    private static boolean passwordShown(Host host) {
        // The password field exists only while the password entry is shown, so its presence stands
        // for the password being asked.
        return host.find("edt_password") != null;
    }

    /** The connect screen after the permissions, the start-up notice closed. */
    private static Host connectScreen() {
        Host host = Host.start();
        host.waitMs(2000);
        // Grants every permission the app asks for; the connect screen and the server's notice
        // come only after that.
        host.answerPermissions(true);
        host.waitMs(3000);
        host.waitForPopup(5000);   // the notice comes from the server
        // The server may or may not send a notice; if its content view is there, btn_left closes
        // it, otherwise nothing is tapped.
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        return host;
    }

    /** Picks the pump in the device list (which connects to it). */
    private static void pick(Host host, PumpStandIn pump) {
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        // The device list shows each pump by name, so tapping the name picks it and starts the
        // link.
        host.tap(pump.name);
        host.waitMs(4000);
    }

    /** Picks and connects: a new LE pump is paired through the passkey question. */
    private static void connect(Host host, PumpStandIn pump) {
        pick(host, pump);
        // Only a pump asking for pairing gets this answer; a classic pump, or an LE pump whose
        // stored passkey is accepted, goes straight on.
        if (passkeyQuestion(host)) {
            host.tap("btn_left");
            host.waitMs(4000);
        }
        // Leaves time for the link and the exchanges after it before the caller checks the
        // password entry.
        host.waitMs(6000);
    }

    private static boolean passkeyQuestion(Host host) {
        View v = ((MainActivity) host.activity()).getLastPopupView();
        // True only when the last popup is a p_OkCancel with the popup id PASSCODEGET_CONFIRM; any
        // other popup, or none, gives false.
        return v instanceof p_OkCancel && "PASSCODEGET_CONFIRM".equals(((p_OkCancel) v).getPopupId());
    }

    private static void typePassword(Host host, String password) {
        host.type("edt_password", password);
        host.tap("btn_password_ok");
        host.waitMs(1000);
    }

    private static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no AlertDialog has been shown in this test; otherwise the message of the
        // latest one as a string.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static PumpStandIn classic() {
        // Both pumps are looked up by the fixed addresses PumpStandIn defines, so a test changes
        // the same object the app talks to.
        return PumpStandIn.get(PumpStandIn.CLASSIC_ADDRESS);
    }

    private static PumpStandIn ble() {
        return PumpStandIn.get(PumpStandIn.BLE_ADDRESS);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void deviceListShowsTheTwoPumpsAndPickingOneConnects() {
        Host host = connectScreen();
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        assertTrue(visible(host) instanceof v_DeviceList);
        // The list must hold exactly the classic and LE pumps; the pump under OTHER_NAME must not
        // be listed.
        assertNotNull(host.find(PumpStandIn.CLASSIC_NAME));
        assertNotNull(host.find(PumpStandIn.BLE_NAME));
        assertNull(host.find(PumpStandIn.OTHER_NAME));

        host.tap(PumpStandIn.CLASSIC_NAME);
        // Ten seconds of app time cover the pick, the link and the exchanges up to v_Main.
        host.waitMs(10000);
        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);
    }

    @Test
    public void pairingOverBleStoresThePumpsPasskeyAndOpensMainWithThePassword() {
        Host host = connectScreen();
        pick(host, ble());
        assertTrue(passkeyQuestion(host));
        // btn_left accepts the pairing; the six seconds cover storing the passkey and reaching
        // v_Main.
        host.tap("btn_left");
        host.waitMs(6000);

        // The expected text is built the way the app stores it: the pump's passkey as two bytes
        // from PumpStandIn.be, written as hex by DanaUtil.bytesToHex.
        assertEquals(DanaUtil.bytesToHex(PumpStandIn.be(ble().passkey, 2)), prefs(host).getString("PREF_KEY_PASSKEY"));
        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);
        assertTrue(passwordShown(host));
        // The pick stores the transport flag and the pump's address in preferences.
        assertTrue(prefs(host).getBoolean("PREF_KEY_CONNECT_DEVICE_IS_BLE"));
        assertEquals(PumpStandIn.BLE_ADDRESS, prefs(host).getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
    }

    @Test
    public void connectingOverClassicBluetoothOpensMainWithThePassword() {
        Host host = connectScreen();
        pick(host, classic());
        host.waitMs(6000);

        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);
        assertTrue(passwordShown(host));
        // The default true makes a missing key fail the check, so the flag must have been written
        // as false.
        assertFalse(prefs(host).getBoolean("PREF_KEY_CONNECT_DEVICE_IS_BLE", true));
        assertEquals(PumpStandIn.CLASSIC_NAME, prefs(host).getString("PREF_KEY_CONNECT_DEVICE_NAME"));
    }

    private static void passwordOpensThePumpsStatus(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        pump.setPassword("4711");
        // Status values are in hundredths where shown with two decimals: reservoir 8150 reads
        // 81.50, daily total 2310 reads 23.10 and active insulin 35 reads 0.35, while battery 45
        // shows as 45 percent.
        pump.reservoir = 8150;
        pump.battery = 45;
        pump.dailyTotal = 2310;
        pump.activeProfile = 2;
        pump.activeInsulin = 35;
        connect(host, pump);

        // A wrong password, 4712 against 4711, keeps the entry open and makes its error text
        // visible.
        typePassword(host, "4712");
        assertTrue(passwordShown(host));
        assertEquals(View.VISIBLE, host.find("txt_password_error").getVisibility());

        typePassword(host, "4711");
        assertFalse(passwordShown(host));
        assertEquals(string(host, R.string.scr_main_value_unit, "81.50"), text(host, "txt_main_reservoir"));
        assertEquals(string(host, R.string.scr_main_value_percent, 45), text(host, "txt_main_battery"));
        assertEquals(string(host, R.string.scr_main_value_unit, "23.10"), text(host, "txt_main_daily"));
        assertEquals(string(host, R.string.scr_main_value_unit_hour, "0.80"), text(host, "txt_main_basal"));
        assertEquals(string(host, R.string.scr_main_state_iob, "0.35"), text(host, "txt_main_state"));
    }

    @Test
    public void passwordOpensThePumpsStatusClassic() {
        passwordOpensThePumpsStatus(true);
    }

    @Test
    public void passwordOpensThePumpsStatusBle() {
        passwordOpensThePumpsStatus(false);
    }

    private static void busyPumpShowsPumpBusy(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        // With busy set the pump turns the link down: the str_206 text appears, there is no link,
        // and v_Connect stays.
        pump.busy = true;
        pick(host, pump);
        host.waitMs(3000);

        assertNotNull(host.find(string(host, R.string.str_206)));
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
    }

    @Test
    public void busyPumpShowsPumpBusyClassic() {
        busyPumpShowsPumpBusy(true);
    }

    @Test
    public void busyPumpShowsPumpBusyBle() {
        busyPumpShowsPumpBusy(false);
    }

    private static void defaultPasswordIsRefused(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        // With the pump's password 1234 the app shows the str_262 alert after connecting, drops
        // the link and never opens the password entry.
        pump.setPassword("1234");
        connect(host, pump);

        assertEquals(string(host, R.string.str_262), alertMessage());
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
        assertFalse(passwordShown(host));
    }

    @Test
    public void defaultPasswordIsRefusedClassic() {
        defaultPasswordIsRefused(true);
    }

    @Test
    public void defaultPasswordIsRefusedBle() {
        defaultPasswordIsRefused(false);
    }

    private static void connectReconnectsToTheSavedPump(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        connect(host, pump);
        typePassword(host, pump.password());
        // Tapping the str_042 tile and confirming with btn_left ends the link and returns to
        // v_Connect, where btn_connect is shown for the saved pump.
        host.tap(string(host, R.string.str_042));
        host.tap("btn_left");
        host.waitMs(3000);
        assertTrue(visible(host) instanceof v_Connect);
        assertEquals(View.VISIBLE, host.find("btn_connect").getVisibility());

        host.tap("btn_connect");
        host.waitMs(10000);
        // The saved passkey is reused, so reconnecting asks no pairing question, for the LE pump
        // as well.
        assertFalse(passkeyQuestion(host));
        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);
        assertTrue(passwordShown(host));
    }

    @Test
    public void connectReconnectsToTheSavedPumpClassic() {
        connectReconnectsToTheSavedPump(true);
    }

    @Test
    public void connectReconnectsToTheSavedPumpBle() {
        connectReconnectsToTheSavedPump(false);
    }

    private static void disconnectTileEndsAnIdleLink(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        connect(host, pump);
        typePassword(host, pump.password());

        // Idle past the keep-alive time: the app's Keep_Connection is answered and the link stays.
        host.waitMs(110000);
        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);

        host.tap(string(host, R.string.str_042));
        host.tap("btn_left");
        host.waitMs(3000);
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
        // Ending the link this way gives no alert, unlike the pump going away in the next case.
        assertNull(alertMessage());
    }

    @Test
    public void disconnectTileEndsAnIdleLinkClassic() {
        disconnectTileEndsAnIdleLink(true);
    }

    @Test
    public void disconnectTileEndsAnIdleLinkBle() {
        disconnectTileEndsAnIdleLink(false);
    }

    private static void pumpGoingAwayReturnsToTheConnectScreen(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        connect(host, pump);
        typePassword(host, pump.password());

        // goAway drops the pump from the link; the app returns to v_Connect with the str_139
        // alert, and the password entry is gone.
        pump.goAway();
        host.waitMs(3000);
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
        assertEquals(string(host, R.string.str_139), alertMessage());
        assertFalse(passwordShown(host));
    }

    @Test
    public void pumpGoingAwayReturnsToTheConnectScreenClassic() {
        pumpGoingAwayReturnsToTheConnectScreen(true);
    }

    @Test
    public void pumpGoingAwayReturnsToTheConnectScreenBle() {
        pumpGoingAwayReturnsToTheConnectScreen(false);
    }

    private static void timeTileAndHistorySyncReadThePumpsClock(boolean classic) {
        Host host = connectScreen();
        PumpStandIn pump = classic ? classic() : ble();
        // The pump's clock runs (2 × 24 + 5) = 53 hours behind the phone, -190,800,000 ms, so the
        // dates checked below show which clock the app read.
        pump.clockOffset = -(2 * 24 + 5) * 3600 * 1000L;
        connect(host, pump);
        typePassword(host, pump.password());

        // The Time Setting tile (added through Add Menu) shows the pump's date.
        host.tap(string(host, R.string.str_086));
        ListView menu = (ListView) host.find("listview");
        // Scrolls the tile list to its end so the str_082 entry is on screen for the tap.
        menu.setSelection(menu.getCount() - 1);
        host.waitMs(200);
        // The first str_082 tap adds the tile, confirmed with btn_left; the second tap opens it
        // from the main screen.
        host.tap(string(host, R.string.str_082));
        host.tap("btn_left");
        host.waitMs(1000);
        host.tap(string(host, R.string.str_082));
        host.waitMs(3000);
        assertTrue(visible(host) instanceof v_Setting_Time);
        Calendar pumpNow = pump.calendar();
        assertEquals(new SimpleDateFormat("yyyy MM dd", Locale.US).format(pumpNow.getTime()),
                text(host, "txt_date_year") + " " + text(host, "txt_date_month") + " " + text(host, "txt_date_day"));
        host.back();
        host.waitMs(1000);

        // The history sync keeps the pump's time as the start of the next read.
        host.tap(string(host, R.string.str_039));
        host.waitMs(8000);
        // The stored time is keyed by the pump's address, with 0 when missing; it must be within
        // one minute of the pump's clock, and a value from the phone's clock would be 53 hours
        // off.
        long last = prefs(host).getLong("PREF_KEY_HISTORY_LAST_DATE_" + pump.address, 0);
        assertTrue(Math.abs(last - pump.clock()) < 60000);
    }

    @Test
    public void timeTileAndHistorySyncReadThePumpsClockClassic() {
        timeTileAndHistorySyncReadThePumpsClock(true);
    }

    @Test
    public void timeTileAndHistorySyncReadThePumpsClockBle() {
        timeTileAndHistorySyncReadThePumpsClock(false);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void aStoredPasskeyThePumpNoLongerTakesAsksForPairingAgain() {
        Host host = connectScreen();
        PumpStandIn pump = ble();
        connect(host, pump);
        typePassword(host, pump.password());
        host.tap(string(host, R.string.str_042));
        host.tap("btn_left");
        host.waitMs(3000);

        // Giving the pump a new passkey after pairing makes the stored one fail, so the reconnect
        // asks again and stores the new value.
        pump.passkey = 0x51C2;
        host.tap("btn_connect");
        host.waitMs(4000);
        assertTrue(passkeyQuestion(host));
        host.tap("btn_left");
        host.waitMs(6000);
        assertEquals(DanaUtil.bytesToHex(PumpStandIn.be(0x51C2, 2)), prefs(host).getString("PREF_KEY_PASSKEY"));
        assertTrue(connected(host));
        assertTrue(visible(host) instanceof v_Main);
    }

    @Test
    public void aClassicPumpFailingTheCheckExchangeAsksForAnUpdate() {
        Host host = connectScreen();
        PumpStandIn pump = classic();
        // A checkVersion of 0 makes the classic check exchange fail: the str_225 text appears and
        // no link is made.
        pump.checkVersion = 0;
        pick(host, pump);
        host.waitMs(3000);

        assertNotNull(host.find(string(host, R.string.str_225)));
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
    }

    @Test
    public void aPumpOutOfRangeIsTriedFiveTimesThenGivenUp() {
        Host host = connectScreen();
        PumpStandIn pump = classic();
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(pump.name);
        // Picked while in range, gone before the link is up.
        pump.goAway();
        host.waitMs(8000);
        // The first toast formats str_722 with attempt 1 and Const.CONNECT_RETRY_MAX_COUNT.
        assertEquals(string(host, R.string.str_722, 1, Const.CONNECT_RETRY_MAX_COUNT), ShadowToast.getTextOfLatestToast());
        // Allows 11 seconds of app time per attempt, times CONNECT_RETRY_MAX_COUNT, so every retry
        // runs out before the final check.
        host.waitMs(Const.CONNECT_RETRY_MAX_COUNT * 11000);

        assertEquals(string(host, R.string.str_722, Const.CONNECT_RETRY_MAX_COUNT, Const.CONNECT_RETRY_MAX_COUNT),
                ShadowToast.getTextOfLatestToast());
        assertFalse(connected(host));
        assertTrue(visible(host) instanceof v_Connect);
        // After the last attempt the progress indicator must also be gone, not only the link.
        assertFalse(((MainActivity) host.activity()).isShowProgress());
    }
}
