/*
 * Robolectric tests of the app's requests to the server, answered by ServerStandIn: the start-up
 * notice, block list sync and check, licence check and notice list. Each test starts the app,
 * grants permissions and waits with answered until ServerStandIn has answered a set number of
 * requests, then lets the replies reach the screens. The licence tests write a saved pump to
 * preferences before start, so the check has a pump to keep or clear. ServerStandIn.stop makes the
 * rest of a test run offline.
 */
package com.lormenix.anydana;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvivo.util.CommonUtil;
import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.data.DBAdapter;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting_Notice;
import com.lormenix.anydana.screen.v_Connect;
import com.lormenix.anydana.screen.v_DeviceList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import host.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static final String NOTICE_TITLE = "Service notice";

    private static _RootView root(Host host) {
        return (_RootView) ((MainActivity) host.activity()).getSelectView();
    }

    private static PrefUtil prefs() {
        // Uses the application context, so savePump can call it before Host.start.
        return PrefUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Waits, the app's clock standing still, until the stand-in has answered n requests since it started, then lets the answers arrive. */
    private static void answered(Host host, int n) {
        // Polls every 5 ms for at most 2000 rounds, about 10 seconds of real time; if the count is
        // never reached the loop just ends and later checks fail instead.
        for (int i = 0; i < 2000 && ServerStandIn.answered() < n; i++) {
            // An interrupt stops the wait at once and skips the final waitMs.
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        }
        // One second of app time lets the replies already received be handled on the screens.
        host.waitMs(1000);
    }

    /** Starts the app, grants the permissions and waits on the connect screen until its n requests are answered. */
    private static Host connectScreen(int n) {
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(2000);
        assertTrue(root(host).getVisibleView() instanceof v_Connect);
        answered(host, n);
        return host;
    }

    private static void savePump() {
        // A saved pump for the licence tests, which check whether these three keys are kept or
        // cleared.
        prefs().put("PREF_KEY_CONNECT_DEVICE_ADDRESS", "00:11:22:33:44:55");
        prefs().put("PREF_KEY_CONNECT_DEVICE_NAME", "PMP00042AB");
        prefs().put("PREF_KEY_PASSKEY", "a1b2");
    }

    @Test
    public void startUpNoticeShowsUntilDontShowAgain() {
        Host host = connectScreen(2);
        assertNotNull(host.find(NOTICE_TITLE));
        assertNotNull(host.find("The pump service will be down for maintenance on Saturday from 02:00 to 04:00."));
        // btn_right stores the notice's id, 7 here, so a later start with the same notice skips
        // it.
        host.tap("btn_right");
        host.waitMs(1000);
        assertNull(host.find(NOTICE_TITLE));
        assertEquals(7, prefs().getInt("PREF_KEY_LAST_NOTICE_ID"));

        // A second start in the same test finds the stored id and shows no notice.
        host = connectScreen(2);
        assertNull(host.find(NOTICE_TITLE));
    }

    @Test
    public void blockListSyncReplacesTheStoredList() throws Exception {
        // An old entry put in first must be gone after the sync, leaving only the two rows the
        // server sends, in its order.
        new DBAdapter(RuntimeEnvironment.getApplication()).PUT_BLOCK_DATA("serial", "OLD00001XX");
        connectScreen(2);
        JSONArray stored = new DBAdapter(RuntimeEnvironment.getApplication()).GET_BLOCK_ALL();
        assertEquals(2, stored.length());
        assertEquals("serial", stored.getJSONObject(0).getString("type"));
        assertEquals("BLK00013TS", stored.getJSONObject(0).getString("value"));
        assertEquals("uuid", stored.getJSONObject(1).getString("type"));
        assertEquals("ffffffff-863b-0bee-8078-06762b0e6c36", stored.getJSONObject(1).getString("value"));
    }

    @Test
    public void blockCheckOpensTheDeviceListForAPhoneNotListed() {
        Host host = connectScreen(2);
        // Closes the start-up notice before going on.
        host.tap("btn_left");
        host.tap("btn_selectdevice");
        // The third request is the block check made by the device list button.
        answered(host, 3);
        assertTrue(root(host).getVisibleView() instanceof v_DeviceList);
    }

    @Test
    public void blockCheckRefusesAListedPhoneAndNeedsTheNetwork() {
        Host host = connectScreen(2);
        host.tap("btn_left");
        // Puts this phone's identifiers on the block list; the app's device uuid must equal the
        // uuid entry the sync stored.
        ServerStandIn.givePhone("490154203237518", "8944500102198304826", "a1b2c3d4e5f60718");
        assertEquals("ffffffff-863b-0bee-8078-06762b0e6c36", CommonUtil.getDeviceUuid(host.activity()));
        host.tap("btn_selectdevice");
        answered(host, 3);
        assertNotNull(host.find(host.activity().getString(R.string.str_719)));
        assertTrue(root(host).getVisibleView() instanceof v_Connect);
        // Closes the refusal by tapping its str_133 button.
        host.tap(host.activity().getString(R.string.str_133));

        // With the server stopped the block check cannot run, so the app shows str_718 and stays
        // on v_Connect.
        ServerStandIn.stop();
        host.tap("btn_selectdevice");
        host.waitMs(1000);
        assertNotNull(host.find(host.activity().getString(R.string.str_718)));
        assertTrue(root(host).getVisibleView() instanceof v_Connect);
    }

    @Test
    public void licenceCheckRefusalClearsTheSavedPump() {
        savePump();
        // A saved pump adds the licence check as a third request; its refusal empties the three
        // saved keys and shows str_002 with the device button.
        Host host = connectScreen(3);
        assertEquals("", prefs().getString("PREF_KEY_CONNECT_DEVICE_NAME"));
        assertEquals("", prefs().getString("PREF_KEY_CONNECT_DEVICE_ADDRESS"));
        assertEquals("", prefs().getString("PREF_KEY_PASSKEY"));
        assertEquals(host.activity().getString(R.string.str_002), ((TextView) host.find("txt_connectstate")).getText().toString());
        assertEquals(View.VISIBLE, host.find("btn_selectdevice").getVisibility());
    }

    @Test
    public void licenceCheckOfflineShowsTheDaysLeftAndKeepsThePump() {
        savePump();
        // The licence runs out in (2 × 24 + 1) = 49 hours; str_711 is expected with 2, the whole
        // days left.
        prefs().put("PREF_KEY_AUTH_EXPIRED", System.currentTimeMillis() + (2 * 24 + 1) * 3600 * 1000L);
        Host host = Host.start();
        // Stopping the server right after start makes the licence check run offline, and the saved
        // pump is kept.
        ServerStandIn.stop();
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(2000);
        assertNotNull(host.find(host.activity().getString(R.string.str_711, 2L)));
        assertEquals("PMP00042AB", prefs().getString("PREF_KEY_CONNECT_DEVICE_NAME"));
    }

    @Test
    public void noticeListShowsTheServersNoticesAndExpandsARow() {
        Host host = connectScreen(2);
        host.tap("btn_left");
        // Opens the notice list directly through _RootView instead of through the settings menu.
        root(host).addVisibleView(Const.ChildViewKey.v_Setting_Notice, BaseView.ANIMATION_STATE_VISIBLE.IN_LEFT, null);
        host.waitMs(1000);
        answered(host, 3);
        assertTrue(root(host).getVisibleView() instanceof v_Setting_Notice);
        RecyclerView list = (RecyclerView) host.find("recycler_view");
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(host.find("New app version"));

        // The body of row 1 starts collapsed, and each tap on its title toggles it between GONE
        // and VISIBLE.
        View body = list.getChildAt(1).findViewById(R.id.expandable_layout);
        assertEquals(View.GONE, body.getVisibility());
        host.tap("New app version");
        host.waitMs(1000);
        assertEquals(View.VISIBLE, body.getVisibility());
        assertNotNull(host.find("Version 2.1 adds the glucose sensor review list."));
        host.tap("New app version");
        host.waitMs(1000);
        assertEquals(View.GONE, body.getVisibility());
    }
}
