package com.veldavan.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.model.MACitas;

import java.util.List;

/**
 * Rows of the report's appointments, symptoms, relations and others lists: each row shows the
 * date and the description.
 */
public class AdapterListCitas extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MACitas> data;

    public AdapterListCitas(Activity context, List<MACitas> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_citas, parent, false);
        }
        MACitas item = data.get(position);
        ((TextView) row.findViewById(R.id.row_citas_fecha)).setText(item.getFecha());
        ((TextView) row.findViewById(R.id.row_citas_descripcion)).setText(item.getdescripcion());
        return row;
    }
}
