/*
 * Robolectric tests of the settings screens reached from v_Main: theme, popup position, about
 * texts, bolus options, bolus rates, CIR/CF, basal profiles, pump time and user options. Each test
 * starts Host and sets PumpStandIn fields before connecting, so the pump answers with them. It
 * opens a screen through settings and row, changes values by tapping views found by id name or
 * text, and saves through a confirm popup or the back key. It then checks the fields the app wrote
 * on the pump and the values read back on reopening. Most pump cases run once on the classic pump
 * and once on the LE pump, through a helper with a boolean.
 */
package com.lormenix.anydana;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvivo.util.PrefUtil;
import com.lormenix.anydana.popup.changeprofile.p_ChangeProfile_ConfirmChange;
import com.lormenix.anydana.popup.common.p_OkCancel;
import com.lormenix.anydana.popup.common.p_ThreeButton;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen.setting.v_Setting;
import com.lormenix.anydana.screen.setting.v_Setting_Basal;
import com.lormenix.anydana.screen.setting.v_Setting_BasalEdit;
import com.lormenix.anydana.screen.setting.v_Setting_Basal_Pageritem;
import com.lormenix.anydana.screen.setting.v_Setting_Bolus;
import com.lormenix.anydana.screen.setting.v_Setting_BolusCirCf;
import com.lormenix.anydana.screen.setting.v_Setting_BolusRate;
import com.lormenix.anydana.screen.setting.v_Setting_ManufacturerAgent;
import com.lormenix.anydana.screen.setting.v_Setting_PrivacyPolicy;
import com.lormenix.anydana.screen.setting.v_Setting_Theme;
import com.lormenix.anydana.screen.setting.v_Setting_Time;
import com.lormenix.anydana.screen.setting.v_Setting_UserOption;
import com.lormenix.anydana.widget.SettingItemSlider;
import com.lormenix.anydana.widget.SettingItemTimeStartEnd;
import com.lormenix.anydana.widget.SettingItemTitleSwitch;
import com.lormenix.danar.util.clsTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import host.Host;
import host.PumpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    // ---------------------------------------------------------------- helpers
    private static BaseView visible(Host host) {
        // The view _RootView currently shows, the same lookup as in PumpLinkTest.
        return ((_RootView) ((MainActivity) host.activity()).getSelectView()).getVisibleView();
    }

    private static String text(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Row version of text: finds the id under the given view instead of in the whole screen.
     */
    private static String text(View parent, String id) {
        return ((TextView) child(parent, id)).getText().toString();
    }

    private static View child(View parent, String id) {
        // Resolves the id name to a resource id at run time and searches only under parent, so the
        // same inner id picks the right row.
        return parent.findViewById(parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName()));
    }

    /** Taps the view with id name id inside the shown view parentId (rows repeat their inner ids). */
    private static void tapIn(Host host, String parentId, String id) {
        // Clicks the view directly instead of through Host.tap, then runs the app's clock for 300
        // ms.
        child(host.find(parentId), id).performClick();
        host.waitMs(300);
    }

    private static PumpStandIn pump(boolean classic) {
        return PumpStandIn.get(classic ? PumpStandIn.CLASSIC_ADDRESS : PumpStandIn.BLE_ADDRESS);
    }

    /** Connected to the pump, its password typed: v_Main. As PumpLinkTest does it. */
    private static void connect(Host host, PumpStandIn pump) {
        // Host.start must come first; these are the start-up, pick, pairing and password steps run
        // one after another.
        host.waitMs(2000);
        host.answerPermissions(true);
        host.waitMs(3000);
        host.waitForPopup(5000);   // the notice comes from the server
        if (host.find("txt_content") != null) host.tap("btn_left");
        host.waitMs(500);
        host.tap("btn_selectdevice");
        host.waitMs(3000);
        host.tap(pump.name);
        host.waitMs(4000);
        View v = ((BaseActivity) host.activity()).getLastPopupView();
        // Answered only when the last popup is the pairing question; otherwise the flow goes
        // straight to the password.
        if (v instanceof p_OkCancel && "PASSCODEGET_CONFIRM".equals(((p_OkCancel) v).getPopupId())) {
            host.tap("btn_left");
            host.waitMs(4000);
        }
        host.waitMs(6000);
        host.type("edt_password", pump.password());
        host.tap("btn_password_ok");
        host.waitMs(500);
    }

    /** The settings menu, connected to the pump (set up after Host.start(), before this). */
    private static void settings(Host host, PumpStandIn pump) {
        connect(host, pump);
        host.tap("txt_main_setting");
        host.waitMs(1000);
        assertTrue(visible(host) instanceof v_Setting);
    }

    /** Taps a settings row and waits for the pump's reply to open its screen. */
    private static void row(Host host, String id) {
        host.tap(id);
        // Four seconds cover the read exchange with the pump before the new screen's values are
        // checked.
        host.waitMs(4000);
    }

    private static View popup(Host host) {
        return host.topPopup();
    }

    // ---------------------------------------------------------------- menu, theme, popup position, about
    @Test
    public void settingsMenuShowsTheAppVersion() throws Exception {
        Host host = Host.start();
        settings(host, pump(false));
        // Only the first two dot-separated parts of versionName are formatted into str_306.
        String[] version = host.activity().getPackageManager()
                .getPackageInfo(host.activity().getPackageName(), 0).versionName.split("[.]");
        assertEquals(host.activity().getString(R.string.str_306, version[0], version[1]), text(host, "txt_version"));
        // With no theme chosen yet, the theme row reads Blue.
        assertEquals("Blue", text(host, "txt_theme"));
    }

    @Test
    public void themeChosenRecoloursTheAppAndIsKeptAcrossRestarts() {
        // A new process: the theme singleton of an earlier test (holding that test's context) goes.
        ReflectionHelpers.setStaticField(clsTheme.class, "mInstance", null);
        Host host = Host.start();
        settings(host, pump(false));
        String blue = clsTheme.getInstance(host.activity()).Color_Bg;
        host.tap("lay_theme");
        host.waitMs(1000);
        assertTrue(visible(host) instanceof v_Setting_Theme);
        ViewGroup chips = (ViewGroup) host.find("lay_theme_color");
        // Six colour chips and six preview pages; chip index 3, clicked below, later reads as
        // Yellow.
        assertEquals(6, chips.getChildCount());
        assertEquals(6, ((ViewPager) host.find("pager_preview")).getAdapter().getCount());

        chips.getChildAt(3).performClick();
        host.waitMs(500);
        // The title's right button saves; a p_ThreeButton popup asks first, and btn_left applies.
        host.tap("img_titlebase_right");
        host.waitMs(500);
        assertTrue(popup(host) instanceof p_ThreeButton);
        host.tap("btn_left");
        // The theme is loaded on a worker thread (ThemeTask), which closes the screen when done.
        for (int i = 0; i < 300 && visible(host) instanceof v_Setting_Theme; i++) host.waitMs(100);
        host.waitMs(1000);

        String yellow = clsTheme.getInstance(host.activity()).Color_Bg;
        // The chosen theme must change Color_Bg from the value read before.
        assertNotEquals(blue, yellow);
        assertTrue(visible(host) instanceof v_Setting);
        assertEquals("Yellow", text(host, "txt_theme"));
        // The root background must be the new Color_Bg parsed as a colour, so the recolouring
        // reached the shown views.
        assertEquals(android.graphics.Color.parseColor(yellow), ((ColorDrawable) host.find("lay_root").getBackground()).getColor());

        // A new process: the theme singleton is built again from what the app stored.
        ReflectionHelpers.setStaticField(clsTheme.class, "mInstance", null);
        host.restart();
        host.waitMs(6000);
        // After the restart the singleton is rebuilt from what was stored, and it must give the
        // same colour, also on the new root lay_rootview.
        assertEquals(yellow, clsTheme.getInstance(host.activity()).Color_Bg);
        assertEquals(android.graphics.Color.parseColor(yellow), ((ColorDrawable) host.find("lay_rootview").getBackground()).getColor());
    }

    @Test
    public void popupPositionSwitchesPopupsBetweenCentreAndBottom() {
        Host host = Host.start();
        settings(host, pump(true));
        // str_308 is the centre setting and str_309 the bottom one, as the gravity checks below
        // show.
        assertEquals(host.activity().getString(R.string.str_308), text(host, "txt_popup"));
        host.tap("lay_popup");
        host.waitMs(500);
        host.tap("lay_popuplocation_bottom");
        host.tap("btn_left");
        host.waitMs(500);
        assertEquals(host.activity().getString(R.string.str_309), text(host, "txt_popup"));

        // The next popup (the Disconnect question) sits at the bottom; back to centre, it is centred.
        host.tap("img_titlebase_left");
        host.waitMs(1000);
        host.tap(host.activity().getString(R.string.str_042));
        // Only the vertical bits of the layout gravity are compared, so any horizontal gravity is
        // ignored.
        assertEquals(Gravity.BOTTOM, gravity(host.find("lay_content")) & Gravity.VERTICAL_GRAVITY_MASK);
        // btn_right closes the question, and the link stays for the settings tap that follows.
        host.tap("btn_right");
        host.waitMs(500);
        host.tap("txt_main_setting");
        host.waitMs(1000);
        host.tap("lay_popup");
        host.waitMs(500);
        host.tap("lay_popuplocation_center");
        host.tap("btn_left");
        host.waitMs(500);
        assertEquals(host.activity().getString(R.string.str_308), text(host, "txt_popup"));
        host.tap("img_titlebase_left");
        host.waitMs(1000);
        host.tap(host.activity().getString(R.string.str_042));
        assertEquals(Gravity.CENTER_VERTICAL, gravity(host.find("lay_content")) & Gravity.VERTICAL_GRAVITY_MASK);
    }

    private static int gravity(View v) {
        // Expects lay_content's layout params to be FrameLayout.LayoutParams; any other type
        // throws ClassCastException.
        return ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity;
    }

    @Test
    public void manufacturerAndPrivacyPolicyShowTheirTexts() {
        Host host = Host.start();
        settings(host, pump(false));
        host.tap("lay_manufacturer");
        host.waitMs(1000);
        assertTrue(visible(host) instanceof v_Setting_ManufacturerAgent);
        assertTrue(text(host, "txt_manufacturer").contains("Pump Maker Co."));
        host.back();
        host.waitMs(1000);
        host.tap("lay_policy");
        host.waitMs(1000);
        assertTrue(visible(host) instanceof v_Setting_PrivacyPolicy);
        assertEquals(host.activity().getString(R.string.str_302), text(host, "txt_titlebase_title"));
        // The policy text is searched in all shown text, not in a single view.
        assertTrue(host.screenText().contains("pump serial number"));
    }

    // ---------------------------------------------------------------- bolus options, rates, CIR/CF
    private static void bolusOptionsAreReadChangedSavedAndReadBack(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        // missedBolusConfig has one bit per missed-bolus slot: 0x02 turns on slot 2 only, so slot
        // 1 reads off and slot 2 on, and enabling slot 1 below gives 0x03.
        pump.missedBolusConfig = 0x02;
        // missedBolus[1] is slot 2: index 0 is the start hour 7, indexes 2 and 3 the end hour 9
        // and minute 30, shown as AM 07:00 ~ AM 09:30.
        pump.missedBolus[1][0] = 7;
        pump.missedBolus[1][2] = 9;
        pump.missedBolus[1][3] = 30;
        settings(host, pump);
        row(host, "lay_bolus");
        assertTrue(visible(host) instanceof v_Setting_Bolus);
        assertTrue(((SettingItemTitleSwitch) host.find("cw_extended_bolus")).isChecked());
        assertFalse(((SettingItemTimeStartEnd) host.find("cw_missed_bolus_1")).isChecked());
        assertTrue(((SettingItemTimeStartEnd) host.find("cw_missed_bolus_2")).isChecked());
        assertEquals("AM 07:00 ~ AM 09:30", text(host.find("cw_missed_bolus_2"), "txt_time_start_end"));

        host.tap("cw_extended_bolus");
        // Opens the bolus calculator choice inside its row and picks Carbs.
        tapIn(host, "cw_bolus_calculator", "lay_bg");
        host.tap("Carbs");
        tapIn(host, "cw_missed_bolus_1", "switch_onoff");
        host.back();
        host.waitMs(500);
        // Leaving with changes asks to save through a p_ThreeButton; btn_left writes the changes
        // to the pump.
        assertTrue(popup(host) instanceof p_ThreeButton);
        host.tap("btn_left");
        host.waitMs(4000);

        assertFalse(pump.extendedBolusMenu);
        assertEquals(0x03, pump.missedBolusConfig);
        // On the classic pump the calculator option is expected in preferences keyed by the pump's
        // address, where the default 2 fails the check if nothing was written; on the LE pump it
        // is expected in bolusCalculationOption.
        if (classic) {
            assertEquals(1, PrefUtil.getInstance(host.activity()).getInt("PREF_KEY_BT_CALCULATION_OPTION_" + pump.address, 2));
        } else {
            assertEquals(1, pump.bolusCalculationOption);
        }
        assertTrue(visible(host) instanceof v_Setting);
        // Reopening reads everything back, so the checks below prove the saved values, not the
        // edited screen.
        row(host, "lay_bolus");
        assertFalse(((SettingItemTitleSwitch) host.find("cw_extended_bolus")).isChecked());
        assertEquals("Carbs", text(host.find("cw_bolus_calculator"), "txt_subtitle"));
        assertTrue(((SettingItemTimeStartEnd) host.find("cw_missed_bolus_1")).isChecked());
        // Slot 2's times stay as read, so the save kept them.
        assertEquals("AM 07:00 ~ AM 09:30", text(host.find("cw_missed_bolus_2"), "txt_time_start_end"));
    }

    @Test
    public void bolusOptionsAreReadChangedSavedAndReadBackClassic() {
        bolusOptionsAreReadChangedSavedAndReadBack(true);
    }

    @Test
    public void bolusOptionsAreReadChangedSavedAndReadBackBle() {
        bolusOptionsAreReadChangedSavedAndReadBack(false);
    }

    /** The pumps here name bolus type 0 in their step bolus information: one preset amount (rate 1). */
    private static void bolusRatesAreReadChangedSavedAndReadBack(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        settings(host, pump);
        row(host, "lay_bolus");
        row(host, "cw_bolus_rate");
        assertTrue(visible(host) instanceof v_Setting_BolusRate);
        // The slider starts at the pump's first rate.
        assertEquals(pump.bolusRates[0], ((SettingItemSlider) host.find("slideritem_rate1")).getValue());

        tapIn(host, "slideritem_rate1", "lay_bg");
        // Opening the slider and one add step must end at 305, which the pump must then hold.
        tapIn(host, "slideritem_rate1", "img_add");
        // Saves from the title button instead of back; btn_left confirms.
        host.tap("img_titlebase_right");
        host.waitMs(500);
        host.tap("btn_left");
        host.waitMs(4000);
        assertEquals(305, pump.bolusRates[0]);
        assertTrue(visible(host) instanceof v_Setting_Bolus);

        row(host, "cw_bolus_rate");
        assertEquals(305, ((SettingItemSlider) host.find("slideritem_rate1")).getValue());
    }

    @Test
    public void bolusRatesAreReadChangedSavedAndReadBackClassic() {
        bolusRatesAreReadChangedSavedAndReadBack(true);
    }

    @Test
    public void bolusRatesAreReadChangedSavedAndReadBackBle() {
        bolusRatesAreReadChangedSavedAndReadBack(false);
    }

    private static void cirCfAreReadChangedSavedAndReadBack(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        settings(host, pump);
        row(host, "lay_bolus");
        row(host, "cw_cir_cf");
        assertTrue(visible(host) instanceof v_Setting_BolusCirCf);
        // morning_cir maps to cirArray[0] and evening_cf to cfArray[4]: one add step turns 12 into
        // 13, and one subtract step turns 40 into 39.
        assertEquals(12, ((SettingItemSlider) host.find("morning_cir")).getValue());
        assertEquals(40, ((SettingItemSlider) host.find("evening_cf")).getValue());

        tapIn(host, "morning_cir", "lay_bg");
        tapIn(host, "morning_cir", "img_add");
        tapIn(host, "evening_cf", "lay_bg");
        tapIn(host, "evening_cf", "img_subtract");
        host.back();
        host.waitMs(500);
        assertTrue(popup(host) instanceof p_ThreeButton);
        host.tap("btn_left");
        host.waitMs(4000);
        assertEquals(13, pump.cirArray[0]);
        assertEquals(39, pump.cfArray[4]);
        assertTrue(visible(host) instanceof v_Setting_Bolus);

        row(host, "cw_cir_cf");
        assertEquals(13, ((SettingItemSlider) host.find("morning_cir")).getValue());
        assertEquals(39, ((SettingItemSlider) host.find("evening_cf")).getValue());
    }

    @Test
    public void cirCfAreReadChangedSavedAndReadBackClassic() {
        cirCfAreReadChangedSavedAndReadBack(true);
    }

    @Test
    public void cirCfAreReadChangedSavedAndReadBackBle() {
        cirCfAreReadChangedSavedAndReadBack(false);
    }

    /** A classic pump keeps CF in mg/dL (the app scales what it sends by 0.18 in mmol/L): the screen
     *  shows it in mmol/L (45 mg/dL = 2.50), and saving a CIR leaves the CFs as they were. */
    @Test
    public void cirCfInMmolOnAClassicPumpKeepTheCfs() {
        Host host = Host.start();
        PumpStandIn pump = pump(true);
        pump.glucoseUnit = 1;
        // With glucoseUnit 1 the sliders hold hundredths of mmol/L, so cfArray[4] = 36 mg/dL shows
        // as 200, that is 2.00.
        pump.cfArray[0] = 45;
        pump.cfArray[4] = 36;
        settings(host, pump);
        row(host, "lay_bolus");
        row(host, "cw_cir_cf");
        assertEquals(250, ((SettingItemSlider) host.find("morning_cf")).getValue());
        assertEquals(200, ((SettingItemSlider) host.find("evening_cf")).getValue());

        tapIn(host, "morning_cir", "lay_bg");
        tapIn(host, "morning_cir", "img_add");
        host.tap("img_titlebase_right");
        host.waitMs(500);
        host.tap("btn_left");
        host.waitMs(4000);
        assertEquals(13, pump.cirArray[0]);
        // Both CFs must read back unchanged in mg/dL after the CIR save.
        assertEquals(45, pump.cfArray[0]);
        assertEquals(36, pump.cfArray[4]);
    }

    // ---------------------------------------------------------------- basal
    private static v_Setting_Basal_Pageritem page(Host host, int profile) {
        // Reads the screen's private mPages array by reflection; the index is the profile number.
        return ((v_Setting_Basal_Pageritem[]) ReflectionHelpers.getField(visible(host), "mPages"))[profile];
    }

    /** Classic edits a profile that is not the active one (its rates go with the upload exchange
     *  0x3001 / 0x5102 / 0x3002); LE edits the active one (Set_Basal_Rate). */
    private static void basalProfilesAreShownEditedAndActivated(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        // Profile 1 is active, so its tab carries the active label and the pager opens on page 1.
        pump.activeProfile = 1;
        // A basalMax of 100 caps an hourly rate at 1.00.
        pump.basalMax = 100;
        // Hour 0 of profile 1 is 70, shown as 0.70.
        pump.basal[1][0] = 70;
        settings(host, pump);
        row(host, "lay_basal");
        assertTrue(visible(host) instanceof v_Setting_Basal);
        String typeB = host.activity().getString(R.string.str_216);
        assertEquals(host.activity().getString(R.string.scr_basal_tab_active, typeB), text(host, "txt_basal_tab_1"));
        assertEquals(1, ((ViewPager) host.find("pager_basal")).getCurrentItem());
        assertEquals("20.40", text(page(host, 0), "txt_tatalbasal_value"));
        assertEquals("14.50", text(page(host, 1), "txt_tatalbasal_value"));

        // Hour 00-01 goes up by the pump's step and stops at its maximum.
        int edited = classic ? 0 : 1;
        host.tap("txt_basal_tab_" + edited);
        host.waitMs(500);
        // txt_edit opens the editor for the tab chosen above, and the wait covers reading its
        // rates.
        host.tap("txt_edit");
        host.waitMs(4000);
        assertTrue(visible(host) instanceof v_Setting_BasalEdit);
        assertEquals("0.70", text(host, "txt_basalrate_value"));
        host.tap("img_basalrate_plus");
        assertEquals("0.75", text(host, "txt_basalrate_value"));
        // Six more steps of 0.05 would give 1.05, above the maximum, so the value stops at 1.00.
        for (int i = 0; i < 6; i++) host.tap("img_basalrate_plus");
        assertEquals("1.00", text(host, "txt_basalrate_value"));
        // A pump whose maximum is now lower refuses the rates: the progress goes and the edit stays.
        pump.basalMax = 90;
        host.tap("img_titlebase_right");
        host.waitMs(500);
        host.tap("btn_left");
        host.waitMs(5000);
        assertFalse(((MainActivity) host.activity()).isShowProgress());
        assertTrue(visible(host) instanceof v_Setting_BasalEdit);
        assertEquals(70, pump.basal[edited][0]);
        // Back at 100, the same edit is accepted on the next save.
        pump.basalMax = 100;
        host.tap("img_titlebase_right");
        host.waitMs(500);
        assertTrue(popup(host) instanceof p_ChangeProfile_ConfirmChange);
        host.tap("btn_left");
        host.waitMs(5000);
        assertEquals(100, pump.basal[edited][0]);
        assertTrue(visible(host) instanceof v_Setting_Basal);
        // Hour 0 rose by 0.30 (0.70 to 1.00), so the total goes from 20.40 to 20.70, or from 14.50
        // to 14.80.
        assertEquals(classic ? "20.70" : "14.80", text(page(host, edited), "txt_tatalbasal_value"));

        // Profile C becomes the active one.
        host.tap("txt_basal_tab_2");
        host.waitMs(500);
        // txt_basal_activate on tab 2 asks to make profile 2 the active one.
        host.tap("txt_basal_activate");
        host.waitMs(500);
        assertTrue(popup(host) instanceof p_ChangeProfile_ConfirmChange);
        host.tap("btn_left");
        host.waitMs(4000);
        // Profile 2 is now active: tab 2 carries the active label, and tab 1 goes back to its
        // plain name.
        assertEquals(2, pump.activeProfile);
        String typeC = host.activity().getString(R.string.str_217);
        assertEquals(host.activity().getString(R.string.scr_basal_tab_active, typeC), text(host, "txt_basal_tab_2"));
        assertEquals(typeB, text(host, "txt_basal_tab_1"));
    }

    @Test
    public void basalProfilesAreShownEditedAndActivatedClassic() {
        basalProfilesAreShownEditedAndActivated(true);
    }

    @Test
    public void basalProfilesAreShownEditedAndActivatedBle() {
        basalProfilesAreShownEditedAndActivated(false);
    }

    // ---------------------------------------------------------------- pump time
    private static <T extends View> T inDialog(View v, Class<T> c) {
        // Depth-first search of a view tree, v included, returning the first view of class c, or
        // null when there is none.
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = inDialog(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void pumpTimeIsShownAndSetWithThePickers(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        // The pump runs (3 × 24 + 2) = 74 hours behind, -266,400,000 ms, so the date shown must be
        // the pump's and not the phone's.
        pump.clockOffset = -(3 * 24 + 2) * 3600 * 1000L;
        settings(host, pump);
        row(host, "lay_time");
        assertTrue(visible(host) instanceof v_Setting_Time);
        Calendar now = pump.calendar();
        // Calendar months are zero-based, hence the +1 for the shown month.
        assertEquals(String.format("%04d %02d %02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                text(host, "txt_date_year") + " " + text(host, "txt_date_month") + " " + text(host, "txt_date_day"));

        host.tap("txt_date_day");
        host.waitMs(500);
        // Sets the picker in the topmost dialog directly; Calendar.MAY is 4 and shows as 05.
        inDialog(host.topDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2031, Calendar.MAY, 20);
        host.tap("OK");
        host.waitMs(500);
        host.tap("txt_time");
        host.waitMs(500);
        TimePicker time = inDialog(host.topDialog().getWindow().getDecorView(), TimePicker.class);
        time.setHour(14);
        time.setMinute(45);
        host.tap("OK");
        host.waitMs(500);
        // The three fields show only the date; the time 14:45 is checked on the pump after saving.
        assertEquals("2031 05 20", text(host, "txt_date_year") + " " + text(host, "txt_date_month") + " " + text(host, "txt_date_day"));

        host.tap("txt_setdevicetime");
        host.waitMs(500);
        assertTrue(popup(host) instanceof p_ThreeButton);
        host.tap("btn_left");
        host.waitMs(4000);
        // The pump's calendar must match the picked values down to the minute.
        Calendar set = pump.calendar();
        assertEquals(2031, set.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, set.get(Calendar.MONTH));
        assertEquals(20, set.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, set.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, set.get(Calendar.MINUTE));
        assertTrue(visible(host) instanceof v_Setting);
    }

    @Test
    public void pumpTimeIsShownAndSetWithThePickersClassic() {
        pumpTimeIsShownAndSetWithThePickers(true);
    }

    @Test
    public void pumpTimeIsShownAndSetWithThePickersBle() {
        pumpTimeIsShownAndSetWithThePickers(false);
    }

    // ---------------------------------------------------------------- user options
    private static void userOptionsAreReadChangedAndSaved(boolean classic) {
        Host host = Host.start();
        PumpStandIn pump = pump(classic);
        // A beep of 0x01 reads as beep off with the alarm on Sound; after turning beep on and
        // choosing Both, the pump must hold 0x04 | 0x03 = 0x07.
        pump.beep = 0x01;
        pump.lowReservoir = 20;
        settings(host, pump);
        row(host, "lay_user_option");
        assertTrue(visible(host) instanceof v_Setting_UserOption);
        assertFalse(((SettingItemTitleSwitch) host.find("item_beep")).isChecked());
        assertEquals("Sound", text(host.find("item_alarm"), "txt_subtitle"));
        assertEquals(20, ((SettingItemSlider) host.find("item_lowreservoir")).getValue());

        host.tap("item_beep");
        tapIn(host, "item_alarm", "lay_bg");
        host.tap("Both");
        tapIn(host, "item_lowreservoir", "lay_bg");
        tapIn(host, "item_lowreservoir", "img_add");
        // The new low-reservoir value depends on the slider's step, so only a rise is checked and
        // the value read is reused below.
        int lowReservoir = ((SettingItemSlider) host.find("item_lowreservoir")).getValue();
        assertTrue(lowReservoir > 20);
        // Back saves here without a confirm popup; four seconds cover the write to the pump.
        host.back();
        host.waitMs(4000);
        assertEquals(0x04 | 0x03, pump.beep);
        assertEquals(lowReservoir, pump.lowReservoir);
        assertTrue(visible(host) instanceof v_Setting);

        row(host, "lay_user_option");
        assertTrue(((SettingItemTitleSwitch) host.find("item_beep")).isChecked());
        assertEquals("Both", text(host.find("item_alarm"), "txt_subtitle"));
        assertEquals(lowReservoir, ((SettingItemSlider) host.find("item_lowreservoir")).getValue());
        // Nothing changed: back leaves without a write.
        host.back();
        host.waitMs(1000);
        assertTrue(visible(host) instanceof v_Setting);
    }

    @Test
    public void userOptionsAreReadChangedAndSavedClassic() {
        userOptionsAreReadChangedAndSaved(true);
    }

    @Test
    public void userOptionsAreReadChangedAndSavedBle() {
        userOptionsAreReadChangedAndSaved(false);
    }
}
