/*
 * Shows the progress of a step bolus with an option to stop it. setData fills the title, amount,
 * speed label and delivered amount, and it also registers a Bluetooth listener that keeps updating
 * the delivered amount from notify packets. A delivery-complete packet updates the amount one last
 * time, clears the MainActivity flag mIsBeComDeliveryStatusPacketReq and closes the popup with
 * action 0. Every close path goes through the overridden onPopupAction, which unregisters the
 * listener before passing the action on. The buttons report action 1 (left) or 0 (right) with a
 * close object that holds only popupId.
 */
package com.lormenix.anydana.popup.bolus;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.packet.DanaR_Packet_Base;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Complete;
import com.lormenix.anydana.data.packet.notify.DanaR_Packet_Notify_Delivery_Rate_Display;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.popup.PopupShowBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.BTCommUtil;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.PrefUtil;

import java.text.DecimalFormat;

public class p_Bolus_StopStepBolus extends DanaBasePopup implements View.OnClickListener {
    /**
     * One two-decimal format serves both the initial values and every live update. Amounts are
     * integers in hundredths, so 275 shows as 2.75.
     */
    private DecimalFormat mFormat0_00 = new DecimalFormat("0.00");

    /*
    layout
     */
    private TextView txt_title = null;
    private TextView txt_bolusamount_title = null, txt_bolusamount_value = null, txt_speed_title = null, txt_speed_value = null, txt_deliveredinsulin_value = null, txt_deliveredinsulin_title = null;
    private Button btn_left = null, btn_right = null;

    /*
    theme
     */
    private String mCurrentTheme = null;

    /**
     * Inflates the layout, looks up the title, value and button views, and wires the buttons. Only
     * the right button's fixed background is set here.
     */
    public p_Bolus_StopStepBolus(BaseActivity activity, _RootView rootView, String id) {
        super(activity, rootView, id);
        View view = View.inflate(activity, R.layout.popup_bolus_stopstepbolus, null);
        this.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_bolusamount_title = (TextView) view.findViewById(R.id.txt_bolusamount_title);
        txt_bolusamount_value = (TextView) view.findViewById(R.id.txt_bolusamount_value);
        txt_speed_title = (TextView) view.findViewById(R.id.txt_speed_title);
        txt_speed_value = (TextView) view.findViewById(R.id.txt_speed_value);
        txt_deliveredinsulin_title = (TextView) view.findViewById(R.id.txt_deliveredinsulin_title);
        txt_deliveredinsulin_value = (TextView) view.findViewById(R.id.txt_deliveredinsulin_value);
        btn_left = (Button) view.findViewById(R.id.btn_left);
        btn_right = (Button) view.findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, 0xff252525);
    }

    /**
     * The title string is shown exactly as given, so the caller decides the heading text.
     */
    public static p_Bolus_StopStepBolus showPopup(BaseActivity activity, _RootView rootView, String id, BasePopup.onPopupActionListener l, String title, int bolus, int speed, int deliveredBolus) {
        p_Bolus_StopStepBolus ret = new p_Bolus_StopStepBolus(activity, rootView, id);
        rootView.showPopup(ret, new psd_Bolus_StopStepBolus(title, bolus, speed, deliveredBolus), l, null);

        return ret;
    }

    @Override
    public void setData(Object data) {
        super.setData(data);

        // The listener is registered before the data is checked. The invalid-data branch below
        // closes through onPopupAction, which unregisters it again.
        BTCommUtil.getInstance(mActivity).addBTCommListener(mBtCommListener);

        if (data != null && data instanceof psd_Bolus_StopStepBolus) {
            psd_Bolus_StopStepBolus p_data = (psd_Bolus_StopStepBolus) data;

            // Recolours the three title fields and the left button only when the stored theme name
            // differs from the last one applied. A missing preference defaults to Blue.
            String themeName = PrefUtil.getInstance(mActivity).getString("PREF_KEY_THEME_NAME", "Blue");
            if (mCurrentTheme == null || !mCurrentTheme.equals(themeName)) {
                txt_bolusamount_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                txt_speed_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));
                txt_deliveredinsulin_title.setTextColor(Color.parseColor(clsTheme.getInstance(mActivity).Color_Text_01));

                DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));

                mCurrentTheme = themeName;
            }

            txt_title.setText(p_data.title);

            txt_bolusamount_value.setText(mFormat0_00.format(p_data.bolus / 100d));

            // Maps the speed code to a label: 1 gives 30, 2 gives 60, and any other value,
            // including 0, gives 12. These are the same three labels that the step bolus popup
            // offers.
            switch (p_data.speed) {
                case 1:
                    txt_speed_value.setText("30");
                    break;
                case 2:
                    txt_speed_value.setText("60");
                    break;
                default:
                    txt_speed_value.setText("12");
                    break;
            }

            // Starting value for the delivered amount; the listener overwrites it as rate-display
            // packets arrive.
            txt_deliveredinsulin_value.setText(mFormat0_00.format(p_data.deliveredBolus / 100d));
        } else {
            onPopupAction(0, new pcd_Bolus_StopStepBolus( popupId ));
        }
    }

    /**
     * Bluetooth callbacks: connection events are ignored, and only response packets are acted on.
     */
    private BTCommUtil.onBTCommListener mBtCommListener = new BTCommUtil.onBTCommListener() {
        @Override
        public void onBTConnect(boolean success, boolean reconnect, boolean isConnect, boolean iPumpReqConnect, BluetoothDevice device, boolean isBLE) {

        }

        @Override
        public void onBTResponseData(final DanaR_Packet_Base data) {
            // The packet is handled inside post, so the text updates and the close run on the
            // popup's UI thread rather than wherever the callback is invoked.
            post(new Runnable() {
                @Override
                public void run() {
                    // Null data and packets that are not responses are dropped. Among responses,
                    // only the two notify types below have any effect.
                    if (data != null && data.isResponse()) {
                        if (data instanceof DanaR_Packet_Notify_Delivery_Rate_Display) {
                            DanaR_Packet_Notify_Delivery_Rate_Display p = (DanaR_Packet_Notify_Delivery_Rate_Display) data;

                            // A rate-display packet only refreshes the delivered amount and leaves
                            // the popup open.
                            txt_deliveredinsulin_value.setText(mFormat0_00.format(p.getDeliveredInsulinRate() / 100d));
                        } else if (data instanceof DanaR_Packet_Notify_Delivery_Complete) {
                            // 완료 처리후
                            DanaR_Packet_Notify_Delivery_Complete p = (DanaR_Packet_Notify_Delivery_Complete) data;

                            // The final amount is written first. The flag reset below sits in a
                            // try that swallows any exception, for example a ClassCastException
                            // when mActivity is not a MainActivity, so the close that follows
                            // still runs.
                            txt_deliveredinsulin_value.setText(mFormat0_00.format(p.getDeliveredInsulinRate() / 100d));

                            // BeCom - Delivery Status Packet 복원 처리
                            try {
                                ((MainActivity) mActivity).mIsBeComDeliveryStatusPacketReq = false;
                            } catch (Exception e) {
                            }

                            // popup close
                            onPopupAction(0, new pcd_Bolus_StopStepBolus( popupId ));
                        }
                    }
                }
            });

        }
    };

    /**
     * Every close passes through here, whether from the buttons, invalid data or a completion
     * packet. The listener is removed before the base class handles the action.
     */
    @Override
    public void onPopupAction(int actionID, Object data) {
        BTCommUtil.getInstance(mActivity).removeBTCommListener(mBtCommListener);

        super.onPopupAction(actionID, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Left reports action 1 and right reports action 0. A completion packet also closes
            // with action 0, so the listener cannot tell it apart from the right button.
            case R.id.btn_left:
                onPopupAction(1, new pcd_Bolus_StopStepBolus( popupId ));
                break;

            case R.id.btn_right:
                onPopupAction(0, new pcd_Bolus_StopStepBolus( popupId ));
                break;
        }
    }

    /**********************************************************************************************
     * PopupCloseBaseData
     *********************************************************************************************/
    public static class pcd_Bolus_StopStepBolus implements PopupCloseBaseData {
        private String popupId;

        public pcd_Bolus_StopStepBolus(String popupId) {
            this.popupId = popupId;
        }

        @Override
        public String getPopupId() {
            return popupId;
        }
    }

    /**********************************************************************************************
     * PopupShowBaseData
     *********************************************************************************************/
    public static class psd_Bolus_StopStepBolus implements PopupShowBaseData {
        /**
         * setData reads these fields directly. bolus and deliveredBolus are in hundredths, and
         * speed is a code that setData maps to a label.
         */
        String title;
        int bolus, speed, deliveredBolus;

        public psd_Bolus_StopStepBolus(String title, int bolus, int speed, int deliveredBolus) {
            this.title = title;

            this.bolus = bolus;
            this.speed = speed;
            this.deliveredBolus = deliveredBolus;
        }
    }
}
