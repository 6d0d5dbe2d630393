/*
 * Adapts an Android Cursor to a RecyclerView. Subclasses implement bindView, and this class
 * positions the cursor for each row, reports its row count and takes item ids from its "_id"
 * column. A DataSetObserver registered on the current cursor keeps dataValid in step with it and
 * triggers a full refresh on every change. swapCursor moves that observer from the old cursor to
 * the new one.
 */
package com.briralor.watextstickers;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private DataSetObserver observer;
    private Cursor cursor;
    /**
     * False when there is no cursor or the cursor was invalidated; while false the adapter reports
     * zero items and refuses to bind.
     */
    private boolean dataValid;
    private int rowIdColumn;

    public CursorAdapter(Context context, Cursor cursor) {
        this.cursor = cursor;
        dataValid = cursor != null;
        // getColumnIndex yields -1 when the cursor lacks an "_id" column, whereas swapCursor
        // throws in that case.
        rowIdColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        observer = new ChangeObserver();
        setHasStableIds(true);
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(holder, cursor);
    }

    public abstract void bindView(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Any failure to reach the row yields id 0.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(rowIdColumn);
        } else {
            return 0;
        }
    }

    // Stable ids are always enabled, whatever the caller asks for.
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(true);
    }

    /**
     * Returns the previous cursor without closing it, leaving that to the caller; passing the
     * cursor already held returns null and triggers no refresh.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (cursor == this.cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        this.cursor = cursor;
        if (this.cursor != null) {
            if (observer != null) {
                this.cursor.registerDataSetObserver(observer);
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the new cursor has no
            // "_id" column.
            rowIdColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            rowIdColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }


    private class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // A requery or content change makes the cursor usable again, so rows are counted and
            // bound once more.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            // After invalidation getItemCount reports 0, and onBindViewHolder would throw until
            // the cursor changes again.
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
