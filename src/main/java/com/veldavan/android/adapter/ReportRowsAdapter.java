package com.veldavan.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The report's list rows: one row layout per kind, filled from one item each by bind. The adapter
 * keeps its own copy of the rows it is given.
 */
abstract class ReportRowsAdapter<T> extends BaseAdapter {

    private LayoutInflater inflater;
    private List<T> data;
    private int rowLayout;

    ReportRowsAdapter(Activity context, List<T> data, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        // A copy: later changes to the caller's list do not reach this adapter, so getCount and
        // getView stay in step.
        this.data = new ArrayList<T>(data);
        this.rowLayout = rowLayout;
    }

    protected abstract void bind(View row, T item);

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions; they do not name the items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Every row uses the same layout, so any recycled row can be filled again.
        if (row == null) {
            row = inflater.inflate(rowLayout, parent, false);
        }
        // Called for reused rows too, so bind must set every view it touches.
        bind(row, data.get(position));
        return row;
    }
}
