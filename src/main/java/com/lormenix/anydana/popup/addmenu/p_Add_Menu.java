/*
 * Shows a popup where the user picks an ordered set of menu items from a list of candidates, and
 * saves that set as a JSON array in a preference. Candidates come from SharedAddMenu once, at
 * construction. setData reloads the saved selection into mSelItems. Tapping a list row toggles an
 * item, and the delete icon on a tile in the lay_selmenu strip removes it. Items are matched by
 * their action string rather than by reference, so one action appears at most once. The left
 * button writes the selection back and closes with action 1. The right button closes with action 0
 * without writing, so in-memory changes are dropped.
 */
package com.lormenix.anydana.popup.addmenu;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BasePopup;
import com.lormenix.anydana.R;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.lormenix.anydana.popup.DanaBasePopup;
import com.lormenix.anydana.popup.PopupCloseBaseData;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.danar.util.DanaUtil;
import com.lormenix.danar.util.SharedAddMenu;
import com.lormenix.danar.util.clsTheme;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;
import com.belvivo.util.PrefUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class p_Add_Menu extends DanaBasePopup implements View.OnClickListener{
    private LinearLayout	lay_selmenu = null;
    private ListView		listview = null;
    private Button			btn_left = null;
    private Button			btn_right = null;

    /**
     * Action strings of the tiles currently drawn in lay_selmenu, joined with no separator;
     * changeSelectItem compares against it to skip needless rebuilds.
     */
    private String 		  						mSelmenuVisActionStr = "";
    /**
     * Selection in display and save order, holding at most one entry per action string.
     */
    private ArrayList<clsAdd_Menu_Item>         mSelItems = null;
    /**
     * Candidate rows for the list; set only here and never reloaded by setData.
     */
    private ArrayList<clsAdd_Menu_Item> 		mListItem = null;
    private ListAdapter							mAdapter = null;

    public p_Add_Menu(BaseActivity activity, _RootView rootView, String popupId) {
        super(activity, rootView, popupId);

        View view = View.inflate(mActivity, R.layout.popup_add_menu, null);
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        lay_selmenu = (LinearLayout)view.findViewById(R.id.lay_selmenu);
        listview = (ListView)view.findViewById(R.id.listview);
        btn_left = (Button)view.findViewById(R.id.btn_left);
        btn_right = (Button)view.findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        mSelItems	= new ArrayList<>();
        mListItem 	= SharedAddMenu.Exec_Get_Main_Menu_Check_Possible_Items(mActivity);

        mAdapter = new ListAdapter();
        listview.setAdapter(mAdapter);
    }

    public static p_Add_Menu showPopup(BaseActivity activity, _RootView rootView, String popupId,
                                              BasePopup.onPopupActionListener listener)
    {
        p_Add_Menu popup = new p_Add_Menu(activity, rootView, popupId);
        rootView.showPopup(popup, null, listener, null);
        return popup;
    }

    /**
     * Every call discards the current selection and rebuilds it from the preference, so edits left
     * unsaved in an earlier showing are lost.
     */
    @Override
    public void setData(Object data) {
        super.setData(data);

        DanaUtil.setBackgroundSelectDrawable(btn_left, R.drawable.bg_popup_base_00a0e9_bottom_left, Color.parseColor(clsTheme.getInstance(mActivity).Color_Bg));
        DanaUtil.setBackgroundSelectDrawable(btn_right, R.drawable.bg_popup_base_252525_bottom_right, Color.parseColor("#ff252525"));

        if (mSelItems == null){
            mSelItems = new ArrayList<>();
        }else{
            mSelItems.clear();
        }

        String SelQuickMenuJson = PrefUtil.getInstance(mActivity).getString("PREF_KEY_SEL_QUICK_MENU", "");

        // If the stored text isn't a JSON array, or a later element fails to parse, the catch
        // keeps whatever was added so far but skips the list refresh and strip rebuild.
        try {
            JSONArray array = new JSONArray(SelQuickMenuJson);
            int pos = 0, len = array.length();
            for (pos = 0; pos < len; ++pos){
                JSONObject obj = array.getJSONObject(pos);
                clsAdd_Menu_Item item = new clsAdd_Menu_Item(obj);

                // If stored entries repeat an action, only the first occurrence is kept; e.g.
                // actions [A, B, A] load as [A, B].
                boolean isAddItem = true;
                for(clsAdd_Menu_Item itemTmp : mSelItems){
                    if (itemTmp != null && CommonUtil.stringEquals(item.getM_sAction(),itemTmp.getM_sAction())){
                        isAddItem = false;
                        break;
                    }
                }

                if (isAddItem)	mSelItems.add(item);
            }

            // The list is refreshed first so each row's check and plus/minus icons match the
            // loaded selection; the strip is rebuilt after it.
            this.mAdapter.notifyDataSetChanged();
            changeSelectItem();
        }catch (Exception e){

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_right:
                // Code 0 is the cancel result; the close data carries only the popup id.
                onPopupAction(0, new PopupCloseBaseData() {
                    @Override
                    public String getPopupId() {
                        return popupId;
                    }
                });
                break;
            case R.id.btn_left:{
                // Entries are serialized in selection order, and that order is the one restored
                // next time. If serializing fails, the old preference value stays but the popup
                // still closes with action 1.
                try {
                    JSONArray array = new JSONArray();
                    int pos = 0,len = mSelItems.size();
                    for (pos = 0; pos < len; ++pos){
                        JSONObject obj = mSelItems.get(pos).Exec_Get_Dictionary();
                        array.put(obj);
                    }

                    PrefUtil.getInstance(mActivity).put("PREF_KEY_SEL_QUICK_MENU", array.toString());
                }catch (Exception e){

                }

                onPopupAction(1, new PopupCloseBaseData() {
                    @Override
                    public String getPopupId() {
                        return popupId;
                    }
                });
                break;
            }
        }
    }

    /**
     * Appends the item at the end unless null or already present by action. The list and strip are
     * refreshed only when something was actually added.
     */
    private void addSelectItem(clsAdd_Menu_Item item){
        if (item != null && checkSelect(item) == false){
            if (mSelItems == null) {
                mSelItems = new ArrayList<>();
            }

            boolean isAddItem = true;
            for(clsAdd_Menu_Item itemTmp : mSelItems){
                if (itemTmp != null && CommonUtil.stringEquals(item.getM_sAction(),itemTmp.getM_sAction())){
                    isAddItem = false;
                    break;
                }
            }

            if (isAddItem){
                mSelItems.add(item);
                mAdapter.notifyDataSetChanged();
                changeSelectItem();
            }
        }
    }

    /**
     * Deletes the first entry whose action matches; because actions are unique in mSelItems, that
     * is the only match. The list icons and the strip are refreshed afterwards.
     */
    private void removeSelectItem(clsAdd_Menu_Item item) {
        if (item != null && checkSelect(item) == true){
            int pos = 0,len = mSelItems.size();
            for (pos = 0; pos < len; ++pos){
                clsAdd_Menu_Item itemTmp = mSelItems.get(pos);
                if (itemTmp != null && CommonUtil.stringEquals(item.getM_sAction(),itemTmp.getM_sAction())){
                    mSelItems.remove(pos);
                    break;
                }
            }
            
            mAdapter.notifyDataSetChanged();
            changeSelectItem();
        }
    }

    /**
     * Membership is tested by action string, so an item rebuilt from stored JSON counts as equal
     * to the list candidate with the same action. A null item or an empty selection gives false.
     */
    private boolean checkSelect(clsAdd_Menu_Item item) {
        if (mSelItems != null && mSelItems.size() > 0 && item != null){
            for(clsAdd_Menu_Item itemTmp : mSelItems){
                if (itemTmp != null && CommonUtil.stringEquals(item.getM_sAction(), itemTmp.getM_sAction())){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The strip is rebuilt only when the joined action string differs from the one last drawn. For
     * example, going from [A, B] ("AB") to [A] ("A") triggers a rebuild, while a refresh with no
     * change does nothing.
     */
    private void changeSelectItem() {
        if (CommonUtil.stringEquals(mSelmenuVisActionStr, getSelAction()) == false){
            lay_selmenu.removeAllViews();

            if (mSelItems != null && mSelItems.size() > 0){
                for(final clsAdd_Menu_Item item : mSelItems){
                    View view = View.inflate(mActivity, R.layout.popup_add_menu_griditem, null);

                    ImageView img_menu = (ImageView)view.findViewById(R.id.img_menu);
                    ImageView img_del = (ImageView)view.findViewById(R.id.img_del);
                    TextView txt_title = (TextView)view.findViewById(R.id.txt_title);

                    // Each tile takes its title from getM_sTitle_In_TAC_Id, while list rows use
                    // getM_sTitle_Id.
                    Bitmap bmp = clsTheme.getInstance(mActivity).loadImage(item.getM_sImageName());
                    img_menu.setImageBitmap(bmp);
                    txt_title.setText(mActivity.getString(item.getM_sTitle_In_TAC_Id()));

                    // The listener captures this tile's own item, so deleting works through
                    // removeSelectItem, which redraws the strip.
                    img_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeSelectItem(item);
                        }
                    });

                    lay_selmenu.addView(view);
                }
            }

            // Recorded only after drawing, so the next call compares against what is actually on
            // screen.
            mSelmenuVisActionStr = getSelAction();
        }
    }

    /**
     * Joins the actions in selection order. An empty or null selection yields "", the same as the
     * initial mSelmenuVisActionStr, so no rebuild happens then.
     */
    private String getSelAction() {
        String tmp = "";

        if (mSelItems != null && mSelItems.size() > 0){
            for(clsAdd_Menu_Item item : mSelItems){
                tmp += item.getM_sAction();
            }
        }

        return tmp;
    }

    /**
     * Backs the list with mListItem. A null list reports zero rows through the caught exception,
     * and an out-of-range position returns null, which ViewHolder.setData ignores.
     */
    class ListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            try {
                return mListItem.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public clsAdd_Menu_Item getItem(int position) {
            try {
                return mListItem.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses recycled row views through the ViewHolder stored in the tag; each bind calls
         * setData so a recycled row points at its new item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                convertView = View.inflate(mActivity, R.layout.popup_add_menu_listitem, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            holder.setData(position, getItem(position));
            return convertView;
        }

        /**
         * Holds one row's views and the item last bound to it; a tap on the row toggles that item
         * in the selection.
         */
        private class ViewHolder implements View.OnClickListener{
            private clsAdd_Menu_Item item = null;
            private ImageView		img_menu = null;
            private ImageView		img_check = null;
            private TextView 		txt_title	= null;
            private ImageView       img_select  = null;

            public ViewHolder(View view) {
                img_menu = (ImageView)view.findViewById(R.id.img_menu);
                img_check = (ImageView)view.findViewById(R.id.img_check);
                txt_title = (TextView)view.findViewById(R.id.txt_title);
                img_select = (ImageView)view.findViewById(R.id.img_select);

                view.setOnClickListener(this);

                ImageResUtil.changeBackgroundPressed(view.findViewById(R.id.lay_listitem_subroot));
            }

            /**
             * Until the first successful bind, item is null: checkSelect returns false and
             * addSelectItem ignores null, so the tap has no effect.
             */
            @Override
            public void onClick(View v) {
                if (checkSelect(item)){
                    removeSelectItem(item);
                }else{
                    addSelectItem(item);
                }
            }

            /**
             * A selected item shows the check mark and the minus icon; an unselected one hides the
             * check and shows the plus icon. The item field is set last, after all views are
             * updated.
             */
            public void setData(int position, clsAdd_Menu_Item item) {
                if (item != null){
                    try {
                        Bitmap bmp = clsTheme.getInstance(mActivity).loadImage(item.getM_sImageName());
                        img_menu.setImageBitmap(bmp);

                        img_check.setVisibility((checkSelect(item) ? View.VISIBLE : View.GONE));

                        String title = mActivity.getString(item.getM_sTitle_Id());
                        txt_title.setText(title);

                        img_select.setImageResource((checkSelect(item) ? R.drawable.btn_subtract : R.drawable.btn_plus));

                        this.item = item;
                    }catch (Exception e){
                    }
                }
            }
        }
    }
}
