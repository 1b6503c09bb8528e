/*
 * Drives app start-up through Host under Robolectric. The first test follows the path from the
 * intro screen through the permission answer to the connect screen. The second checks that a
 * denied permission ends the app. The third checks that Back needs two presses to exit.
 */
package com.lormenix.anydana;

import android.view.View;

import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.v_Connect;
import com.lormenix.anydana.screen.v_Intro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Casts the activity to MainActivity and its selected view to _RootView, so it fails with a
     * cast error if start-up produced anything else.
     */
    private static BaseView visible(Host host) {
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    @Test
    public void startShowsIntroThenAsksPermissionsThenConnectScreen() {
        Host host = Host.start();
        assertTrue(visible(host) instanceof v_Intro);
        // Lets the intro run before the permission request is answered; the true result of
        // answerPermissions is required, not just the grant.
        host.waitMs(2000);
        assertTrue(host.answerPermissions(true));
        host.waitMs(2000);
        assertTrue(visible(host) instanceof v_Connect);
        assertEquals(host.activity().getString(R.string.str_002),
                ((android.widget.TextView) host.find("txt_connectstate")).getText().toString());
        assertEquals(View.VISIBLE, host.find("btn_selectdevice").getVisibility());
    }

    @Test
    public void denyingAPermissionEndsTheApp() {
        Host host = Host.start();
        host.waitMs(2000);
        assertTrue(host.answerPermissions(false));
        assertTrue(host.activity().isFinishing());
        // The app must finish on denial and leave the toast from resource str_725 as the latest
        // toast.
        assertEquals(host.activity().getString(R.string.str_725), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnceShowsTheExitToastAndTwiceExits() {
        Host host = Host.start();
        host.waitMs(2000);
        host.answerPermissions(true);
        // The start-up notice must be closed first, or the first Back would act on that popup
        // instead of the main screen.
        host.waitForPopup(5000);
        host.tap("btn_left");   // closes the server's start-up notice
        // The first Back only shows the appexittoast toast and keeps the activity alive; the
        // second, with no wait between them, finishes it.
        host.back();
        assertFalse(host.activity().isFinishing());
        assertEquals(host.activity().getString(R.string.appexittoast), ShadowToast.getTextOfLatestToast());
        host.back();
        assertTrue(host.activity().isFinishing());
    }
}
