/*
 * Lets the user pick one of three sector sources with a radio group and edit that source: a typed
 * record string, rows of the tower database, or registered GPX files. The tab field drives
 * everything. showTab sets which views are visible and reloads the rows. The shared adapter's
 * CheckBox writes the show flag to the table of the current tab, and the add button and row taps
 * branch on the tab. Child dialogs answer through onActivityResult, which reloads the rows.
 * Confirm checks the string on tab 1, sends two results to the target fragment and pops the back
 * stack.
 */
package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses where the validation screen takes its sectors from, as fragment_map's selectedTab
 * ("SectorsMode") uses it: tab 1 the typed record string ("vadilation"), tab 2 the towers of
 * databaseSector (added and edited with fragment_addSector), tab 3 the GPX files of
 * AntennaPointer/gpx that were added to databaseGPX. Rows of tabs 2 and 3 are shown or hidden with
 * their CheckBox. The confirm button answers the target fragment (SECTORS_FRAGMENT, then
 * GPX_FRAGMENT) and goes back.
 */
public class fragment_sectors extends Fragment {

    public static final int ADD_SECTOR = 1;
    public static final int EDIT_SECTOR = 2;

    /**
     * 1 is the typed string, 2 the towers, 3 the GPX files; it is read from, and sent back as,
     * SectorsMode.
     */
    int tab = 1;
    RadioGroup tabs;
    EditText vadilation;
    Button add;
    ListView list;
    rowAdapter adapter;
    databaseSector myDb;
    databaseGPX myDbGPX;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sectors, container, false);
        myDb = new databaseSector(getActivity());
        myDbGPX = new databaseGPX(getActivity());

        tabs = (RadioGroup) view.findViewById(R.id.sectorTabs);
        vadilation = (EditText) view.findViewById(R.id.vadilation);
        add = (Button) view.findViewById(R.id.sectorsAdd);
        list = (ListView) view.findViewById(R.id.sectorsList);
        Button confirm = (Button) view.findViewById(R.id.sectorsConfirm);

        // The same defaults as fragment_map.onResume.
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read as azimuth;width;stop;range, this default holds three records at azimuths 0, 120
        // and 240, each with width 60, stop -1 and range 10.
        vadilation.setText(settings.getString("vadilation", "0.0;60.0;-1.0;10.0#120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0"));
        tab = settings.getInt("SectorsMode", 1);

        adapter = new rowAdapter(getActivity()) {
            @Override
            void onShow(String ID, boolean show) {
                // Only tabs 2 and 3 show rows, so any tab other than 2 means a GPX row here.
                if (tab == 2) myDb.setShow(ID, show ? 1 : 0);
                else myDbGPX.setShow(ID, show ? 1 : 0);
            }
        };
        list.setAdapter(adapter);

        // Only towers are edited; a GPX row is only shown or hidden.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (tab == 2) openSector(EDIT_SECTOR, adapter.getItem(position)[0]);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tab == 2) openSector(ADD_SECTOR, null);
                else if (tab == 3) chooseGPX();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means no sectors; any other needs its four numbers a record.
                String records = vadilation.getText().toString().trim();
                // Only the typed tab is checked; tabs 2 and 3 send the string back as it is.
                if (tab == 1 && !records.isEmpty()) {
                    try {
                        fragment_select_azimuth.checkRecords(records);
                    } catch (NumberFormatException e) {
                        vadilation.setError(getString(R.string.dlg_bad_number));
                        return;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("SectorsMode", tab);
                // The untrimmed text is sent, while the check above ran on the trimmed copy.
                intent.putExtra("vadilation", vadilation.getText().toString());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // A second result under GPX_FRAGMENT carries only whether tab 3 is chosen, as the
                // boolean GPXpath; it goes to the same target after the first.
                getTargetFragment().onActivityResult(fragment_map.GPX_FRAGMENT, Activity.RESULT_OK, new Intent().putExtra("GPXpath", tab == 3));
                getFragmentManager().popBackStack();
            }
        });

        // The initial check runs before the listener is set, so it does not trigger showTab; the
        // explicit call below loads the first tab once.
        tabs.check(tab == 2 ? R.id.tabTowers : tab == 3 ? R.id.tabGPX : R.id.tabTyped);
        showTab();
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the towers and GPX buttons maps to tab 1.
                tab = checkedId == R.id.tabTowers ? 2 : checkedId == R.id.tabGPX ? 3 : 1;
                showTab();
            }
        });
        return view;
    }

    /**
     * Tab 1 shows the record string; tabs 2 and 3 the add button and their rows.
     */
    void showTab() {
        vadilation.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        add.setVisibility(tab == 1 ? View.GONE : View.VISIBLE);
        list.setVisibility(tab == 1 ? View.GONE : View.VISIBLE);
        // On tab 1 the button is hidden, so its text does not matter then.
        add.setText(tab == 2 ? R.string.new_sector : R.string.sectors_add_gpx);
        loadRows();
    }

    void loadRows() {
        adapter.clear();
        if (tab == 2) {
            Cursor res = myDb.getAllData();
            while (res.moveToNext()) {
                // 9 is the show column index of databaseSector.
                adapter.addRow(res, 9);
            }
            res.close();
        } else if (tab == 3) {
            Cursor res = myDbGPX.getAllData();
            while (res.moveToNext()) {
                // The label column holds a path, and only its last "/" part is shown, above the
                // full file path; for example, "/x/gpx/a.gpx" shows as "a.gpx". The row array is
                // ID, text, show value.
                String[] split = res.getString(1).split("/");
                adapter.add(new String[]{res.getString(0), split[split.length - 1] + "\n" + res.getString(2), res.getString(3)});
            }
            res.close();
        }
    }

    /**
     * mode 1 adds a tower, mode 2 edits the row ID.
     */
    void openSector(int mode, String ID) {
        fragment_addSector newFragment = new fragment_addSector();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        if (ID != null) {
            args.putString("ID", ID);
        }
        newFragment.setArguments(args);
        // The mode doubles as the request code; any OK result simply reloads the rows.
        newFragment.setTargetFragment(this, mode);
        newFragment.show(getFragmentManager().beginTransaction(), "addSector");
    }

    /**
     * Offers the .gpx files of AntennaPointer/gpx (where logowanieTrasy writes) that are not in
     * databaseGPX yet; the chosen one is added as shown, with its path as label and file path.
     */
    void chooseGPX() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/gpx");
        // listFiles returns null when the folder is missing or unreadable; the list is then empty
        // and the dialog shows only its title.
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".gpx");
            }
        });

        List<String> known = new ArrayList<>();
        Cursor res = myDbGPX.getAllData();
        while (res.moveToNext()) known.add(res.getString(2));
        res.close();

        final List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (files != null) {
            // Sorting orders the files by path, so their names appear alphabetically within the
            // folder.
            Arrays.sort(files);
            for (File f : files) {
                if (!known.contains(f.getAbsolutePath())) {
                    paths.add(f.getAbsolutePath());
                    names.add(f.getName());
                }
            }
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // paths and names are filled together, so the tapped index picks the
                        // matching path.
                        myDbGPX.insertData(paths.get(which), paths.get(which), 1);
                        loadRows();
                    }
                })
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            loadRows();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both helpers are closed together with the view; onCreateView creates them again.
        myDb.close();
        myDbGPX.close();
    }
}
