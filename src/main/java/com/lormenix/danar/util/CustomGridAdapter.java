/*
 * Feeds a three-column dynamic grid with menu items and binds each cell through a ViewHolder.
 * getView inflates or reuses a cell, and setData derives the cell's image, title, selection marker
 * and delete button from the item's action string. It also reads three pieces of adapter state:
 * the selected profile type, edit mode and the delete threshold index. Most setters call
 * notifyDataSetChanged so visible cells redraw, but setEditMode does not, so callers must refresh
 * after it. A delete tap is forwarded to the registered listener with the item last bound to that
 * cell.
 */
package com.lormenix.danar.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormenix.anydana.R;
import com.lormenix.anydana.data.view.clsAdd_Menu_Item;
import com.belvivo.util.CommonUtil;
import com.belvivo.util.ImageResUtil;

import java.util.ArrayList;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class CustomGridAdapter extends BaseDynamicGridAdapter {
    private Context mContext = null;
    /**
     * -1 means no profile is selected, so no cell shows the selection marker.
     */
    private int mSelProfileType = -1;
    /**
     * Cells at positions below this index never show a delete button; at 0, every cell may show
     * one in edit mode.
     */
    private int mDelNotShowIndex = 0;
    private boolean mIsEdit = false;
    private int mHeight = 366;
    /**
     * Row height actually applied to cells; it is recomputed only by setItemSpace.
     */
    private int mHeightAndSpace = 366;

    public CustomGridAdapter(Context context) {
        // The second argument is the grid's column count.
        super(context, 3);
        mContext = context;
        setItemHeight(mContext.getResources().getDimensionPixelOffset(R.dimen.xxh_366pixels));
        // This must follow setItemHeight because it adds the space to the current mHeight; here it
        // gives mHeightAndSpace = the 366-pixel dimension + 0.
        setItemSpace(0);
    }

    public void setDelNotShowIndex(int iIndex) {
        mDelNotShowIndex = iIndex;
        notifyDataSetChanged();
    }

    public void setEditMode(boolean isEdit) {
        // No notifyDataSetChanged here, so visible delete buttons change only on the next refresh.
        mIsEdit = isEdit;
    }

    public void setItems(ArrayList<clsAdd_Menu_Item> list) {
        set(list);
    }

    public void setSelProfileType(int iProfileType) {
        mSelProfileType = iProfileType;
        notifyDataSetChanged();
    }

    public void setItemHeight( int height) {
        // This does not update mHeightAndSpace, which getView uses; call setItemSpace afterwards
        // for a new height to take effect.
        mHeight = height;
        notifyDataSetChanged();
    }

    public void setItemSpace(int space) {
        mHeightAndSpace = mHeight + space;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        // main view
        private ImageView img_bg = null;
        private ImageView img_main = null;
        private ImageView img_sel = null;
        private ImageView img_del = null;
        private TextView txt_title = null;
        /**
         * Item from the last binding that reached the end of setData; the delete click reports it,
         * so it is null if no binding has completed.
         */
        private clsAdd_Menu_Item item = null;

        public ViewHolder(View pView) {
            // find id view
            img_bg = (ImageView) pView.findViewById(R.id.img_main_bg);
            img_main = (ImageView) pView.findViewById(R.id.img_main);
            img_sel = (ImageView) pView.findViewById(R.id.img_sel);
            img_del = (ImageView) pView.findViewById(R.id.img_del);
            txt_title = (TextView) pView.findViewById(R.id.txt_title);
            // event
            img_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnDelItemClickListener != null) {
                        mOnDelItemClickListener.onDelItemClick(item);
                    }
                }
            });
            ImageResUtil.changeImagePressed(img_bg);
        }

        public void setData(int position, clsAdd_Menu_Item item) {
            // A null item leaves a recycled cell showing whatever it was bound to before.
            if (item != null) {
                // set img
                try {
                    // The whole binding sits in one try block: an exception at any step skips the
                    // rest, including the item assignment, and is swallowed.
                    img_main.setImageBitmap(clsTheme.getInstance(mContext).loadImage(item.getM_sImageName()));
                    // get profile type
                    int iProfileType = -1;
                    String sTxtActn = item.getM_sAction();
                    // The empty statement keeps "BASAL" at -1 like any unmatched action; for
                    // example, QUICK_MENU_18 maps to 2.
                    if (CommonUtil.stringEquals(sTxtActn, "BASAL"));
                    else if (CommonUtil.stringEquals(sTxtActn, "QUICK_MENU_16")) {
                        iProfileType = 0;
                    } else if (CommonUtil.stringEquals(sTxtActn, "QUICK_MENU_17")) {
                        iProfileType = 1;
                    } else if (CommonUtil.stringEquals(sTxtActn, "QUICK_MENU_18")) {
                        iProfileType = 2;
                    } else if (CommonUtil.stringEquals(sTxtActn, "QUICK_MENU_19")) {
                        iProfileType = 3;
                    }
                    // check show profile type
                    if (mSelProfileType != -1 && iProfileType != -1) {
                        img_sel.setVisibility(iProfileType == mSelProfileType ? View.VISIBLE : View.GONE);
                    } else {
                        img_sel.setVisibility(View.GONE);
                    }
                    // check show delete button
                    if (!mIsEdit || CommonUtil.stringEquals(sTxtActn, "ADD MENU")) {
                        img_del.setVisibility(View.GONE);
                    } else {
                        int iDelVisibility = View.VISIBLE;
                        // With mDelNotShowIndex 3, positions 0 to 2 hide the delete button and
                        // positions 3 onward show it.
                        if (position < mDelNotShowIndex) {
                            iDelVisibility = View.GONE;
                        }
                        img_del.setVisibility(iDelVisibility);
                    }
                    // set text
                    txt_title.setText(mContext.getString(item.getM_sTitle_Id()));
                    this.item = item;
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public clsAdd_Menu_Item getItem(int position) {
        try {
            // A failed cast or lookup yields null, which setData then skips.
            return (clsAdd_Menu_Item) super.getItem(position);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.layout_sub_main_grid_item, null);
            // Height is fixed only when a cell is first inflated; recycled cells keep the height
            // they were created with.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeightAndSpace));
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // set data
        holder.setData(position, getItem(position));
        return convertView;
    }

    public interface OnDelItemClickListener {
        void onDelItemClick(clsAdd_Menu_Item item);
    }

    private OnDelItemClickListener mOnDelItemClickListener = null;

    public void setOnDelItemClickListener(OnDelItemClickListener onDelItemClickListener) {
        mOnDelItemClickListener = onDelItemClickListener;
    }
}
