/*
 * Screen with a toolbar and up arrow that hosts a StylistPickerFragment. It reads the service as a
 * JSON string, the selected stylist id and a default role from the launching intent, and passes
 * them to the fragment. The fragment is added only when the activity is first created. The up
 * arrow finishes the activity.
 */
package com.beldavex.mobile.weave;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.beldavex.mobile.BaseActivity;
import com.beldavex.mobile.R;
import com.beldavex.mobile.model.Service;

import org.json.JSONException;
import org.json.JSONObject;

public class WhoActivity extends BaseActivity {
    
    private Service serviceInfo;
    private int selectedStylistId;
    private String defaultRole;
    
    /*
     * Lifecycle
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_who);
        
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Who?");
        // The transaction is begun on every create but committed only on a fresh start.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        String serviceJSON = getIntent().getStringExtra("Service");
        // A missing, empty or malformed "Service" extra leaves serviceInfo null, and null is what
        // the fragment receives.
        if (!TextUtils.isEmpty(serviceJSON)) {
            try {
                serviceInfo = new Service(new JSONObject(serviceJSON));
            } catch (JSONException e) {}
        }
        // Defaults to 0 when the extra is absent.
        selectedStylistId = getIntent().getIntExtra("SelectedStylistId", 0);
        defaultRole = getIntent().getStringExtra("DefaultRole");

        // On recreation the fragment manager restores the existing fragment, so it is not replaced
        // again.
        if (savedInstanceState == null) {
            ft.replace(R.id.fragment, StylistPickerFragment.newInstance(serviceInfo, selectedStylistId, defaultRole));
            ft.commit();
        }
    }
    
    /*
     * Overrides
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow closes this activity rather than navigating to a declared parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
