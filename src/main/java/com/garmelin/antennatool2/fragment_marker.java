package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

/**
 * Lists the rows of databaseMarker (title, description, position). The button adds a marker and a
 * tap on a row edits it, both through fragment_addMarker, which answers this screen through
 * onActivityResult; the list is then read again. The CheckBox of a row shows or hides the marker
 * (the show column that getVisible reads).
 */
public class fragment_marker extends Fragment {

    public static final int ADD_MARKER = 1;
    public static final int EDIT_MARKER = 2;

    databaseMarker myDb;
    rowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_marker, container, false);
        myDb = new databaseMarker(getActivity());

        adapter = new rowAdapter(getActivity()) {
            @Override
            void onShow(String ID, boolean show) {
                myDb.setShow(ID, show ? 1 : 0);
            }
        };
        ListView list = (ListView) view.findViewById(R.id.markerList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openMarker(EDIT_MARKER, adapter.getItem(position)[0]);
            }
        });

        Button add = (Button) view.findViewById(R.id.addMarker);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarker(ADD_MARKER, null);
            }
        });

        loadMarkers();
        return view;
    }

    /**
     * mode 1 adds a marker, mode 2 edits the row ID.
     */
    void openMarker(int mode, String ID) {
        fragment_addMarker newFragment = fragment_addMarker.newInstance(mode);
        if (ID != null) {
            newFragment.getArguments().putString("ID", ID);
        }
        newFragment.setTargetFragment(this, mode);
        newFragment.show(getFragmentManager().beginTransaction(), "addMarker");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            loadMarkers();
        }
    }

    void loadMarkers() {
        adapter.clear();
        Cursor res = myDb.getAllData();
        while (res.moveToNext()) {
            adapter.addRow(res, 6);
        }
        res.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDb.close();
    }
}
