package com.veldavan.android.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.model.MACitas;

import java.util.List;

/**
 * Rows of the report's appointments, symptoms, relations and others lists: each row shows the
 * date and the description.
 */
public class AdapterListCitas extends ReportRowsAdapter<MACitas> {

    public AdapterListCitas(Activity context, List<MACitas> data) {
        super(context, data, R.layout.row_citas);
    }

    @Override
    protected void bind(View row, MACitas item) {
        ((TextView) row.findViewById(R.id.row_citas_fecha)).setText(item.getFecha());
        ((TextView) row.findViewById(R.id.row_citas_descripcion)).setText(item.getdescripcion());
    }
}
