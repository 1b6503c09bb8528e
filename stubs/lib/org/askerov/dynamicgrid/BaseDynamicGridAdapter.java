/*
 * Stand-in for the outside library org.askerov.dynamicgrid (base adapter of the draggable grid),
 * which no registry serves. Written from this project's callers only: a list of items with
 * stable ids that DynamicGridView reorders while a tile is dragged.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final int mColumnCount;
    private final List<Object> mItems = new ArrayList<Object>();
    /** item -> id, so an item keeps its id while it moves */
    private IdentityHashMap<Object, Long> mIds = new IdentityHashMap<Object, Long>();
    private long mNextId = 0;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        mColumnCount = columnCount;
    }

    public int getColumnCount() {
        return mColumnCount;
    }

    public void set(List<?> items) {
        IdentityHashMap<Object, Long> ids = new IdentityHashMap<Object, Long>();
        mItems.clear();
        for (Object item : items) {
            mItems.add(item);
            Long id = mIds.get(item);
            ids.put(item, id != null ? id : mNextId++);
        }
        mIds = ids;
        notifyDataSetChanged();
    }

    public void add(Object item) {
        mItems.add(item);
        mIds.put(item, mNextId++);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        mItems.remove(item);
        mIds.remove(item);
        notifyDataSetChanged();
    }

    public List<Object> getItems() {
        return mItems;
    }

    /** Moves the item at originalPosition to newPosition; the items between shift by one. */
    public void reorderItems(int originalPosition, int newPosition) {
        if (originalPosition == newPosition) return;
        mItems.add(newPosition, mItems.remove(originalPosition));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mIds.get(mItems.get(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
