/*
 * Shows license texts for a module chosen from a spinner. onCreate sets the title, fills the
 * spinner with three labels and registers the activity as its listener. onItemSelected maps the
 * selected position to a license string resource and shows it in the body view. Pressing back
 * finishes the activity with RESULT_OK and an empty Intent.
 */
package com.evdara.vectrum.ua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class LicenseActivity extends Activity implements AdapterView.OnItemSelectedListener {
    TextView license_title, license;
    String[] values;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);


        String title = getResources().getString(R.string.vectrum_license_title) +
                " 12.UA.G";

        license_title = (TextView)findViewById(R.id.license_title);
        license_title.setText(title);

        // The order matters: onItemSelected maps positions 0, 1 and 2 to these labels, so
        // reordering or adding a label needs a matching case there.
        values = new String[]{
                "Vectrum",
                "OpenStreetMaps",
                getResources().getString(R.string.third_party_license)
        };

        Spinner spinner = findViewById(R.id.license_module_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        license = findViewById(R.id.license_body);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: license.setText(R.string.license_vectrum); break;
            case 1: license.setText(R.string.license_osm); break;
            case 2: license.setText(R.string.license_others); break;
            // Any other position leaves the body text unchanged.
            default: break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK,new Intent());
        finish();
    }
}
