package com.garmelin.antennatool2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Locale;

/**
 * Rows of the marker and sector screens: a CheckBox for the show column and a text. Each item is
 * {ID, text, show} with show "1" for a shown row; ticking or clearing the box calls onShow with
 * the row's ID.
 */
abstract class rowAdapter extends ArrayAdapter<String[]> {

    rowAdapter(Context context) {
        super(context, R.layout.row_entry);
    }

    abstract void onShow(String ID, boolean show);

    /**
     * Adds the cursor's row of the marker or tower table, which share columns 0 to 4: address,
     * description and position as the text, and the show flag from showColumn.
     */
    void addRow(Cursor res, int showColumn) {
        String text = res.getString(3) + "\n" + res.getString(4)
                + String.format(Locale.ROOT, "\n%.6f, %.6f", res.getDouble(1), res.getDouble(2));
        add(new String[]{res.getString(0), text, res.getString(showColumn)});
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_entry, parent, false);
        }
        final String[] row = getItem(position);
        CheckBox show = (CheckBox) convertView.findViewById(R.id.rowShow);
        ((TextView) convertView.findViewById(R.id.rowText)).setText(row[1]);

        // The listener is removed first, so a recycled view's setChecked does not write to the
        // database.
        show.setOnCheckedChangeListener(null);
        show.setChecked(row[2].equals("1"));
        show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                row[2] = isChecked ? "1" : "0";
                onShow(row[0], isChecked);
            }
        });
        return convertView;
    }
}
