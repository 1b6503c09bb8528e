package com.lormenix.anydana;

import android.widget.TextView;

import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip;
import com.lormenix.anydana.screen.setting.v_Setting_xDrip_DeviceList;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.xDripUtil.xDripUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import host.PumpStandIn;
import host.TransmitterStandIn;
import host.XDripBridgeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XDripTest {
    /**
     * The chain of casts assumes the activity on top is MainActivity and that its selected view is
     * a _RootView; the result is the screen currently in front.
     */
    private static BaseView visible(Host host) {
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static PrefUtil prefs(Host host) {
        return PrefUtil.getInstance(host.activity());
    }

    private static xDripUtil xdrip(Host host) {
        return xDripUtil.getInstance(host.activity());
    }

    private static String string(Host host, int res) {
        return host.activity().getString(res);
    }

    private static SettingItemTitleSwitch useSwitch(Host host) {
        return (SettingItemTitleSwitch) host.find("cw_xdrip_use");
    }

    /** The text of view id inside the row with id name row. */
    private static String rowText(Host host, String row, int id) {
        // host.find returns null when the row isn't shown, so a missing row ends the test with a
        // NullPointerException rather than an assertion failure.
        return ((TextView) host.find(row).findViewById(id)).getText().toString();
    }

    /** Connects to the classic pump (device list, password), as PumpLinkTest does. */
    private static void connectPump(Host host) {
        // The server's notice can come late, so this waits up to 5000 ms; it is dismissed only if
        // its txt_content view is found.
        host.waitForPopup(5000);   // the notice comes from the server
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(PumpStandIn.CLASSIC_NAME);
        host.waitMs(10000);
        PumpStandIn pump = PumpStandIn.get(PumpStandIn.CLASSIC_ADDRESS);
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(500);
    }

    /** v_Main → settings → xDrip row. */
    private static void openXDrip(Host host) {
        host.tap("txt_main_setting");
        host.waitMs(2000);
        host.tap("lay_sensor_xdrip");
        host.waitMs(4000);
    }

    private static Host xDripScreen() {
        // Permissions are answered before the pump is linked; connectPump expects its notice popup
        // to come next.
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(3000);
        connectPump(host);
        openXDrip(host);
        return host;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void useAndMethodAreStoredAcrossRestarts() {
        Host host = xDripScreen();
        assertTrue(visible(host) instanceof v_Setting_xDrip);
        assertFalse(useSwitch(host).isChecked());
        // The method row is absent while the use switch is off and appears once it is turned on.
        assertNull(host.find("cw_xdrip_method"));

        host.tap("cw_xdrip_use");
        // The row and option are found by their resource texts, so the taps follow the app's
        // current language.
        host.tap(string(host, R.string.scr_xdrip_method));
        host.tap(string(host, R.string.scr_xdrip_method_wifi_wixel));
        assertTrue(prefs(host).getBoolean(Const.PREF_KEY_CGM_XDRIP_USE));
        assertTrue(xdrip(host).isWifiWixel());

        // A restart rebuilds MainActivity but keeps stored preferences, so the pump must be linked
        // again before the settings can be reached.
        host.restart();
        host.waitMs(3000);
        connectPump(host);
        openXDrip(host);
        assertTrue(visible(host) instanceof v_Setting_xDrip);
        assertTrue(useSwitch(host).isChecked());
        // The method row's subtitle shows the stored method's label.
        assertEquals(string(host, R.string.scr_xdrip_method_wifi_wixel), rowText(host, "cw_xdrip_method", R.id.txt_subtitle));
        assertTrue(xdrip(host).isWifiWixel());
    }

    @Test
    public void choosingTheBridgeStoresItConnectsAndDisconnects() {
        Host host = xDripScreen();
        XDripBridgeStandIn bridge = XDripBridgeStandIn.get();
        host.tap("cw_xdrip_use");
        host.tap("cw_xdrip_device");
        host.waitMs(3000);
        assertTrue(visible(host) instanceof v_Setting_xDrip_DeviceList);
        // Only the bridge advertises the xDrip service; the LE pump and the transmitter do not.
        // The list shows the bridge's whole name.
        assertNotNull(host.find(XDripBridgeStandIn.NAME));
        assertNull(host.find(PumpStandIn.BLE_NAME));
        assertNull(host.find(TransmitterStandIn.SERIAL));

        host.tap(XDripBridgeStandIn.NAME);
        host.waitMs(2000);
        assertTrue(visible(host) instanceof v_Setting_xDrip);
        assertEquals(XDripBridgeStandIn.NAME, prefs(host).getString(Const.PREF_KEY_CGM_XDRIP_DEVICE_NAME));
        assertEquals(XDripBridgeStandIn.ADDRESS, prefs(host).getString(Const.PREF_KEY_CGM_XDRIP_DEVICE_ADDRESS));
        assertEquals(XDripBridgeStandIn.NAME, rowText(host, "cw_xdrip_device", R.id.txt_subtitle));
        // Choosing a device stores its name and address and links it straight away, with no
        // separate connect step.
        assertEquals(xDripUtil.CONNECT_STATUS_CONNECTED, xdrip(host).getConnectStatus());
        assertTrue(bridge.linked());
        // The connect row's title is str_042 while linked and str_004 while unlinked; later steps
        // read the state from it.
        assertEquals(string(host, R.string.str_042), rowText(host, "cw_xdrip_connect", R.id.txt_title));

        host.tap("cw_xdrip_connect");
        // While linked, tapping the row asks for confirmation first; btn_left confirms it.
        assertNotNull(host.find(string(host, R.string.scr_xdrip_disconnect_ask)));
        host.tap("btn_left");
        host.waitMs(500);
        assertEquals(xDripUtil.CONNECT_STATUS_DISCONNECT, xdrip(host).getConnectStatus());
        assertFalse(bridge.linked());
        assertEquals(string(host, R.string.str_004), rowText(host, "cw_xdrip_connect", R.id.txt_title));

        // The connect row links the stored bridge again.
        host.tap("cw_xdrip_connect");
        host.tap("btn_left");
        host.waitMs(500);
        assertEquals(xDripUtil.CONNECT_STATUS_CONNECTED, xdrip(host).getConnectStatus());
        assertTrue(bridge.linked());
        assertEquals(string(host, R.string.str_042), rowText(host, "cw_xdrip_connect", R.id.txt_title));

        // The chosen bridge is kept across a restart.
        host.restart();
        host.waitMs(3000);
        connectPump(host);
        openXDrip(host);
        // Only the stored device name is checked here; the link state after a restart is not
        // asserted.
        assertEquals(XDripBridgeStandIn.NAME, rowText(host, "cw_xdrip_device", R.id.txt_subtitle));
    }
}
