/*
 * Shows the vehicle types passed in the intent's "VEH_TYPES" extra, lets the user pick one or
 * unpick it, and sends the pick back to the caller in the "SEL_VT" extra. A list tap toggles the
 * pick and returns at once, also sending "VT_POSITION". The back key and the save/cancel view's
 * click return without a position. A list tap keeps the "SAVEBACK" flag read from the intent,
 * which defaults to true, so it may also store the pick in DefaultSettings. The other two paths
 * clear that flag first and so never store it.
 */
package com.seldalio.seldalioShared;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.seldalio.adapters.SeldalioSharedVehTypeExAdapter;
import com.seldalio.conf.DefaultSettings;

import java.util.List;

public class SeldalioSharedVehTypeActivity extends ListActivity implements View.OnClickListener{

    /**
     * Vehicle type names from the intent. When the extra is absent this stays null, and list taps
     * then leave selVT unchanged.
     */
    List<String> vt = null;
    /**
     * The current pick. An empty string means no type is picked, and it becomes null when the
     * intent has no "SEL_VT" extra.
     */
    String selVT = "";
    SeldalioSharedVehTypeExAdapter vehTypeExAdapter = null;
    SeldalioSharedSaveCancelView saveCancelVehType;
    /**
     * When true, setResultAndReturn also writes the pick to DefaultSettings before finishing.
     */
    boolean saveOnBack;

    @Override
    public void onBackPressed() {
        // Clearing the flag makes back return the current pick without storing it as the default.
        saveOnBack = false;
        setResultAndReturn();
    }

    @Override
    public void onClick(View v) {
        saveOnBack = false;
        setResultAndReturn();
    }

    private void saveDefaultVehType()
    {
        // A null or empty pick is stored as the "any vehicle" string, so the default is never
        // blank.
        if (selVT == null || (selVT != null && selVT.length() == 0)){
            selVT = getString(R.string.any_vehicle);
        }
        DefaultSettings.getInstance().getSettings().def_vehicle_type = selVT;
        DefaultSettings.getInstance().update();
    }

    /**
     * The optional position is added only when given, so the caller can tell a list tap apart from
     * back or cancel by the presence of "VT_POSITION".
     */
    private void setResultAndReturn(int... position)
    {
        Intent data = new Intent();
        data.putExtra("SEL_VT", selVT);
        if (position.length > 0) {
            data.putExtra("VT_POSITION", position[0]);
        }
        if (saveOnBack) {
            saveDefaultVehType();
        }
        // RESULT_CANCELED is used on every path, so the caller has to read the extras rather than
        // the result code.
        setResult(RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehtype);

        // Any exception while reading extras is swallowed, and fields not yet set keep their
        // initial values.
        try {
            vt = getIntent().getStringArrayListExtra("VEH_TYPES");
            selVT = getIntent().getStringExtra("SEL_VT");
            saveOnBack = getIntent().getBooleanExtra("SAVEBACK", true);
        }catch (Exception e){}

        saveCancelVehType = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelVehType);
        saveCancelVehType.SetSubTitle(getString(R.string.vehicle_type));
        saveCancelVehType.SetClickListener(this);

        vehTypeExAdapter = new SeldalioSharedVehTypeExAdapter(this, vt);
        vehTypeExAdapter.setSelectedVehicleType(selVT);

        setListAdapter(vehTypeExAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if (vt != null) {
            String temp = vt.get(position);
            // Tapping the type that is already picked clears the pick; the check ignores case.
            // With selVT "Estate", tapping "estate" gives "", and tapping "Saloon" gives "Saloon".
            if (temp.equalsIgnoreCase(selVT)) {
                selVT = "";
            }
            else{
                selVT = temp;
            }

            vehTypeExAdapter.setSelectedVehicleType(selVT, false);
        }

        setResultAndReturn(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("SEL_VT", selVT);
        super.onSaveInstanceState(outState);
    }
}
