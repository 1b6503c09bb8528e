/*
 * Stand-in for the outside library org.askerov.dynamicgrid (draggable grid view), which no
 * registry serves. Written from this project's callers only: a GridView with an edit mode in
 * which a tile is dragged onto another position (no animation), plus a range of tiles that
 * neither move nor are displaced.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {

    public interface OnEditModeChangeListener {
        void onEditModeChanged(boolean inEditMode);
    }

    private boolean mIsEditMode = false;
    private OnEditModeChangeListener mOnEditModeChangeListener;
    /** inclusive range of positions that stay fixed; -1 when none */
    private int mNotMoveFrom = -1;
    private int mNotMoveTo = -1;
    /** position of the tile being dragged, INVALID_POSITION when none */
    private int mDragPosition = INVALID_POSITION;
    private float mDownX, mDownY;
    private final int mTouchSlop;

    public DynamicGridView(Context context) {
        this(context, null);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof BaseDynamicGridAdapter) {
            setNumColumns(((BaseDynamicGridAdapter) adapter).getColumnCount());
        }
    }

    public void setOnEditModeChangeListener(OnEditModeChangeListener listener) {
        mOnEditModeChangeListener = listener;
    }

    /** Enters edit mode; the tile at position (if it may move) is dragged by the ongoing touch. */
    public void startEditMode(int position) {
        mDragPosition = isMovable(position) ? position : INVALID_POSITION;
        if (!mIsEditMode) {
            mIsEditMode = true;
            if (mOnEditModeChangeListener != null) {
                mOnEditModeChangeListener.onEditModeChanged(true);
            }
        }
    }

    public void stopEditMode() {
        mDragPosition = INVALID_POSITION;
        if (mIsEditMode) {
            mIsEditMode = false;
            if (mOnEditModeChangeListener != null) {
                mOnEditModeChangeListener.onEditModeChanged(false);
            }
        }
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    public void clearNotMoveItemIndex() {
        mNotMoveFrom = -1;
        mNotMoveTo = -1;
    }

    /** Positions from..to (both included) neither move nor are displaced. */
    public void setNotMoveItemIndex(int from, int to) {
        mNotMoveFrom = from;
        mNotMoveTo = to;
    }

    public boolean isNotMoveItemIndex(int position) {
        return mNotMoveFrom >= 0 && position >= mNotMoveFrom && position <= mNotMoveTo;
    }

    private boolean isMovable(int position) {
        return position != INVALID_POSITION && position >= 0 && position < getCount()
                && !isNotMoveItemIndex(position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mIsEditMode) {
            return super.onInterceptTouchEvent(ev);
        }
        // In edit mode a tap still reaches the tile's own buttons (delete); a drag is taken over.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDragPosition != INVALID_POSITION
                        && (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mIsEditMode) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION) {
                    int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (target != mDragPosition && isMovable(target)) {
                        moveItem(mDragPosition, target);
                        mDragPosition = target;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                // clears the pressed / long-press state left by a touch that began before edit mode
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                break;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        int position = pointToPosition((int) mDownX, (int) mDownY);
        mDragPosition = isMovable(position) ? position : INVALID_POSITION;
    }

    /**
     * Moves the item at from to to one movable slot at a time, so the tiles in the not-move range
     * keep their positions while the movable ones shift past them.
     */
    private void moveItem(int from, int to) {
        BaseDynamicGridAdapter adapter = (BaseDynamicGridAdapter) getAdapter();
        int step = to > from ? 1 : -1;
        int pos = from;
        while (pos != to) {
            int next = pos + step;
            while (isNotMoveItemIndex(next)) {
                next += step;
            }
            // swap pos and next: the fixed tiles between them shift out and back again
            adapter.reorderItems(pos, next);
            adapter.reorderItems(next - step, pos);
            pos = next;
        }
    }
}
