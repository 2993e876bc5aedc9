package com.veldavan.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.model.MAGeneral;

import java.util.List;

/**
 * Rows of the report's cycles list: each row shows the date, the cycle length, the period length
 * and the notes.
 */
public class AdapterListGeneral extends BaseAdapter {

    private LayoutInflater inflater;
    private List<MAGeneral> data;

    public AdapterListGeneral(Activity context, List<MAGeneral> data) {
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
            row = inflater.inflate(R.layout.row_general, parent, false);
        }
        MAGeneral item = data.get(position);
        ((TextView) row.findViewById(R.id.row_general_fecha)).setText(item.getFecha());
        ((TextView) row.findViewById(R.id.row_general_duracion)).setText(item.getDuracion());
        ((TextView) row.findViewById(R.id.row_general_periodo)).setText(item.getPeriodo());
        ((TextView) row.findViewById(R.id.row_general_observaciones)).setText(item.getObservaciones());
        return row;
    }
}
