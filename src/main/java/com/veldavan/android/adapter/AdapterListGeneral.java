package com.veldavan.android.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.veldavan.android.R;
import com.veldavan.android.model.MAGeneral;

import java.util.List;

/**
 * Rows of the report's cycles list: each row shows the date, the cycle length, the period length
 * and the notes.
 */
public class AdapterListGeneral extends ReportRowsAdapter<MAGeneral> {

    public AdapterListGeneral(Activity context, List<MAGeneral> data) {
        super(context, data, R.layout.row_general);
    }

    @Override
    protected void bind(View row, MAGeneral item) {
        ((TextView) row.findViewById(R.id.row_general_fecha)).setText(item.getFecha());
        ((TextView) row.findViewById(R.id.row_general_duracion)).setText(item.getDuracion());
        ((TextView) row.findViewById(R.id.row_general_periodo)).setText(item.getPeriodo());
        ((TextView) row.findViewById(R.id.row_general_observaciones)).setText(item.getObservaciones());
    }
}
