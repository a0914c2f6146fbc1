/*
 * Shows salons on a map and returns the salons picked there to the caller. onCreate parses the
 * "Filters", "Salons" and optional "SelectedSalons" JSON extras into Salon lists and places a
 * SalonsMapFragment tagged "Map". Save, back and up all run returnSelectedSalons, which reads that
 * fragment's selection and finishes.
 */
package com.beldavex.mobile.salons;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Salon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalonsMapActivity extends BaseActivity {

    private Toolbar toolbar;
    private Button saveButton;
    private int mode;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salons_map);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The "Context" extra picks the mode and is 0 when absent. Mode 2 hides the save button,
        // leaving back and up as the ways out, and both still return the selection.
        mode = getIntent().getIntExtra("Context", 0);
        saveButton = (Button) findViewById(R.id.save_button);
        if (mode == 2) {
            saveButton.setVisibility(View.GONE);
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnSelectedSalons();
                }

            });
        }
        progressView = findViewById(R.id.progress);
        // Any exception while parsing the extras or building salons finishes the activity at once,
        // before any fragment is placed.
        try {
            JSONObject filters = new JSONObject(getIntent().getStringExtra("Filters"));
            JSONArray salonsJson = new JSONArray(getIntent().getStringExtra("Salons"));
            List<Salon> salons = new ArrayList<>();
            for (int i = 0; i < salonsJson.length(); i++) {
                salons.add(new Salon(salonsJson.getJSONObject(i)));
            }
            // selectedSalons stays null when the extra is absent, and only in that case is the
            // title set to our_salons.
            List<Salon> selectedSalons = null;
            if (getIntent().hasExtra("SelectedSalons")) {
                selectedSalons = new ArrayList<>();
                JSONArray selectedSalonsJson = new JSONArray(getIntent().getStringExtra("SelectedSalons"));
                for (int i = 0; i < selectedSalonsJson.length(); i++) {
                    selectedSalons.add(new Salon(selectedSalonsJson.getJSONObject(i)));
                }
            } else {
                getSupportActionBar().setTitle(R.string.our_salons);
            }
            if (savedInstanceState == null) {
                FragmentTransaction fragment = getSupportFragmentManager().beginTransaction();
                fragment.replace(R.id.fragment, SalonsMapFragment.newInstance(filters, salons, selectedSalons, mode), "Map");
                fragment.commit();
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        returnSelectedSalons();
    }

    public void returnSelectedSalons() {
        // Relies on the "Map" fragment placed in onCreate. Both branches set RESULT_OK.
        // "SelectedSalons" is added only for a non-empty selection, as a JSON array of each
        // salon's JSON; for example, two picks give a two-element array, and no picks give no
        // extra.
        SalonsMapFragment mapFragment = (SalonsMapFragment) getSupportFragmentManager().findFragmentByTag("Map");
        Intent data = new Intent();
        Set<Salon> mapSelectedSalons = mapFragment.getSelectedSalons();
        if (mapSelectedSalons != null && !mapSelectedSalons.isEmpty()) {
            JSONArray selectedSalons = new JSONArray();
            for (Salon salon : mapSelectedSalons) {
                selectedSalons.put(salon.getJson());
            }
            data.putExtra("SelectedSalons", selectedSalons.toString());
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnSelectedSalons();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public accessors for this layout's save button and progress view.
     */
    public Button getSaveButton() {
        return saveButton;
    }

    public View getProgressView() {
        return progressView;
    }

}
